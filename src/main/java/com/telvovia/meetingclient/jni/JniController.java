package com.telvovia.meetingclient.jni;

/**
 * Base of the controllers a JniMeetingClient owns. A controller is usable once native
 * initialisation has bound it to its native object; bind(0) unbinds it again.
 */
public class JniController {
    private final JniMeetingClient mJniClient;
    private long mJniObjectPtr = 0;

    public JniController(final JniMeetingClient client) {
        mJniClient = client;
    }

    public JniMeetingClient getJniClient() {
        return mJniClient;
    }

    void bind(final long objectPtr) {
        mJniObjectPtr = objectPtr;
    }

    public long getJniObjectPtr() {
        return mJniObjectPtr;
    }

    public boolean isInitialized() {
        return (mJniObjectPtr != 0);
    }
}
