package com.telvovia.meetingclient.jni.views.controllers.actionables;

/**
 * Implemented by the view that hosts an action controller. The view forwards its own attach and
 * detach to the controller's onViewAttachedToWindow / onViewDetachedFromWindow.
 */
public interface JniActionView {
    /**
     * The action could not be done; error is one of the controller's ERROR_* values.
     */
    void onJniActionFailed(int error);

    /**
     * The controller's state, as CompoundState encodes it.
     */
    void onJniActionCompoundStateChanged(int compoundState);
}
