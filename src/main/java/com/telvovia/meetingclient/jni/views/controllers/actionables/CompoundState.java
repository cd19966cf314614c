package com.telvovia.meetingclient.jni.views.controllers.actionables;

/**
 * An action's checked state (0 or 1) and enabled state (0 disabled, 1 shown but not actionable
 * yet, 3 actionable) in one int.
 */
public class CompoundState {

    private CompoundState() {
    }

    public static int encodeCompoundState(final int checked, final int enabled) {
        return (checked & 0xFF) | ((enabled & 0xFF) << 8);
    }
}
