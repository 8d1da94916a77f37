package com.quameria.config;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 转换器
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Converter {

    /**
     * @return 转换器类型
     */
    Class<? extends BaseConverter<?, ?>> value();
}
