/*
 * Tests AttendeesSessionController through a moderator's meeting. A subclass records each attendee
 * callback and state update as a string, and the params helper builds ActionParams in which only
 * the filter, text, attendee id, attendee action, custom name and role vary. The single test pages
 * and filters attendees, renames the client attendee and demotes it to speaker, after which
 * attendee actions are no longer offered. It then raises a question and disconnects, checking the
 * event order and the final idle state.
 */
package com.veldevex.meetingclient.session;

import static com.veldevex.meetingclient.session.AttendeesSessionController.ACTION_ATTENDEE_ACTION;
import static com.veldevex.meetingclient.session.AttendeesSessionController.ACTION_REQUEST_ATTENDEES;
import static com.veldevex.meetingclient.session.AttendeesSessionController.ATTENDEE_ACTION_RENAME;
import static com.veldevex.meetingclient.session.AttendeesSessionController.ATTENDEE_ACTION_SET_ROLE;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.telvovia.meetingclient.jni.JniApi;
import com.telvovia.meetingclient.jni.JniMeetingClient;
import com.telvovia.meetingclient.jni.JniMeetingParams;
import com.telvovia.meetingclient.jni.JniSessionController;
import com.telvovia.meetingclient.stubs.MeetingModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AttendeesSessionControllerTest extends MeetingTestBase {
    private final List<String> mEvents = new ArrayList<>();
    private final AttendeesSessionController mController = new AttendeesSessionController() {
        @Override
        public void onStateUpdated() { mEvents.add("updated"); }
        @Override
        public void onAttendeeJoined(final String attendee, final boolean isInLobby) { mEvents.add("joined " + attendee); }
        @Override
        public void onAttendeeLeft(final String attendee) { mEvents.add("left " + attendee); }
        @Override
        public void onAttendeeQuestion(final String attendee) { mEvents.add("question " + attendee); }
    };

    private static AttendeesSessionController.ActionParams params(final int filter, final String text, final long attendeeId,
                                                                 final int attendeeAction, final String customName, final int role) {
        return new AttendeesSessionController.ActionParams("list", AttendeesSessionController.PROVIDER_SOURCE_MEETING, 0, 9,
                filter, text, JniApi.REACTION_TYPE_NONE, new int[0], attendeeId, attendeeAction, customName, 0, role);
    }

    @Test
    public void moderatorPagesRenamesAndDemotesAttendees() {
        start(mController);
        // The moderator pin makes the joining attendee a moderator, which is why both request and
        // attendee actions are offered.
        final JniMeetingClient client = join(new JniMeetingParams.Builder().setAttendeeName("Ann").setModeratorPin("1"));
        final JniSessionController session = client.getJniSessionController();
        final long id = session.getClientAttendee().getId();
        assertEquals(asList("joined " + id, "updated"), mEvents);
        assertEquals(ACTION_REQUEST_ATTENDEES | ACTION_ATTENDEE_ACTION, mController.getActions());

        // The text "aN" still finds "Ann", so the text match ignores case; filtering by the
        // speaker role finds nobody.
        List<?> page = (List<?>) mController.performAction(ACTION_REQUEST_ATTENDEES, params(JniApi.ROLE_TYPE_MODERATOR, "aN", 0, 0, "", 0));
        assertEquals(1, page.size());
        assertEquals(id, ((Map<?, ?>) page.get(0)).get("id"));
        assertEquals(0, ((List<?>) mController.performAction(ACTION_REQUEST_ATTENDEES, params(JniApi.ROLE_TYPE_SPEAKER, "", 0, 0, "", 0))).size());
        // Renaming an id that does not exist (id + 1) returns false rather than null.
        assertEquals(false, mController.performAction(ACTION_ATTENDEE_ACTION, params(0, "", id + 1, ATTENDEE_ACTION_RENAME, "Bob", 0)));

        mEvents.clear();
        // Events are cleared so that the final list holds only what follows: the two updates
        // recorded after the rename and the role change.
        assertEquals(true, mController.performAction(ACTION_ATTENDEE_ACTION, params(0, "", id, ATTENDEE_ACTION_RENAME, "Anna", 0)));
        idle();
        assertEquals("Anna", session.getClientAttendee().getName());
        assertEquals(true, mController.performAction(ACTION_ATTENDEE_ACTION, params(0, "", id, ATTENDEE_ACTION_SET_ROLE, "", JniApi.ROLE_TYPE_SPEAKER)));
        idle();
        // As a speaker the client loses the attendee action, and a further attendee action then
        // returns null instead of true or false.
        assertEquals(ACTION_REQUEST_ATTENDEES, mController.getActions());
        assertNull(mController.performAction(ACTION_ATTENDEE_ACTION, params(0, "", id, ATTENDEE_ACTION_SET_ROLE, "", JniApi.ROLE_TYPE_MODERATOR)));

        MeetingModel.raiseQuestion(session.getClientSessionId());
        client.disconnect();
        idle();
        // The question and the departure come after the two updates, and the disconnect ends with
        // one last update and the controller back in STATE_IDLE.
        assertEquals(asList("updated", "updated", "question " + id, "left " + id, "updated"), mEvents);
        assertEquals(AttendeesSessionController.STATE_IDLE, mController.getState());
    }
}
