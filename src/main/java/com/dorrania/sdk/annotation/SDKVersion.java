package com.dorrania.sdk.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * api版本说明
 * 用于某版本做了修改或者新的改变等
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SDKVersion {
    /**
     * 该方法已经废弃不建议使用
     *
     * @return 废弃的版本
     */
    String deprecated() default "";

    /**
     * 从该版本开始
     *
     * @return 起始可用版本
     */
    String since() default "";
}
