/*
 * Checks VirtualBackgroundWhiteList against device model names by overwriting Build.MODEL through
 * reflection before each query, so each assertion sees the model set just before it.
 */
package com.veldevex.meetingclient.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VirtualBackgroundWhiteListTest {

    @Test
    public void acceptsListedModelFragmentsOnly() {
        ReflectionHelpers.setStaticField(Build.class, "MODEL", "SM-G950F");
        assertTrue(VirtualBackgroundWhiteList.INSTANCE.isPhoneModelInWhiteList());

        ReflectionHelpers.setStaticField(Build.class, "MODEL", "Nokia 3310");
        assertFalse(VirtualBackgroundWhiteList.INSTANCE.isPhoneModelInWhiteList());

        // The lowercase "pixel 7" is rejected too.
        ReflectionHelpers.setStaticField(Build.class, "MODEL", "pixel 7");
        assertFalse(VirtualBackgroundWhiteList.INSTANCE.isPhoneModelInWhiteList());
    }
}
