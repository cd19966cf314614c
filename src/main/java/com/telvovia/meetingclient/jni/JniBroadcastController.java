package com.telvovia.meetingclient.jni;

import com.telvovia.commonlib.utils.Listeners;

import java.lang.ref.WeakReference;

/**
 * Java side of the native broadcaster: plays a media URL into the meeting, as audio or as screen
 * sharing. State is JniApi.BROADCASTER_STATE_*; duration and position are in seconds. Native
 * reports are posted to mHandler, mirrored, then passed on.
 */
public class JniBroadcastController extends JniController {
    private final JniHandler mHandler = new JniHandler();
    private final Listeners<WeakReference<Listener>> mListeners = new Listeners<>();

    private int mState = JniApi.BROADCASTER_STATE_IDLE;
    private String mAudioUrl = "";
    private String mScreenSharingUrl = "";
    private int mDuration = 0;
    private int mPosition = 0;

    public interface Listener {
        void onStateChanged(int state, int position);
    }

    public static class ListenerImpl implements Listener {
        @Override
        public void onStateChanged(final int state, final int position) {}
    }

    public JniBroadcastController(final JniMeetingClient client) {
        super(client);
    }

    void destroy() {
        mListeners.clear();
        mHandler.destroy();
        bind(0);
    }

    public void addListener(final Listener listener) {
        Listeners.addWeakListener(listener, mListeners);
    }

    public void removeListener(final Listener listener) {
        Listeners.removeWeakListener(listener, mListeners);
    }

    public int getState() {
        return mState;
    }

    /**
     * The URL being broadcast as audio; empty when none.
     */
    public String getAudioUrl() {
        return mAudioUrl;
    }

    /**
     * The URL being broadcast as screen sharing; empty when none.
     */
    public String getScreenSharingUrl() {
        return mScreenSharingUrl;
    }

    public int getDuration() {
        return mDuration;
    }

    public int getPosition() {
        return mPosition;
    }

    /**
     * Plays url from its start, or resumes it when it is the paused broadcast. A wrong password or
     * an unknown url is reported as BROADCASTER_STATE_ERROR.
     */
    public void play(final String url, final boolean screenSharing, final String password) {
        if (isInitialized()) {
            jniPlay(getJniObjectPtr(), url, screenSharing, password);
        }
    }

    public void pause() {
        if (isInitialized()) {
            jniPause(getJniObjectPtr());
        }
    }

    public void seek(final int position) {
        if (isInitialized()) {
            jniSeek(getJniObjectPtr(), position);
        }
    }

    private void jniOnStateChanged(final int state, final String audioUrl, final String screenSharingUrl, final int duration, final int position) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mState = state;
                mAudioUrl = audioUrl;
                mScreenSharingUrl = screenSharingUrl;
                mDuration = duration;
                mPosition = position;
                for (WeakReference<Listener> holder: mListeners) {
                    final Listener listener = holder.get();
                    if (listener != null) {
                        listener.onStateChanged(mState, mPosition);
                    }
                }
            }
        });
    }

    /**
     * Each native method takes the pointer from getJniObjectPtr() and is only called behind an
     * isInitialized() check.
     */
    private native void jniPlay(final long objectPtr, final String url, final boolean screenSharing, final String password);
    private native void jniPause(final long objectPtr);
    private native void jniSeek(final long objectPtr, final int position);
}
