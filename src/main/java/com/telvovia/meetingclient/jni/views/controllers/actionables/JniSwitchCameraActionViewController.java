/*
 * Drives a switch-camera action: performAction asks the camera manager to toggle the camera
 * facing. A camera state listener, registered only while the view is attached, calls update() so
 * the enabled level follows the camera. The view is never shown checked, since the checked value
 * passed is always 0.
 */
package com.telvovia.meetingclient.jni.views.controllers.actionables;

import android.view.View;

import com.telvovia.commonlib.camera.CameraManager;
import com.telvovia.meetingclient.jni.JniMeetingClient;

public class JniSwitchCameraActionViewController extends JniActionViewController {

    private final CameraManager.StateListener mCameraManagerStateListener = new CameraManager.StateListenerImpl() {
        @Override
        public void onStateChanged(int state, int flags) {
            update();
        }
    };

    public <V extends View & JniActionView> JniSwitchCameraActionViewController(V view) {
        super(view);
        update();
    }

    @Override
    public void onViewAttachedToWindow() {
        super.onViewAttachedToWindow();
        CameraManager.getInstance().addStateListener(mCameraManagerStateListener);
    }

    @Override
    public void onViewDetachedFromWindow() {
        super.onViewDetachedFromWindow();
        CameraManager.getInstance().removeStateListener(mCameraManagerStateListener);
    }

    @Override
    public void performAction() {
        CameraManager.getInstance().toggleFacing();
    }

    @Override
    public int getCompoundState() {
        final int state = JniMeetingClient.Instance.getState();
        final int enabledState;
        // Enabled only when the client is not connecting and more than one camera exists.
        if (state != JniMeetingClient.STATE_CONNECTING
                && CameraManager.getInstance().getCamerasCount() > 1) {
            // Enabled level 3 needs an active camera that is not busy; an inactive or busy camera
            // gives 1. For example, two cameras with the camera inactive gives 1.
            if (CameraManager.Utils.isActive()) {
                if (CameraManager.Utils.isBusy()) {
                    enabledState = 1;
                } else {
                    enabledState = 3;
                }
            } else {
                enabledState = 1;
            }
        } else {
            enabledState = 0;
        }
        return CompoundState.encodeCompoundState(0, enabledState);
    }

}
