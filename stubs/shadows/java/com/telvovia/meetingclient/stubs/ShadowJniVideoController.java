/*
 * Stand-in: the native video controller, over the in-memory MeetingModel. Capture changes report
 * the new state flags and the primary stream; commands outside a meeting are dropped.
 */
package com.telvovia.meetingclient.stubs;

import com.telvovia.meetingclient.jni.JniVideoController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(JniVideoController.class)
public class ShadowJniVideoController {

    @Implementation
    protected void jniStartCapture(final long objectPtr) {
        final MeetingModel.Party party = MeetingModel.joinedParty(objectPtr);
        if (party != null) {
            MeetingModel.setCapturing(party, true);
        }
    }

    @Implementation
    protected void jniStopCapture(final long objectPtr) {
        final MeetingModel.Party party = MeetingModel.joinedParty(objectPtr);
        if (party != null) {
            MeetingModel.setCapturing(party, false);
        }
    }

    @Implementation
    protected void jniLockStream(final long objectPtr, final int streamType) {
        final MeetingModel.Party party = MeetingModel.joinedParty(objectPtr);
        if (party != null) {
            MeetingModel.setStreamLocked(party, streamType, true);
        }
    }

    @Implementation
    protected void jniUnlockStream(final long objectPtr, final int streamType) {
        final MeetingModel.Party party = MeetingModel.joinedParty(objectPtr);
        if (party != null) {
            MeetingModel.setStreamLocked(party, streamType, false);
        }
    }
}
