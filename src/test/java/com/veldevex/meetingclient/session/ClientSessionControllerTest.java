/*
 * Tests the client session controller, which joins and leaves meeting 1234 and reports state,
 * flags, role, PIN, reaction and time limit. Every action goes through perform, which passes a
 * full ActionParams built by params and then idles the main looper. The listener records
 * disconnects, password requests and lobby admits as strings in mEvents, while state updates go to
 * the shared counter. The four tests cover a password-protected join, moderator attributes sending
 * the next joiner to the lobby, ending the meeting for everyone, and the meeting time limit.
 */
package com.veldevex.meetingclient.session;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.telvovia.meetingclient.R;
import com.telvovia.meetingclient.jni.JniApi;
import com.telvovia.meetingclient.jni.JniMeetingClient;
import com.telvovia.meetingclient.jni.JniMeetingParams;
import com.telvovia.meetingclient.stubs.MeetingModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ClientSessionControllerTest extends MeetingTestBase {
    /**
     * Callback events in order as text, so a whole sequence can be checked with one list.
     */
    private final List<String> mEvents = new ArrayList<>();

    private final ClientSessionController mClient = new ClientSessionController() {
        @Override
        public void onStateUpdated() { mUpdates++; }
        @Override
        public void onDisconnected(int reason, String bridgeReason, boolean isMeaningfulMeeting) {
            // The meaningful-meeting flag is not recorded.
            mEvents.add("disconnected " + reason + " " + bridgeReason);
        }
        @Override
        public void onPasswordRequired(boolean resubmissionAllowed) { mEvents.add("password " + resubmissionAllowed); }
        @Override
        public void onLobbyAdmit() { mEvents.add("admitted"); }
    };

    @Before
    public void setUp() {
        start(mClient);
    }

    /** Joins meeting 1234 as Ann; the attr values given are set too. */
    private static ClientSessionController.ActionParams params(final String pin, final String password,
            final Integer attrChatPolicy, final Integer attrLobby, final Integer attrVideo, final Integer attrStartWait) {
        return params(pin, password, attrChatPolicy, attrLobby, attrVideo, attrStartWait, false, null);
    }

    /** Also: a leave ends the meeting; a join with a background file has that image behind its video. */
    private static ClientSessionController.ActionParams params(final String pin, final String password,
            final Integer attrChatPolicy, final Integer attrLobby, final Integer attrVideo, final Integer attrStartWait,
            final boolean endMeeting, final String backgroundFile) {
        // Only the PIN, password, the four attr values, endMeeting and the background vary; every
        // other argument is the same for all calls. The background type is
        // VIRTUAL_BACKGROUND_IMAGE only when a file is given, otherwise null.
        return new ClientSessionController.ActionParams("app", "token", "", "", "1234", pin, "", "",
                true, true, true, false, false, password, JniApi.REACTION_TYPE_LIKE, 0,
                null, null, null, null, null, attrChatPolicy, null, attrLobby, null, attrVideo, attrStartWait, null, null,
                "Ann", null, null, null, null, null, null, null, null, null, endMeeting,
                backgroundFile != null ? CameraSessionController.VIRTUAL_BACKGROUND_IMAGE : null, backgroundFile, null);
    }

    /**
     * Idles after each action so the assertions see the callbacks it caused.
     */
    private Object perform(final int action, final ClientSessionController.ActionParams params) {
        final Object result = mClient.performAction(action, params);
        idle();
        return result;
    }

    @Test
    public void joinsThroughPasswordRequestThenLeaves() {
        // Meeting 1234 now needs a password, so the join stops at the password request.
        MeetingModel.setPassword("1234", "secret");
        // Before any join, providing a password and leaving both return false.
        assertEquals(false, perform(ClientSessionController.ACTION_PROVIDE_PASSWORD, params("", "secret", null, null, null, null)));
        assertEquals(false, perform(ClientSessionController.ACTION_LEAVE, params("", "", null, null, null, null)));

        assertEquals(true, perform(ClientSessionController.ACTION_JOIN, params("", "", null, null, null, null, false, "beach.jpg")));
        assertEquals(ClientSessionController.STATE_CONNECTING, mClient.getState());
        // The join stays connecting, with only the password-required flag set.
        assertEquals(ClientSessionController.FLAG_PASSWORD_REQUIRED, mClient.getFlags());
        // Updates are counted from here to show that the password step itself reports state.
        final int updates = mUpdates;
        perform(ClientSessionController.ACTION_PROVIDE_PASSWORD, params("", "secret", null, null, null, null));
        assertEquals(ClientSessionController.STATE_CONNECTED, mClient.getState());
        assertNotEquals(updates, mUpdates);
        // The client joins as a speaker, which is why setting attributes fails below.
        assertEquals(JniApi.ROLE_TYPE_SPEAKER, mClient.getRole());
        assertEquals(0, mClient.getFlags());
        // Reads back the engine client the controller created to check the name it joined with.
        assertEquals("Ann", JniMeetingClient.Instance.get(-1).getJniSessionController().getClientAttendee().getName());
        // The background file from the join is applied to the session and recorded with a false
        // flag.
        assertEquals(asList(CameraSessionController.VIRTUAL_BACKGROUND_IMAGE, "beach.jpg", false),
                MeetingModel.virtualBackground(mClient.getSessionId()));
        // only a moderator sets attributes
        assertEquals(false, perform(ClientSessionController.ACTION_SET_ATTRIBUTES, params("", "", null, 2, null, null)));

        // A user leave returns to idle. The events hold the one password request with resubmission
        // allowed and a user disconnect with an empty bridge reason.
        perform(ClientSessionController.ACTION_LEAVE, params("", "", null, null, null, null));
        assertEquals(ClientSessionController.STATE_IDLE, mClient.getState());
        assertEquals(asList("password true", "disconnected " + JniApi.DISCONNECT_TYPE_USER + " "), mEvents);
    }

    @Test
    public void attributesSetByModeratorPutTheNextJoinerInTheLobby() {
        // A one-element array, so the anonymous class can increment the count.
        final int[] attributeUpdates = {0};
        final AttributesSessionController attributes = new AttributesSessionController() {
            @Override
            public void onStateUpdated() { attributeUpdates[0]++; }
        };
        // Initialized by hand rather than through start(), so this test destroys it itself.
        attributes.initialize();
        // Joining with PIN 9876 makes attributes available and lets set-attributes succeed, unlike
        // the PIN-less join in the first test.
        perform(ClientSessionController.ACTION_JOIN, params("9876", "", null, null, null, null));
        assertEquals(AttributesSessionController.STATE_AVAILABLE, attributes.getState());
        final int updates = attributeUpdates[0];
        // Chat policy 3, lobby wait, participant video and start wait 5; each is read back below.
        perform(ClientSessionController.ACTION_SET_ATTRIBUTES, params("9876", "", 3, JniApi.ATTR_LOBBY_WAIT,
                JniApi.RoleAttribute.ATTR_PARTICIPANT, 5));
        assertEquals(JniApi.ATTR_LOBBY_WAIT, attributes.getLobby());
        assertEquals(JniApi.RoleAttribute.ATTR_PARTICIPANT, attributes.getVideo());
        assertEquals(3, attributes.getChatPolicy());
        assertEquals(5, attributes.getStartWait());
        // The attributes controller reported at least one update for the change.
        assertNotEquals(updates, attributeUpdates[0]);

        // After leaving, a PIN-less join lands in the lobby the earlier join set.
        perform(ClientSessionController.ACTION_LEAVE, params("", "", null, null, null, null));
        perform(ClientSessionController.ACTION_JOIN, params("", "", null, null, null, null));
        assertEquals(ClientSessionController.FLAG_IN_LOBBY, mClient.getFlags());
        // a new session starts without the last one's waits
        assertEquals(0, attributes.getStartWait());
        attributes.destroy();
        // In the lobby a reaction is refused.
        assertEquals(false, perform(ClientSessionController.ACTION_REACT, params("", "", null, null, null, null)));
        // Admitting the session clears the lobby flag and fires onLobbyAdmit.
        MeetingModel.admitFromLobby(mClient.getSessionId(), true);
        idle();
        assertEquals(0, mClient.getFlags());
        // Once admitted the reaction succeeds, and the like type from params is stored.
        assertEquals(true, perform(ClientSessionController.ACTION_REACT, params("", "", null, null, null, null)));
        assertEquals(JniApi.REACTION_TYPE_LIKE, mClient.getReaction());
        assertEquals("admitted", mEvents.get(mEvents.size() - 1));
    }

    @Test
    public void endingTheMeetingDropsEveryoneOnlyThatOnce() {
        // A second engine client built directly through its constructor by reflection rather than
        // Instance.create, so it is not the controller's client.
        final JniMeetingClient bob = ReflectionHelpers.callConstructor(JniMeetingClient.class,
                ClassParameter.from(int.class, JniMeetingClient.TYPE_WEB_MEETING));
        final JniMeetingParams bobParams = new JniMeetingParams.Builder().setAccessCode("1234").setAttendeeName("Bob").build();
        bob.connect(bobParams);
        // The controller joins with PIN 9876 while the second client is connected.
        perform(ClientSessionController.ACTION_JOIN, params("9876", "", null, null, null, null));
        // each session has its own PIN
        assertNotEquals("", mClient.getPin());
        assertNotEquals(bob.getJniSessionController().getPin(), mClient.getPin());
        // A leave with endMeeting true ends the meeting: the second client goes idle and the
        // controller's PIN clears to empty.
        perform(ClientSessionController.ACTION_LEAVE, params("", "", null, null, null, null, true, null));
        assertEquals(JniMeetingClient.STATE_IDLE, bob.getState());
        assertEquals("", mClient.getPin());

        // the next conference under the code: an ordinary leave leaves Bob in it
        bob.connect(bobParams);
        // A fresh join followed by an ordinary leave ends only the controller's session; the
        // second client stays connected.
        perform(ClientSessionController.ACTION_JOIN, params("9876", "", null, null, null, null));
        perform(ClientSessionController.ACTION_LEAVE, params("", "", null, null, null, null));
        assertEquals(JniMeetingClient.STATE_CONNECTED, bob.getState());
    }

    @Test
    public void timeLimitIsReportedAndItsEndDropsTheClientWithTheReasonInWords() {
        // A limit of 600 on meeting 1234 is reported as the time-limit duration once joined.
        MeetingModel.setTimeLimit("1234", 600);
        perform(ClientSessionController.ACTION_JOIN, params("", "", null, null, null, null));
        assertEquals(600, mClient.getTimeLimitDuration());
        // Advancing the model clock by the full 600 ends the session on the next idle.
        MeetingModel.passTime(600);
        idle();
        assertEquals(ClientSessionController.STATE_IDLE, mClient.getState());
        // The bridge disconnect carries its reason as the app's string resource, so the expected
        // text is read from the same resource.
        assertEquals(asList("disconnected " + JniApi.DISCONNECT_TYPE_BRIDGE + " "
                + RuntimeEnvironment.getApplication().getString(R.string.leave_reason_conference_duration_exceeded)), mEvents);
    }
}
