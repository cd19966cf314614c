/*
 * Stand-in: the native meeting chat, over the in-memory MeetingModel. A message goes to everyone
 * or privately to another attendee of the meeting and comes back to the sender as received;
 * outside a meeting nothing is sent (id 0).
 */
package com.telvovia.meetingclient.stubs;

import com.telvovia.meetingclient.jni.JniChatController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(JniChatController.class)
public class ShadowJniChatController {

    @Implementation
    protected long jniSendMessage(final long objectPtr, final int type, final long recipientId, final String text) {
        final MeetingModel.Party party = MeetingModel.joinedParty(objectPtr);
        return (party != null ? MeetingModel.sendChatMessage(party, type, recipientId, text) : 0);
    }
}
