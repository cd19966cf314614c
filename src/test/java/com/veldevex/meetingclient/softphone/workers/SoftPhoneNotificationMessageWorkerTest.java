/*
 * Tests the worker that sends a reply text to a phone number through the soft-phone client. A
 * listener records each message update as "remote: text". setUp creates and connects the client
 * and idles the main looper so that the connection is delivered, and tearDown destroys the client.
 * One test sends after a disconnect; the other checks inputs that must end without sending.
 */
package com.veldevex.meetingclient.softphone.workers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.veldevex.meetingclient.app.WorkAwaiter.awaitWork;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.telvovia.meetingclient.jni.JniSoftPhoneClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SoftPhoneNotificationMessageWorkerTest {

    private final List<String> mSent = new ArrayList<>();
    private final JniSoftPhoneClient.InstanceListener mListener = new JniSoftPhoneClient.InstanceListenerImpl() {
        @Override public void onMessageUpdated(long ref, String id, String local, String remote, String text,
                boolean out, int status, String reason, long time) { mSent.add(remote + ": " + text); }
    };

    @Before
    public void setUp() {
        JniSoftPhoneClient.Instance.addListener(mListener);
        JniSoftPhoneClient.Instance.createAndConnect(
                new JniSoftPhoneClient.Params.Builder().setPhoneNumber("+15550100").build());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        JniSoftPhoneClient.Instance.destroy();
        JniSoftPhoneClient.Instance.removeListener(mListener);
    }

    @Test
    public void replyIsSentIntoTheChatOnceReconnected() throws Exception {
        // Disconnecting first means the send can only succeed if the worker brings the client
        // back.
        JniSoftPhoneClient.Instance.get().disconnect();
        shadowOf(Looper.getMainLooper()).idle();
        SoftPhoneNotificationMessageWorker.Companion.enqueueWork("+15550144", "On my way");
        awaitWork(SoftPhoneNotificationMessageWorker.class);
        // A single entry shows the message was reported once, to the number it was queued for.
        assertEquals(List.of("+15550144: On my way"), mSent);
    }

    @Test
    public void emptyInputOrNoClientEndsUnsent() throws Exception {
        SoftPhoneNotificationMessageWorker.Companion.enqueueWork("", "On my way");
        // An empty number and an empty text are queued in turn, and neither may produce a message.
        SoftPhoneNotificationMessageWorker.Companion.enqueueWork("+15550144", "");
        awaitWork(SoftPhoneNotificationMessageWorker.class);
        assertTrue(mSent.isEmpty());
        // With the client destroyed, the worker must end on its own; the elapsed time, measured
        // from before enqueueing, must stay under ten seconds.
        JniSoftPhoneClient.Instance.destroy();
        final long start = System.currentTimeMillis();
        SoftPhoneNotificationMessageWorker.Companion.enqueueWork("+15550144", "On my way");
        awaitWork(SoftPhoneNotificationMessageWorker.class);
        assertTrue(System.currentTimeMillis() - start < 10_000);
    }
}
