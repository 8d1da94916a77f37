package com.quameria.config;

import java.lang.reflect.Field;

/**
 * 基础转换器
 *
 * @param <T> 字段类型
 * @param <K> YAML 值类型
 */
public abstract class BaseConverter<T, K> {

    /**
     * Bridge for callers holding only BaseConverter<?, ?>; the cast is unchecked, so a value of
     * the wrong type fails with ClassCastException inside serialize, not here.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    K serialize0(Field field, Object o) {
        return serialize(field, (T) o);
    }

    /**
     * Same unchecked bridge for loading; the YAML value is cast to K without any check.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    T deserialize0(Field field, Object yamlValue) {
        return deserialize(field, (K) yamlValue);
    }

    /**
     * 将字段值转换为 YAML 值
     *
     * @param field 字段
     * @param value 字段值
     * @return YAML 值
     */
    protected abstract K serialize(Field field, T value);

    /**
     * 将 YAML 值转换为字段值
     *
     * @param field     字段
     * @param yamlValue YAML 值
     * @return 字段值
     */
    protected abstract T deserialize(Field field, K yamlValue);
}
