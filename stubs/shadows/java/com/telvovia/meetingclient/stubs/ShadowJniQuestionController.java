/*
 * Stand-in: the client's question in the meeting's Q&A queue, over the in-memory MeetingModel
 * (the queue the session's qaTalkNext and qaClearQueue serve); commands outside a meeting are
 * dropped.
 */
package com.telvovia.meetingclient.stubs;

import com.telvovia.meetingclient.jni.JniQuestionController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(JniQuestionController.class)
public class ShadowJniQuestionController {

    @Implementation
    protected void jniAskQuestion(final long objectPtr) {
        final MeetingModel.Party party = MeetingModel.joinedParty(objectPtr);
        if (party != null) {
            MeetingModel.askQuestion(party);
        }
    }

    @Implementation
    protected void jniWithdrawQuestion(final long objectPtr) {
        final MeetingModel.Party party = MeetingModel.joinedParty(objectPtr);
        if (party != null) {
            MeetingModel.withdrawQuestion(party);
        }
    }
}
