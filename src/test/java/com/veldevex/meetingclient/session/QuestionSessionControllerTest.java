/*
 * Tests that questions can be asked only while the session is in Q&A mode, which is switched on
 * through the client's session controller. The question state returns to not-asked both when the
 * client withdraws and when qaTalkNext serves the queued question.
 */
package com.veldevex.meetingclient.session;

import static org.junit.Assert.assertEquals;

import com.telvovia.meetingclient.jni.JniMeetingClient;
import com.telvovia.meetingclient.jni.JniMeetingParams;
import com.telvovia.meetingclient.jni.JniSessionController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QuestionSessionControllerTest extends MeetingTestBase {

    private final QuestionSessionController mController = new QuestionSessionController() {
        @Override
        public void onStateUpdated() { mUpdates++; }
    };

    @Test
    public void questionsAreAskedAndWithdrawnOnlyInQaModeAndLeaveTheQueueWhenServed() {
        start(mController);
        final JniMeetingClient client = join(new JniMeetingParams.Builder());
        // Q&A mode is off after a plain join, so asking returns false.
        assertEquals(QuestionSessionController.STATE_UNAVAILABLE, mController.getState());
        assertEquals(false, mController.performAction(QuestionSessionController.ACTION_ASK));

        final JniSessionController session = client.getJniSessionController();
        // The mode is set on the engine session; idle() delivers the change, after which ask is
        // the only action.
        session.setQAMode(true);
        idle();
        assertEquals(QuestionSessionController.ACTION_ASK, mController.getActions());
        // Asking gives one update and the asked state.
        assertUpdates(1, () -> assertEquals(true, mController.performAction(QuestionSessionController.ACTION_ASK)));
        assertEquals(QuestionSessionController.STATE_ASKED, mController.getState());
        mController.performAction(QuestionSessionController.ACTION_WITHDRAW);
        idle();
        assertEquals(QuestionSessionController.STATE_NOT_ASKED, mController.getState());

        // The host gives the floor to the queued client: its question is served.
        mController.performAction(QuestionSessionController.ACTION_ASK);
        idle();
        // qaTalkNext takes the queued question, here the client's own, so its state drops back to
        // not-asked.
        session.qaTalkNext();
        idle();
        assertEquals(QuestionSessionController.STATE_NOT_ASKED, mController.getState());
    }
}
