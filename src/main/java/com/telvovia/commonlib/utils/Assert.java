package com.telvovia.commonlib.utils;

/**
 * Soft assertions: a failed condition is logged with the caller's stack and handed back, never
 * thrown, so callers can write {@code if (Assert.ASSERT(condition)) { ... }}.
 */
public class Assert {

    private static final Log.Logger LOGGER = new Log.Logger(Assert.class);

    private Assert() {
    }

    /**
     * Marks a place that should never be reached.
     */
    public static boolean ASSERT() {
        return ASSERT(false);
    }

    public static boolean ASSERT(final boolean condition) {
        if (!condition) {
            LOGGER.e("Assertion failed", new AssertionError());
        }
        return condition;
    }
}
