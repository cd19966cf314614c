/*
 * Drives VideoSessionController through one meeting in the in-memory model. Ann joins, captures
 * and locks her stream, and the lock runs out. A second client, Bob, then captures and is paged
 * to, and a hosts-only video attribute empties the layout. Each step changes engine state that
 * reaches the controller only after idle(), and paging relies on the lock having expired first.
 */
package com.veldevex.meetingclient.session;

import static com.veldevex.meetingclient.session.VideoSessionController.ACTION_LOCK_STREAM;
import static com.veldevex.meetingclient.session.VideoSessionController.ACTION_PAGE;
import static com.veldevex.meetingclient.session.VideoSessionController.ACTION_UNLOCK_STREAM;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telvovia.meetingclient.jni.JniApi;
import com.telvovia.meetingclient.jni.JniMeetingClient;
import com.telvovia.meetingclient.jni.JniMeetingParams;
import com.telvovia.meetingclient.stubs.MeetingModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class VideoSessionControllerTest extends MeetingTestBase {
    private final VideoSessionController mController = new VideoSessionController() {
        @Override
        public void onStateUpdated() { mUpdates++; }
    };

    @Test
    public void capturedStreamsAreLockedUntilTimeoutAndPaged() {
        start(mController);
        final JniMeetingClient client = join(new JniMeetingParams.Builder().setAttendeeName("Ann"));
        final VideoSessionController.ActionParams stream1 = new VideoSessionController.ActionParams(1, 4, 0);
        assertEquals(VideoSessionController.STATE_ACTIVE, mController.getState());
        assertTrue(mController.isFeedEnabled());
        assertEquals(ACTION_PAGE, mController.getActions());
        // No stream shows a session yet, so the model identifies no stream ((1 << 0) - 1 = 0) and
        // the lock is refused.
        assertEquals(false, mController.performAction(ACTION_LOCK_STREAM, stream1));

        client.getJniAudioController().connect();
        // Capture starts only while the client's video state is enabled; with one capturing
        // session on a page of one, stream bit 0 shows Ann and becomes lockable.
        client.getJniVideoController().startCapture();
        idle();
        VideoSessionController.Attendee shown = mController.getAttendees().get(1);
        assertEquals("Ann", shown.getPrimaryIdentifier());
        assertTrue(shown.getAudio());
        assertEquals(ACTION_PAGE | ACTION_LOCK_STREAM, mController.getActions());

        assertUpdates(1, () -> assertEquals(true, mController.performAction(ACTION_LOCK_STREAM, stream1)));
        assertTrue(mController.getStreamLocked());
        // The model reports the timeout as the lock's expiry minus the server clock, which is 300
        // seconds on a fresh lock.
        assertTrue(mController.getStreamLockTimeout() > 0);
        assertEquals(VideoSessionController.ATTENDEE_STATE_LOCKED | VideoSessionController.ATTENDEE_STATE_CLIENT,
                mController.getAttendees().get(1).getState());
        assertEquals(ACTION_PAGE | ACTION_UNLOCK_STREAM, mController.getActions());

        // Passing exactly the timeout is enough, since a lock is released once its expiry is at or
        // before the server clock. The release matters below, because the model ignores paging
        // while any stream is locked.
        MeetingModel.passTime(mController.getStreamLockTimeout());
        idle();
        assertFalse(mController.getStreamLocked());

        // a second capturing attendee: the next page of one shows Bob
        final JniMeetingClient bob = ReflectionHelpers.callConstructor(JniMeetingClient.class,
                ClassParameter.from(int.class, JniMeetingClient.TYPE_WEB_MEETING));
        bob.connect(new JniMeetingParams.Builder().setAccessCode("1234").setAttendeeName("Bob").build());
        idle();
        bob.getJniVideoController().startCapture();
        idle();
        // With Ann and Bob capturing and a page size of one, the offset moves from 0 to min(0 + 1,
        // 2 - 1) = 1, which shows Bob.
        assertEquals(true, mController.performAction(ACTION_PAGE, new VideoSessionController.ActionParams(0, 1, 1)));
        idle();
        assertEquals("Bob", mController.getAttendees().get(1).getPrimaryIdentifier());

        // video for hosts only: the layout leaves Ann's stream out
        client.getJniSessionController().setConferenceAttribute(JniApi.ATTR_NAME_CONFERENCE_VIDEO, JniApi.RoleAttribute.ATTR_STRING_HOST);
        idle();
        assertEquals(JniApi.VIEW_LAYOUT_FLAG_HOST_ONLY, mController.getViewLayout());
        // Ann and Bob both joined without a moderator PIN, so neither passes the hosts-only filter
        // and no stream remains.
        assertTrue(mController.getAttendees().isEmpty());
    }
}
