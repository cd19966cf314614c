/*
 * Commands (connect, disconnect, DTMF, mute) reach native code only when isInitialized();
 * otherwise they do nothing. Each private jniOn* method posts its report to mHandler. There the
 * mute type or state is stored before the listeners run, so getState and getMuteType called inside
 * a callback already return the new value. Listeners are held weakly and called from a snapshot,
 * so one may remove itself while being called.
 */
package com.telvovia.meetingclient.jni;

import com.telvovia.commonlib.utils.Listeners;

import java.lang.ref.WeakReference;

/**
 * Java side of the native meeting audio: the client's audio connection (STATE_*), its DTMF, and
 * its mute type (JniApi.MUTE_TYPE_*: FALSE unmuted, RELAXED muted and free to unmute, STRICT muted
 * by the host). Native reports are posted to mHandler, mirrored, then passed on.
 */
public class JniAudioController extends JniController {
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;

    private final JniHandler mHandler = new JniHandler();
    private final Listeners<WeakReference<Listener>> mListeners = new Listeners<>();

    /**
     * Changed only by posted state reports; reads STATE_DISCONNECTED until the first report runs.
     */
    private int mState = STATE_DISCONNECTED;
    private int mMuteType = JniApi.MUTE_TYPE_FALSE;

    public interface Listener {
        void onStateChanged(int state);
        void onMuteTypeChanged(int muteType);
        void onUnmuteRequested();
    }

    public static class ListenerImpl implements Listener {
        @Override
        public void onStateChanged(final int state) {}
        @Override
        public void onMuteTypeChanged(final int muteType) {}
        @Override
        public void onUnmuteRequested() {}
    }

    public JniAudioController(final JniMeetingClient client) {
        super(client);
    }

    /**
     * Listeners are cleared first, so a posted report that still runs afterwards iterates an empty
     * snapshot.
     */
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

    public int getMuteType() {
        return mMuteType;
    }

    /**
     * Returns nothing; getState changes only when the native side posts a state report.
     */
    public void connect() {
        if (isInitialized()) {
            jniConnect(getJniObjectPtr());
        }
    }

    public void disconnect() {
        if (isInitialized()) {
            jniDisconnect(getJniObjectPtr());
        }
    }

    /**
     * The DTMF string is passed to native code unchanged.
     */
    public void sendDtmf(final String dtmf) {
        if (isInitialized()) {
            jniSendDtmf(getJniObjectPtr(), dtmf);
        }
    }

    /**
     * mute and unmute share one native call that differs only in its flag. mMuteType stays as it
     * is until a mute-type report arrives.
     */
    public void mute() {
        if (isInitialized()) {
            jniSetMuted(getJniObjectPtr(), true);
        }
    }

    public void unmute() {
        if (isInitialized()) {
            jniSetMuted(getJniObjectPtr(), false);
        }
    }

    private void jniOnStateChanged(final int state) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Stored before listeners run, so a listener that reads getState sees the new
                // value.
                mState = state;
                for (WeakReference<Listener> holder: mListeners) {
                    final Listener listener = holder.get();
                    if (listener != null) {
                        listener.onStateChanged(mState);
                    }
                }
            }
        });
    }

    private void jniOnMuteTypeChanged(final int muteType) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // As with state, stored first so getMuteType inside a callback matches the
                // argument.
                mMuteType = muteType;
                for (WeakReference<Listener> holder: mListeners) {
                    final Listener listener = holder.get();
                    if (listener != null) {
                        listener.onMuteTypeChanged(mMuteType);
                    }
                }
            }
        });
    }

    /**
     * The host asks the client to unmute; whether to is the client's choice.
     */
    private void jniOnUnmuteRequested() {
        // Nothing is stored here; the request is only passed on to listeners.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (WeakReference<Listener> holder: mListeners) {
                    final Listener listener = holder.get();
                    if (listener != null) {
                        listener.onUnmuteRequested();
                    }
                }
            }
        });
    }

    /**
     * Each native method takes the pointer from getJniObjectPtr() and is only called behind an
     * isInitialized() check.
     */
    private native void jniConnect(final long objectPtr);
    private native void jniDisconnect(final long objectPtr);
    private native void jniSendDtmf(final long objectPtr, final String dtmf);
    private native void jniSetMuted(final long objectPtr, final boolean muted);
}
