package com.telvovia.commonlib.utils;

/**
 * Two ints packed into one long: the first in the high 32 bits, the second in the low 32 bits.
 */
public class DoubleInt {

    private DoubleInt() {
    }

    public static long encode(final int first, final int second) {
        return (((long) first) << 32) | (second & 0xFFFFFFFFL);
    }

    public static int decodeFirstInt(final long value) {
        return (int) (value >> 32);
    }

    public static int decodeSecondInt(final long value) {
        return (int) value;
    }
}
