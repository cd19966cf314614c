package com.telvovia.commonlib.utils;

/**
 * Null-safe string helpers.
 */
public class TextUtils {

    private TextUtils() {
    }

    public static boolean isEmpty(final CharSequence text) {
        return text == null || text.length() == 0;
    }

    /**
     * Two nulls are equal; a null and a string are not.
     */
    public static boolean equals(final String a, final String b) {
        return (a == null) ? (b == null) : a.equals(b);
    }

    public static boolean equalsIgnoreCase(final String a, final String b) {
        return (a == null) ? (b == null) : a.equalsIgnoreCase(b);
    }
}
