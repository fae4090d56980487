// Stand-in for the platform API (kd.bos): string helpers.
package kd.bos.dataentity.utils;

public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /** True for null or an object whose text is whitespace only. */
    public static boolean isBlank(Object obj) {
        return obj == null || obj.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object obj) {
        return !isBlank(obj);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean contains(String s, String search) {
        return s != null && search != null && s.contains(search);
    }

    /** True when non-empty and every character is a digit. */
    public static boolean isNumeric(String s) {
        if (isEmpty(s)) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isDigit(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /** Null-safe substring with both bounds clamped to the string; "" when start >= end. */
    public static String substring(String s, int start, int end) {
        if (s == null) {
            return null;
        }
        int len = s.length();
        start = Math.max(0, Math.min(start, len));
        end = Math.max(0, Math.min(end, len));
        return start >= end ? "" : s.substring(start, end);
    }
}
