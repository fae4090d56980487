/*
 * Null-safe string checks used across the utilities, where null and empty both count as absent.
 */
package kd.imc.rim.common.utils;

/**
 * 字符串工具类
 */
public class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    public static boolean isBlank(String str) {
        // Unlike isEmpty, a string of only whitespace such as "  " counts as blank.
        return str == null || str.trim().isEmpty();
    }

    public static boolean contains(String str, String search) {
        // A null on either side gives false instead of throwing.
        return str != null && search != null && str.contains(search);
    }

    public static boolean equals(String a, String b) {
        // Two nulls compare equal; null against any string is unequal.
        return a == null ? b == null : a.equals(b);
    }
}
