/*
 * Drives a toggle that locks or unlocks one video stream, chosen by mStreamType, in the web
 * meeting client. performAction flips the lock only while the video controller state is 1.
 * getCompoundState shows the view checked when that stream is locked, with an enabled level that
 * depends on whether the stream is identified. While the view is attached, a video controller
 * listener calls update() on state, stream and locked-session changes, so the view follows the
 * lock.
 */
package com.telvovia.meetingclient.jni.views.controllers.actionables;

import android.view.View;

import com.telvovia.meetingclient.jni.JniMeetingClient;
import com.telvovia.meetingclient.jni.JniVideoController;

public class JniLockVideoActionViewController extends JniActionViewController {

    /**
     * Stream type 1 is used until setStreamType is called.
     */
    private int mStreamType = 1;

    private final JniVideoController.Listener mJniVideoControllerListener =
            new JniVideoController.ListenerImpl() {
                @Override
                public void onStateChanged(int state, int flags) {
                    update();
                }

                @Override
                public void onStreamsUpdated(int accessibleStreams, int availableStreams) {
                    update();
                }

                @Override
                public void onLockedSessionsUpdated() {
                    update();
                }
            };

    public <V extends View & JniActionView> JniLockVideoActionViewController(V view) {
        super(view);
        update();
    }

    public void setStreamType(int streamType) {
        // An unchanged type skips update(); a new type makes the view reflect the lock of that
        // other stream.
        if (mStreamType != streamType) {
            mStreamType = streamType;
            update();
        }
    }

    @Override
    public void onViewAttachedToWindow() {
        super.onViewAttachedToWindow();

        JniMeetingClient.Instance.addVideoControllerListener(mJniVideoControllerListener);
    }

    @Override
    public void onViewDetachedFromWindow() {
        super.onViewDetachedFromWindow();

        JniMeetingClient.Instance.removeVideoControllerListener(mJniVideoControllerListener);
    }

    @Override
    public void performAction() {
        final JniMeetingClient meetingClient =
                JniMeetingClient.Instance.get(JniMeetingClient.TYPE_WEB_MEETING);

        if (meetingClient != null) {
            final int state = meetingClient.getJniVideoController().getState();
            boolean locked = meetingClient.getJniVideoController().isStreamLocked(mStreamType);
            // Lock or unlock is issued only in state 1; otherwise, or with no client, the action
            // does nothing, matching the enabled level 0 that getCompoundState reports then.
            if (state == 1) {
                if (locked) {
                    meetingClient.getJniVideoController().unlockStream(mStreamType);
                } else {
                    meetingClient.getJniVideoController().lockStream(mStreamType);
                }
            }
        }
    }

    @Override
    public int getCompoundState() {

        int enabledState;
        boolean checked;

        final JniMeetingClient meetingClient =
                JniMeetingClient.Instance.get(JniMeetingClient.TYPE_WEB_MEETING);

        if (meetingClient != null) {
            final int state = meetingClient.getJniVideoController().getState();
            final boolean locked = meetingClient.getJniVideoController().isStreamLocked(mStreamType);
            final boolean identified = meetingClient.getJniVideoController().isStreamIdentified(mStreamType);
            if (state == 1) {
                checked = locked;
                // In state 1, an identified stream yields 3 and an unidentified one yields 1. For
                // example, a locked but unidentified stream gives checked 1 and enabled 1.
                enabledState = identified ? 3 : 1;
            } else {
                checked = false;
                enabledState = 0;
            }
        } else {
            checked = false;
            enabledState = 0;
        }

        final int checkedState;
        if (checked) {
            checkedState = 1;
        } else {
            checkedState = 0;
        }

        return CompoundState.encodeCompoundState(checkedState, enabledState);
    }

}
