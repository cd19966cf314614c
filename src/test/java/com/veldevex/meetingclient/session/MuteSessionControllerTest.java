package com.veldevex.meetingclient.session;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.telvovia.meetingclient.jni.JniApi;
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
public class MuteSessionControllerTest {
    private int mUpdates = 0;
    private int mUnmuteRequests = 0;

    private final MuteSessionController mController = new MuteSessionController() {
        @Override
        public void onStateUpdated() { mUpdates++; }
        @Override
        public void onUnmuteRequested() { mUnmuteRequests++; }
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
    public void muteFollowsTheClientAndTheHostsStrictMuteUntilTheHostAsksToUnmute() {
        final JniMeetingClient client = JniMeetingClient.Instance.create(JniMeetingClient.TYPE_WEB_MEETING);
        client.connect(new JniMeetingParams.Builder().setAccessCode("1234").build());
        idle();
        assertEquals(MuteSessionController.STATE_UNAVAILABLE, mController.getState());
        assertEquals(false, mController.performAction(MuteSessionController.ACTION_MUTE));
        client.getJniAudioController().connect();
        idle();
        assertEquals(MuteSessionController.STATE_UNMUTED, mController.getState());

        final int updates = mUpdates;
        assertEquals(true, mController.performAction(MuteSessionController.ACTION_MUTE));
        idle();
        assertEquals(updates + 1, mUpdates);
        assertEquals(MuteSessionController.STATE_MUTED, mController.getState());
        assertEquals(MuteSessionController.ACTION_UNMUTE, mController.getActions());
        mController.performAction(MuteSessionController.ACTION_UNMUTE);
        idle();
        assertEquals(MuteSessionController.STATE_UNMUTED, mController.getState());

        // The client's group (its role) is muted strictly: no unmute until the host asks.
        final JniSessionController session = client.getJniSessionController();
        session.muteGroup(JniApi.MUTE_TYPE_STRICT, JniApi.ROLE_TYPE_SPEAKER);
        idle();
        assertEquals(MuteSessionController.STATE_MUTED_BY_HOST, mController.getState());
        assertEquals(false, mController.performAction(MuteSessionController.ACTION_UNMUTE));
        MeetingModel.requestUnmute(session.getClientSessionId());
        idle();
        assertEquals(1, mUnmuteRequests);
        assertEquals(MuteSessionController.STATE_MUTED, mController.getState());
    }
}
