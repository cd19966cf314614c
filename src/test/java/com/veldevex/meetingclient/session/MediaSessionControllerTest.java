/*
 * Tests that the media controller mirrors which media the joined client has, as a bit mask of
 * JniApi media types. Joining gives participant video, connecting audio adds the audio bit and
 * starting capture adds presenter video. Disconnecting clears the mask and returns the controller
 * to idle. The client's own audio and video controllers are driven directly, not through
 * performAction.
 */
package com.veldevex.meetingclient.session;

import static com.telvovia.meetingclient.jni.JniApi.MEDIA_TYPE_AUDIO;
import static com.telvovia.meetingclient.jni.JniApi.MEDIA_TYPE_VIDEO_PARTICIPANT;
import static com.telvovia.meetingclient.jni.JniApi.MEDIA_TYPE_VIDEO_PRESENTER;
import static org.junit.Assert.assertEquals;

import com.telvovia.meetingclient.jni.JniMeetingClient;
import com.telvovia.meetingclient.jni.JniMeetingParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaSessionControllerTest extends MeetingTestBase {
    private final MediaSessionController mController = new MediaSessionController() {
        @Override
        public void onStateUpdated() { mUpdates++; }
    };

    @Test
    public void mediaFollowsTheClientSession() {
        start(mController);
        // Before any join the controller is idle.
        assertEquals(MediaSessionController.STATE_IDLE, mController.getState());
        final JniMeetingClient client = join(new JniMeetingParams.Builder().setAttendeeName("Ann"));
        assertEquals(MediaSessionController.STATE_JOINED, mController.getState());
        // Right after the join only participant video is set.
        assertEquals(MEDIA_TYPE_VIDEO_PARTICIPANT, mController.getMedia());
        client.getJniAudioController().connect();
        idle();
        assertEquals(MEDIA_TYPE_AUDIO | MEDIA_TYPE_VIDEO_PARTICIPANT, mController.getMedia());

        // Starting capture gives exactly one update and adds the presenter bit.
        assertUpdates(1, () -> client.getJniVideoController().startCapture());
        assertEquals(MEDIA_TYPE_AUDIO | MEDIA_TYPE_VIDEO_PARTICIPANT | MEDIA_TYPE_VIDEO_PRESENTER, mController.getMedia());

        client.disconnect();
        idle();
        assertEquals(MediaSessionController.STATE_IDLE, mController.getState());
        // After the disconnect the mask is 0.
        assertEquals(0, mController.getMedia());
    }
}
