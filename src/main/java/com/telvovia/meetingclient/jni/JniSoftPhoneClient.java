/*
 * Wraps a native soft-phone client in a Java object and keeps at most one current client in the
 * static Instance holder. Instance.create destroys any previous client, builds a new one from a
 * copied Params, attaches every live registered listener and then reports the creation.
 * Instance.destroy releases the native side and reports the destruction. A client must be
 * initialized before connect or any other server operation, and initialize needs a successful
 * native create. Requests go from the public methods to static native functions that take the
 * handle mJniClientPtr. Events come back through private jniOn callbacks, which fan each one out
 * to weakly held listeners.
 */
package com.telvovia.meetingclient.jni;

import android.os.Handler;

import com.telvovia.commonlib.utils.Assert;
import com.telvovia.commonlib.utils.Listeners;
import com.telvovia.commonlib.utils.Log;
import com.telvovia.commonlib.utils.TextUtils;

import java.lang.ref.WeakReference;

public class JniSoftPhoneClient {

    private static final Log.Logger LOGGER = new Log.Logger(JniSoftPhoneClient.class);

    /**
     * Static holder for the current client. Its listener list is separate from any one client's
     * list and outlives them all, so a listener registered before the first create, or between two
     * clients, is carried into each new client that create builds.
     */
    public static class Instance {

        /**
         * Null before the first create and after destroy. Because destroy clears it before
         * notifying anyone, get() already returns null inside onJniSoftPhoneClientDestroyed.
         */
        private static JniSoftPhoneClient sJniClient = null;
        /**
         * Holds weak references, so registering here does not keep a listener alive. Entries whose
         * referent has been collected are skipped by every loop in this class, so a caller must
         * keep its own strong reference for as long as it wants events.
         */
        private static final Listeners<WeakReference<InstanceListener>> sListeners = new Listeners<>();

        /**
         * Adds the listener in two places. The static list feeds every future client, and the live
         * client, if there is one, gets it too, so events start arriving at once instead of only
         * after the next create.
         */
        public static void addListener(final InstanceListener listener) {
            Listeners.addWeakListener(listener, sListeners);
            if (sJniClient != null) {
                sJniClient.addListener(listener);
            }
        }

        /**
         * Mirrors addListener by removing the listener from both the static list and the live
         * client. After this call the listener gets no further events from the current client and
         * is not carried into the next one.
         */
        public static void removeListener(final InstanceListener listener) {
            Listeners.removeWeakListener(listener, sListeners);
            if (sJniClient != null) {
                sJniClient.removeListener(listener);
            }
        }

        /**
         * A shortcut method for creating and connecting JniSoftPhoneClient
         * @param params
         * @return
         */
        public static JniSoftPhoneClient createAndConnect(final Params params) {
            // The order is required. initialize makes its native call only when Assert.ASSERT
            // accepts mIsCreated, and connect only when it accepts mIsInitialized, so skipping or
            // swapping a step leaves the client unconnected. Example: if the native create
            // returned 0, mIsCreated is false and initialize's guard is given false.
            // mIsInitialized is then only set if that guard lets the call through, so connect's
            // guard is handed the same outcome.
            final JniSoftPhoneClient client = create(params);
            client.initialize();
            client.connect();
            return client;
        }

        /**
         * Creates a new instance of jni soft phone client. If there is currently the existing instance,
         * it will be destroyed and 'onJniSoftPhoneClientDestroyed' will be called automatically.
         * To connect to the server, you should call 'initialize' and 'connect' methods
         * @param params
         * @return
         */
        public static JniSoftPhoneClient create(final Params params) {
            // Tearing down the old client first means its listeners get
            // onJniSoftPhoneClientDestroyed before onJniSoftPhoneClientCreated for the new one. It
            // also means the old native handle is released before a new native client is made.
            destroy();
            // Assigned before any listener is called, so Instance.get() inside
            // onJniSoftPhoneClientCreated already returns the new client.
            sJniClient = new JniSoftPhoneClient(params);
            // Attaches first and notifies in a separate pass below. By the time any listener hears
            // of the creation, every live listener is already registered on the new client, so an
            // action one listener takes in its callback reaches all the others.
            for (final WeakReference<InstanceListener> weakListener: sListeners) {
                final InstanceListener l = weakListener.get();
                if (l != null) {
                    sJniClient.addListener(l);
                }
            }
            // A listener that was collected between the two passes is simply skipped here, as it
            // was skipped above if it was already gone then.
            for (final WeakReference<InstanceListener> weakListener: sListeners) {
                final InstanceListener l = weakListener.get();
                if (l != null) {
                    l.onJniSoftPhoneClientCreated(sJniClient);
                }
            }
            return sJniClient;
        }

        /**
         * Destroys jni soft phone client instance and stops all communications. It will cause
         * calling 'onJniSoftPhoneClientDestroyed' callback
         */
        public static void destroy() {
            // With no current client there is nothing to tear down and nobody is notified. Calling
            // destroy twice in a row therefore reports the destruction only once.
            if (sJniClient != null) {
                // The client's own destroy clears its listener list. After this, events routed
                // through its handle methods reach no listener.
                sJniClient.destroy();
                // Cleared before the callbacks run, so a listener that calls get() during
                // onJniSoftPhoneClientDestroyed sees null rather than the dead client.
                sJniClient = null;
                for (final WeakReference<InstanceListener> weakListener: sListeners) {
                    final InstanceListener l = weakListener.get();
                    if (l != null) {
                        l.onJniSoftPhoneClientDestroyed();
                    }
                }
            }
        }

        /**
         * Returns an existing jni soft phone client instance. The method can return null
         * @return
         */
        public static JniSoftPhoneClient get() {
            // A non-null result is not necessarily initialized or connected. A client made with
            // create alone has only passed the native create step.
            return sJniClient;
        }

        private Instance() {
            // To prevent creation
        }
    }

    /**
     * Holds its own private Data. Every way in copies the fields: the copy constructor, duplicate
     * and Builder.build. Later edits to the source therefore do not show here. The only way to
     * change a Params after it is built is assign.
     */
    public static class Params {

        private final Data mData;

        /**
         * Duplicates params
         */
        public Params(final Params params) {
            // Copies field by field through Data's copy constructor. The String objects themselves
            // are shared, which is enough because Java strings cannot change.
            mData = new Data(params.mData);
        }

        /**
         * Duplicates params
         */
        public Params duplicate() {
            return new Params(this);
        }

        /**
         * Assigns params
         */
        public void assign(final Params params) {
            // Overwrites all eleven fields in place. A client copies its Params in its
            // constructor, so assigning to the caller's Params does not affect a client already
            // built. Assigning to the object that getParams returns does change what a later
            // connect hands to native code.
            mData.assign(params.mData);
        }

        /**
         * Returns url
         * @return
         */
        public String getUrl() {
            // Null unless it was set through the Builder or copied from a Params that had it.
            return mData.mUrl;
        }

        /**
         * Returns token string
         * @return
         */
        public String getToken() {
            return mData.mToken;
        }

        /**
         * Returns phone number string
         * @return
         */
        public String getPhoneNumber() {
            return mData.mPhoneNumber;
        }

        /**
         * Returns name string
         * @return
         */
        public String getName() {
            return mData.mName;
        }

        /**
         * Returns subscription id string
         * @return
         */
        public String getSubscriptionId() {
            return mData.mSubscriptionId;
        }

        /**
         * Returns subscription token string
         * @return
         */
        public String getSubscriptionToken() {
            return mData.mSubscriptionToken;
        }

        /**
         * Returns if the subscription is upgraded
         * @return
         */
        public boolean getSubscriptionUpgraded() {
            // False unless it was set through the Builder or copied from a Params that had it set.
            return mData.mSubscriptionUpgraded;
        }

        /**
         * Returns user agent string
         * @return
         */
        public String getUserAgent() {
            return mData.mUserAgent;
        }

        /**
         * Returns push client id string
         * @return
         */
        public String getPushClientId() {
            return mData.mPushClientId;
        }

        /**
         * Returns push app uuid string
         * @return
         */
        public String getPushAppUuid() {
            return mData.mPushAppUuid;
        }

        /**
         * Returns push token string
         * @return
         */
        public String getPushToken() {
            return mData.mPushToken;
        }

        /**
         * Returns true if this params is equal to another one
         * @param params
         * @return
         */
        public boolean equalsTo(final Params params) {
            // The reference check lets a Params compared with itself skip the field walk. A null
            // argument is never equal to an existing Params.
            if (params == this) {
                return true;
            } else if (params == null) {
                return false;
            } else {
                return mData.equalsTo(params.mData);
            }
        }

        /**
         * Returns true if both objects are null or both of them are equal
         * @param params1 The first object to be checked
         * @param params2 The second object to be checked
         * @return
         */
        public static boolean equalsTo(final Params params1, final Params params2) {
            // Worked cases: (null, null) gives true and (null, p) gives false. (p, null) reaches
            // the instance method, which returns false. Two distinct non-null Params are compared
            // field by field through Data.equalsTo.
            return (params1 != null) ? params1.equalsTo(params2) : (params2 == null);
        }

        /**
         * Collects values in its own Data. Fields left unset keep Data's defaults, null for every
         * string and false for the upgraded flag. Each setter returns the builder so calls can be
         * chained.
         */
        public static class Builder {

            private final Data mData = new Data();

            /**
             * Builds and returns new object
             * @return
             */
            public Params build() {
                // The builder can keep being changed and built again. Example: setUrl(a).build()
                // followed by setUrl(b).build() yields two Params whose urls are a and b, and the
                // first is not altered by the second setUrl.
                return new Params(mData);
            }

            /**
             * Sets url
             * @return
             */
            public Builder setUrl(final String url) {
                // No checks are made here or in the other setters. Null or empty values are stored
                // exactly as given.
                mData.mUrl = url;
                return this;
            }

            /**
             * Sets token
             * @return
             */
            public Builder setToken(final String token) {
                mData.mToken = token;
                return this;
            }

            /**
             * Sets phone number
             * @return
             */
            public Builder setPhoneNumber(final String phone) {
                mData.mPhoneNumber = phone;
                return this;
            }

            /**
             * Sets name
             * @return
             */
            public Builder setName(final String name) {
                mData.mName = name;
                return this;
            }

            /**
             * Sets subscription id
             * @return
             */
            public Builder setSubscriptionId(final String id) {
                mData.mSubscriptionId = id;
                return this;
            }

            /**
             * Sets subscription token
             * @return
             */
            public Builder setSubscriptionToken(final String token) {
                mData.mSubscriptionToken = token;
                return this;
            }

            /**
             * Sets if the subscription is upgraded
             * @return
             */
            public Builder setSubscriptionUpgraded(final boolean upgraded) {
                mData.mSubscriptionUpgraded = upgraded;
                return this;
            }

            /**
             * Sets user agent string
             * @return
             */
            public Builder setUserAgent(final String userAgent) {
                mData.mUserAgent = userAgent;
                return this;
            }

            /**
             * Sets push client id
             * @return
             */
            public Builder setPushClientId(final String clientId) {
                mData.mPushClientId = clientId;
                return this;
            }

            /**
             * Sets push app uuid
             * @return
             */
            public Builder setPushAppUuid(final String appUuid) {
                mData.mPushAppUuid = appUuid;
                return this;
            }

            /**
             * Sets push token
             * @return
             */
            public Builder setPushToken(final String pushToken) {
                mData.mPushToken = pushToken;
                return this;
            }
        }

        /**
         * Plain mutable record of ten strings and one boolean. Each Params and each Builder owns a
         * separate instance, filled through assign or the setters.
         */
        private static class Data {

            private String mUrl = null;
            private String mToken = null;
            private String mPhoneNumber = null;
            private String mName = null;
            private String mSubscriptionId = null;
            private String mSubscriptionToken = null;
            private boolean mSubscriptionUpgraded = false;
            private String mUserAgent = null;
            private String mPushClientId = null;
            private String mPushAppUuid = null;
            private String mPushToken = null;

            /**
             * Creates empty data
             */
            private Data() {
            }

            /**
             * Duplicates another data object
             */
            private Data(final Data data) {
                // Reuses assign so that copying and in-place overwriting share one field list. A
                // field added to Data must also be added to assign and to equalsTo; otherwise
                // copies drop it and comparisons ignore it.
                assign(data);
            }

            /**
             * Assigns data
             */
            public void assign(final Data data) {
                // Copies every field of the source. A null source is not handled here, so both
                // Params copy paths need a non-null argument.
                mUrl = data.mUrl;
                mToken = data.mToken;
                mPhoneNumber = data.mPhoneNumber;
                mName = data.mName;
                mSubscriptionId = data.mSubscriptionId;
                mSubscriptionToken = data.mSubscriptionToken;
                mSubscriptionUpgraded = data.mSubscriptionUpgraded;
                mUserAgent = data.mUserAgent;
                mPushClientId = data.mPushClientId;
                mPushAppUuid = data.mPushAppUuid;
                mPushToken = data.mPushToken;
            }

            /**
             * Returns true if this data object is equal to another one
             * @param data
             * @return
             */
            public boolean equalsTo(final Data data) {
                if (data == this) {
                    return true;
                } else if (data == null) {
                    return false;
                } else {
                    // Compares the ten string fields with TextUtils.equals and the boolean last
                    // with ==. The && chain stops at the first field that differs.
                    return TextUtils.equals(mUrl, data.mUrl)
                            && TextUtils.equals(mToken, data.mToken)
                            && TextUtils.equals(mPhoneNumber, data.mPhoneNumber)
                            && TextUtils.equals(mName, data.mName)
                            && TextUtils.equals(mSubscriptionId, data.mSubscriptionId)
                            && TextUtils.equals(mSubscriptionToken, data.mSubscriptionToken)
                            && TextUtils.equals(mUserAgent, data.mUserAgent)
                            && TextUtils.equals(mPushClientId, data.mPushClientId)
                            && TextUtils.equals(mPushAppUuid, data.mPushAppUuid)
                            && TextUtils.equals(mPushToken, data.mPushToken)
                            && (mSubscriptionUpgraded == data.mSubscriptionUpgraded);
                }
            }
        }

        /**
         * Creates params from a copy of the given data
         */
        private Params(final Data data) {
            // Used by Builder.build. Copying here, rather than keeping the builder's Data, keeps
            // later builder edits out of Params already built.
            mData = new Data(data);
        }
    }

    /**
     * Events a client reports. Each one is delivered by the matching handle method to every live
     * registered listener. Arguments pass through unchanged with no checks or copies, so an array
     * such as calls or messages is the same object for every listener.
     */
    public interface Listener {

        void onConnectionStateChanged(final int state);

        void onClientError(final int type, final int code, final String message);

        void onByeReceived(final String reason);

        void onSubscriptionChanged();

        void onCallUpdated(final long ref, final long id, final boolean outbound,
                           final int state, final String phoneNumber, final String displayName, final String voipSbc,
                           final String voipPhoneNumber, final int destType, final String destValue,
                           final String finishReason);

        /**
         * Will be called if the list of calls is changed
         * @param calls Call reference list
         */
        void onCallsUpdated(final long[] calls);

        void onHistoryUpdated(final long ref, final long[] calls,
                              final long[] recordings, final long[] voicemails);

        void onHistoryCallUpdated(final long ref, final int type, final long timestamp,
                                  final int duration, final boolean outbound, final boolean reviewed,
                                  final String phoneNumber, final String displayName);

        void onHistoryRecordingUpdated(final long ref, final long timestamp, final int duration,
                                       final String phoneNumber, final String displayName, final String url);

        void onHistoryVoicemailUpdated(final long ref, final long timestamp, final int duration,
                                       final boolean reviewed, final String phoneNumber, final String displayName,
                                       final String url, final String transcriptUrl);

        void onChatUpdated(final long chatRef, final String id,
                           final String phoneNumber, final boolean moreMessagesAvailable,
                           final boolean fetchingMessages, final int unreadMessagesCount,
                           final long accessTime, final long[] messages);

        void onChatsUpdated(final long ref, final long[] chats,
                            final boolean moreChatsAvailable, final boolean fetchingChats);

        void onMessageUpdated(final long ref, final String id, final String localPhoneNumber,
                              final String remotePhoneNumber, final String text, final boolean outbound,
                              final int status, final String reason, final long timestamp);

        void onMessageReceived(final long chatRef, final long messageRef,
                               final boolean original, final boolean outbound, final boolean unread);

        void onPhoneNumberLookupComplete(final String phoneNumber, final String match, final String status);

        /**
         * Will be called if the reference is destroyed
         * @param ref Reference id
         */
        void onRefDestroyed(final long ref);
    }

    /**
     * The listener kind that Instance accepts. Registered there, it is carried across successive
     * clients and also hears creation and destruction. A plain Listener is added to one client
     * through the package-private addListener and ends with that client.
     */
    public interface InstanceListener extends Listener {

        /**
         * Will be called if a reference is created for a new jni client
         * @param client Jni client reference
         */
        void onJniSoftPhoneClientCreated(final JniSoftPhoneClient client);

        /**
         * Will be called if jni client is destroyed
         */
        void onJniSoftPhoneClientDestroyed();
    }

    /**
     * No-op adapter whose method bodies are all empty. Extend it and override only the events of
     * interest.
     */
    public static class InstanceListenerImpl implements InstanceListener {

        @Override
        public void onConnectionStateChanged(final int state) {
        }

        @Override
        public void onClientError(final int type, final int code, final String message) {
        }

        @Override
        public void onByeReceived(final String reason) {
        }

        @Override
        public void onSubscriptionChanged() {
        }

        @Override
        public void onCallUpdated(final long ref, final long id, final boolean outbound,
                                  final int state, final String phoneNumber, final String displayName,
                                  final String voipSbc, final String voipPhoneNumber, final int destType,
                                  final String destValue, final String finishReason) {
        }

        @Override
        public void onCallsUpdated(final long[] calls) {
        }

        @Override
        public void onHistoryUpdated(final long ref, final long[] calls,
                                     final long[] recordings, final long[] voicemails) {
        }

        @Override
        public void onHistoryCallUpdated(final long ref, final int type, final long timestamp,
                                         final int duration, final boolean outbound, final boolean reviewed,
                                         final String phoneNumber, final String displayName) {
        }

        @Override
        public void onHistoryRecordingUpdated(final long ref, final long timestamp, final int duration,
                                              final String phoneNumber, final String displayName, final String url) {
        }

        @Override
        public void onHistoryVoicemailUpdated(final long ref, final long timestamp, final int duration,
                                              final boolean reviewed, final String phoneNumber, final String displayName,
                                              final String url, final String transcriptUrl) {
        }

        @Override
        public void onChatUpdated(final long chatRef, final String id,
                                  final String phoneNumber, final boolean moreMessagesAvailable,
                                  final boolean fetchingMessages, final int unreadMessagesCount,
                                  final long accessTime, final long[] messages) {
        }

        @Override
        public void onChatsUpdated(final long ref, final long[] chats,
                                   final boolean moreChatsAvailable, final boolean fetchingChats) {
        }

        @Override
        public void onMessageUpdated(final long ref, final String id, final String localPhoneNumber,
                                     final String remotePhoneNumber, final String text,
                                     final boolean outbound, final int status, final String reason, final long timestamp) {
        }

        @Override
        public void onMessageReceived(final long chatRef, final long messageRef, final boolean original,
                                      final boolean outbound, final boolean unread) {
        }

        @Override
        public void onPhoneNumberLookupComplete(final String phoneNumber, final String match, final String status) {
        }

        @Override
        public void onRefDestroyed(final long ref) {
        }

        @Override
        public void onJniSoftPhoneClientCreated(final JniSoftPhoneClient client) {
        }

        @Override
        public void onJniSoftPhoneClientDestroyed() {
        }
    }

    /**
     * The same no-op adapter for a plain Listener, without the creation and destruction callbacks.
     */
    public static class ListenerImpl implements Listener {

        @Override
        public void onConnectionStateChanged(final int state) {
        }

        @Override
        public void onClientError(final int type, final int code, final String message) {
        }

        @Override
        public void onByeReceived(final String reason) {
        }

        @Override
        public void onSubscriptionChanged() {
        }

        @Override
        public void onCallUpdated(final long ref, final long id, final boolean outbound,
                                  final int state, final String phoneNumber, final String displayName,
                                  final String voipSbc, final String voipPhoneNumber, final int destType,
                                  final String destValue, final String finishReason) {
        }

        @Override
        public void onCallsUpdated(final long[] calls) {
        }

        @Override
        public void onHistoryUpdated(final long ref, final long[] calls,
                                     final long[] recordings, final long[] voicemails) {
        }

        @Override
        public void onHistoryCallUpdated(final long ref, final int type, final long timestamp,
                                         final int duration, final boolean outbound, final boolean reviewed,
                                         final String phoneNumber, final String displayName) {
        }

        @Override
        public void onHistoryRecordingUpdated(final long ref, final long timestamp, final int duration,
                                              final String phoneNumber, final String displayName, final String url) {
        }

        @Override
        public void onHistoryVoicemailUpdated(final long ref, final long timestamp, final int duration,
                                              final boolean reviewed, final String phoneNumber, final String displayName,
                                              final String url, final String transcriptUrl) {
        }

        @Override
        public void onChatUpdated(final long chatRef, final String id,
                                  final String phoneNumber, final boolean moreMessagesAvailable,
                                  final boolean fetchingMessages, final int unreadMessagesCount,
                                  final long accessTime, final long[] messages) {
        }

        @Override
        public void onChatsUpdated(final long ref, final long[] chats,
                                   final boolean moreChatsAvailable, final boolean fetchingChats) {
        }

        @Override
        public void onMessageUpdated(final long ref, final String id, final String localPhoneNumber,
                                     final String remotePhoneNumber, final String text,
                                     final boolean outbound, final int status, final String reason, final long timestamp) {
        }

        @Override
        public void onMessageReceived(final long chatRef, final long messageRef, final boolean original,
                                      final boolean outbound, final boolean unread) {
        }

        @Override
        public void onPhoneNumberLookupComplete(final String phoneNumber, final String match, final String status) {
        }

        @Override
        public void onRefDestroyed(final long ref) {
        }
    }

    /**
     * Uses the no-argument Android Handler constructor, so it binds to the Looper of the thread
     * that constructs the client, and that thread must have one. destroy removes everything still
     * queued on it.
     */
    private final Handler mHandler = new Handler();
    /**
     * Private copy taken in the constructor. getParams returns this same object, not a further
     * copy.
     */
    private final Params mParams;
    /**
     * Weak references: registering does not keep a listener alive. destroy empties the list.
     */
    private final Listeners<WeakReference<Listener>> mListeners = new Listeners<>();
    /**
     * True only from a native create that returned a non-zero handle until destroy. It gates
     * initialize and makes destroy's teardown run at most once.
     */
    private boolean mIsCreated = false;
    /**
     * Set by initialize and cleared by destroy. Every server operation passes it to Assert.ASSERT
     * before touching the native handle.
     */
    private boolean mIsInitialized = false;
    /**
     * Written only by handleConnectionStateChange, from the state values the native side reports.
     */
    private boolean mIsConnected = false;
    /**
     * Native handle returned by jniCreate, where zero means the native create failed. It is passed
     * as the first argument to every native call.
     */
    private final long mJniClientPtr;

    /**
     * Creates new instance of jni client with specified params
     * @param params Params to be used by created jni client
     */
    private JniSoftPhoneClient(final Params params) {
        LOGGER.d("Creating jni soft phone client...");
        // Copying keeps later assign calls on the caller's Params from changing what this client
        // connects with.
        mParams = new Params(params);
        // Passes this object to the native side, which needs it in order to call the private jniOn
        // callbacks on this client.
        mJniClientPtr = jniCreate(this);
        // Only a non-zero handle marks the client as created. With zero, mIsCreated stays false,
        // so initialize's guard is given false and destroy skips jniDestroy.
        if (mJniClientPtr != 0) {
            mIsCreated = true;
        } else {
            Assert.ASSERT();
        }
        LOGGER.d("Jni soft phone client created");
    }

    /**
     * Destroys jni client
     */
    private void destroy() {
        LOGGER.d("Destroying jni soft phone client...");
        // Native teardown and listener clearing happen for a created client, initialized or not.
        if (mIsCreated) {
            // The flags drop before jniDestroy. A second destroy call skips this block, and a
            // guarded method called afterwards is given false instead of using the released
            // handle.
            mIsCreated = false;
            mIsInitialized = false;
            // Cleared before the native teardown, so any callback the native side makes during
            // jniDestroy finds no listeners.
            mListeners.clear();
            jniDestroy(mJniClientPtr);
        }
        // Runs whether or not the client was created. Passing null as the token removes every
        // pending callback and message posted to this handler.
        mHandler.removeCallbacksAndMessages(null);
        LOGGER.d("Jni soft phone client destroyed");
    }

    /**
     * Returns true if the client is initialized
     * @return
     */
    boolean isInitialized() {
        // Also checks the handle, so a client whose native create failed never reports itself as
        // initialized. The method is package-private, for use within this package.
        return (mIsInitialized && (mJniClientPtr != 0));
    }

    /**
     * Adds listener
     * @param listener Listener to be added
     */
    void addListener(final Listener listener) {
        // Package-private. Callers outside the package register through Instance.addListener,
        // which also carries the listener into later clients.
        Listeners.addWeakListener(listener, mListeners);
    }

    /**
     * Removes listener
     * @param listener Listener to be removed
     */
    void removeListener(final Listener listener) {
        Listeners.removeWeakListener(listener, mListeners);
    }

    /**
     * Returns jni client params
     * @return
     */
    public Params getParams() {
        // Returns the client's own copy, not a new one. Calling assign on it changes what a later
        // connect passes to native code.
        return mParams;
    }

    /**
     * Returns true if client is connected
     * @return
     */
    public boolean isConnected() {
        return mIsConnected;
    }

    /**
     * Initializes client. It must be called after 'create()'
     */
    public void initialize() {
        // Sets the flag before the native call, so anything jniInitialize triggers synchronously
        // already sees the client as initialized.
        if (Assert.ASSERT(mIsCreated)) {
            mIsInitialized = true;
            jniInitialize(mJniClientPtr);
        }
    }

    /**
     * Dispatches jni client state update
     */
    public void dispatchStateUpdate() {
        if (Assert.ASSERT(mIsInitialized)) {
            jniDispatchStateUpdate(mJniClientPtr);
        }
    }

    /**
     * Dispatches reference 'ref' update
     * @param ref Reference to be updated
     */
    public void dispatchRefUpdate(final long ref) {
        if (Assert.ASSERT(mIsInitialized)) {
            jniDispatchRefUpdate(mJniClientPtr, ref);
        }
    }

    /**
     * Makes client to connect itself to the server, using initialization params
     */
    public void connect() {
        if (Assert.ASSERT(mIsInitialized)) {
            // Hands native code the Params copy taken at construction, not the object the caller
            // built.
            jniConnect(mJniClientPtr, mParams);
        }
    }

    /**
     * Disconnects client from the server
     */
    public void disconnect() {
        if (Assert.ASSERT(mIsInitialized)) {
            jniDisconnect(mJniClientPtr);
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
     * Requests a call by its id
     * @param id Call id
     * @return Call ref
     */
    public long requestCall(final long id) {
        // Returns 0 without any native call when the guard fails, so a 0 result may mean the
        // client was not initialized.
        if (Assert.ASSERT(mIsInitialized)) {
            return jniRequestCall(mJniClientPtr, id);
        }
        return 0;
    }

    /**
     * Starts outgoing call
     * @param destType Call destination type
     * @param destValue Call destination value
     * @return Returns call reference
     */
    public long startCall(final String phoneNumber, final int destType, final String destValue) {
        // Follows the same rule as requestCall: the native result is returned, or 0 when the guard
        // fails.
        if (Assert.ASSERT(mIsInitialized)) {
            return jniStartCall(mJniClientPtr, phoneNumber, destType, destValue);
        }
        return 0;
    }

    /**
     * Marks call as accepted
     * @param ref Call reference
     */
    public void acceptCall(final long ref) {
        if (Assert.ASSERT(mIsInitialized)) {
            // jniAcceptCall returns a long, which is dropped here. The same holds for the other
            // void wrappers whose native functions return long.
            jniAcceptCall(mJniClientPtr, ref);
        }
    }

    /**
     * Ends call
     * @param ref Call ref
     */
    public void endCall(final long ref) {
        if (Assert.ASSERT(mIsInitialized)) {
            jniEndCall(mJniClientPtr, ref);
        }
    }

    /**
     * Detaches call
     * @param ref Call ref
     */
    public void detachCall(final long ref) {
        if (Assert.ASSERT(mIsInitialized)) {
            jniDetachCall(mJniClientPtr, ref);
        }
    }

    /**
     * Upgrades call to a meeting, using specified meeting destination
     */
    public void upgradeCallToMeeting(final long ref, final String phoneNumber, final String accessCode) {
        if (Assert.ASSERT(mIsInitialized)) {
            jniUpgradeCallToMeeting(mJniClientPtr, ref, phoneNumber, accessCode);
        }
    }

    /**
     * Marks the call as reviewed
     */
    public void markCallAsReviewed(final long ref) {
        if (Assert.ASSERT(mIsInitialized)) {
            jniMarkCallAsReviewed(mJniClientPtr, ref);
        }
    }

    /**
     * Marks all calls as reviewed
     */
    public void markCallsAsReviewed() {
        if (Assert.ASSERT(mIsInitialized)) {
            jniMarkCallsAsReviewed(mJniClientPtr);
        }
    }

    /**
     * Marks voicemail as reviewed
     */
    public void markVoicemailAsReviewed(final long ref) {
        if (Assert.ASSERT(mIsInitialized)) {
            jniMarkVoicemailAsReviewed(mJniClientPtr, ref);
        }
    }

    /**
     * Marks all voicemails as reviewed
     */
    public void markVoicemailsAsReviewed() {
        if (Assert.ASSERT(mIsInitialized)) {
            jniMarkVoicemailsAsReviewed(mJniClientPtr);
        }
    }

    /**
     * Deletes call and removes it from history
     * @param ref Call reference
     */
    public void deleteCall(final long ref) {
        if (Assert.ASSERT(mIsInitialized)) {
            jniDeleteCall(mJniClientPtr, ref);
        }
    }

    /**
     * Deletes all calls
     */
    public void deleteCalls() {
        if (Assert.ASSERT(mIsInitialized)) {
            jniDeleteCalls(mJniClientPtr);
        }
    }

    /**
     * Deletes voicemail and removes it from history
     * @param ref Voicemail reference
     */
    public void deleteVoicemail(final long ref) {
        if (Assert.ASSERT(mIsInitialized)) {
            jniDeleteVoicemail(mJniClientPtr, ref);
        }
    }

    /**
     * Deletes all voicemails
     */
    public void deleteVoicemails() {
        if (Assert.ASSERT(mIsInitialized)) {
            jniDeleteVoicemails(mJniClientPtr);
        }
    }

    /**
     * Deletes recording and removes it from history
     * @param ref Recording reference
     */
    public void deleteRecording(final long ref) {
        if (Assert.ASSERT(mIsInitialized)) {
            jniDeleteRecording(mJniClientPtr, ref);
        }
    }

    /**
     * Deletes all recordings
     */
    public void deleteRecordings() {
        if (Assert.ASSERT(mIsInitialized)) {
            jniDeleteRecordings(mJniClientPtr);
        }
    }

    /**
     * Creates new chat with remote phone number
     * @param remotePhoneNumber Remote chat phone number
     * @return Returns chat reference
     */
    public long createChat(final String remotePhoneNumber) {
        // Returns the native chat reference, or 0 with no native call when the guard fails.
        if (Assert.ASSERT(mIsInitialized)) {
            return jniCreateChat(mJniClientPtr, remotePhoneNumber);
        }
        return 0;
    }

    /**
     * Requests existing chat by its id
     * @param chatId Id of chat to be requested
     * @return Returns chat reference
     */
    public long requestChat(final String chatId) {
        if (Assert.ASSERT(mIsInitialized)) {
            return jniRequestChat(mJniClientPtr, chatId);
        }
        return 0;
    }

    /**
     * Requests messages for chat
     * @param chatRef Chat reference
     * @param count Messages count
     */
    public long requestMessages(final long chatRef, final int count) {
        // Returns the native long result, or 0 without calling native code when the guard fails.
        if (Assert.ASSERT(mIsInitialized)) {
            return jniRequestMessages(mJniClientPtr, chatRef, count);
        }
        return 0;
    }

    /**
     * Sends chat message
     * @param chatRef Chat reference
     * @param text Text to be sent
     */
    public void sendMessage(final long chatRef, final String text) {
        if (Assert.ASSERT(mIsInitialized)) {
            // The native long result is not passed back to the caller.
            jniSendMessage(mJniClientPtr, chatRef, text);
        }
    }

    /**
     * Sets current chat pane
     * @param ref Chat reference to be set as active one
     */
    public void setActiveChat(final long ref) {
        if (Assert.ASSERT(mIsInitialized)) {
            jniSetActiveChat(mJniClientPtr, ref);
        }
    }

    /**
     * Deletes chat and its history
     * @param chatRef Chat ref
     */
    public void deleteChat(final long chatRef) {
        if (Assert.ASSERT(mIsInitialized)) {
            jniDeleteChat(mJniClientPtr, chatRef);
        }
    }

    /**
     * Deletes single message from chat
     * @param chatRef Chat reference
     * @param messageRef Message reference
     */
    public void deleteChatMessage(final long chatRef, final long messageRef) {
        if (Assert.ASSERT(mIsInitialized)) {
            jniDeleteChatMessage(mJniClientPtr, chatRef, messageRef);
        }
    }

    /**
     * Tries to lookup the phone number
     * @param phoneNumber Phone number to be looked up
     * @param mode Lookup mode
     */
    public void lookupPhoneNumber(final String phoneNumber, final String mode) {
        if (Assert.ASSERT(mIsInitialized)) {
            jniLookupPhoneNumber(mJniClientPtr, phoneNumber, mode);
        }
    }

    /**
     * Sets isConnected() before notifying listeners, so a listener that reads it sees the new
     * value. Any state other than SOFTPHONE_CONNECTION_STATE_ESTABLISHED counts as not connected.
     */
    private void handleConnectionStateChange(final int state) {
        mIsConnected = (state == JniApi.SOFTPHONE_CONNECTION_STATE_ESTABLISHED);
        // Skips listeners whose referent has been collected. The stale entry stays in the list,
        // since this loop only reads it.
        for (final WeakReference<Listener> weakListener: mListeners) {
            final Listener l = weakListener.get();
            if (l != null) {
                l.onConnectionStateChanged(state);
            }
        }
    }

    /**
     * Follows the same fan-out as every handle method below. It walks the weak list, skips
     * collected entries and calls each live listener with the arguments unchanged. Nothing catches
     * exceptions, so a listener that throws stops delivery to the listeners after it.
     */
    private void handleClientError(final int type, final int code, final String message) {
        for (final WeakReference<Listener> weakListener: mListeners) {
            final Listener l = weakListener.get();
            if (l != null) {
                l.onClientError(type, code, message);
            }
        }
    }

    private void handleByeReceive(final String reason) {
        for (final WeakReference<Listener> weakListener: mListeners) {
            final Listener l = weakListener.get();
            if (l != null) {
                l.onByeReceived(reason);
            }
        }
    }

    private void handleSubscriptionChange() {
        for (final WeakReference<Listener> weakListener: mListeners) {
            final Listener l = weakListener.get();
            if (l != null) {
                l.onSubscriptionChanged();
            }
        }
    }

    private void handleCallUpdate(final long ref, final long id, final boolean outbound,
                                  final int state, final String phoneNumber, final String displayName, final String voipSbc,
                                  final String voipPhoneNumber, final int destType, final String destValue, final String finishReason) {
        for (final WeakReference<Listener> weakListener: mListeners) {
            final Listener l = weakListener.get();
            if (l != null) {
                l.onCallUpdated(ref, id, outbound, state, phoneNumber,
                        displayName, voipSbc, voipPhoneNumber, destType, destValue, finishReason);
            }
        }
    }

    /**
     * The same calls array object is handed to every listener, so one listener that changes it
     * affects what the next one sees.
     */
    private void handleCallsUpdate(final long[] calls) {
        for (final WeakReference<Listener> weakListener: mListeners) {
            final Listener l = weakListener.get();
            if (l != null) {
                l.onCallsUpdated(calls);
            }
        }
    }

    /**
     * Delivered like the other events. Any caching keyed by ref is up to the listeners.
     */
    private void handleRefDestroy(final long ref) {
        for (final WeakReference<Listener> weakListener: mListeners) {
            final Listener l = weakListener.get();
            if (l != null) {
                l.onRefDestroyed(ref);
            }
        }
    }

    /**
     * The three arrays are passed on as received, each shared by all listeners.
     */
    private void handleHistoryUpdate(final long ref, final long[] calls,
                                     final long[] recordings, final long[] voicemails) {
        for (final WeakReference<Listener> weakListener: mListeners) {
            final Listener l = weakListener.get();
            if (l != null) {
                l.onHistoryUpdated(ref, calls, recordings, voicemails);
            }
        }
    }

    private void handleHistoryCallUpdate(final long ref, final int type, final long timestamp,
                                         final int duration, final boolean outbound, final boolean reviewed,
                                         final String phoneNumber, final String displayName) {
        for (final WeakReference<Listener> weakListener: mListeners) {
            final Listener l = weakListener.get();
            if (l != null) {
                l.onHistoryCallUpdated(ref, type, timestamp, duration, outbound, reviewed,
                        phoneNumber, displayName);
            }
        }
    }

    private void handleHistoryRecordingUpdate(final long ref, final long timestamp, final int duration,
                                              final String phoneNumber, final String displayName, final String url) {
        for (final WeakReference<Listener> weakListener: mListeners) {
            final Listener l = weakListener.get();
            if (l != null) {
                l.onHistoryRecordingUpdated(ref, timestamp, duration, phoneNumber, displayName, url);
            }
        }
    }

    private void handleHistoryVoicemailUpdate(final long ref, final long timestamp, final int duration,
                                              final boolean reviewed, final String phoneNumber, final String displayName,
                                              final String url, final String transcriptUrl) {
        for (final WeakReference<Listener> weakListener: mListeners) {
            final Listener l = weakListener.get();
            if (l != null) {
                l.onHistoryVoicemailUpdated(ref, timestamp, duration, reviewed,
                        phoneNumber, displayName, url, transcriptUrl);
            }
        }
    }

    /**
     * The first parameter is named ref here but chatRef in the callback and listener. It carries
     * the same value.
     */
    private void handleChatUpdate(final long ref, final String id,
                                  final String phoneNumber, final boolean moreMessagesAvailable,
                                  final boolean fetchingMessages, final int unreadMessagesCount,
                                  final long accessTime, final long[] messages) {
        for (final WeakReference<Listener> weakListener: mListeners) {
            final Listener l = weakListener.get();
            if (l != null) {
                l.onChatUpdated(ref, id, phoneNumber, moreMessagesAvailable,
                        fetchingMessages, unreadMessagesCount, accessTime, messages);
            }
        }
    }

    private void handleChatsUpdate(final long ref, final long[] chats,
                                   final boolean moreChatsAvailable, final boolean fetchingChats) {
        for (final WeakReference<Listener> weakListener: mListeners) {
            final Listener l = weakListener.get();
            if (l != null) {
                l.onChatsUpdated(ref, chats, moreChatsAvailable, fetchingChats);
            }
        }
    }

    private void handleMessageUpdate(final long ref, final String id, final String localPhoneNumber,
                                     final String remotePhoneNumber, final String text, final boolean outbound,
                                     final int status, final String reason, final long timestamp) {
        // The nine arguments reach the listener in the same order they arrive from
        // jniOnMessageUpdated.
        for (final WeakReference<Listener> weakListener: mListeners) {
            final Listener l = weakListener.get();
            if (l != null) {
                l.onMessageUpdated(ref, id, localPhoneNumber, remotePhoneNumber,
                        text, outbound, status, reason, timestamp);
            }
        }
    }

    private void handleMessageReceive(final long chatRef, final long messageRef, final boolean original,
                                      final boolean outbound, final boolean unread) {
        for (final WeakReference<Listener> weakListener: mListeners) {
            final Listener l = weakListener.get();
            if (l != null) {
                l.onMessageReceived(chatRef, messageRef, original, outbound, unread);
            }
        }
    }

    /**
     * Reports the result of a lookup started by lookupPhoneNumber, with all three strings passed
     * through unchanged.
     */
    private void handlePhoneNumberLookupCompletion(final String phoneNumber, final String match, final String status) {
        for (final WeakReference<Listener> weakListener: mListeners) {
            final Listener l = weakListener.get();
            if (l != null) {
                l.onPhoneNumberLookupComplete(phoneNumber, match, status);
            }
        }
    }

    // JNI native callbacks

    private void jniOnConnectionStateChanged(final int state) {
        // Reached from native code, which finds this method by name and signature through JNI.
        // Renaming it or changing its parameter list breaks the delivery of connection states, and
        // the same holds for every jniOn method below.
        handleConnectionStateChange(state);
    }

    /**
     * Forwards native error reports without interpreting type or code.
     */
    private void jniOnClientError(final int type, final int code, final String message) {
        handleClientError(type, code, message);
    }

    private void jniOnByeReceived(final String reason) {
        handleByeReceive(reason);
    }

    private void jniOnSubscriptionChanged() {
        handleSubscriptionChange();
    }

    /**
     * The order and types of these eleven parameters form the JNI signature. Reordering them
     * without changing the native side makes values land in the wrong arguments.
     */
    private void jniOnCallUpdated(final long ref, final long id, final boolean outbound,
                                  final int state, final String phoneNumber, final String displayName, final String voipSbc,
                                  final String voipPhoneNumber, final int destType, final String destValue, final String finishReason) {
        handleCallUpdate(ref, id, outbound, state, phoneNumber, displayName, voipSbc,
                voipPhoneNumber, destType, destValue, finishReason);
    }

    /**
     * Hands the array from the native side straight through to the handle method.
     */
    private void jniOnCallsUpdated(final long[] calls) {
        handleCallsUpdate(calls);
    }

    private void jniOnHistoryUpdated(final long ref, final long[] calls,
                                     final long[] recordings, final long[] voicemails) {
        handleHistoryUpdate(ref, calls, recordings, voicemails);
    }

    private void jniOnHistoryCallUpdated(final long ref, final int type, final long timestamp,
                                         final int duration, final boolean outbound, final boolean reviewed,
                                         final String phoneNumber, final String displayName) {
        handleHistoryCallUpdate(ref, type, timestamp, duration, outbound, reviewed, phoneNumber, displayName);
    }

    private void jniOnHistoryRecordingUpdated(final long ref, final long timestamp, final int duration,
                                              final String phoneNumber, final String displayName, final String url) {
        handleHistoryRecordingUpdate(ref, timestamp, duration, phoneNumber, displayName, url);
    }

    private void jniOnHistoryVoicemailUpdated(final long ref, final long timestamp, final int duration,
                                              final boolean reviewed, final String phoneNumber, final String displayName,
                                              final String url, final String transcriptUrl) {
        handleHistoryVoicemailUpdate(ref, timestamp, duration, reviewed, phoneNumber, displayName, url, transcriptUrl);
    }

    /**
     * chatRef becomes the handle method's ref parameter, with the value unchanged.
     */
    private void jniOnChatUpdated(final long chatRef, final String id,
                                  final String phoneNumber, final boolean moreMessagesAvailable,
                                  final boolean fetchingMessages, final int unreadMessagesCount,
                                  final long accessTime, final long[] messages) {
        handleChatUpdate(chatRef, id, phoneNumber, moreMessagesAvailable,
                fetchingMessages, unreadMessagesCount, accessTime, messages);
    }

    private void jniOnChatsUpdated(final long ref, final long[] chats,
                                   final boolean moreChatsAvailable, final boolean fetchingChats) {
        handleChatsUpdate(ref, chats, moreChatsAvailable, fetchingChats);
    }

    private void jniOnMessageUpdated(final long ref, final String id, final String localPhoneNumber,
                                     final String remotePhoneNumber, final String text, final boolean outbound,
                                     final int status, final String reason, final long timestamp) {
        handleMessageUpdate(ref, id, localPhoneNumber, remotePhoneNumber, text, outbound, status, reason, timestamp);
    }

    private void jniOnMessageReceived(final long chatRef, final long messageRef, final boolean original,
                                      final boolean outbound, final boolean unread) {
        handleMessageReceive(chatRef, messageRef, original, outbound, unread);
    }

    private void jniOnPhoneNumberLookupComplete(final String phoneNumber, final String match, final String status) {
        handlePhoneNumberLookupCompletion(phoneNumber, match, status);
    }

    /**
     * Like the other callbacks, it only forwards. It is not handled specially even though the
     * client may be mid-destroy.
     */
    private void jniOnRefDestroyed(final long ref) {
        handleRefDestroy(ref);
    }

    /**
     * Static native declarations that take the handle explicitly instead of reading a field. Their
     * names and signatures must match what the native library provides. The constructor treats a 0
     * result from this one as a failed create.
     */
    private static native long jniCreate(final JniSoftPhoneClient client);

    private static native void jniInitialize(final long nativeClient);

    /**
     * Called at most once per client, from destroy, and only when mIsCreated was true.
     */
    private static native void jniDestroy(final long nativeClient);

    private static native void jniDispatchStateUpdate(final long nativeClient);

    private static native void jniDispatchRefUpdate(final long nativeClient, final long ref);

    /**
     * Receives the Params object itself rather than its fields as separate values.
     */
    private static native void jniConnect(final long nativeClient, final Params params);

    private static native void jniDisconnect(final long nativeClient);

    private static native void jniReconnect(final long nativeClient);

    /**
     * Its result is returned to callers of requestCall, unlike the long results of the void
     * wrappers.
     */
    private static native long jniRequestCall(final long nativeClient, final long id);

    private static native long jniStartCall(final long nativeClient, final String phoneNumber,
                                            final int destType, final String destValue);

    private static native long jniAcceptCall(final long nativeClient, final long ref);

    private static native long jniEndCall(final long nativeClient, final long ref);

    private static native long jniDetachCall(final long nativeClient, final long ref);

    private static native long jniUpgradeCallToMeeting(final long nativeClient, final long ref,
                                                       final String phoneNumber, final String accessCode);

    private static native long jniMarkCallAsReviewed(final long nativeClient, final long ref);

    private static native long jniMarkCallsAsReviewed(final long nativeClient);

    private static native long jniMarkVoicemailAsReviewed(final long nativeClient, final long ref);

    private static native long jniMarkVoicemailsAsReviewed(final long nativeClient);

    private static native long jniDeleteCall(final long nativeClient, final long ref);

    private static native long jniDeleteCalls(final long nativeClient);

    private static native long jniDeleteVoicemail(final long nativeClient, final long ref);

    private static native long jniDeleteVoicemails(final long nativeClient);

    private static native long jniDeleteRecording(final long nativeClient, final long ref);

    private static native long jniDeleteRecordings(final long nativeClient);

    private static native long jniCreateChat(final long nativeClient, final String remotePhoneNumber);

    private static native long jniRequestChat(final long nativeClient, final String chatId);

    private static native long jniRequestMessages(final long nativeClient, final long chatRef,
                                                  final int count);

    private static native long jniSendMessage(final long nativeClient, final long chatRef,
                                              final String text);

    private static native void jniSetActiveChat(final long nativeClient, final long ref);

    private static native long jniDeleteChat(final long nativeClient, final long chatRef);

    private static native long jniDeleteChatMessage(final long nativeClient, final long chatRef,
                                                    final long messageRef);

    private static native long jniLookupPhoneNumber(final long nativeClient, final String phoneNumber,
                                                    final String mode);
}
