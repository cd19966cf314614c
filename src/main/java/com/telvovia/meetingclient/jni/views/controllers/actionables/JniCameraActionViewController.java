/*
 * Drives a camera on/off action view, where performAction only asks for the camera permission. The
 * permission callback does the real work: once the review for this class's request id reports the
 * permission granted, it either stops a running capture, or starts capture or reports an error
 * code, depending on the video controller state. While the view is attached, listeners on the
 * video controller, the camera manager and the permissions controller are registered, and state
 * changes call update(). getCompoundState marks the view checked while capturing. It derives the
 * enabled level from the client state, the device's camera feature and whether the camera manager
 * is busy.
 */
package com.telvovia.meetingclient.jni.views.controllers.actionables;

import android.Manifest;
import android.os.Bundle;
import android.view.View;

import com.telvovia.commonlib.application.Application;
import com.telvovia.commonlib.camera.CameraManager;
import com.telvovia.commonlib.permissions.PermissionsController;
import com.telvovia.commonlib.utils.Hardware;
import com.telvovia.commonlib.utils.Uuid;
import com.telvovia.meetingclient.jni.JniMeetingClient;
import com.telvovia.meetingclient.jni.JniVideoController;

public class JniCameraActionViewController extends JniActionViewController {

    /**
     * Codes passed to JniActionView.onJniActionFailed when a start is refused: the permission
     * callback maps video state 4 to ERROR_NOT_ENABLED, state 2 to the subscription code and state
     * 3 to the bridge code.
     */
    public static final int ERROR_NOT_ENABLED = 0;
    public static final int ERROR_NOT_ALLOWED_BECAUSE_OF_SUBSCRIPTION = 1;
    public static final int ERROR_NOT_ALLOWED_BECAUSE_OF_BRIDGE = 2;

    /**
     * Capture flags and camera busy status both feed getCompoundState, so a change in either the
     * video controller or the camera manager calls update().
     */
    private final JniVideoController.Listener mJniVideoControllerListener =
            new JniVideoController.ListenerImpl() {
                @Override
                public void onStateChanged(int state, int flags) {
                    update();
                }
            };

    private final CameraManager.StateListener mCameraManagerStateListener = new CameraManager.StateListenerImpl() {
                @Override
                public void onStateChanged(int state, int flags) {
                    update();
                }
            };

    /**
     * Static, so it is generated once and shared by every instance of this class; the callback
     * ignores reviews carrying any other id.
     */
    private static final int PERMISSION_REQUEST_ID = Uuid.genAbsIntUuid();

    private final PermissionsController.Listener mPermissionsControllerListener = new PermissionsController.Listener() {
        @Override
        public void onPermissionsReviewed(int requestId, Bundle args, String[] permissions) {
            if (requestId == PERMISSION_REQUEST_ID) {
                if (PermissionsController.getInstance().isPermissionGranted(Manifest.permission.CAMERA)) {
                    final JniMeetingClient meetingClient =
                            JniMeetingClient.Instance.get(24);
                    if (meetingClient != null) {
                        // While the camera manager is busy nothing is started or stopped, though
                        // update() below still runs.
                        if (!CameraManager.Utils.isBusy()) {
                            if ((meetingClient.getJniVideoController().getStateFlags()
                                    & JniVideoController.STATE_FLAG_CAPTURING) != 0) {
                                // Capture is running, stop it
                                meetingClient.getJniVideoController().stopCapture();
                            } else {
                                final JniActionView actionView =
                                        (JniActionView) JniCameraActionViewController.this.getView();

                                // States 0 and 1 start capture; a state not listed in the switch
                                // does nothing.
                                final int state = meetingClient.getJniVideoController().getState();
                                switch (state) {
                                    case 0:
                                    case 1:
                                        meetingClient.getJniVideoController().startCapture();
                                        break;
                                    case 4:
                                        if (actionView != null) {
                                            actionView.onJniActionFailed(ERROR_NOT_ENABLED);
                                        }
                                        break;
                                    case 2:
                                        if (actionView != null) {
                                            actionView.onJniActionFailed(ERROR_NOT_ALLOWED_BECAUSE_OF_SUBSCRIPTION);
                                        }
                                        break;
                                    case 3:
                                        if (actionView != null) {
                                            actionView.onJniActionFailed(ERROR_NOT_ALLOWED_BECAUSE_OF_BRIDGE);
                                        }
                                        break;
                                }
                            }
                        }
                    }

                    // Runs whenever the permission is granted, even with no client or a busy
                    // camera; a denied review leaves the view as it was.
                    update();
                }
            }
        }
    };

    /**
     * Computes the initial state at once; listeners are only added later, when the view is
     * attached.
     */
    public <V extends View & JniActionView> JniCameraActionViewController(V view) {
        super(view);
        update();
    }

    @Override
    public void onViewAttachedToWindow() {
        super.onViewAttachedToWindow();

        // Each listener added here is removed in onViewDetachedFromWindow, so a detached view
        // receives no callbacks.
        JniMeetingClient.Instance.addVideoControllerListener(mJniVideoControllerListener);

        CameraManager.getInstance().addStateListener(mCameraManagerStateListener);

        PermissionsController.getInstance().addListener(mPermissionsControllerListener);
    }

    @Override
    public void onViewDetachedFromWindow() {
        super.onViewDetachedFromWindow();

        JniMeetingClient.Instance.removeVideoControllerListener(mJniVideoControllerListener);

        CameraManager.getInstance().removeStateListener(mCameraManagerStateListener);

        PermissionsController.getInstance().removeListener(mPermissionsControllerListener);
    }

    @Override
    public void performAction() {
        // Starts nothing directly; capture is toggled in the permission callback once the review
        // for this request id arrives.
        PermissionsController.getInstance().requestPermissions(
                PERMISSION_REQUEST_ID, Manifest.permission.CAMERA);
    }

    @Override
    public int getCompoundState() {
        int checkedState = 0;
        int enabledState;

        final JniMeetingClient meetingClient =
                JniMeetingClient.Instance.get(JniMeetingClient.TYPE_WEB_MEETING);

        // Checked while capture is running
        if (meetingClient != null
                && (meetingClient.getJniVideoController().getStateFlags()
                & JniVideoController.STATE_FLAG_CAPTURING) != 0) {
            checkedState = 1;
        }

        boolean isCameraAvailable;
        if (meetingClient != null) {
            final int state = meetingClient.getJniVideoController().getState();
            // These are the same states the permission callback reports as errors, so the camera
            // only counts as available when a start would not be refused and the device has a
            // camera feature.
            isCameraAvailable = state != 4
                    && state != 2
                    && state != 3
                    && Hardware.hasCameraFeature(Application.getInstance());
        } else {
            isCameraAvailable = false;
        }

        // A running capture keeps the view enabled even when the camera counts as unavailable. For
        // example, state 4 with the capturing flag set gives checked 1 and enabled 3, or 1 if the
        // camera is busy. With no client, both values are 0.
        if (checkedState == 1
                || isCameraAvailable) {
            if (CameraManager.Utils.isBusy()) {
                enabledState = 1;
            } else {
                enabledState = 3;
            }
        } else {
            enabledState = 0;
        }

        return CompoundState.encodeCompoundState(checkedState, enabledState);
    }
}
