package com.telvovia.meetingclient.jni.views.controllers.actionables;

import android.view.View;

/**
 * Base of the action controllers: keeps the hosting view and hands it the compound state.
 * Subclasses listen to what their state depends on while the view is attached.
 */
public abstract class JniActionViewController {

    private final View mView;

    public <V extends View & JniActionView> JniActionViewController(final V view) {
        mView = view;
    }

    public View getView() {
        return mView;
    }

    public void update() {
        ((JniActionView) mView).onJniActionCompoundStateChanged(getCompoundState());
    }

    /**
     * The state may have changed while no listener was registered.
     */
    public void onViewAttachedToWindow() {
        update();
    }

    public void onViewDetachedFromWindow() {
    }

    public abstract void performAction();

    public abstract int getCompoundState();
}
