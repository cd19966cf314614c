/*
 * Tests the audio controller's connect flow on meeting 1234 in a Robolectric run. The anonymous
 * subclass counts state updates in the shared mUpdates counter and microphone errors in its own
 * field. Each count is read after idle() has run the main looper, so the callbacks have arrived
 * first. The test calls performAction in three phases: before joining, with RECORD_AUDIO denied,
 * and with it granted. Each phase checks the returned boolean, the state, the action bit mask and
 * the DTMF digits the meeting model heard.
 */
package com.veldevex.meetingclient.session;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.telvovia.commonlib.permissions.PermissionsController;
import com.telvovia.meetingclient.jni.JniMeetingClient;
import com.telvovia.meetingclient.jni.JniMeetingParams;
import com.telvovia.meetingclient.stubs.MeetingModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioSessionControllerTest extends MeetingTestBase {
    private int mMicrophoneErrors = 0;

    private final AudioSessionController mController = new AudioSessionController() {
        @Override
        public void onStateUpdated() { mUpdates++; }
        @Override
        public void onMicrophoneAccessError() { mMicrophoneErrors++; }
    };

    @Before
    public void setUp() {
        // No activity asks the user: PermissionsController answers at once from the grants.
        PermissionsController.getInstance().setActivity(null);
        start(mController);
    }

    @Test
    public void audioConnectsOnceTheMicrophoneIsGrantedThenCarriesDtmfUntilDisconnected() {
        final AudioSessionController.ActionParams dtmf = new AudioSessionController.ActionParams("12#");
        // Before any join, connect is refused with false and the DTMF params go unused.
        assertEquals(false, mController.performAction(AudioSessionController.ACTION_CONNECT, dtmf));
        final JniMeetingClient client = join(new JniMeetingParams.Builder());
        // getActions returns a bit mask, so equality with the single constant means connect is the
        // only action offered after the join.
        assertEquals(AudioSessionController.ACTION_CONNECT, mController.getActions());

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        // With the permission denied, performAction still returns true because the request is
        // accepted. The denial shows only after idle(), as one microphone error and a disconnected
        // state.
        assertEquals(true, mController.performAction(AudioSessionController.ACTION_CONNECT, dtmf));
        idle();
        assertEquals(1, mMicrophoneErrors);
        assertEquals(AudioSessionController.STATE_DISCONNECTED, mController.getState());
        // DTMF is refused while disconnected.
        assertEquals(false, mController.performAction(AudioSessionController.ACTION_DTMF, dtmf));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // connecting, then connected
        assertUpdates(2, () -> mController.performAction(AudioSessionController.ACTION_CONNECT, dtmf));
        assertEquals(AudioSessionController.STATE_CONNECTED, mController.getState());
        // Once connected, the mask holds disconnect and DTMF but no longer connect.
        assertEquals(AudioSessionController.ACTION_DISCONNECT | AudioSessionController.ACTION_DTMF, mController.getActions());
        assertEquals(true, mController.performAction(AudioSessionController.ACTION_DTMF, dtmf));
        // The model keeps heard digits per session, so the check is keyed by the client's session
        // id.
        assertEquals("12#", MeetingModel.heardDtmf(client.getJniSessionController().getClientSessionId()));

        // The disconnect's return value is not checked, only the state after idle().
        mController.performAction(AudioSessionController.ACTION_DISCONNECT, dtmf);
        idle();
        assertEquals(AudioSessionController.STATE_DISCONNECTED, mController.getState());
        // The count stays at 1: the granted connect and the disconnect add no microphone errors.
        assertEquals(1, mMicrophoneErrors);
    }
}
