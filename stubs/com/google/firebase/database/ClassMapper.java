// Stand-in for Firebase Realtime Database (not served): maps stored values onto classes and beans onto values.
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * A class is read through its public fields and setters (a setter wins over a field); each is
 * named by its @PropertyName, else by the field or setter name. Keys with no such member are
 * skipped, with a warning unless the class is marked @IgnoreExtraProperties.
 */
final class ClassMapper {
    private static final Logger LOG = Logger.getLogger("Firebase");
    private static final Map<Class<?>, Map<String, Member>> writers = new HashMap<>();

    private ClassMapper() {
    }

    @SuppressWarnings("unchecked")
    static <T> T convert(Object value, Class<T> type) {
        return (T) convert(value, (Type) type);
    }

    private static Object convert(Object value, Type type) {
        // A wildcard is read as its upper bound here, where Firebase rejects generic wildcard
        // types.
        if (type instanceof WildcardType) {
            return convert(value, ((WildcardType) type).getUpperBounds()[0]);
        }
        if (type instanceof ParameterizedType) {
            ParameterizedType generic = (ParameterizedType) type;
            Class<?> raw = (Class<?>) generic.getRawType();
            if (value == null) {
                return null;
            }
            // Any Collection type gets an ArrayList here, where Firebase accepts only List-typed
            // properties and throws for other collections.
            if (Collection.class.isAssignableFrom(raw)) {
                if (!(value instanceof List)) {
                    throw new DatabaseException("Expected a List while deserializing, but got a " + value.getClass());
                }
                List<Object> items = new ArrayList<>();
                for (Object item : (List<?>) value) {
                    items.add(convert(item, generic.getActualTypeArguments()[0]));
                }
                return items;
            }
            // The key type argument is not checked here, where Firebase throws for maps whose keys
            // are not declared String.
            if (Map.class.isAssignableFrom(raw)) {
                if (!(value instanceof Map)) {
                    throw new DatabaseException("Expected a Map while deserializing, but got a " + value.getClass());
                }
                Map<String, Object> map = new HashMap<>();
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    map.put((String) entry.getKey(), convert(entry.getValue(), generic.getActualTypeArguments()[1]));
                }
                return map;
            }
            return convert(value, raw);
        }
        if (!(type instanceof Class)) {
            return value;
        }
        Class<?> clazz = (Class<?>) type;
        if (value == null || clazz == Object.class) {
            return value;
        }
        if (clazz == String.class) {
            if (value instanceof String) {
                return value;
            }
            throw failed(value, "String");
        }
        if (clazz == Boolean.class || clazz == boolean.class) {
            if (value instanceof Boolean) {
                return value;
            }
            throw failed(value, "boolean");
        }
        if (clazz == Integer.class || clazz == int.class) {
            double number = number(value, "int");
            if (number < Integer.MIN_VALUE || number > Integer.MAX_VALUE) {
                throw new DatabaseException("Numeric value out of 32-bit integer range: " + number);
            }
            return ((Number) value).intValue();
        }
        if (clazz == Long.class || clazz == long.class) {
            number(value, "long");
            return ((Number) value).longValue();
        }
        if (clazz == Double.class || clazz == double.class) {
            return number(value, "double");
        }
        if (clazz == Float.class || clazz == float.class) {
            return (float) number(value, "float");
        }
        if (clazz.isEnum()) {
            if (!(value instanceof String)) {
                throw failed(value, clazz.getName());
            }
            for (Object constant : clazz.getEnumConstants()) {
                if (((Enum<?>) constant).name().equals(value)) {
                    return constant;
                }
            }
            throw new DatabaseException("Could not find enum value of " + clazz.getName() + " for value \"" + value + "\"");
        }
        if (clazz.isInstance(value)) {
            return value;
        }
        if (!(value instanceof Map)) {
            throw new DatabaseException("Can't convert object of type " + value.getClass().getName() + " to type " + clazz.getName());
        }
        return toBean((Map<?, ?>) value, clazz);
    }

    private static double number(Object value, String type) {
        if (!(value instanceof Number)) {
            throw failed(value, type);
        }
        return ((Number) value).doubleValue();
    }

    private static DatabaseException failed(Object value, String type) {
        return new DatabaseException("Failed to convert value of type " + value.getClass().getName() + " to " + type);
    }

    private static Object toBean(Map<?, ?> values, Class<?> clazz) {
        Object bean;
        try {
            Constructor<?> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            bean = constructor.newInstance();
        } catch (NoSuchMethodException e) {
            throw new DatabaseException("Class " + clazz.getName() + " does not define a no-argument constructor.");
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Could not create an instance of " + clazz.getName(), e);
        }
        Map<String, Member> members = writers(clazz);
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            Member member = members.get(entry.getKey());
            if (member == null) {
                if (!clazz.isAnnotationPresent(IgnoreExtraProperties.class)) {
                    LOG.warning("No setter/field for " + entry.getKey() + " found on class " + clazz.getName());
                }
                continue;
            }
            try {
                if (member instanceof Method) {
                    Method setter = (Method) member;
                    Object value = convert(entry.getValue(), setter.getGenericParameterTypes()[0]);
                    if (value != null || !setter.getParameterTypes()[0].isPrimitive()) {
                        setter.invoke(bean, value);
                    }
                } else {
                    Field field = (Field) member;
                    Object value = convert(entry.getValue(), field.getGenericType());
                    if (value != null || !field.getType().isPrimitive()) {
                        field.set(bean, value);
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new DatabaseException("Could not set " + entry.getKey() + " on " + clazz.getName(), e);
            }
        }
        return bean;
    }

    /** The members a class is filled through, by property name. */
    private static synchronized Map<String, Member> writers(Class<?> clazz) {
        Map<String, Member> found = writers.get(clazz);
        if (found != null) {
            return found;
        }
        found = new HashMap<>();
        // Members marked @Exclude are not left out here, unlike Firebase, which skips them when
        // reading and writing.
        for (Field field : clazz.getFields()) {
            if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isTransient(field.getModifiers())) {
                PropertyName name = field.getAnnotation(PropertyName.class);
                found.put(name != null ? name.value() : field.getName(), field);
            }
        }
        for (Method method : clazz.getMethods()) {
            if (method.getName().startsWith("set") && method.getName().length() > 3
                    && method.getParameterTypes().length == 1 && !Modifier.isStatic(method.getModifiers())) {
                found.put(propertyName(method, 3), method);
            }
        }
        writers.put(clazz, found);
        return found;
    }

    /** A bean written with setValue, as the map of its public fields and getters. */
    static Map<String, Object> serialize(Object bean) {
        Map<String, Object> values = new LinkedHashMap<>();
        Class<?> clazz = bean.getClass();
        try {
            for (Field field : clazz.getFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isTransient(field.getModifiers())) {
                    PropertyName name = field.getAnnotation(PropertyName.class);
                    // Values are stored as they are, not converted in turn; Firebase would turn
                    // nested beans into maps and enums into their names.
                    values.put(name != null ? name.value() : field.getName(), field.get(bean));
                }
            }
            for (Method method : clazz.getMethods()) {
                String name = method.getName();
                int prefix = name.startsWith("get") ? 3 : name.startsWith("is") ? 2 : 0;
                if (prefix > 0 && name.length() > prefix && method.getParameterTypes().length == 0
                        && !Modifier.isStatic(method.getModifiers()) && method.getDeclaringClass() != Object.class) {
                    values.put(propertyName(method, prefix), method.invoke(bean));
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Could not serialize " + clazz.getName(), e);
        }
        return values;
    }

    /** @PropertyName of the accessor, else its name without the prefix, leading capitals lowered. */
    private static String propertyName(Method method, int prefix) {
        PropertyName annotation = method.getAnnotation(PropertyName.class);
        if (annotation != null) {
            return annotation.value();
        }
        char[] chars = method.getName().substring(prefix).toCharArray();
        for (int i = 0; i < chars.length && Character.isUpperCase(chars[i]); i++) {
            chars[i] = Character.toLowerCase(chars[i]);
        }
        return new String(chars);
    }
}
