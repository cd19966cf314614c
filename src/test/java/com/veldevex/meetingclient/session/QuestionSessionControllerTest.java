package com.veldevex.meetingclient.session;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.telvovia.meetingclient.jni.JniMeetingClient;
import com.telvovia.meetingclient.jni.JniMeetingParams;
import com.telvovia.meetingclient.jni.JniSessionController;
import com.telvovia.meetingclient.stubs.MeetingModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QuestionSessionControllerTest {
    private int mUpdates = 0;

    private final QuestionSessionController mController = new QuestionSessionController() {
        @Override
        public void onStateUpdated() { mUpdates++; }
    };

    @Before
    public void setUp() {
        MeetingModel.reset();
        mController.initialize();
    }

    @After
    public void tearDown() {
        mController.destroy();
        JniMeetingClient.Instance.destroy();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void questionsAreAskedAndWithdrawnOnlyInQaModeAndLeaveTheQueueWhenServed() {
        final JniMeetingClient client = JniMeetingClient.Instance.create(JniMeetingClient.TYPE_WEB_MEETING);
        client.connect(new JniMeetingParams.Builder().setAccessCode("1234").build());
        idle();
        assertEquals(QuestionSessionController.STATE_UNAVAILABLE, mController.getState());
        assertEquals(false, mController.performAction(QuestionSessionController.ACTION_ASK));

        final JniSessionController session = client.getJniSessionController();
        session.setQAMode(true);
        idle();
        assertEquals(QuestionSessionController.ACTION_ASK, mController.getActions());
        final int updates = mUpdates;
        assertEquals(true, mController.performAction(QuestionSessionController.ACTION_ASK));
        idle();
        assertEquals(updates + 1, mUpdates);
        assertEquals(QuestionSessionController.STATE_ASKED, mController.getState());
        mController.performAction(QuestionSessionController.ACTION_WITHDRAW);
        idle();
        assertEquals(QuestionSessionController.STATE_NOT_ASKED, mController.getState());

        // The host gives the floor to the queued client: its question is served.
        mController.performAction(QuestionSessionController.ACTION_ASK);
        idle();
        session.qaTalkNext();
        idle();
        assertEquals(QuestionSessionController.STATE_NOT_ASKED, mController.getState());
    }
}
