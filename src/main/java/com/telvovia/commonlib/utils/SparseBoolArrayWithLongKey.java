package com.telvovia.commonlib.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Booleans keyed by long; a key never put reads as false.
 */
public class SparseBoolArrayWithLongKey {

    private final Map<Long, Boolean> mValues = new HashMap<>();

    public boolean get(final long key) {
        final Boolean value = mValues.get(key);
        return value != null && value;
    }

    public void put(final long key, final boolean value) {
        mValues.put(key, value);
    }

    public void clear() {
        mValues.clear();
    }
}
