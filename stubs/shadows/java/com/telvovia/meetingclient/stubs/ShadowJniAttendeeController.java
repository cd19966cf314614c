/*
 * Stand-in: the native attendee controller, over the in-memory MeetingModel. Commands of a
 * client that is not in a meeting are dropped.
 */
package com.telvovia.meetingclient.stubs;

import com.telvovia.meetingclient.jni.JniAttendeeController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(JniAttendeeController.class)
public class ShadowJniAttendeeController {

    @Implementation
    protected void jniMoveToSubConference(final long objectPtr, final long attendeeId, final int subConferenceNumber) {
        final MeetingModel.Party party = MeetingModel.joinedParty(objectPtr);
        if (party != null) {
            MeetingModel.moveAttendee(party, attendeeId, subConferenceNumber);
        }
    }

    @Implementation
    protected void jniMoveToMainSubConference(final long objectPtr, final long attendeeId) {
        final MeetingModel.Party party = MeetingModel.joinedParty(objectPtr);
        if (party != null) {
            MeetingModel.moveAttendee(party, attendeeId, 0);
        }
    }
}
