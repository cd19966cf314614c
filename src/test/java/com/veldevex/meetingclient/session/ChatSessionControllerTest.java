/*
 * Tests chat sending and receiving. Messages the client sends come back through onMessageReceived,
 * as do private messages from other attendees. A later join with chat not enabled makes chat
 * unavailable and refuses sends. The listener stores each message as a list of its fields without
 * the time, so whole messages can be compared with one assertEquals.
 */
package com.veldevex.meetingclient.session;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import com.telvovia.meetingclient.jni.JniMeetingClient;
import com.telvovia.meetingclient.jni.JniMeetingParams;
import com.telvovia.meetingclient.stubs.MeetingModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChatSessionControllerTest extends MeetingTestBase {
    private final List<List<Object>> mMessages = new ArrayList<>();

    private final ChatSessionController mController = new ChatSessionController() {
        @Override
        public void onStateUpdated() { mUpdates++; }
        @Override
        public void onMessageReceived(long id, boolean privacyFlag, long recipientId, String recipientSubscriptionId,
                                      String recipientName, String text, long time) {
            // The time is left out so the expected lists need no clock value.
            mMessages.add(asList(id, privacyFlag, recipientId, recipientSubscriptionId, recipientName, text));
        }
    };

    @Test
    public void messagesGoOutAndComeBackAsReceivedOnlyWhileChatIsEnabled() {
        start(mController);
        final JniMeetingClient client = join(new JniMeetingParams.Builder().setAttendeeName("Ann")
                .setAttendeeEmail("ann@example.org").setChatEnabled(true));
        // The join gives one state update, and send becomes the only action.
        assertEquals(1, mUpdates);
        assertEquals(ChatSessionController.ACTION_SEND, mController.getActions());

        // The returned id is kept to match it against the echoed message.
        final Object id = mController.performAction(ChatSessionController.ACTION_SEND, new ChatSessionController.ActionParams("Hi all", 0));
        // An empty text is refused with false.
        assertEquals(false, mController.performAction(ChatSessionController.ACTION_SEND, new ChatSessionController.ActionParams("", 0)));
        // A recipient id of 999 returns 0L rather than false, and no message is recorded for it.
        assertEquals(0L, mController.performAction(ChatSessionController.ACTION_SEND, new ChatSessionController.ActionParams("Psst", 999)));
        final long annId = client.getJniSessionController().getClientAttendee().getId();
        // A private message from attendee 77 to the client. Its id is read back from mMessages,
        // since the test has no other handle on it.
        MeetingModel.sendChatMessageFrom("1234", 77, "Bob", annId, "Hi Ann");
        idle();
        // The client's own message arrives with privacy false, recipient 0, and the client's email
        // and name. The incoming one has privacy true, the sender's id 77 and an empty
        // subscription id.
        assertEquals(asList(asList(id, false, 0L, "ann@example.org", "Ann", "Hi all"),
                asList(mMessages.get(1).get(0), true, 77L, "", "Bob", "Hi Ann")), mMessages);

        // Without chat in the join, nothing can be sent.
        join(new JniMeetingParams.Builder());
        // A second join without setChatEnabled makes chat unavailable.
        assertEquals(ChatSessionController.STATE_UNAVAILABLE, mController.getState());
        assertEquals(false, mController.performAction(ChatSessionController.ACTION_SEND, new ChatSessionController.ActionParams("Hi", 0)));
    }
}
