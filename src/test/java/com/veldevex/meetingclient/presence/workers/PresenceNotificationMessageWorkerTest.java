/*
 * Tests the worker that sends a reply into a presence chat. setUp creates, initializes and
 * connects a presence client and idles so that the connect completes, and tearDown destroys the
 * client. Each test enqueues work through the companion with a chat id and a message, waits for it
 * with awaitWork, and reads the messages that the ShadowJniPresenceClient recorded for each chat.
 */
package com.veldevex.meetingclient.presence.workers;

import static com.veldevex.meetingclient.app.WorkAwaiter.awaitWork;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.telvovia.meetingclient.jni.JniPresenceClient;
import com.telvovia.meetingclient.stubs.ShadowJniPresenceClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PresenceNotificationMessageWorkerTest {

    @Before
    public void setUp() {
        final JniPresenceClient client = JniPresenceClient.Instance.create();
        client.initialize();
        client.connect();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        JniPresenceClient.Instance.destroy();
    }

    @Test
    public void replyIsSentIntoTheChat() throws Exception {
        // A normal request must leave exactly one message, "On my way", in the "team" chat.
        PresenceNotificationMessageWorker.Companion.enqueueWork("team", "On my way");
        awaitWork(PresenceNotificationMessageWorker.class);
        assertEquals(List.of("On my way"), ShadowJniPresenceClient.messagesOf("team"));
    }

    @Test
    public void emptyInputOrNoClientEndsUnsent() throws Exception {
        // An empty chat id and an empty message both finish without anything being recorded under
        // either key.
        PresenceNotificationMessageWorker.Companion.enqueueWork("", "On my way");
        PresenceNotificationMessageWorker.Companion.enqueueWork("crew", "");
        awaitWork(PresenceNotificationMessageWorker.class);
        assertTrue(ShadowJniPresenceClient.messagesOf("").isEmpty() && ShadowJniPresenceClient.messagesOf("crew").isEmpty());
        // With the client destroyed, the work must still finish in under 10 seconds of wall time,
        // well inside awaitWork's limit of about 30 seconds, so the worker ends instead of waiting
        // for a client.
        JniPresenceClient.Instance.destroy();
        final long start = System.currentTimeMillis();
        PresenceNotificationMessageWorker.Companion.enqueueWork("crew", "On my way");
        awaitWork(PresenceNotificationMessageWorker.class);
        assertTrue(System.currentTimeMillis() - start < 10_000);
    }
}
