/*
 * Drives a meeting client under Robolectric against MeetingModel, whose state setUp resets, and
 * checks the events that JniSessionController and JniMeetingClient report. The listeners write
 * each callback into mEvents, or into mListeningMode and mHoldState, which the tests compare.
 * Results arrive through the main looper, so most steps are followed by idle() before they are
 * read. connect() registers both listeners before connecting, so the start-up events are captured.
 */
package com.telvovia.meetingclient.jni;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.telvovia.meetingclient.jni.model.BreakoutRoom;
import com.telvovia.meetingclient.stubs.MeetingModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class JniSessionControllerTest {
    private final List<String> mEvents = new ArrayList<>();
    /**
     * -1 marks that no listening-mode callback has arrived yet.
     */
    private int mListeningMode = -1;
    private boolean mHoldState = false;

    private final JniMeetingClient.Listener mClientListener = new JniMeetingClient.ListenerImpl() {
        @Override
        public void onStateChanged(final int state) { mEvents.add("state " + state); }
        @Override
        public void onDisconnected(final int reason, final String bridgeReason, final boolean isMeaningfulMeeting) {
            mEvents.add("disconnected " + isMeaningfulMeeting);
        }
    };

    private final JniSessionController.Listener mListener = new JniSessionController.ListenerImpl() {
        @Override
        public void onSessionStarting() { mEvents.add("starting"); }
        @Override
        public void onSessionEstablished(final long sessionId) { mEvents.add("established"); }
        @Override
        public void onSessionStarted() { mEvents.add("started"); }
        @Override
        public void onSessionJoined() { mEvents.add("joined"); }
        @Override
        public void onSessionEnded(final int callId) { mEvents.add("ended"); }
        @Override
        public void onSessionPasswordRequired() { mEvents.add("password"); }
        @Override
        public void onSessionLockStateChanged(final boolean isLocked) { mEvents.add("lock " + isLocked); }
        @Override
        public void onSessionRecordingStateChanged(final boolean isActive) { mEvents.add("recording " + isActive); }
        @Override
        public void onSessionListeningModeChanged(final int mode) { mListeningMode = mode; }
        @Override
        public void onSessionHoldStateChanged(final boolean isOnHold) { mHoldState = isOnHold; }
        @Override
        public void onSessionSetTimer(int timerId, int delay, String action, String[] params) { mEvents.add("timer set"); }
        @Override
        public void onSessionExecTimer(int timerId) { mEvents.add("timer exec"); }
        @Override
        public void onSessionDeleteTimer(int timerId) { mEvents.add("timer deleted"); }
    };

    @Before
    public void setUp() {
        MeetingModel.reset();
    }

    @After
    public void tearDown() {
        // Destroying the instance after each test lets the next one create a fresh client.
        JniMeetingClient.Instance.destroy();
    }

    private static void idle() {
        // Runs every task queued on the main looper, delivering the callbacks the previous calls
        // caused.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Creates the web-meeting client, registers both listeners, connects with access code 1234 as
     * Ann, and lets the connection complete.
     */
    private JniSessionController connect(final JniMeetingParams.Builder params) {
        final JniMeetingClient client = JniMeetingClient.Instance.create(JniMeetingClient.TYPE_WEB_MEETING);
        client.addListener(mClientListener);
        client.getJniSessionController().addListener(mListener);
        client.connect(params.setAccessCode("1234").setAttendeeName("Ann").build());
        idle();
        return client.getJniSessionController();
    }

    @Test
    public void sessionIsEstablishedAndJoinedThenEnded() {
        final JniSessionController session = connect(new JniMeetingParams.Builder());
        // The session events arrive between the two client state changes, in the order listed.
        assertEquals(asList("state 1", "starting", "established", "started", "joined", "state 2"), mEvents);
        assertEquals("Ann", session.getClientAttendee().getName());
        assertFalse(session.isModerator());
        assertEquals(JniMeetingClient.STATE_CONNECTED, JniMeetingClient.Instance.getState());
        mEvents.clear();
        session.getJniClient().disconnect();
        idle();
        // On disconnect, the session end comes before the client disconnect and the final client
        // state, and the client session is cleared.
        assertEquals(asList("ended", "disconnected true", "state 0"), mEvents);
        assertNull(session.getClientSession());
    }

    @Test
    public void recordingIsToggled() {
        final JniSessionController session = connect(new JniMeetingParams.Builder());
        mEvents.clear();
        // Each toggle flips the flag and reports the new value once.
        session.toggleRecording();
        idle();
        assertTrue(session.isRecordingActive());
        session.toggleRecording();
        idle();
        assertEquals(asList("recording true", "recording false"), mEvents);
    }

    @Test
    public void lockIsToggled() {
        final JniSessionController session = connect(new JniMeetingParams.Builder());
        mEvents.clear();
        session.toggleLock();
        idle();
        assertTrue(session.isLocked());
        session.toggleLock();
        idle();
        assertEquals(asList("lock true", "lock false"), mEvents);
    }

    @Test
    public void passwordIsRequiredThenProvided() {
        // Makes the meeting with access code 1234 ask for a password, so connecting stops at the
        // first password request without starting or establishing the session.
        MeetingModel.setPassword("1234", "secret");
        final JniSessionController session = connect(new JniMeetingParams.Builder());
        // A wrong password brings a second request and leaves the session not established.
        session.providePassword("wrong");
        idle();
        assertEquals(asList("state 1", "password", "password"), mEvents);
        assertFalse(session.isEstablished());
        // The right password establishes the session, and the client state change is the last
        // event.
        session.providePassword("secret");
        idle();
        assertTrue(session.isEstablished());
        assertEquals("state 2", mEvents.get(mEvents.size() - 1));
    }

    @Test
    public void qaModeGroupMuteAndHoldGiveListeningModeAndHoldState() {
        final JniSessionController session = connect(new JniMeetingParams.Builder());
        // A relaxed mute of the listeners leaves the listening mode OFF.
        session.muteGroup(JniApi.MUTE_TYPE_RELAXED, JniApi.ROLE_TYPE_LISTENER);
        idle();
        assertEquals(JniSessionController.LISTENING_MODE_OFF, mListeningMode);
        session.setQAMode(true);
        idle();
        assertEquals(JniSessionController.LISTENING_MODE_QA, mListeningMode);
        // QA mode is turned off and the speakers strictly muted before a single idle(), so only
        // the final mode, LECTURE, is checked.
        session.setQAMode(false);
        session.muteGroup(JniApi.MUTE_TYPE_STRICT, JniApi.ROLE_TYPE_SPEAKER);
        idle();
        assertEquals(JniSessionController.LISTENING_MODE_LECTURE, mListeningMode);
        assertFalse(mHoldState);
        // Holding the speaker group sets the hold state the listener reports.
        session.holdGroup(true, JniApi.ROLE_TYPE_SPEAKER);
        idle();
        assertTrue(mHoldState);
    }

    @Test
    public void breakoutRoomsAreCreatedRenamedTimedAndClosed() {
        final JniSessionController session = connect(new JniMeetingParams.Builder().setModeratorPin("9876"));
        mEvents.clear();
        // The two rooms get the numbers 1 and 2.
        session.createRooms(2);
        idle();
        // The map is fetched once and read again after later calls, so it reflects room changes
        // made after it was returned.
        final Map<Integer, BreakoutRoom> rooms = session.getAvailableBreakoutRooms();
        assertEquals(new HashSet<>(asList(1, 2)), rooms.keySet());
        // The custom name can be read at once, without idle().
        session.setBreakoutRoomCustomName(1, "Blue");
        assertEquals("Blue", rooms.get(1).getCustomName());
        session.setRoomTimeout(1, 60, false);
        session.setRoomTimeout(2, 60, true);
        idle();
        // Both timeouts report timer set, and room 1's timer id is nonzero.
        final int timerId = rooms.get(1).getTimerId();
        assertNotEquals(0, timerId);
        // Deleting room 2's timer sets its id to 0 and reports timer deleted; room 1's timer is
        // kept.
        session.deleteTimer(rooms.get(2).getTimerId());
        // 59 of the 60 seconds pass, so room 1's timer has not run yet.
        MeetingModel.passTime(59);
        idle();
        assertEquals(0, rooms.get(2).getTimerId());
        assertEquals(timerId, rooms.get(1).getTimerId());
        // The 60th second runs room 1's timer, which reports timer exec and removes room 1,
        // leaving only room 2.
        MeetingModel.passTime(1);
        idle();
        assertEquals(asList("timer set", "timer set", "timer deleted", "timer exec"), mEvents);
        assertEquals(new HashSet<>(asList(2)), rooms.keySet());
        session.closeAllRooms();
        idle();
        // closeAllRooms empties the map, read here through a fresh call.
        assertTrue(session.getAvailableBreakoutRooms().isEmpty());
    }

    @Test
    public void clientAttendeeIsMovedToRoomAndBack() {
        final JniSessionController session = connect(new JniMeetingParams.Builder());
        // The lecture mode from the strict speaker mute is set up first, to be checked again after
        // the return to the main room.
        session.muteGroup(JniApi.MUTE_TYPE_STRICT, JniApi.ROLE_TYPE_SPEAKER);
        session.createRooms(1);
        idle();
        // Before the sub-conference attribute is set to the participant string, the move leaves
        // the client in sub-conference 0.
        session.moveClientSessionToBreakoutRoom(1);
        idle();
        assertEquals(0, session.getClientSessionSubConferenceNumber());
        session.setConferenceAttribute(JniApi.ATTR_NAME_SUB_CONFERENCE, JniApi.RoleAttribute.ATTR_STRING_PARTICIPANT);
        idle();
        session.moveClientSessionToBreakoutRoom(1);
        idle();
        // Inside the room the listening mode is OFF; back in the main room, number 0, LECTURE
        // returns.
        assertEquals(1, session.getClientSessionSubConferenceNumber());
        assertEquals(JniSessionController.LISTENING_MODE_OFF, mListeningMode);
        session.moveClientSessionToMainBreakoutRoom();
        idle();
        assertEquals(0, session.getClientSessionSubConferenceNumber());
        assertEquals(JniSessionController.LISTENING_MODE_LECTURE, mListeningMode);
    }

    @Test
    public void attributeChangesReachMeetingAttributes() {
        final JniSessionController session = connect(new JniMeetingParams.Builder());
        // The lobby value is sent as the decimal string of its int, entry tones as the string
        // true, and the video role as a role string. Each comes back typed: an int, a boolean and
        // the role mask.
        session.setConferenceAttribute(JniApi.ATTR_NAME_CONFERENCE_LOBBY, String.valueOf(JniApi.ATTR_LOBBY_WAIT));
        session.setConferenceAttribute(JniApi.ATTR_NAME_ENTRY_TONES, "true");
        session.setConferenceAttribute(JniApi.ATTR_NAME_CONFERENCE_VIDEO, JniApi.RoleAttribute.ATTR_STRING_HOST);
        idle();
        final JniMeetingAttributes attributes = session.getJniClient().getJniMeetingAttributes();
        assertEquals(JniApi.ATTR_LOBBY_WAIT, attributes.getLobbyAttribute());
        assertTrue(attributes.isEntryTones());
        assertEquals(JniApi.RoleAttribute.ATTR_HOST, attributes.getVideoAttribute());
    }

    @Test
    public void rolesFollowModeratorPinAndSessionRoles() {
        final JniMeetingClient client = JniMeetingClient.Instance.create(JniMeetingClient.TYPE_WEB_MEETING);
        // Connecting with a moderator pin makes isModerator true before idle(); after idle() the
        // client session's role type is ROLE_TYPE_MODERATOR.
        client.connect(new JniMeetingParams.Builder().setAccessCode("1234").setModeratorPin("9876").build());
        assertTrue(client.getJniSessionController().isModerator());
        idle();
        assertEquals(JniApi.ROLE_TYPE_MODERATOR, client.getJniSessionController().getClientSession().getBaseAttributes().mRoleType);

        // A second client without a pin starts with none of the three roles.
        final JniSessionController session = connect(new JniMeetingParams.Builder());
        assertFalse(session.isModerator());
        assertFalse(session.isCoHost());
        assertFalse(session.isTeamMember());
        // The roles are set on the session and the team tag on the attendee; after idle() all
        // three checks report true.
        MeetingModel.setRole(session.getClientSessionId(), JniApi.ROLE_TYPE_MODERATOR, JniApi.ROLE_TYPE_CO_HOST);
        MeetingModel.setTags(session.getClientAttendee().getId(), JniApi.CALL_TAGS_TEAM_MEMBER);
        idle();
        assertTrue(session.isModerator());
        assertTrue(session.isCoHost());
        assertTrue(session.isTeamMember());
    }
}
