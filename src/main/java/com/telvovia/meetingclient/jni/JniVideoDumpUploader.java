/*
 * Bridges Java code to a native video dump uploader through one shared instance. Calls to
 * initialize, configureUploader and uploadVideoDump are passed straight to native methods.
 * initialize hands this object to native code through jniCreate, and the native side calls back
 * the private jniOn* methods. Each callback posts a task to mHandler, and that task delivers the
 * event to each listener that is still reachable. Listeners are held only weakly, so a listener is
 * notified only while its owner keeps it alive.
 */
package com.telvovia.meetingclient.jni;

import android.os.Handler;
import android.os.Looper;

import com.telvovia.commonlib.utils.Assert;
import com.telvovia.commonlib.utils.Listeners;

import java.lang.ref.WeakReference;
import java.util.Iterator;

@SuppressWarnings("unused")
public class JniVideoDumpUploader {

    public interface Listener {
        void onUploadStateChanged(int newState);

        void onUploadProgress(long uploadedBytes);

        void onUploadError(int errorType,
                           int errorCode,
                           String errorMessage);
    }

    /**
     * A no-op implementation of every callback, so a subclass overrides only the events it needs.
     */
    public static class ListenerImpl implements Listener {
        @Override
        public void onUploadStateChanged(final int state) {
        }

        @Override
        public void onUploadProgress(final long uploadedBytes) {
        }

        @Override
        public void onUploadError(final int errorType,
                                  final int errorCode,
                                  final String errorMessage) {
        }
    }

    public static final JniVideoDumpUploader INSTANCE = new JniVideoDumpUploader();

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs INSTANCE during
     * class initialization. That thread must therefore have a Looper, and all listener callbacks
     * run on it.
     */
    private final Handler mHandler = new Handler();
    /**
     * Stores WeakReferences, so registering a listener does not keep it from being
     * garbage-collected.
     */
    private final Listeners<WeakReference<Listener>> mListeners = new Listeners<>();

    public static JniVideoDumpUploader getInstance() {
        // Fails the assertion when called from any thread other than the main thread.
        Assert.ASSERT(Looper.getMainLooper().getThread() == Thread.currentThread());
        return INSTANCE;
    }

    private JniVideoDumpUploader() {
    }

    public void addListener(final Listener l) {
        // The caller must hold its own strong reference to l, or l can be collected and silently
        // stop receiving events.
        Listeners.addWeakListener(l, mListeners);
    }

    public void removeListener(final Listener l) {
        Listeners.removeWeakListener(l, mListeners);
    }

    public void initialize() {
        // Passes this object to native code, which is how the native side can reach the jniOn*
        // callbacks below.
        jniCreate(this);
    }

    public void configureUploader(final String storageUrl,
                                  final String container,
                                  final String authType,
                                  final String authString) {
        jniConfigureUploader(storageUrl, container, authType, authString);
    }

    public void uploadVideoDump(final String filePath) {
        jniUploadFromLocation(filePath);
    }

    // Callbacks below are invoked from native code; listeners are notified via mHandler.

    private void jniOnUploadStateChanged(final int state) {
        // Posting makes the native thread return at once. The state value is captured and
        // delivered later on the Handler's thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // References whose listeners were already collected return null and are skipped,
                // not removed.
                for (Iterator<WeakReference<Listener>> iterator = mListeners.iterator(); iterator.hasNext();) {
                    final WeakReference<Listener> wl = iterator.next();
                    final Listener l = wl.get();
                    if (l != null) {
                        l.onUploadStateChanged(state);
                    }
                }
            }
        });
    }

    private void jniOnUploadProgress(final long uploadedBytes) {
        // Each progress report becomes its own posted task, so listeners see the values in the
        // order they were reported.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Iterator<WeakReference<Listener>> iterator = mListeners.iterator(); iterator.hasNext();) {
                    final WeakReference<Listener> wl = iterator.next();
                    final Listener l = wl.get();
                    if (l != null) {
                        l.onUploadProgress(uploadedBytes);
                    }
                }
            }
        });
    }

    private void jniOnUploadError(final int errorType,
                                  final int errorCode,
                                  final String errorMessage) {
        // All three error values are captured together, so listeners receive them as one event.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Iterator<WeakReference<Listener>> iterator = mListeners.iterator(); iterator.hasNext();) {
                    final WeakReference<Listener> wl = iterator.next();
                    final Listener l = wl.get();
                    if (l != null) {
                        l.onUploadError(errorType, errorCode, errorMessage);
                    }
                }
            }
        });
    }

    private native void jniCreate(final JniVideoDumpUploader videoDumpUploader);

    private native void jniDestroy();

    private native void jniUploadFromLocation(final String fileFullPath);

    /**
     * Receives the four strings unchanged from configureUploader.
     */
    private native void jniConfigureUploader(final String storageUrl,
                                             final String container,
                                             final String authType,
                                             final String authString);
}
