package com.telvovia.commonlib.application;

/**
 * Base of the app's Application: keeps the running instance for code that has no Context at hand.
 */
public class Application extends android.app.Application {

    private static Application sInstance = null;

    public static Application getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
    }
}
