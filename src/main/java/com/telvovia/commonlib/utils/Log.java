package com.telvovia.commonlib.utils;

/**
 * Logging over android.util.Log, tagged with the simple name of the class that owns the logger.
 */
public class Log {

    private Log() {
    }

    /**
     * Levels as android.util.Log numbers them (3 = debug); a level at or above this one is logged.
     */
    private static final int MIN_LEVEL = android.util.Log.DEBUG;

    public static boolean isLoggingAllowed(final int level) {
        return level >= MIN_LEVEL;
    }

    public static class Logger {

        private final String mTag;

        public Logger(final Class<?> owner) {
            mTag = owner.getSimpleName();
        }

        public void d(final String message) {
            if (isLoggingAllowed(android.util.Log.DEBUG)) {
                android.util.Log.d(mTag, message);
            }
        }

        public void i(final String message) {
            if (isLoggingAllowed(android.util.Log.INFO)) {
                android.util.Log.i(mTag, message);
            }
        }

        public void e(final String message) {
            android.util.Log.e(mTag, message);
        }

        public void e(final String message, final Throwable throwable) {
            android.util.Log.e(mTag, message, throwable);
        }
    }
}
