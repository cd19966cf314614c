package com.telvovia.meetingclient.jni;

import android.os.Handler;
import android.os.Looper;

/**
 * Carries native callbacks to the main thread, in the order they were posted. Once destroyed,
 * pending and later posts are dropped.
 */
public class JniHandler {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mIsDestroyed = false;

    public void post(final Runnable runnable) {
        if (!mIsDestroyed) {
            mHandler.post(runnable);
        }
    }

    public void destroy() {
        mIsDestroyed = true;
        mHandler.removeCallbacksAndMessages(null);
    }
}
