/*
 * isEmail and isPhoneNumberValid only match the trimmed text against the two fixed patterns, so a
 * phone number here must be exactly eleven digits starting with 1, with no country code, spaces or
 * dashes.
 */
package kd.bos.dataentity.utils;

import java.util.regex.Pattern;

/** Stand-in of the host platform (kd.bos): string helpers (blank = null or only white space). */
public class StringUtils {
    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
    private static final Pattern PHONE = Pattern.compile("^1\\d{10}$");

    protected StringUtils() {
    }

    public static boolean isBlank(Object s) {
        return s == null || s.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object s) {
        return !isBlank(s);
    }

    public static boolean isEmpty(Object s) {
        return s == null || s.toString().isEmpty();
    }

    public static boolean isNotEmpty(Object s) {
        return !isEmpty(s);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static String defaultString(String s) {
        return s == null ? "" : s;
    }

    public static String trimToEmpty(String s) {
        return s == null ? "" : s.trim();
    }

    /** Like {@link String#substring(int, int)}, with negative indexes from the end and bounds clipped. */
    public static String substring(String s, int start, int end) {
        if (s == null) {
            return null;
        }
        int n = s.length();
        start = Math.max(0, start < 0 ? n + start : start);
        end = Math.min(n, end < 0 ? n + end : end);
        return start >= end ? "" : s.substring(start, end);
    }

    public static String join(Object[] items, String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; items != null && i < items.length; i++) {
            sb.append(i == 0 ? "" : separator).append(items[i] == null ? "" : items[i]);
        }
        return sb.toString();
    }

    public static boolean isEmail(String s) {
        return s != null && EMAIL.matcher(s.trim()).matches();
    }

    public static boolean isPhoneNumberValid(String s) {
        return s != null && PHONE.matcher(s.trim()).matches();
    }
}
