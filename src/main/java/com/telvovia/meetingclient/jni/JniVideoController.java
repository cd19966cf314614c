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
    private int mAccessibleStreams = 0;
    /**
     * The session shown on each stream, by the stream's bit index; 0 for none.
     */
    private long[] mStreamSessionIds = new long[0];
    private int mViewLayout = 0;
    private int mStreamLockTimeout = 0;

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

    /**
     * The background the engine puts behind the captured video: type 0 none, 1 blur, 2 the image
     * file, which is an asset bundled with the app when bundleAsset is set.
     */
    public void setVirtualBackground(final int type, final String file, final boolean bundleAsset) {
        if (isInitialized()) {
            jniSetVirtualBackground(getJniObjectPtr(), type, file, bundleAsset);
        }
    }

    public boolean isStreamLocked(final int streamType) {
        return (mLockedStreams & streamType) != 0;
    }

    public boolean isStreamIdentified(final int streamType) {
        return (mIdentifiedStreams & streamType) != 0;
    }

    public int getAccessibleStreams() {
        return mAccessibleStreams;
    }

    /**
     * @return the session shown on an identified stream, else 0.
     */
    public long getStreamSessionId(final int streamType) {
        final int index = Integer.numberOfTrailingZeros(streamType);
        return (isStreamIdentified(streamType) && index < mStreamSessionIds.length ? mStreamSessionIds[index] : 0);
    }

    /**
     * JniApi.VIEW_LAYOUT_FLAG_* bits: which sessions the meeting puts on the streams.
     */
    public int getViewLayout() {
        return mViewLayout;
    }

    /**
     * Seconds after which the native side releases the locks it reported last; 0 without locks.
     */
    public int getStreamLockTimeout() {
        return mStreamLockTimeout;
    }

    /**
     * Moves the window of sessions shown on the streams by delta pages of pageSize sessions; the
     * native side reports the new streams.
     */
    public void pageAttendees(final int pageSize, final int delta) {
        if (isInitialized()) {
            jniPageAttendees(getJniObjectPtr(), pageSize, delta);
        }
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

    private void jniOnStreamsUpdated(final int accessibleStreams, final int availableStreams, final int identifiedStreams,
                                     final long[] streamSessionIds, final int viewLayout) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mIdentifiedStreams = identifiedStreams;
                mAccessibleStreams = accessibleStreams;
                mStreamSessionIds = streamSessionIds;
                mViewLayout = viewLayout;
                for (WeakReference<Listener> holder: mListeners) {
                    final Listener listener = holder.get();
                    if (listener != null) {
                        listener.onStreamsUpdated(accessibleStreams, availableStreams);
                    }
                }
            }
        });
    }

    private void jniOnLockedSessionsUpdated(final int lockedStreams, final int lockTimeout) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mLockedStreams = lockedStreams;
                mStreamLockTimeout = lockTimeout;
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
    private native void jniSetVirtualBackground(final long objectPtr, final int type, final String file,
                                                final boolean bundleAsset);
    private native void jniLockStream(final long objectPtr, final int streamType);
    private native void jniUnlockStream(final long objectPtr, final int streamType);
    private native void jniPageAttendees(final long objectPtr, final int pageSize, final int delta);
}
