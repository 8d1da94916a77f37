package com.quameria.config;

import java.lang.reflect.Field;

/**
 * 通用字符串转换器
 * <p>
 * 序列化时使用字段值的 toString
 *
 * @param <T> 字段类型
 */
public abstract class StringConverter<T> extends BaseConverter<T, String> {

    /**
     * Calls toString on the value, so a null field value throws NullPointerException.
     */
    @Override
    protected String serialize(Field field, T value) {
        return value.toString();
    }
}
