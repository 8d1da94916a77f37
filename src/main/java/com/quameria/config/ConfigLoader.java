/*
 * Keeps one YAML file on disk bound to an in-memory value of the requested type, first copying a
 * bundled resource to the disk path when that file is absent. load parses the text into plain
 * maps, lists and scalars, then builds the target by reflection: every non-static field, up the
 * superclass chain, takes the entry keyed by its name or its snake_case form, converted through an
 * annotated or registered converter, generic collection rules, enums, nested beans or scalar
 * parsing. dump walks the held value the other way into snake_case-keyed maps and writes them with
 * the block-style dumper. The value written by dump is whatever the last load stored (null before
 * any load), and converters must be registered before the load or dump that needs them.
 */
package com.quameria.config;

import com.quameria.io.IO;
import com.quameria.io.IOSize;
import com.quameria.java.bean.ActionException;
import com.quameria.java.bean.ResultCode;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;
import org.yaml.snakeyaml.representer.Representer;

/**
 * 配置加载器
 * <p>
 * 使用 SnakeYAML 实现
 */
public class ConfigLoader<T> {

    /**
     * Disk location that load reads and dump overwrites; the resource copy only happens when it
     * does not exist yet, so edits already on disk are kept.
     */
    private final File file;
    /**
     * Used only by dump; its typed constructor never takes part in loading.
     */
    private final Yaml yaml;
    /**
     * Used by load; with an untyped constructor it always yields generic maps, lists and scalars,
     * leaving all bean mapping to this class.
     */
    private final Yaml rawYaml;
    private final Class<T> clazz;
    /**
     * Keyed by a field's exact declared class, looked up with a plain map get, so a converter
     * registered for a supertype does not match a field declared as a subtype.
     */
    private final Map<Class<?>, BaseConverter<?, ?>> converters = new HashMap<>();

    /**
     * Result of the last load, shared with dump.
     */
    private T value;

    /**
     * The same path serves as both the resource location and the disk location.
     */
    public ConfigLoader(String path, Class<T> valueType) {
        this(path, path, valueType);
    }

    /**
     * 构造
     *
     * @param srcPath   源路径
     * @param distPath  磁盘路径
     * @param valueType 期望配置类型
     */
    public ConfigLoader(String srcPath, String distPath, Class<T> valueType) {
        this.file = new File(distPath);
        this.clazz = valueType;

        // Runs only for a missing file; any copy failure aborts construction wrapped in an
        // ActionException.
        if (!file.exists()) {
            try {
                IO.resourceToDisk(getClass(), srcPath, distPath);
            } catch (Exception e) {
                throw new ActionException(ResultCode.ERROR, "load default config error", e);
            }
        }

        // Parsing limits: recursive keys are rejected, at most 50 aliases for collections, and
        // input capped at ten times IOSize.MB code points.
        LoaderOptions loaderOptions = new LoaderOptions();
        loaderOptions.setAllowRecursiveKeys(false);
        loaderOptions.setMaxAliasesForCollections(50);
        loaderOptions.setCodePointLimit((int) (IOSize.MB * 10L));

        // Output uses block collections, four-space indentation with list dashes indented as well,
        // and plain scalars.
        DumperOptions options = new DumperOptions();
        options.setIndent(4);
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndicatorIndent(4);
        options.setDefaultScalarStyle(DumperOptions.ScalarStyle.PLAIN);
        options.setIndentWithIndicator(true);
        Representer representer = new ConfigRepresenter(options);
        Constructor constructor;
        if (valueType == null || valueType.equals(Object.class)) {
            constructor = new Constructor(loaderOptions);
        } else {
            constructor = new Constructor(valueType, loaderOptions);
        }

        this.yaml = new Yaml(constructor, representer, options);
        this.rawYaml = new Yaml(new Constructor(loaderOptions));
    }

    /**
     * 加载配置
     *
     * @return 磁盘配置
     * @throws ActionException 异常
     */
    public T load() {
        try {
            String content = IO.toString(file);
            Object raw = rawYaml.load(content);
            // An empty document loads as null; value is reset so a following dump does not write
            // the previous content.
            if (raw == null) {
                value = null;
                return null;
            }
            // Without a concrete target type the parsed structure is kept exactly as loaded.
            if (clazz == null || clazz.equals(Object.class)) {
                value = (T) raw;
                return value;
            }
            // A mapping root is mapped field by field; a list or scalar root is stored without
            // conversion.
            if (raw instanceof Map<?, ?> rawMap) {
                value = mapToBean(rawMap, clazz);
                return value;
            }
            value = (T) raw;
            return value;
        } catch (Exception e) {
            // Parse errors and conversion failures alike surface as one ActionException carrying
            // the absolute path.
            throw new ActionException(ResultCode.ERROR, "load config error: " + file.getAbsolutePath(), e);
        }
    }

    /**
     * 写入配置
     *
     * @throws ActionException 异常
     */
    public void dump() {
        try {
            // Converters and bean flattening run first so the dumper only sees maps, lists and
            // scalars.
            Object toSave = applyConvertersOnDump(value);
            String yamlStr = yaml.dump(toSave);
            IO.toFile(file, yamlStr);
        } catch (Exception e) {
            throw new ActionException(ResultCode.ERROR, "dump config error: " + file.getAbsolutePath(), e);
        }
    }

    /**
     * 添加类型转换器
     *
     * @param type      字段类型
     * @param converter 转换器
     */
    public void addConverter(Class<?> type, BaseConverter<?, ?> converter) {
        // A second registration for the same type replaces the first.
        converters.put(type, converter);
    }

    /**
     * Needs an accessible no-argument constructor; any failure, including those from nested
     * fields, is wrapped with the class name.
     */
    private <K> K mapToBean(Map<?, ?> map, Class<K> valueType) {
        try {
            K bean = valueType.getDeclaredConstructor().newInstance();
            applyMapToObject(map, bean);
            return bean;
        } catch (Exception e) {
            throw new ActionException(ResultCode.ERROR, "map to bean error: " + valueType.getName(), e);
        }
    }

    /**
     * Walks from the concrete class up to, but not including, Object, so inherited fields are
     * filled too; fields with no matching key keep the values the constructor gave them.
     */
    private void applyMapToObject(Map<?, ?> map, Object target) throws IllegalAccessException {
        Class<?> currentClass = target.getClass();
        while (currentClass != null && currentClass != Object.class) {
            for (Field field : currentClass.getDeclaredFields()) {
                // Static fields belong to the class, not to the config: never read or written.
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                Object mapValue = resolveMapValue(map, field.getName());
                // A key present with an explicit null still sets the field to null; only an absent
                // key leaves it untouched.
                if (mapValue == null && !containsFieldKey(map, field.getName())) {
                    continue;
                }

                Object convertedValue = convertFieldValue(field, mapValue);
                field.setAccessible(true);
                field.set(target, convertedValue);
            }
            currentClass = currentClass.getSuperclass();
        }
    }

    /**
     * Mirrors resolveMapValue so a null lookup result can be told apart from a missing key.
     */
    private boolean containsFieldKey(Map<?, ?> map, String fieldName) {
        return map.containsKey(fieldName) || map.containsKey(toSnakeCase(fieldName));
    }

    /**
     * The exact field name wins over its snake_case form: field maxSize reads "maxSize" before
     * "max_size".
     */
    private Object resolveMapValue(Map<?, ?> map, String fieldName) {
        if (map.containsKey(fieldName)) {
            return map.get(fieldName);
        }
        return map.get(toSnakeCase(fieldName));
    }

    private Object convertFieldValue(Field field, Object rawValue) {
        // 自定义转换器
        BaseConverter<?, ?> converter = findConverter(field);
        // Generic structure is converted first, so a custom converter receives already typed
        // collection elements; any other value reaches a converter as loaded.
        boolean structured = Iterable.class.isAssignableFrom(field.getType())
                || Map.class.isAssignableFrom(field.getType());
        Object preparedRawValue = converter == null || structured
                ? convertTypeValue(field.getGenericType(), rawValue) : rawValue;

        if (converter != null) {
            return converter.deserialize0(field, preparedRawValue);
        }

        // No converter and no value: the field is set to null.
        if (preparedRawValue == null) {
            return null;
        }

        Class<?> targetType = field.getType();
        if (targetType.isInstance(preparedRawValue)) {
            return preparedRawValue;
        }

        // Enum names match ignoring case; an unknown name yields null.
        if (targetType.isEnum()) {
            return toEnumValue(targetType, preparedRawValue.toString());
        }

        if (targetType.isArray() && preparedRawValue instanceof Iterable<?> iterable) {
            return toArrayValue(targetType.getComponentType(), iterable);
        }

        // A nested mapping becomes a bean only for concrete, non-JDK classes, as decided by
        // shouldMapToBean.
        if (preparedRawValue instanceof Map<?, ?> rawMap && shouldMapToBean(targetType)) {
            return mapToBean(rawMap, targetType);
        }

        return convertScalarValue(targetType, preparedRawValue);
    }

    /**
     * Type variables, wildcards and other Type kinds return the raw value unchanged.
     */
    private Object convertTypeValue(Type targetType, Object rawValue) {
        if (rawValue == null) {
            return null;
        }

        if (targetType instanceof ParameterizedType pt) {
            return convertParameterizedValue(pt, rawValue);
        }

        if (targetType instanceof Class<?> targetClass) {
            return convertClassValue(targetClass, rawValue);
        }

        return rawValue;
    }

    private Object convertParameterizedValue(ParameterizedType targetType, Object rawValue) {
        Type rawType = targetType.getRawType();
        if (!(rawType instanceof Class<?> rawClass)) {
            return rawValue;
        }

        // Element type comes from the first type argument; a raw value that is not iterable falls
        // through to plain class conversion.
        if (Iterable.class.isAssignableFrom(rawClass) && rawValue instanceof Iterable<?> iterable) {
            // Example: a List<Integer> field given ["1", 2] converts each element, parsing "1" to
            // 1 and keeping 2.
            return toCollectionValue(rawClass, targetType.getActualTypeArguments()[0], iterable);
        }
        if (Map.class.isAssignableFrom(rawClass) && rawValue instanceof Map<?, ?> rawMap) {
            Type[] typeArgs = targetType.getActualTypeArguments();
            return toMapValue(typeArgs[0], typeArgs[1], rawMap);
        }

        return convertClassValue(rawClass, rawValue);
    }

    private Object convertClassValue(Class<?> targetClass, Object rawValue) {
        if (rawValue == null) {
            return null;
        }
        if (targetClass.isInstance(rawValue)) {
            return rawValue;
        }
        if (targetClass.isEnum()) {
            return toEnumValue(targetClass, rawValue.toString());
        }
        if (targetClass.isArray() && rawValue instanceof Iterable<?> iterable) {
            return toArrayValue(targetClass.getComponentType(), iterable);
        }
        if (rawValue instanceof Map<?, ?> rawMap && shouldMapToBean(targetClass)) {
            return mapToBean(rawMap, targetClass);
        }
        return convertScalarValue(targetClass, rawValue);
    }

    /**
     * Elements are gathered first because an Iterable's size is unknown; Array.set unboxes into
     * primitive arrays, so [1, 2, 3] for int[] yields a three-element int array.
     */
    private Object toArrayValue(Class<?> elementType, Iterable<?> iterable) {
        List<Object> values = new ArrayList<>();
        for (Object item : iterable) {
            values.add(convertTypeValue(elementType, item));
        }
        Object array = Array.newInstance(elementType, values.size());
        for (int i = 0; i < values.size(); i++) {
            Array.set(array, i, values.get(i));
        }
        return array;
    }

    /**
     * Set types get a LinkedHashSet in document order, where elements equal after conversion
     * collapse into one; every other iterable type gets an ArrayList.
     */
    private Object toCollectionValue(Class<?> rawCollectionType, Type elementType, Iterable<?> iterable) {
        if (Set.class.isAssignableFrom(rawCollectionType)) {
            Set<Object> set = new LinkedHashSet<>();
            for (Object item : iterable) {
                set.add(convertTypeValue(elementType, item));
            }
            return set;
        }

        List<Object> list = new ArrayList<>();
        for (Object item : iterable) {
            list.add(convertTypeValue(elementType, item));
        }
        return list;
    }

    /**
     * Keys are converted as well: a Map<Integer, String> turns key "8" into 8; if two keys convert
     * to the same value the later entry wins.
     */
    private Map<Object, Object> toMapValue(Type keyType, Type valueType, Map<?, ?> rawMap) {
        Map<Object, Object> result = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : rawMap.entrySet()) {
            Object key = convertTypeValue(keyType, entry.getKey());
            Object value = convertTypeValue(valueType, entry.getValue());
            result.put(key, value);
        }
        return result;
    }

    /**
     * Primitives, enums, interfaces and any class whose name starts with "java." are never built
     * as beans.
     */
    private boolean shouldMapToBean(Class<?> fieldType) {
        if (fieldType.isPrimitive() || fieldType.isEnum()) {
            return false;
        }
        if (fieldType.getName().startsWith("java.")) {
            return false;
        }
        return !fieldType.isInterface();
    }

    /**
     * Numbers are narrowed through Number methods, so 3.9 for an int field gives 3; strings are
     * parsed and parse errors propagate to load's wrapper.
     */
    private Object convertScalarValue(Class<?> targetType, Object rawValue) {
        if (targetType.isInstance(rawValue)) {
            return rawValue;
        }

        String value = rawValue.toString();
        if (targetType == String.class) {
            return value;
        }
        if (targetType == int.class || targetType == Integer.class) {
            return rawValue instanceof Number number ? number.intValue() : Integer.parseInt(value);
        }
        if (targetType == long.class || targetType == Long.class) {
            return rawValue instanceof Number number ? number.longValue() : Long.parseLong(value);
        }
        if (targetType == double.class || targetType == Double.class) {
            return rawValue instanceof Number number ? number.doubleValue() : Double.parseDouble(value);
        }
        if (targetType == float.class || targetType == Float.class) {
            return rawValue instanceof Number number ? number.floatValue() : Float.parseFloat(value);
        }
        if (targetType == short.class || targetType == Short.class) {
            return rawValue instanceof Number number ? number.shortValue() : Short.parseShort(value);
        }
        if (targetType == byte.class || targetType == Byte.class) {
            return rawValue instanceof Number number ? number.byteValue() : Byte.parseByte(value);
        }
        if (targetType == boolean.class || targetType == Boolean.class) {
            // Any string other than "true" in any case becomes false.
            return rawValue instanceof Boolean bool ? bool : Boolean.parseBoolean(value);
        }
        if (targetType == char.class || targetType == Character.class) {
            // Only the first character is kept; an empty string gives null.
            return value.isEmpty() ? null : value.charAt(0);
        }

        // Unhandled target types receive the raw value as is.
        return rawValue;
    }

    /**
     * Linear scan of the constants: "debug" matches a constant named DEBUG.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private <E extends Enum<E>> E toEnumValue(Class<?> enumType, String value) {
        E[] enumConstants = ((Class<E>) enumType).getEnumConstants();
        for (E constant : enumConstants) {
            if (constant.name().equalsIgnoreCase(value)) {
                return constant;
            }
        }
        return null;
    }

    private Object applyConvertersOnDump(Object obj) {
        return toYamlValue(null, obj);
    }

    /**
     * field is non-null only for bean fields; a converter's output is fed back through with no
     * field, so a converter may return lists, maps or beans.
     */
    private Object toYamlValue(Field field, Object value) {
        if (field != null) {
            BaseConverter<?, ?> converter = findConverter(field);
            if (converter != null) {
                return toYamlValue(null, converter.serialize0(field, value));
            }
        }

        if (value == null) {
            // A null String field is written as an empty string; other nulls return null and are
            // then dropped from the bean map.
            return field != null && field.getType() == String.class ? "" : null;
        }

        Class<?> valueClass = value.getClass();
        // instanceof also matches a constant with its own body, whose class is not the enum.
        if (value instanceof Enum<?> enumValue) {
            // Written by name; load accepts that name in any case.
            return enumValue.name();
        }

        if (isScalarType(valueClass)) {
            return value;
        }

        // Arrays and iterables both become lists with each element converted.
        if (valueClass.isArray()) {
            int length = Array.getLength(value);
            List<Object> list = new ArrayList<>(length);
            for (int i = 0; i < length; i++) {
                list.add(toYamlValue(null, Array.get(value, i)));
            }
            return list;
        }

        if (value instanceof Iterable<?> iterable) {
            List<Object> list = new ArrayList<>();
            for (Object item : iterable) {
                list.add(toYamlValue(null, item));
            }
            return list;
        }

        if (value instanceof Map<?, ?> mapValue) {
            Map<Object, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : mapValue.entrySet()) {
                // Map keys are copied unchanged; only values are converted.
                map.put(entry.getKey(), toYamlValue(null, entry.getValue()));
            }
            return map;
        }

        // JDK types and interfaces that are not scalars are handed to the representer as they are.
        if (!shouldMapToBean(valueClass)) {
            return value;
        }

        // Keys are snake_case, which load accepts through its fallback lookup; subclass fields
        // come before superclass fields.
        try {
            Map<String, Object> map = new LinkedHashMap<>();
            Class<?> currentClass = valueClass;
            while (currentClass != null && currentClass != Object.class) {
                for (Field fieldInClass : currentClass.getDeclaredFields()) {
                    if (Modifier.isStatic(fieldInClass.getModifiers())) {
                        continue;
                    }
                    fieldInClass.setAccessible(true);
                    Object nested = fieldInClass.get(value);
                    Object yamlValue = toYamlValue(fieldInClass, nested);
                    if (yamlValue != null) {
                        map.put(toSnakeCase(fieldInClass.getName()), yamlValue);
                    }
                }
                currentClass = currentClass.getSuperclass();
            }
            return map;
        } catch (Exception e) {
            throw new ActionException(ResultCode.ERROR, "converter error on dump", e);
        }
    }

    /**
     * The converter named by the field's @Converter, created through its no-arg constructor, wins
     * over the one registered for the field's type.
     */
    private BaseConverter<?, ?> findConverter(Field field) {
        // Annotated fields get a fresh converter instance on every call, so no state carries over
        // between fields or calls.
        Converter annotation = field.getAnnotation(Converter.class);
        if (annotation == null) {
            return converters.get(field.getType());
        }
        try {
            return annotation.value().getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new ActionException(ResultCode.ERROR, "create converter error: " + annotation.value().getName(), e);
        }
    }

    /**
     * Number covers every numeric wrapper plus classes such as BigDecimal, all written as they
     * are.
     */
    private boolean isScalarType(Class<?> clazz) {
        return clazz.isPrimitive()
                || clazz == String.class
                || Number.class.isAssignableFrom(clazz)
                || clazz == Boolean.class
                || clazz == Character.class;
    }

    /**
     * Each uppercase letter after the first becomes an underscore plus its lowercase form:
     * "maxRetryCount" gives "max_retry_count", and "URL" gives "u_r_l".
     */
    private String toSnakeCase(String input) {
        StringBuilder builder = new StringBuilder(input.length() + 4);
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if (Character.isUpperCase(c)) {
                if (i != 0) builder.append('_');
                builder.append(Character.toLowerCase(c));
            } else {
                builder.append(c);
            }
        }
        return builder.toString();
    }
}
