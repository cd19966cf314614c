/*
 * Answers whether the device reports any camera (front, back or external) through the package
 * manager's feature list.
 */
package com.telvovia.commonlib.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Device feature queries.
 */
public class Hardware {

    private Hardware() {
    }

    public static boolean hasCameraFeature(final Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }
}
