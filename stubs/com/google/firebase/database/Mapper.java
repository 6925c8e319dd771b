// Stand-in for the Firebase Realtime Database client, written from its callers; no published source copied or recalled.
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Turns Java values (Strings, numbers, booleans, maps, lists and beans) into tree nodes and back.
 * A bean's properties follow getFoo/isFoo/setFoo -> foo (leading capitals lowered) and its public
 * fields; when read, a setter's parameter type decides the type, and unknown keys are ignored.
 */
final class Mapper {
    private Mapper() {
    }

    /** The node for a value to store: null for nothing, numbers as Long when whole. */
    static Object toNode(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Number) {
            if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
                return ((Number) value).longValue();
            }
            double number = ((Number) value).doubleValue();
            return number == Math.rint(number) && Math.abs(number) < 1e15 ? (Object) (long) number : number;
        }
        TreeMap<String, Object> node = new TreeMap<>(Tree.KEYS);
        if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            // The stub puts the local clock in at once, while in Firebase the database server
            // replaces this placeholder with its own time when it stores the write.
            if (map.size() == 1 && "timestamp".equals(map.get(".sv"))) {
                return System.currentTimeMillis();
            }
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                putNode(node, String.valueOf(entry.getKey()), entry.getValue());
            }
        } else if (value instanceof Collection) {
            int index = 0;
            for (Object element : (Collection<?>) value) {
                putNode(node, String.valueOf(index++), element);
            }
        } else {
            // No @Exclude or @PropertyName annotation is looked at here or in toBean, unlike the
            // Firebase client, which leaves out excluded members and stores annotated ones under
            // the given name.
            for (Field field : value.getClass().getFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isTransient(field.getModifiers())) {
                    try {
                        putNode(node, field.getName(), field.get(value));
                    } catch (IllegalAccessException e) {
                        throw new DatabaseException("Can't read " + field, e);
                    }
                }
            }
            for (Method method : value.getClass().getMethods()) {
                String name = getterName(method);
                if (name != null) {
                    node.remove(name);
                    putNode(node, name, invoke(method, value));
                }
            }
        }
        return node.isEmpty() ? null : node;
    }

    private static void putNode(Map<String, Object> node, String key, Object value) {
        Object child = toNode(value);
        if (child != null) {
            node.put(key, child);
        }
    }

    private static String getterName(Method method) {
        String name = method.getName();
        if (Modifier.isStatic(method.getModifiers()) || method.getParameterTypes().length != 0
                || method.getDeclaringClass() == Object.class) {
            return null;
        }
        Class<?> type = method.getReturnType();
        if (name.startsWith("get") && name.length() > 3 && type != void.class) {
            return propertyName(name.substring(3));
        }
        if (name.startsWith("is") && name.length() > 2 && (type == boolean.class || type == Boolean.class)) {
            return propertyName(name.substring(2));
        }
        return null;
    }

    private static String propertyName(String name) {
        char[] chars = name.toCharArray();
        for (int i = 0; i < chars.length && Character.isUpperCase(chars[i]); i++) {
            chars[i] = Character.toLowerCase(chars[i]);
        }
        return new String(chars);
    }

    private static Object invoke(Method method, Object target, Object... arguments) {
        try {
            return method.invoke(target, arguments);
        } catch (IllegalAccessException e) {
            throw new DatabaseException("Can't call " + method, e);
        } catch (InvocationTargetException e) {
            throw new DatabaseException("Can't call " + method, e.getCause());
        }
    }

    /**
     * The length of the list that a map stands for, or -1: its keys must all be non-negative
     * integers, filling more than half of the slots up to the largest.
     */
    private static int listLength(Map<?, ?> map) {
        int max = -1;
        for (Object key : map.keySet()) {
            Integer index = Tree.intKey((String) key);
            if (index == null || index < 0) {
                return -1;
            }
            max = Math.max(max, index);
        }
        return map.size() * 2 > max + 1 ? max + 1 : -1;
    }

    /** The child nodes of a map that stands for a list, with null in the gaps, else null. */
    private static List<Object> nodeList(Object node) {
        int length = node instanceof Map ? listLength((Map<?, ?>) node) : -1;
        if (length < 0) {
            return null;
        }
        List<Object> list = new ArrayList<>(Collections.nCopies(length, null));
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) {
            list.set(Integer.parseInt((String) entry.getKey()), entry.getValue());
        }
        return list;
    }

    /** The plain value of a node: a map as HashMap, or as List when it stands for a list. */
    static Object toPlain(Object node) {
        List<Object> list = nodeList(node);
        if (list != null) {
            list.replaceAll(Mapper::toPlain);
            return list;
        }
        if (!(node instanceof Map)) {
            return node;
        }
        Map<String, Object> plain = new HashMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) {
            plain.put((String) entry.getKey(), toPlain(entry.getValue()));
        }
        return plain;
    }

    /** A node read as the given type: boxed or primitive values, String, Map, List or a bean. */
    static Object convert(Object node, Type type) {
        if (node == null) {
            return null;
        }
        if (type instanceof ParameterizedType) {
            Class<?> raw = (Class<?>) ((ParameterizedType) type).getRawType();
            Type[] arguments = ((ParameterizedType) type).getActualTypeArguments();
            if (Map.class.isAssignableFrom(raw)) {
                Map<String, Object> map = new HashMap<>();
                for (Map.Entry<?, ?> entry : nodeMap(node, type).entrySet()) {
                    map.put((String) entry.getKey(), convert(entry.getValue(), arguments[1]));
                }
                return map;
            }
            if (Collection.class.isAssignableFrom(raw)) {
                List<Object> list = nodeList(node);
                if (list == null) {
                    throw mismatch(node, type);
                }
                list.replaceAll(element -> convert(element, arguments[0]));
                return list;
            }
            return convert(node, raw);
        }
        if (!(type instanceof Class) || type == Object.class) {
            return toPlain(node);
        }
        Class<?> target = (Class<?>) type;
        if (target == String.class || target == Boolean.class || target == boolean.class) {
            if (target == String.class ? !(node instanceof String) : !(node instanceof Boolean)) {
                throw mismatch(node, type);
            }
            return node;
        }
        if (target == Integer.class || target == int.class || target == Long.class || target == long.class
                || target == Double.class || target == double.class || target == Float.class || target == float.class) {
            return number(node, target);
        }
        if (Map.class.isAssignableFrom(target)) {
            return toPlain(nodeMap(node, type));
        }
        if (Collection.class.isAssignableFrom(target)) {
            Object list = toPlain(node);
            if (!(list instanceof List)) {
                throw mismatch(node, type);
            }
            return list;
        }
        return toBean(nodeMap(node, type), target);
    }

    private static Map<?, ?> nodeMap(Object node, Type type) {
        if (!(node instanceof Map)) {
            throw mismatch(node, type);
        }
        return (Map<?, ?>) node;
    }

    private static Object number(Object node, Class<?> target) {
        if (!(node instanceof Number)) {
            throw mismatch(node, target);
        }
        Number number = (Number) node;
        if (target == Integer.class || target == int.class) {
            if (number.doubleValue() < Integer.MIN_VALUE || number.doubleValue() > Integer.MAX_VALUE) {
                throw new DatabaseException("Numeric value out of 32-bit integer range: " + number);
            }
            return number.intValue();
        }
        if (target == Long.class || target == long.class) {
            return number.longValue();
        }
        if (target == Double.class || target == double.class) {
            return number.doubleValue();
        }
        return number.floatValue();
    }

    /**
     * Each key goes to the property's setter, else its public field, else the field of that name
     * behind a public getter.
     */
    private static Object toBean(Map<?, ?> node, Class<?> type) {
        Object bean;
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            bean = constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Class " + type.getName() + " needs a constructor with no arguments", e);
        }
        Map<String, Method> setters = new HashMap<>();
        Set<String> getters = new HashSet<>();
        for (Method method : type.getMethods()) {
            String name = method.getName();
            if (name.startsWith("set") && name.length() > 3 && method.getParameterTypes().length == 1
                    && !Modifier.isStatic(method.getModifiers())) {
                setters.putIfAbsent(propertyName(name.substring(3)), method);
            } else if (getterName(method) != null) {
                getters.add(getterName(method));
            }
        }
        for (Map.Entry<?, ?> entry : node.entrySet()) {
            String key = (String) entry.getKey();
            Method setter = setters.get(key);
            if (setter != null) {
                invoke(setter, bean, convert(entry.getValue(), setter.getGenericParameterTypes()[0]));
                continue;
            }
            Field field = field(type, key, getters.contains(key));
            if (field != null) {
                try {
                    field.setAccessible(true);
                    field.set(bean, convert(entry.getValue(), field.getGenericType()));
                } catch (IllegalAccessException e) {
                    throw new DatabaseException("Can't set " + key + " of " + type.getName(), e);
                }
            }
        }
        return bean;
    }

    /** The public field named so, or with a getter any field of the class or its superclasses. */
    private static Field field(Class<?> type, String name, boolean hasGetter) {
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (field.getName().equals(name) && !Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers)
                        && (hasGetter || Modifier.isPublic(modifiers))) {
                    return field;
                }
            }
        }
        return null;
    }

    private static DatabaseException mismatch(Object node, Type type) {
        return new DatabaseException("Can't convert value of type " + node.getClass().getName() + " to type " + type.getTypeName());
    }
}
