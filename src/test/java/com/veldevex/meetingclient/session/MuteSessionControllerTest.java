/*
 * Tests the mute controller against the client's audio. Mute is unavailable until audio connects,
 * then toggles between muted and unmuted through performAction. A strict group mute on the speaker
 * role puts the controller in muted-by-host, where unmute is refused. A later unmute request from
 * the model calls onUnmuteRequested and leaves the client muted rather than unmuted.
 */
package com.veldevex.meetingclient.session;

import static org.junit.Assert.assertEquals;

import com.telvovia.meetingclient.jni.JniApi;
import com.telvovia.meetingclient.jni.JniMeetingClient;
import com.telvovia.meetingclient.jni.JniMeetingParams;
import com.telvovia.meetingclient.jni.JniSessionController;
import com.telvovia.meetingclient.stubs.MeetingModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MuteSessionControllerTest extends MeetingTestBase {
    private int mUnmuteRequests = 0;

    private final MuteSessionController mController = new MuteSessionController() {
        @Override
        public void onStateUpdated() { mUpdates++; }
        @Override
        public void onUnmuteRequested() { mUnmuteRequests++; }
    };

    @Test
    public void muteFollowsTheClientAndTheHostsStrictMuteUntilTheHostAsksToUnmute() {
        start(mController);
        final JniMeetingClient client = join(new JniMeetingParams.Builder());
        // With audio not connected there is nothing to mute, so the action returns false.
        assertEquals(MuteSessionController.STATE_UNAVAILABLE, mController.getState());
        assertEquals(false, mController.performAction(MuteSessionController.ACTION_MUTE));
        client.getJniAudioController().connect();
        idle();
        assertEquals(MuteSessionController.STATE_UNMUTED, mController.getState());

        // Muting gives one update and leaves unmute as the only action.
        assertUpdates(1, () -> assertEquals(true, mController.performAction(MuteSessionController.ACTION_MUTE)));
        assertEquals(MuteSessionController.STATE_MUTED, mController.getState());
        assertEquals(MuteSessionController.ACTION_UNMUTE, mController.getActions());
        mController.performAction(MuteSessionController.ACTION_UNMUTE);
        idle();
        assertEquals(MuteSessionController.STATE_UNMUTED, mController.getState());

        // The client's group (its role) is muted strictly: no unmute until the host asks.
        final JniSessionController session = client.getJniSessionController();
        // The strict mute targets the speaker role, the role the joined client is expected to
        // hold.
        session.muteGroup(JniApi.MUTE_TYPE_STRICT, JniApi.ROLE_TYPE_SPEAKER);
        idle();
        assertEquals(MuteSessionController.STATE_MUTED_BY_HOST, mController.getState());
        // While the host holds the mute, unmute is refused.
        assertEquals(false, mController.performAction(MuteSessionController.ACTION_UNMUTE));
        // The request is keyed by the client's session id.
        MeetingModel.requestUnmute(session.getClientSessionId());
        idle();
        assertEquals(1, mUnmuteRequests);
        // The request lifts the host's hold without unmuting: the state moves to plain muted.
        assertEquals(MuteSessionController.STATE_MUTED, mController.getState());
    }
}
