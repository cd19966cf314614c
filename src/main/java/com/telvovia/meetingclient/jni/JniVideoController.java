package com.telvovia.meetingclient.jni;

import com.telvovia.commonlib.camera.CameraManager;
import com.telvovia.commonlib.utils.Listeners;

import java.lang.ref.WeakReference;

/**
 * Java side of the native meeting video. State: 0 idle (no meeting video yet), 1 active, 2 not
 * allowed by the subscription, 3 not allowed by the bridge, 4 not enabled. Streams are bits of
 * stream types; a stream is identified when the session it shows is known, and locking a stream
 * keeps that session in it. Native reports are posted to mHandler, mirrored, then passed on.
 */
public class JniVideoController extends JniController {
    public static final int STATE_FLAG_CAPTURING = 0x40000000;

    private final JniHandler mHandler = new JniHandler();
    private final Listeners<WeakReference<Listener>> mListeners = new Listeners<>();

    private int mState = 0;
    private int mStateFlags = 0;
    private int mIdentifiedStreams = 0;
    private int mLockedStreams = 0;

    public interface Listener {
        void onStateChanged(int state, int flags);
        void onStreamsUpdated(int accessibleStreams, int availableStreams);
        void onLockedSessionsUpdated();
    }

    public static class ListenerImpl implements Listener {
        @Override
        public void onStateChanged(final int state, final int flags) {}
        @Override
        public void onStreamsUpdated(final int accessibleStreams, final int availableStreams) {}
        @Override
        public void onLockedSessionsUpdated() {}
    }

    public JniVideoController(final JniMeetingClient client) {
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

    public int getStateFlags() {
        return mStateFlags;
    }

    public void startCapture() {
        if (isInitialized()) {
            CameraManager.getInstance().openCamera();
            jniStartCapture(getJniObjectPtr());
        }
    }

    public void stopCapture() {
        if (isInitialized()) {
            jniStopCapture(getJniObjectPtr());
            CameraManager.getInstance().closeCamera();
        }
    }

    public boolean isStreamLocked(final int streamType) {
        return (mLockedStreams & streamType) != 0;
    }

    public boolean isStreamIdentified(final int streamType) {
        return (mIdentifiedStreams & streamType) != 0;
    }

    public void lockStream(final int streamType) {
        if (isInitialized()) {
            jniLockStream(getJniObjectPtr(), streamType);
        }
    }

    public void unlockStream(final int streamType) {
        if (isInitialized()) {
            jniUnlockStream(getJniObjectPtr(), streamType);
        }
    }

    private void jniOnStateChanged(final int state, final int flags) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mState = state;
                mStateFlags = flags;
                for (WeakReference<Listener> holder: mListeners) {
                    final Listener listener = holder.get();
                    if (listener != null) {
                        listener.onStateChanged(mState, mStateFlags);
                    }
                }
            }
        });
    }

    private void jniOnStreamsUpdated(final int accessibleStreams, final int availableStreams, final int identifiedStreams) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mIdentifiedStreams = identifiedStreams;
                for (WeakReference<Listener> holder: mListeners) {
                    final Listener listener = holder.get();
                    if (listener != null) {
                        listener.onStreamsUpdated(accessibleStreams, availableStreams);
                    }
                }
            }
        });
    }

    private void jniOnLockedSessionsUpdated(final int lockedStreams) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mLockedStreams = lockedStreams;
                for (WeakReference<Listener> holder: mListeners) {
                    final Listener listener = holder.get();
                    if (listener != null) {
                        listener.onLockedSessionsUpdated();
                    }
                }
            }
        });
    }

    /**
     * Each native method takes the pointer from getJniObjectPtr() and is only called behind an
     * isInitialized() check.
     */
    private native void jniStartCapture(final long objectPtr);
    private native void jniStopCapture(final long objectPtr);
    private native void jniLockStream(final long objectPtr, final int streamType);
    private native void jniUnlockStream(final long objectPtr, final int streamType);
}
