/*
 * Stand-in: the native presence engine and its server, in memory. A Robolectric shadow of every
 * native method of JniPresenceClient; one engine per client pointer keeps the connection and the
 * chat refs it was given; the server's chats keep the texts sent into them. The connection state is
 * reported through the client's private jniOn* callback, posted to the main looper as a server's
 * replies arrive later. The client has no message callback, so a chat's texts are read here
 * (messagesOf).
 */
package com.telvovia.meetingclient.stubs;

import android.os.Handler;
import android.os.Looper;

import com.telvovia.meetingclient.jni.JniApi;
import com.telvovia.meetingclient.jni.JniPresenceClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Implements(JniPresenceClient.class)
public class ShadowJniPresenceClient {

    /** Engines by client pointer; a destroyed client's pointer is gone, and so are its pending answers. */
    private static final Map<Long, Engine> sEngines = new HashMap<>();
    /** Client pointers and refs share one counter, so no two of them are equal. */
    private static long sNextRef = 1;
    /** The server's chats: the texts sent into each chat id, in order. */
    private static final Map<String, List<String>> sChatMessages = new HashMap<>();

    private static class Engine {
        final long mPtr;
        final JniPresenceClient mClient;
        boolean mWasConnected = false;
        int mState = JniApi.PRESENCE_CONNECTION_STATE_DISCONNECTED;
        /** Chat ids by chat ref. */
        final Map<Long, String> mChatIds = new HashMap<>();

        Engine(final long ptr, final JniPresenceClient client) {
            mPtr = ptr;
            mClient = client;
        }

        /** Walks the states of a connect and reports each one. */
        void connect() {
            mWasConnected = true;
            for (int state = JniApi.PRESENCE_CONNECTION_STATE_CONNECTING;
                 state <= JniApi.PRESENCE_CONNECTION_STATE_CONNECTED; state++) {
                setState(state);
            }
        }

        void setState(final int state) {
            mState = state;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (sEngines.get(mPtr) == this) {
                    ReflectionHelpers.callInstanceMethod(mClient, "jniOnConnectionStateChanged",
                            ClassParameter.from(int.class, state));
                }
            });
        }

        boolean isOnline() {
            return mState == JniApi.PRESENCE_CONNECTION_STATE_CONNECTED;
        }
    }

    /** The texts sent into the chat with this id, in order. */
    public static List<String> messagesOf(final String chatId) {
        return sChatMessages.getOrDefault(chatId, new ArrayList<>());
    }

    private static Engine engine(final long ptr) {
        final Engine e = sEngines.get(ptr);
        if (e == null) {
            throw new IllegalStateException("No presence engine " + ptr);
        }
        return e;
    }

    @Implementation
    protected static long jniCreate(final JniPresenceClient client) {
        final long ptr = sNextRef++;
        sEngines.put(ptr, new Engine(ptr, client));
        return ptr;
    }

    @Implementation
    protected static void jniInitialize(final long ptr) {
        engine(ptr);
    }

    @Implementation
    protected static void jniDestroy(final long ptr) {
        sEngines.remove(ptr);
    }

    @Implementation
    protected static void jniConnect(final long ptr) {
        engine(ptr).connect();
    }

    @Implementation
    protected static void jniReconnect(final long ptr) {
        final Engine e = engine(ptr);
        if (e.mWasConnected) {
            e.connect();
        } else {
            // Never connected: there is nothing to reconnect to.
            e.setState(JniApi.PRESENCE_CONNECTION_STATE_DISCONNECTED);
        }
    }

    @Implementation
    protected static long jniRequestChat(final long ptr, final String chatId) {
        final Engine e = engine(ptr);
        if (!e.isOnline()) {
            return 0;
        }
        for (final Map.Entry<Long, String> chat : e.mChatIds.entrySet()) {
            if (chat.getValue().equals(chatId)) {
                return chat.getKey();
            }
        }
        final long ref = sNextRef++;
        e.mChatIds.put(ref, chatId);
        return ref;
    }

    @Implementation
    protected static long jniSendMessage(final long ptr, final long chatRef, final String text,
                                         final long quoteRef) {
        final Engine e = engine(ptr);
        final String chatId = e.mChatIds.get(chatRef);
        if (!e.isOnline() || (chatId == null)) {
            return 0;
        }
        sChatMessages.computeIfAbsent(chatId, id -> new ArrayList<>()).add(text);
        return sNextRef++;
    }
}
