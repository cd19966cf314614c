package com.veldevex.meetingclient.session;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.telvovia.meetingclient.jni.JniMeetingClient;
import com.telvovia.meetingclient.jni.JniMeetingParams;
import com.telvovia.meetingclient.stubs.MeetingModel;

import org.junit.After;
import org.junit.Before;

/** The setup the meeting tests share: meeting 1234 of the engine stand-in, reset before each test and left after it. */
public abstract class MeetingTestBase {
    /** For the tests' controllers to count their onStateUpdated calls. */
    protected int mUpdates = 0;
    private SessionController mStarted;

    @Before
    public void resetMeeting() {
        MeetingModel.reset();
    }

    @After
    public void leaveMeeting() {
        if (mStarted != null) {
            mStarted.destroy();
        }
        JniMeetingClient.Instance.destroy();
    }

    /** Initializes the controller; it is destroyed after the test. */
    protected <T extends SessionController> T start(final T controller) {
        mStarted = controller;
        controller.initialize();
        return controller;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the step and delivers its callbacks: they call onStateUpdated this many times. */
    protected void assertUpdates(final int calls, final Runnable step) {
        final int updates = mUpdates;
        step.run();
        idle();
        assertEquals("onStateUpdated calls", updates + calls, mUpdates);
    }

    /** A new web client joins meeting 1234 with these params; its callbacks are delivered. */
    protected static JniMeetingClient join(final JniMeetingParams.Builder params) {
        final JniMeetingClient client = JniMeetingClient.Instance.create(JniMeetingClient.TYPE_WEB_MEETING);
        client.connect(params.setAccessCode("1234").build());
        idle();
        return client;
    }
}
