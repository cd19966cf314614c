package com.telvovia.commonlib.tracker;

import com.telvovia.commonlib.utils.Log;

/**
 * Analytics events. No analytics service is reachable here, so an event is only logged.
 */
public class Tracker {

    private static final Log.Logger LOGGER = new Log.Logger(Tracker.class);
    private static final Tracker sInstance = new Tracker();

    public static Tracker getInstance() {
        return sInstance;
    }

    private Tracker() {
    }

    public void trackEvent(final String name) {
        LOGGER.i("Event: " + name);
    }
}
