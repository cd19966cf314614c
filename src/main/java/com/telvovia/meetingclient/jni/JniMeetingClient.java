/*
 * Wraps one native meeting client. The constructor builds eight controllers in a fixed order and
 * creates the native client. Native code later reports the controllers' pointers, and
 * jniOnInitialized binds them in that order before telling listeners. State changes and
 * disconnects also arrive as native callbacks posted through mHandler and are then passed to
 * weakly held listeners. Instance keeps one client at a time and re-attaches its stored listeners
 * to each new client.
 */
package com.telvovia.meetingclient.jni;

import com.telvovia.commonlib.utils.Assert;
import com.telvovia.commonlib.utils.Listeners;
import com.telvovia.commonlib.utils.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Java side of one native meeting client and the controllers it owns. Native initialisation
 * reports the controllers' native pointers in the order of mJniControllers, which binds them;
 * every jniOn* callback is posted to mHandler before it touches state or listeners.
 */
public class JniMeetingClient {

    private static final Log.Logger LOGGER = new Log.Logger(JniMeetingClient.class);

    /**
     * Client kinds, as bits of the mask given to Instance.get(). A phone meeting is a join in
     * phone mode.
     */
    public static final int TYPE_WEB_MEETING = 8;
    public static final int TYPE_PHONE_MEETING = 16;

    /**
     * The values mState takes. Instance.getState returns STATE_IDLE when there is no client.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;

    /**
     * Holds the single current client. Listeners registered here are attached to the current
     * client and to every client that create() makes later.
     */
    public static class Instance {

        /**
         * Null before the first create and again after destroy. Every Instance method reads it to
         * reach the current client.
         */
        private static JniMeetingClient sJniClient = null;
        /**
         * Outlives any single client, so listeners registered once carry over to later clients.
         * References cleared by the garbage collector are skipped when create re-attaches the
         * list.
         */
        private static final Listeners<WeakReference<Listener>> sListeners = new Listeners<>();
        /**
         * Kept apart from sListeners because each new client has its own JniVideoController, and
         * these listeners are re-attached to it.
         */
        private static final Listeners<WeakReference<JniVideoController.Listener>> sVideoControllerListeners = new Listeners<>();

        /**
         * Destroys the previous client first, then attaches every registered listener to the new
         * one. Listeners hear onInitialized once native initialisation has reported.
         */
        public static JniMeetingClient create(final int type) {
            // Destroying first frees the old native client before the new one is created. It also
            // means a stored listener is never attached to two live clients at once.
            destroy();
            sJniClient = new JniMeetingClient(type);
            // Only references still alive are attached. A cleared one stays in sListeners but is
            // ignored.
            for (final WeakReference<Listener> weakListener: sListeners) {
                final Listener l = weakListener.get();
                if (l != null) {
                    sJniClient.addListener(l);
                }
            }
            for (final WeakReference<JniVideoController.Listener> weakListener: sVideoControllerListeners) {
                final JniVideoController.Listener l = weakListener.get();
                if (l != null) {
                    sJniClient.getJniVideoController().addListener(l);
                }
            }
            return sJniClient;
        }

        public static void destroy() {
            if (sJniClient != null) {
                sJniClient.destroy();
                sJniClient = null;
            }
        }

        /**
         * @param mask client kinds (TYPE_* bits) accepted, or -1 for any.
         * @return the current client when its kind is in mask, else null.
         */
        public static JniMeetingClient get(final int mask) {
            // With a phone client (type 16), mask 8 gives 8 & 16 = 0 and returns null. Mask 24
            // gives 16 and returns the client. Mask -1 returns it without the bit test.
            if (sJniClient != null && (mask == -1 || (mask & sJniClient.getType()) != 0)) {
                return sJniClient;
            }
            return null;
        }

        public static int getState() {
            return (sJniClient != null ? sJniClient.getState() : STATE_IDLE);
        }

        public static void addListener(final Listener listener) {
            // Stored for future clients and also attached to the current one, so the listener
            // hears from both.
            Listeners.addWeakListener(listener, sListeners);
            if (sJniClient != null) {
                sJniClient.addListener(listener);
            }
        }

        public static void removeListener(final Listener listener) {
            // Removing it from the stored list as well keeps later clients from getting it again.
            Listeners.removeWeakListener(listener, sListeners);
            if (sJniClient != null) {
                sJniClient.removeListener(listener);
            }
        }

        public static void addVideoControllerListener(final JniVideoController.Listener listener) {
            // Same pattern as addListener, applied to the current client's video controller.
            Listeners.addWeakListener(listener, sVideoControllerListeners);
            if (sJniClient != null) {
                sJniClient.getJniVideoController().addListener(listener);
            }
        }

        public static void removeVideoControllerListener(final JniVideoController.Listener listener) {
            Listeners.removeWeakListener(listener, sVideoControllerListeners);
            if (sJniClient != null) {
                sJniClient.getJniVideoController().removeListener(listener);
            }
        }

        private Instance() {
            // To prevent creation
        }
    }

    /**
     * Each callback runs on the main thread, because JniHandler posts to the main looper.
     */
    public interface Listener {
        void onInitialized(JniMeetingClient client);
        void onStateChanged(int state);
        void onDisconnected(int reason, String bridgeReason, boolean isMeaningfulMeeting);
    }

    /**
     * No-op defaults, so a subclass overrides only the callbacks it needs.
     */
    public static class ListenerImpl implements Listener {
        @Override
        public void onInitialized(final JniMeetingClient client) {}
        @Override
        public void onStateChanged(final int state) {}
        @Override
        public void onDisconnected(final int reason, final String bridgeReason, final boolean isMeaningfulMeeting) {}
    }

    /**
     * Moves every jniOn* callback to the main thread. It is destroyed with the client, so
     * callbacks still queued then never run.
     */
    private final JniHandler mHandler = new JniHandler();
    private final Listeners<WeakReference<Listener>> mListeners = new Listeners<>();
    private final int mType;
    private int mState = STATE_IDLE;
    private JniMeetingParams mParams = new JniMeetingParams.Builder().build();
    /**
     * In the order native initialisation reports their pointers.
     */
    private final List<JniController> mJniControllers = new ArrayList<>();
    private final JniSessionController mJniSessionController;
    private final JniAttendeeController mJniAttendeeController;
    private final JniVideoController mJniVideoController;
    private final JniBroadcastController mJniBroadcastController;
    private final JniScreenSharingController mJniScreenSharingController;
    private final JniAudioController mJniAudioController;
    private final JniChatController mJniChatController;
    private final JniQuestionController mJniQuestionController;
    private final JniMeetingAttributes mJniMeetingAttributes;
    /**
     * Zero means native creation failed, or the client is destroyed.
     */
    private long mJniClientPtr;

    private JniMeetingClient(final int type) {
        LOGGER.d("Creating jni meeting client...");
        mType = type;
        mJniSessionController = new JniSessionController(this);
        mJniAttendeeController = new JniAttendeeController(this);
        mJniVideoController = new JniVideoController(this);
        mJniBroadcastController = new JniBroadcastController(this);
        mJniScreenSharingController = new JniScreenSharingController(this);
        mJniAudioController = new JniAudioController(this);
        mJniChatController = new JniChatController(this);
        mJniQuestionController = new JniQuestionController(this);
        // This order must match the order in which native initialisation reports pointers.
        // Reordering these calls would bind each controller to another controller's native object.
        mJniControllers.add(mJniSessionController);
        mJniControllers.add(mJniAttendeeController);
        mJniControllers.add(mJniVideoController);
        mJniControllers.add(mJniBroadcastController);
        mJniControllers.add(mJniScreenSharingController);
        mJniControllers.add(mJniAudioController);
        mJniControllers.add(mJniChatController);
        mJniControllers.add(mJniQuestionController);
        // Created after the session controller because its constructor registers a listener on it.
        mJniMeetingAttributes = new JniMeetingAttributes(mJniSessionController);
        // Creation returns only the client's pointer. The controllers stay unbound, with
        // isInitialized false, until jniOnInitialized runs.
        mJniClientPtr = jniCreate(type);
        // When the pointer is zero the object is still built, but connect and disconnect then do
        // nothing.
        Assert.ASSERT(mJniClientPtr != 0);
    }

    /**
     * Unbinds the controllers and drops pending callbacks before the native client goes away.
     */
    private void destroy() {
        LOGGER.d("Destroying jni meeting client...");
        // Controllers go first, before jniDestroy. Those that unbind themselves, like the
        // broadcast and chat controllers, then skip their native calls afterwards.
        mJniSessionController.destroy();
        mJniAttendeeController.destroy();
        mJniVideoController.destroy();
        mJniBroadcastController.destroy();
        mJniScreenSharingController.destroy();
        mJniAudioController.destroy();
        mJniChatController.destroy();
        mJniQuestionController.destroy();
        mListeners.clear();
        // Drops callbacks still queued, for example a late state change, so nothing runs against
        // this client once it is gone.
        mHandler.destroy();
        // The zero check covers a failed jniCreate and stops a second destroy from freeing the
        // native client twice.
        if (mJniClientPtr != 0) {
            jniDestroy(mJniClientPtr);
            mJniClientPtr = 0;
        }
    }

    public void addListener(final Listener listener) {
        Listeners.addWeakListener(listener, mListeners);
    }

    public void removeListener(final Listener listener) {
        Listeners.removeWeakListener(listener, mListeners);
    }

    public int getType() {
        return mType;
    }

    /**
     * The last state reported by native code: STATE_IDLE, STATE_CONNECTING or STATE_CONNECTED.
     */
    public int getState() {
        return mState;
    }

    /**
     * The native client queues a connect made before its initialisation is reported.
     */
    public void connect(final JniMeetingParams params) {
        // mParams changes only when the call reaches native code, so getJniMeetingParams reflects
        // the last connect actually passed on.
        if (mJniClientPtr != 0) {
            mParams = params;
            jniConnect(mJniClientPtr, params);
        }
    }

    public void disconnect() {
        if (mJniClientPtr != 0) {
            jniDisconnect(mJniClientPtr);
        }
    }

    public JniSessionController getJniSessionController() {
        return mJniSessionController;
    }

    public JniAttendeeController getJniAttendeeController() {
        return mJniAttendeeController;
    }

    public JniVideoController getJniVideoController() {
        return mJniVideoController;
    }

    public JniBroadcastController getJniBroadcastController() {
        return mJniBroadcastController;
    }

    public JniScreenSharingController getJniScreenSharingController() {
        return mJniScreenSharingController;
    }

    public JniAudioController getJniAudioController() {
        return mJniAudioController;
    }

    public JniChatController getJniChatController() {
        return mJniChatController;
    }

    public JniQuestionController getJniQuestionController() {
        return mJniQuestionController;
    }

    /**
     * The params of the last connect; empty params before the first one.
     */
    public JniMeetingParams getJniMeetingParams() {
        return mParams;
    }

    public JniMeetingAttributes getJniMeetingAttributes() {
        return mJniMeetingAttributes;
    }

    private void jniOnInitialized(final long[] controllerPtrs) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Native code must report one pointer per controller. The loop also stops at the
                // shorter of the two lists: with eight controllers and seven pointers, the
                // question controller stays unbound.
                Assert.ASSERT(controllerPtrs.length == mJniControllers.size());
                for (int i = 0; i < mJniControllers.size() && i < controllerPtrs.length; i++) {
                    mJniControllers.get(i).bind(controllerPtrs[i]);
                }
                // Listeners hear onInitialized only after every controller is bound, so they can
                // use the controllers straight away.
                for (WeakReference<Listener> holder: mListeners) {
                    final Listener listener = holder.get();
                    if (listener != null) {
                        listener.onInitialized(JniMeetingClient.this);
                    }
                }
            }
        });
    }

    private void jniOnStateChanged(final int state) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Stored before the listeners run, so a listener that calls getState sees the new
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

    /**
     * reason is JniApi.DISCONNECT_TYPE_*; bridgeReason is the bridge's own text (see
     * JniApi.Utils.leaveReasonToUserFriendlyText).
     */
    private void jniOnDisconnected(final int reason, final String bridgeReason, final boolean isMeaningfulMeeting) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // mState is not touched here; it changes only through jniOnStateChanged.
                for (WeakReference<Listener> holder: mListeners) {
                    final Listener listener = holder.get();
                    if (listener != null) {
                        listener.onDisconnected(reason, bridgeReason, isMeaningfulMeeting);
                    }
                }
            }
        });
    }

    /**
     * jniCreate returns the native client's address, 0 on failure; initialisation is reported
     * later through jniOnInitialized.
     */
    private native long jniCreate(final int type);
    /**
     * Called only from destroy, which zeroes the pointer right after.
     */
    private native void jniDestroy(final long clientPtr);
    private native void jniConnect(final long clientPtr, final JniMeetingParams params);
    private native void jniDisconnect(final long clientPtr);
}
