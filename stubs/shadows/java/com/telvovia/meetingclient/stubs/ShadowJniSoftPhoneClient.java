/*
 * Stand-in: the native soft-phone engine and its server, in memory. A Robolectric shadow of every
 * native method of JniSoftPhoneClient; one engine per client pointer keeps the connection, calls,
 * call history, voicemails, recordings and chats, and answers through the client's private jniOn*
 * callbacks, posted to the main looper as a server's replies arrive after the request. Every answer
 * is computed from what was sent. Tests play the server through the public static hooks
 * leaveVoicemail and storeRecording, which address the clients of a phone number.
 */
package com.telvovia.meetingclient.stubs;

import android.os.Handler;
import android.os.Looper;

import com.telvovia.meetingclient.jni.JniApi;
import com.telvovia.meetingclient.jni.JniSoftPhoneClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@Implements(JniSoftPhoneClient.class)
public class ShadowJniSoftPhoneClient {

    private static final String STATUS_FOUND = "found";
    private static final String STATUS_NOT_FOUND = "not_found";
    private static final int MESSAGE_STATUS_SENT = 1;

    /** Engines by client pointer; a destroyed client's pointer is gone, and so are its pending answers. */
    private static final Map<Long, Engine> sEngines = new HashMap<>();
    /** Client pointers and refs share one counter, so no two of them are equal. */
    private static long sNextRef = 1;

    private static class Call {
        long mRef;
        long mId;
        int mState;
        String mPhoneNumber;
        int mDestType;
        String mDestValue;
        String mFinishReason;
        long mStartTime;
        long mEstablishedTime;
    }

    /** What the history lists hold; a recording is never reviewed. */
    private static class Entry {
        long mRef;
        long mTimestamp;
        int mDuration;
        boolean mReviewed;
        String mPhoneNumber;
    }

    private static class HistoryCall extends Entry {
        int mType;
        boolean mOutbound;
    }

    private static class Recording extends Entry {
        String mUrl;
    }

    private static class Voicemail extends Recording {
        String mTranscriptUrl;
    }

    private static class Chat {
        long mRef;
        String mId;
        String mPhoneNumber;
        final List<Long> mMessages = new ArrayList<>();
        long mAccessTime;
    }

    private static class Message {
        long mRef;
        long mChatRef;
        String mText;
        long mTimestamp;
    }

    private static class Engine {
        final long mPtr;
        final JniSoftPhoneClient mClient;
        JniSoftPhoneClient.Params mParams = null;
        int mState = JniApi.SOFTPHONE_CONNECTION_STATE_DISCONNECTED;
        long mHistoryRef;
        long mChatsRef;
        final Map<Long, Call> mCalls = new LinkedHashMap<>();
        final Map<Long, HistoryCall> mHistory = new LinkedHashMap<>();
        final Map<Long, Recording> mRecordings = new LinkedHashMap<>();
        final Map<Long, Voicemail> mVoicemails = new LinkedHashMap<>();
        final Map<Long, Chat> mChats = new LinkedHashMap<>();
        final Map<Long, Message> mMessages = new HashMap<>();

        Engine(final long ptr, final JniSoftPhoneClient client) {
            mPtr = ptr;
            mClient = client;
        }

        /** Posts one callback; it is dropped when the client is destroyed before it runs. */
        void report(final String callback, final ClassParameter<?>... args) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (sEngines.get(mPtr) == this) {
                    ReflectionHelpers.callInstanceMethod(mClient, callback, args);
                }
            });
        }

        boolean isOnline() {
            return mState == JniApi.SOFTPHONE_CONNECTION_STATE_ESTABLISHED;
        }

        void setState(final int state) {
            mState = state;
            report("jniOnConnectionStateChanged", i(state));
        }

        void reportCall(final Call c) {
            report("jniOnCallUpdated", l(c.mRef), l(c.mId), b(true), i(c.mState), s(c.mPhoneNumber),
                    s(null), s(null), s(mParams.getPhoneNumber()), i(c.mDestType), s(c.mDestValue),
                    s(c.mFinishReason));
        }

        void reportCalls() {
            report("jniOnCallsUpdated", la(refs(mCalls)));
        }

        void reportHistoryCall(final HistoryCall h) {
            report("jniOnHistoryCallUpdated", l(h.mRef), i(h.mType), l(h.mTimestamp), i(h.mDuration),
                    b(h.mOutbound), b(h.mReviewed), s(h.mPhoneNumber), s(null));
        }

        /** Reports one call, voicemail or recording of the history. */
        void reportEntry(final Entry h) {
            if (h instanceof HistoryCall) {
                reportHistoryCall((HistoryCall) h);
            } else if (h instanceof Voicemail) {
                final Voicemail v = (Voicemail) h;
                report("jniOnHistoryVoicemailUpdated", l(v.mRef), l(v.mTimestamp), i(v.mDuration),
                        b(v.mReviewed), s(v.mPhoneNumber), s(null), s(v.mUrl), s(v.mTranscriptUrl));
            } else {
                report("jniOnHistoryRecordingUpdated", l(h.mRef), l(h.mTimestamp), i(h.mDuration),
                        s(h.mPhoneNumber), s(null), s(((Recording) h).mUrl));
            }
        }

        /** Reports the history lists; returns the history's ref. */
        long reportHistory() {
            report("jniOnHistoryUpdated", l(mHistoryRef), la(refs(mHistory)), la(refs(mRecordings)),
                    la(refs(mVoicemails)));
            return mHistoryRef;
        }

        /** Reports the chat with its last count messages. */
        void reportChat(final Chat c, final int count) {
            final List<Long> shown = c.mMessages.subList(Math.max(0, c.mMessages.size() - count),
                    c.mMessages.size());
            report("jniOnChatUpdated", l(c.mRef), s(c.mId), s(c.mPhoneNumber),
                    b(shown.size() < c.mMessages.size()), b(false), i(0), l(c.mAccessTime),
                    la(toArray(shown)));
        }

        void reportChats() {
            report("jniOnChatsUpdated", l(mChatsRef), la(refs(mChats)), b(false), b(false));
        }

        void reportMessage(final Message m) {
            report("jniOnMessageUpdated", l(m.mRef), s("msg-" + m.mRef), s(mParams.getPhoneNumber()),
                    s(mChats.get(m.mChatRef).mPhoneNumber), s(m.mText), b(true), i(MESSAGE_STATUS_SENT),
                    s(null), l(m.mTimestamp));
        }

        void destroyRef(final long ref) {
            report("jniOnRefDestroyed", l(ref));
        }

        long finishCall(final long ref, final String reason) {
            final Call c = mCalls.remove(ref);
            if (c == null) {
                return 0;
            }
            final long now = System.currentTimeMillis();
            c.mState = JniApi.SOFTPHONE_CALL_STATE_FINISHED;
            c.mFinishReason = reason;
            reportCall(c);
            reportCalls();
            destroyRef(c.mRef);
            final HistoryCall h = new HistoryCall();
            h.mRef = sNextRef++;
            h.mType = (c.mEstablishedTime != 0) ? JniApi.SOFTPHONE_CALL_HISTORY_STATE_ESTABLISHED
                    : JniApi.SOFTPHONE_CALL_HISTORY_STATE_NO_ANSWER;
            h.mTimestamp = c.mStartTime;
            h.mDuration = (c.mEstablishedTime != 0) ? (int) ((now - c.mEstablishedTime) / 1000) : 0;
            h.mOutbound = true;
            h.mReviewed = false;
            h.mPhoneNumber = c.mPhoneNumber;
            mHistory.put(h.mRef, h);
            reportHistoryCall(h);
            reportHistory();
            return ref;
        }

        /** Files a voicemail or recording the server got and reports it with the history lists. */
        <T extends Recording> void store(final Map<Long, T> map, final T r, final String phoneNumber,
                                         final int duration, final String url) {
            r.mRef = sNextRef++;
            r.mTimestamp = System.currentTimeMillis();
            r.mDuration = duration;
            r.mPhoneNumber = phoneNumber;
            r.mUrl = url;
            map.put(r.mRef, r);
            reportEntry(r);
            reportHistory();
        }

        /** Marks the map's ref (null = all) reviewed; a ref that isn't there changes nothing and returns 0. */
        long markReviewed(final Map<Long, ? extends Entry> map, final Long ref) {
            if ((ref != null) && !map.containsKey(ref)) {
                return 0;
            }
            for (final Entry h : map.values()) {
                if ((ref == null) || (h.mRef == ref)) {
                    h.mReviewed = true;
                    reportEntry(h);
                }
            }
            return reportHistory();
        }

        /** Deletes the map's ref (null = all); a ref that isn't there changes nothing and returns 0. */
        long deleteHistory(final Map<Long, ? extends Entry> map, final Long ref) {
            if ((ref != null) && !map.containsKey(ref)) {
                return 0;
            }
            for (final long r : refs(map)) {
                if ((ref == null) || (r == ref)) {
                    map.remove(r);
                    destroyRef(r);
                }
            }
            return reportHistory();
        }

        /** The one-to-one chat with a number; the server keys it by that number, its id. */
        Chat chatOf(final String id) {
            for (final Chat c : mChats.values()) {
                if (c.mId.equals(id)) {
                    reportChat(c, c.mMessages.size());
                    return c;
                }
            }
            final Chat c = new Chat();
            c.mRef = sNextRef++;
            c.mId = id;
            c.mPhoneNumber = id;
            mChats.put(c.mRef, c);
            reportChat(c, 0);
            reportChats();
            return c;
        }
    }

    /** The server takes a voicemail from a number for the clients connected with phoneNumber. */
    public static void leaveVoicemail(final String phoneNumber, final String from, final int duration,
                                      final String url, final String transcriptUrl) {
        for (final Engine e : sEngines.values()) {
            if ((e.mParams != null) && phoneNumber.equals(e.mParams.getPhoneNumber())) {
                final Voicemail v = new Voicemail();
                v.mTranscriptUrl = transcriptUrl;
                e.store(e.mVoicemails, v, from, duration, url);
            }
        }
    }

    /** The server stores a recording of a call between the clients connected with phoneNumber and a number. */
    public static void storeRecording(final String phoneNumber, final String other, final int duration,
                                      final String url) {
        for (final Engine e : sEngines.values()) {
            if ((e.mParams != null) && phoneNumber.equals(e.mParams.getPhoneNumber())) {
                e.store(e.mRecordings, new Recording(), other, duration, url);
            }
        }
    }

    private static Engine engine(final long ptr) {
        final Engine e = sEngines.get(ptr);
        if (e == null) {
            throw new IllegalStateException("No soft-phone engine " + ptr);
        }
        return e;
    }

    @Implementation
    protected static long jniCreate(final JniSoftPhoneClient client) {
        final long ptr = sNextRef++;
        sEngines.put(ptr, new Engine(ptr, client));
        return ptr;
    }

    @Implementation
    protected static void jniInitialize(final long ptr) {
        engine(ptr).mHistoryRef = sNextRef++;
        engine(ptr).mChatsRef = sNextRef++;
    }

    @Implementation
    protected static void jniDestroy(final long ptr) {
        sEngines.remove(ptr);
    }

    @Implementation
    protected static void jniDispatchStateUpdate(final long ptr) {
        final Engine e = engine(ptr);
        e.report("jniOnConnectionStateChanged", i(e.mState));
        for (final Call c : e.mCalls.values()) {
            e.reportCall(c);
        }
        e.reportCalls();
        for (final HistoryCall h : e.mHistory.values()) {
            e.reportHistoryCall(h);
        }
        for (final Recording r : e.mRecordings.values()) {
            e.reportEntry(r);
        }
        for (final Voicemail v : e.mVoicemails.values()) {
            e.reportEntry(v);
        }
        e.reportHistory();
        for (final Chat c : e.mChats.values()) {
            e.reportChat(c, c.mMessages.size());
        }
        e.reportChats();
    }

    @Implementation
    protected static void jniDispatchRefUpdate(final long ptr, final long ref) {
        final Engine e = engine(ptr);
        if (e.mCalls.containsKey(ref)) {
            e.reportCall(e.mCalls.get(ref));
        } else if (e.mHistory.containsKey(ref)) {
            e.reportHistoryCall(e.mHistory.get(ref));
        } else if (e.mRecordings.containsKey(ref)) {
            e.reportEntry(e.mRecordings.get(ref));
        } else if (e.mVoicemails.containsKey(ref)) {
            e.reportEntry(e.mVoicemails.get(ref));
        } else if (e.mChats.containsKey(ref)) {
            e.reportChat(e.mChats.get(ref), e.mChats.get(ref).mMessages.size());
        } else if (e.mMessages.containsKey(ref)) {
            e.reportMessage(e.mMessages.get(ref));
        } else if (ref == e.mHistoryRef) {
            e.reportHistory();
        } else if (ref == e.mChatsRef) {
            e.reportChats();
        } else {
            e.destroyRef(ref);
        }
    }

    @Implementation
    protected static void jniConnect(final long ptr, final JniSoftPhoneClient.Params params) {
        final Engine e = engine(ptr);
        e.mParams = params;
        e.setState(JniApi.SOFTPHONE_CONNECTION_STATE_CONNECTING);
        e.setState(JniApi.SOFTPHONE_CONNECTION_STATE_ESTABLISHED);
    }

    @Implementation
    protected static void jniDisconnect(final long ptr) {
        engine(ptr).setState(JniApi.SOFTPHONE_CONNECTION_STATE_DISCONNECTED);
    }

    @Implementation
    protected static void jniReconnect(final long ptr) {
        final Engine e = engine(ptr);
        if (e.mParams == null) {
            // Never connected: there is nothing to reconnect to.
            e.setState(JniApi.SOFTPHONE_CONNECTION_STATE_DISCONNECTED);
        } else {
            e.setState(JniApi.SOFTPHONE_CONNECTION_STATE_RECONNECTING);
            e.setState(JniApi.SOFTPHONE_CONNECTION_STATE_ESTABLISHED);
        }
    }

    @Implementation
    protected static long jniRequestCall(final long ptr, final long id) {
        final Engine e = engine(ptr);
        for (final Call c : e.mCalls.values()) {
            if (c.mId == id) {
                e.reportCall(c);
                return c.mRef;
            }
        }
        return 0;
    }

    @Implementation
    protected static long jniStartCall(final long ptr, final String phoneNumber, final int destType,
                                       final String destValue) {
        final Engine e = engine(ptr);
        if (!e.isOnline()) {
            return 0;
        }
        final Call c = new Call();
        c.mRef = sNextRef++;
        c.mId = sNextRef++;
        c.mState = JniApi.SOFTPHONE_CALL_STATE_STARTED;
        c.mPhoneNumber = phoneNumber;
        c.mDestType = destType;
        c.mDestValue = destValue;
        c.mStartTime = System.currentTimeMillis();
        e.mCalls.put(c.mRef, c);
        e.reportCall(c);
        e.reportCalls();
        return c.mRef;
    }

    @Implementation
    protected static long jniAcceptCall(final long ptr, final long ref) {
        final Engine e = engine(ptr);
        final Call c = e.mCalls.get(ref);
        if (c == null) {
            return 0;
        }
        c.mState = JniApi.SOFTPHONE_CALL_STATE_ESTABLISHED;
        c.mEstablishedTime = System.currentTimeMillis();
        e.reportCall(c);
        return ref;
    }

    @Implementation
    protected static long jniEndCall(final long ptr, final long ref) {
        return engine(ptr).finishCall(ref, "hangup");
    }

    @Implementation
    protected static long jniDetachCall(final long ptr, final long ref) {
        return engine(ptr).finishCall(ref, "detached");
    }

    @Implementation
    protected static long jniUpgradeCallToMeeting(final long ptr, final long ref, final String phoneNumber,
                                                  final String accessCode) {
        final Engine e = engine(ptr);
        final Call c = e.mCalls.get(ref);
        if (c == null) {
            return 0;
        }
        c.mPhoneNumber = phoneNumber;
        c.mDestType = JniApi.SOFTPHONE_DEST_TYPE_MEETING;
        c.mDestValue = accessCode;
        e.reportCall(c);
        return ref;
    }

    @Implementation
    protected static long jniMarkCallAsReviewed(final long ptr, final long ref) {
        return engine(ptr).markReviewed(engine(ptr).mHistory, ref);
    }

    @Implementation
    protected static long jniMarkCallsAsReviewed(final long ptr) {
        return engine(ptr).markReviewed(engine(ptr).mHistory, null);
    }

    @Implementation
    protected static long jniMarkVoicemailAsReviewed(final long ptr, final long ref) {
        return engine(ptr).markReviewed(engine(ptr).mVoicemails, ref);
    }

    @Implementation
    protected static long jniMarkVoicemailsAsReviewed(final long ptr) {
        return engine(ptr).markReviewed(engine(ptr).mVoicemails, null);
    }

    @Implementation
    protected static long jniDeleteCall(final long ptr, final long ref) {
        return engine(ptr).deleteHistory(engine(ptr).mHistory, ref);
    }

    @Implementation
    protected static long jniDeleteCalls(final long ptr) {
        return engine(ptr).deleteHistory(engine(ptr).mHistory, null);
    }

    @Implementation
    protected static long jniDeleteVoicemail(final long ptr, final long ref) {
        return engine(ptr).deleteHistory(engine(ptr).mVoicemails, ref);
    }

    @Implementation
    protected static long jniDeleteVoicemails(final long ptr) {
        return engine(ptr).deleteHistory(engine(ptr).mVoicemails, null);
    }

    @Implementation
    protected static long jniDeleteRecording(final long ptr, final long ref) {
        return engine(ptr).deleteHistory(engine(ptr).mRecordings, ref);
    }

    @Implementation
    protected static long jniDeleteRecordings(final long ptr) {
        return engine(ptr).deleteHistory(engine(ptr).mRecordings, null);
    }

    @Implementation
    protected static long jniCreateChat(final long ptr, final String remotePhoneNumber) {
        final Engine e = engine(ptr);
        return e.isOnline() ? e.chatOf(remotePhoneNumber).mRef : 0;
    }

    @Implementation
    protected static long jniRequestChat(final long ptr, final String chatId) {
        final Engine e = engine(ptr);
        return e.isOnline() ? e.chatOf(chatId).mRef : 0;
    }

    @Implementation
    protected static long jniRequestMessages(final long ptr, final long chatRef, final int count) {
        final Engine e = engine(ptr);
        final Chat c = e.mChats.get(chatRef);
        if (c == null) {
            return 0;
        }
        e.reportChat(c, count);
        return chatRef;
    }

    @Implementation
    protected static long jniSendMessage(final long ptr, final long chatRef, final String text) {
        final Engine e = engine(ptr);
        final Chat c = e.mChats.get(chatRef);
        if (!e.isOnline() || (c == null)) {
            return 0;
        }
        final Message m = new Message();
        m.mRef = sNextRef++;
        m.mChatRef = chatRef;
        m.mText = text;
        m.mTimestamp = System.currentTimeMillis();
        e.mMessages.put(m.mRef, m);
        c.mMessages.add(m.mRef);
        c.mAccessTime = m.mTimestamp;
        e.reportMessage(m);
        e.report("jniOnMessageReceived", l(chatRef), l(m.mRef), b(true), b(true), b(false));
        e.reportChat(c, c.mMessages.size());
        return m.mRef;
    }

    @Implementation
    protected static void jniSetActiveChat(final long ptr, final long ref) {
        final Engine e = engine(ptr);
        final Chat c = e.mChats.get(ref);
        if (c != null) {
            c.mAccessTime = System.currentTimeMillis();
            e.reportChat(c, c.mMessages.size());
        }
    }

    @Implementation
    protected static long jniDeleteChat(final long ptr, final long chatRef) {
        final Engine e = engine(ptr);
        final Chat c = e.mChats.remove(chatRef);
        if (c == null) {
            return 0;
        }
        for (final long m : c.mMessages) {
            e.mMessages.remove(m);
            e.destroyRef(m);
        }
        e.destroyRef(chatRef);
        e.reportChats();
        return chatRef;
    }

    @Implementation
    protected static long jniDeleteChatMessage(final long ptr, final long chatRef, final long messageRef) {
        final Engine e = engine(ptr);
        final Chat c = e.mChats.get(chatRef);
        if ((c == null) || !c.mMessages.remove(messageRef)) {
            return 0;
        }
        e.mMessages.remove(messageRef);
        e.destroyRef(messageRef);
        e.reportChat(c, c.mMessages.size());
        return messageRef;
    }

    /** Finds the number among the calls, the call history and the chats, comparing digits only. */
    @Implementation
    protected static long jniLookupPhoneNumber(final long ptr, final String phoneNumber, final String mode) {
        final Engine e = engine(ptr);
        final List<String> known = new ArrayList<>();
        for (final Call c : e.mCalls.values()) {
            known.add(c.mPhoneNumber);
        }
        for (final HistoryCall h : e.mHistory.values()) {
            known.add(h.mPhoneNumber);
        }
        for (final Chat c : e.mChats.values()) {
            known.add(c.mPhoneNumber);
        }
        String match = null;
        for (final String number : known) {
            if (!digits(phoneNumber).isEmpty() && digits(number).equals(digits(phoneNumber))) {
                match = number;
                break;
            }
        }
        e.report("jniOnPhoneNumberLookupComplete", s(phoneNumber), s(match),
                s((match != null) ? STATUS_FOUND : STATUS_NOT_FOUND));
        return 0;
    }

    private static String digits(final String number) {
        return (number == null) ? "" : number.replaceAll("[^0-9]", "");
    }

    private static long[] refs(final Map<Long, ?> map) {
        return toArray(new ArrayList<>(map.keySet()));
    }

    private static long[] toArray(final List<Long> list) {
        final long[] array = new long[list.size()];
        for (int k = 0; k < array.length; k++) {
            array[k] = list.get(k);
        }
        return array;
    }

    private static ClassParameter<Long> l(final long v) {
        return ClassParameter.from(long.class, v);
    }

    private static ClassParameter<Integer> i(final int v) {
        return ClassParameter.from(int.class, v);
    }

    private static ClassParameter<Boolean> b(final boolean v) {
        return ClassParameter.from(boolean.class, v);
    }

    private static ClassParameter<String> s(final String v) {
        return ClassParameter.from(String.class, v);
    }

    private static ClassParameter<long[]> la(final long[] v) {
        return ClassParameter.from(long[].class, v);
    }
}
