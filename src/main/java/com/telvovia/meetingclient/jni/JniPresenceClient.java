package com.telvovia.meetingclient.jni;

import com.telvovia.commonlib.utils.Assert;
import com.telvovia.commonlib.utils.Log;

/**
 * Java side of one native presence client, shaped like JniSoftPhoneClient: the native object is
 * reached only through mJniClientPtr, and native code calls back into the private jniOn* methods.
 */
public class JniPresenceClient {

    private static final Log.Logger LOGGER = new Log.Logger(JniPresenceClient.class);

    /**
     * Holds the single current client.
     */
    public static class Instance {

        /**
         * Null before the first create() and again after destroy().
         */
        private static JniPresenceClient sJniClient = null;

        /**
         * Destroys the current client, if any, and creates a new one. To connect to the server,
         * call 'initialize' and 'connect' next.
         */
        public static JniPresenceClient create() {
            destroy();
            sJniClient = new JniPresenceClient();
            return sJniClient;
        }

        /**
         * Destroys the current client and stops all its communications.
         */
        public static void destroy() {
            if (sJniClient != null) {
                sJniClient.destroy();
                sJniClient = null;
            }
        }

        /**
         * Returns the current client, or null.
         */
        public static JniPresenceClient get() {
            return sJniClient;
        }

        private Instance() {
            // To prevent creation
        }
    }

    private boolean mIsCreated = false;
    private boolean mIsInitialized = false;
    private boolean mIsConnected = false;
    /**
     * Zero means native creation failed.
     */
    private final long mJniClientPtr;

    private JniPresenceClient() {
        LOGGER.d("Creating jni presence client...");
        mJniClientPtr = jniCreate(this);
        mIsCreated = Assert.ASSERT(mJniClientPtr != 0);
    }

    private void destroy() {
        LOGGER.d("Destroying jni presence client...");
        if (mIsCreated) {
            mIsCreated = false;
            mIsInitialized = false;
            mIsConnected = false;
            jniDestroy(mJniClientPtr);
        }
    }

    /**
     * Returns true if client is connected
     */
    public boolean isConnected() {
        return mIsConnected;
    }

    /**
     * Initializes client. It must be called after 'create()'
     */
    public void initialize() {
        if (Assert.ASSERT(mIsCreated)) {
            mIsInitialized = true;
            jniInitialize(mJniClientPtr);
        }
    }

    /**
     * Makes client to connect itself to the server
     */
    public void connect() {
        if (Assert.ASSERT(mIsInitialized)) {
            jniConnect(mJniClientPtr);
        }
    }

    /**
     * Reconnects client to the server
     */
    public void reconnect() {
        if (Assert.ASSERT(mIsInitialized)) {
            jniReconnect(mJniClientPtr);
        }
    }

    /**
     * Requests a chat by its id
     * @return Chat reference, 0 when none was obtained
     */
    public long requestChat(final String chatId) {
        if (Assert.ASSERT(mIsInitialized)) {
            return jniRequestChat(mJniClientPtr, chatId);
        }
        return 0;
    }

    /**
     * Sends chat message
     * @param quoteRef Reference of the quoted message, 0 for none
     */
    public void sendMessage(final long chatRef, final String text, final long quoteRef) {
        if (Assert.ASSERT(mIsInitialized)) {
            jniSendMessage(mJniClientPtr, chatRef, text, quoteRef);
        }
    }

    // JNI native callbacks

    private void jniOnConnectionStateChanged(final int state) {
        mIsConnected = (state == JniApi.PRESENCE_CONNECTION_STATE_CONNECTED);
    }

    private static native long jniCreate(final JniPresenceClient client);

    private static native void jniInitialize(final long nativeClient);

    private static native void jniDestroy(final long nativeClient);

    private static native void jniConnect(final long nativeClient);

    private static native void jniReconnect(final long nativeClient);

    private static native long jniRequestChat(final long nativeClient, final String chatId);

    private static native long jniSendMessage(final long nativeClient, final long chatRef,
                                              final String text, final long quoteRef);
}
