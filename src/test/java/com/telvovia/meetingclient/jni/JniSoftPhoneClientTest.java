/*
 * Runs JniSoftPhoneClient under Robolectric with ShadowJniSoftPhoneClient and checks the callbacks
 * it sends for connection, calls, history, chats, messages, voicemail, recordings and number
 * lookup. Recorder turns each callback into a line of text, so a test can compare whole sequences
 * or search them, and last() reads a ref back out of a line. setUp destroys any earlier client,
 * registers the recorder and connects a new client, so each test starts after the created and
 * connection events.
 */
package com.telvovia.meetingclient.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.telvovia.meetingclient.stubs.ShadowJniSoftPhoneClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class JniSoftPhoneClientTest {

    /** Every callback as a line of text. */
    private static class Recorder extends JniSoftPhoneClient.InstanceListenerImpl {
        final List<String> mEvents = new ArrayList<>();

        @Override public void onConnectionStateChanged(int state) { mEvents.add("state " + state); }
        @Override public void onCallUpdated(long ref, long id, boolean out, int state, String number, String name,
                String sbc, String voip, int destType, String dest, String reason) {
            mEvents.add("call " + ref + " " + state + " " + number); }
        @Override public void onHistoryUpdated(long ref, long[] calls, long[] recordings, long[] voicemails) {
            mEvents.add("history " + Arrays.toString(calls) + " " + Arrays.toString(recordings) + " "
                    + Arrays.toString(voicemails)); }
        @Override public void onHistoryRecordingUpdated(long ref, long time, int duration, String number, String name,
                String url) { mEvents.add("recording " + ref + " " + duration + " " + number + " " + url); }
        @Override public void onHistoryVoicemailUpdated(long ref, long time, int duration, boolean reviewed,
                String number, String name, String url, String transcript) {
            mEvents.add("voicemail " + ref + " " + reviewed + " " + duration + " " + number + " " + url + " "
                    + transcript); }
        @Override public void onChatUpdated(long ref, String id, String number, boolean more, boolean fetching,
                int unread, long time, long[] messages) { mEvents.add("chat " + ref + " " + Arrays.toString(messages)); }
        @Override public void onMessageUpdated(long ref, String id, String local, String remote, String text,
                boolean out, int status, String reason, long time) { mEvents.add("message " + ref + " " + text); }
        @Override public void onMessageReceived(long chatRef, long ref, boolean original, boolean out, boolean unread) {
            mEvents.add("received " + chatRef + " " + ref); }
        @Override public void onPhoneNumberLookupComplete(String number, String match, String status) {
            mEvents.add("lookup " + number + " " + match); }
        @Override public void onRefDestroyed(long ref) { mEvents.add("destroyed " + ref); }
        @Override public void onJniSoftPhoneClientCreated(JniSoftPhoneClient client) { mEvents.add("created"); }
        @Override public void onJniSoftPhoneClientDestroyed() { mEvents.add("destroyed"); }

        /** The ref after the prefix in the last event that starts with it. */
        long last(final String prefix) {
            // Searches from the newest event backwards. The text after the prefix is split at the
            // first non-digit and the leading digits are parsed: with prefix "history [", the line
            // "history [7] [] []" gives 7. If no digit follows the prefix, the first piece is
            // empty and parseLong throws, so the prefix must end right before a ref.
            for (int k = mEvents.size() - 1; k >= 0; k--) {
                if (mEvents.get(k).startsWith(prefix)) {
                    return Long.parseLong(mEvents.get(k).substring(prefix.length()).split("[^0-9]")[0]);
                }
            }
            // If no event matches, the test fails with the full event list.
            throw new AssertionError(prefix + " not in " + mEvents);
        }
    }

    private final Recorder mRecorder = new Recorder();
    private JniSoftPhoneClient mClient;

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void setUp() {
        JniSoftPhoneClient.Instance.destroy();
        // The recorder is added before the client is created, so the created event is recorded.
        JniSoftPhoneClient.Instance.addListener(mRecorder);
        mClient = JniSoftPhoneClient.Instance.createAndConnect(
                new JniSoftPhoneClient.Params.Builder().setToken("t").setPhoneNumber("+15550100").build());
        idle();
    }

    @After
    public void tearDown() {
        JniSoftPhoneClient.Instance.destroy();
        JniSoftPhoneClient.Instance.removeListener(mRecorder);
    }

    @Test
    public void connectsReconnectsAndIsReplacedDestroyedFirst() {
        // The connection in setUp leaves exactly these events: the creation first, then two
        // connection states.
        assertEquals(List.of("created", "state 2", "state 4"), mRecorder.mEvents);
        assertTrue(mClient.isConnected());
        mClient.disconnect();
        idle();
        assertFalse(mClient.isConnected());
        mClient.reconnect();
        idle();
        assertTrue(mClient.isConnected());
        mRecorder.mEvents.clear();
        // Creating again while a client exists destroys the old one first; both callbacks arrive
        // without idle().
        JniSoftPhoneClient.Instance.create(mClient.getParams());
        assertEquals(List.of("destroyed", "created"), mRecorder.mEvents);
    }

    @Test
    public void callStartedAndEndedEntersHistory() {
        // startCall returns the call's ref, which the call events carry.
        final long call = mClient.startCall("+15550111", JniApi.SOFTPHONE_DEST_TYPE_UNKNOWN, null);
        idle();
        assertTrue(mRecorder.mEvents.contains("call " + call + " 2 +15550111"));
        mClient.endCall(call);
        idle();
        // Ending the call reports it with its new state and destroys its ref.
        assertTrue(mRecorder.mEvents.containsAll(List.of("call " + call + " 6 +15550111", "destroyed " + call)));
        // last("history [") reads the first call ref in the newest history event, which must be
        // positive.
        assertTrue(mRecorder.last("history [") > 0);
    }

    @Test
    public void messageSentIsReceivedInItsChat() {
        final long chat = mClient.createChat("+15550122");
        // Sending to a chat created here makes the client receive the message into that same chat.
        mClient.sendMessage(chat, "hello");
        idle();
        // The message ref is read from the newest message event and then matched in the received
        // and chat events.
        final long message = mRecorder.last("message ");
        assertTrue(mRecorder.mEvents.containsAll(List.of("message " + message + " hello",
                "received " + chat + " " + message, "chat " + chat + " [" + message + "]")));
        // Requesting a chat for the same number returns the existing chat's ref.
        assertEquals(chat, mClient.requestChat("+15550122"));
    }

    @Test
    public void historyCallDeleted() {
        mClient.endCall(mClient.startCall("+15550111", JniApi.SOFTPHONE_DEST_TYPE_UNKNOWN, null));
        idle();
        // The ref read here is the first call in the newest history event.
        final long history = mRecorder.last("history [");
        mClient.deleteCall(history);
        idle();
        // Deleting it destroys that ref and then reports an empty history, as the last two events.
        assertEquals(List.of("destroyed " + history, "history [] [] []"),
                mRecorder.mEvents.subList(mRecorder.mEvents.size() - 2, mRecorder.mEvents.size()));
    }

    @Test
    public void voicemailAndRecordingAreHeldMarkedAndDeleted() {
        // The arguments are the client's number, the other party, the duration and two file names;
        // the events report the other party's number.
        ShadowJniSoftPhoneClient.leaveVoicemail("+15550100", "+15550111", 12, "vm.wav", "vm.txt");
        ShadowJniSoftPhoneClient.storeRecording("+15550100", "+15550122", 30, "rec.wav");
        idle();
        final long voicemail = mRecorder.last("voicemail ");
        final long recording = mRecorder.last("recording ");
        // The history lists no calls, the recording and the voicemail.
        final String held = "history [] [" + recording + "] [" + voicemail + "]";
        assertTrue(mRecorder.mEvents.containsAll(List.of(held, "recording " + recording + " 30 +15550122 rec.wav",
                "voicemail " + voicemail + " false 12 +15550111 vm.wav vm.txt")));
        mRecorder.mEvents.clear();
        // Three changes are made before one idle(). The asserted order is: the voicemail reviewed
        // with the history unchanged, then the recording destroyed and removed from the history,
        // then the voicemail destroyed and the history empty.
        mClient.markVoicemailAsReviewed(voicemail);
        mClient.deleteRecording(recording);
        mClient.deleteVoicemails();
        idle();
        assertEquals(List.of("voicemail " + voicemail + " true 12 +15550111 vm.wav vm.txt", held,
                "destroyed " + recording, "history [] [] [" + voicemail + "]", "destroyed " + voicemail,
                "history [] [] []"), mRecorder.mEvents);
    }

    @Test
    public void refNotThereChangesNothingReportsNothingAndReturnsZero() {
        ShadowJniSoftPhoneClient.leaveVoicemail("+15550100", "+15550111", 12, "vm.wav", "vm.txt");
        idle();
        final long voicemail = mRecorder.last("voicemail ");
        // The client's private pointer field is read by reflection so the static jni methods can
        // be called directly.
        final long ptr = ReflectionHelpers.getField(mClient, "mJniClientPtr");
        mRecorder.mEvents.clear();
        // A voicemail ref is neither a call nor a recording, so each of these returns 0 and sends
        // no event.
        for (final String method : List.of("jniMarkCallAsReviewed", "jniDeleteCall", "jniDeleteRecording")) {
            assertEquals(0L, (long) ReflectionHelpers.callStaticMethod(JniSoftPhoneClient.class, method,
                    ClassParameter.from(long.class, ptr), ClassParameter.from(long.class, voicemail)));
        }
        // Requesting an update of the voicemail shows it still unreviewed, the only event since
        // the clear.
        mClient.dispatchRefUpdate(voicemail);
        idle();
        assertEquals(List.of("voicemail " + voicemail + " false 12 +15550111 vm.wav vm.txt"), mRecorder.mEvents);
    }

    @Test
    public void lookupMatchesAKnownNumber() {
        // The chat's number is stored with a plus sign and spaces.
        mClient.createChat("+1 555 0133");
        // The lookup of the same digits matches that stored form. An unknown number reports null,
        // which string concatenation prints as null.
        mClient.lookupPhoneNumber("15550133", "number");
        mClient.lookupPhoneNumber("15550199", "number");
        idle();
        assertTrue(mRecorder.mEvents.containsAll(List.of("lookup 15550133 +1 555 0133", "lookup 15550199 null")));
    }
}
