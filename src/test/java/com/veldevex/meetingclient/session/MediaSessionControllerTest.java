package com.veldevex.meetingclient.session;

import static com.telvovia.meetingclient.jni.JniApi.MEDIA_TYPE_AUDIO;
import static com.telvovia.meetingclient.jni.JniApi.MEDIA_TYPE_VIDEO_PARTICIPANT;
import static com.telvovia.meetingclient.jni.JniApi.MEDIA_TYPE_VIDEO_PRESENTER;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.telvovia.meetingclient.jni.JniMeetingClient;
import com.telvovia.meetingclient.jni.JniMeetingParams;
import com.telvovia.meetingclient.stubs.MeetingModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaSessionControllerTest {
    private int mUpdates = 0;
    private final MediaSessionController mController = new MediaSessionController() {
        @Override
        public void onStateUpdated() { mUpdates++; }
    };

    @Before
    public void setUp() {
        MeetingModel.reset();
    }

    @After
    public void tearDown() {
        mController.destroy();
        JniMeetingClient.Instance.destroy();
    }

    @Test
    public void mediaFollowsTheClientSession() {
        mController.initialize();
        assertEquals(MediaSessionController.STATE_IDLE, mController.getState());
        final JniMeetingClient client = JniMeetingClient.Instance.create(JniMeetingClient.TYPE_WEB_MEETING);
        client.connect(new JniMeetingParams.Builder().setAccessCode("1234").setAttendeeName("Ann").build());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MediaSessionController.STATE_JOINED, mController.getState());
        assertEquals(MEDIA_TYPE_VIDEO_PARTICIPANT, mController.getMedia());
        client.getJniAudioController().connect();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MEDIA_TYPE_AUDIO | MEDIA_TYPE_VIDEO_PARTICIPANT, mController.getMedia());

        final int updates = mUpdates;
        client.getJniVideoController().startCapture();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MEDIA_TYPE_AUDIO | MEDIA_TYPE_VIDEO_PARTICIPANT | MEDIA_TYPE_VIDEO_PRESENTER, mController.getMedia());
        assertEquals(updates + 1, mUpdates);

        client.disconnect();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MediaSessionController.STATE_IDLE, mController.getState());
        assertEquals(0, mController.getMedia());
    }
}
