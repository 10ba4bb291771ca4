/*
 * Selects the active environment configuration by looking up CONFIG_NAME in
 * ConfigConstant.CONFIG_MAP.
 */
package com.velvotro.paperscan.model;

import com.velvotro.paperscan.constant.ConfigConstant;

/**
 * App配置
 */
public class AppConfig {
    /**
     * 当前环境：dev
     */
    public static final String CONFIG_NAME = "dev";

    /**
     * 获取配置实体
     */
    public static ConfigModel getConfigModel() {
        // Returns null when the map has no entry for that name, and the AppHelper callers check
        // for that case.
        return ConfigConstant.CONFIG_MAP.get(CONFIG_NAME);
    }
}
