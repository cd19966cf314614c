package com.telvovia.commonlib.utils;

import java.util.UUID;

/**
 * Random identifiers.
 */
public class Uuid {

    private Uuid() {
    }

    /**
     * A random non-negative int, taken from a random UUID.
     */
    public static int genAbsIntUuid() {
        return UUID.randomUUID().hashCode() & Integer.MAX_VALUE;
    }
}
