/*
 * Maps environment names to gateway and token-client settings. The static block registers one
 * environment, "dev", when the class loads, and a lookup for any other name gets null from the
 * HashMap.
 */
package com.velvotro.paperscan.constant;

import com.velvotro.paperscan.model.ConfigModel;

import java.util.HashMap;
import java.util.Map;

/**
 * 各环境的配置，key为环境名（AppConfig.CONFIG_NAME）
 */
public class ConfigConstant {

    public static final Map<String, ConfigModel> CONFIG_MAP = new HashMap<>();

    static {
        // 开发环境：本机的服务端
        CONFIG_MAP.put("dev", new ConfigModel("http://localhost:8080/", "paperscan", "paperscan_secret", "client_credentials"));
    }
}
