/*
 * Stand-in: the native video controller, over the in-memory MeetingModel. Capture changes report
 * the new state flags and the streams (a page of the capturing sessions); commands outside a
 * meeting are dropped, but for the virtual background, which the client's capture keeps.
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
    protected void jniSetVirtualBackground(final long objectPtr, final int type, final String file,
                                           final boolean bundleAsset) {
        MeetingModel.setVirtualBackground(objectPtr, type, file, bundleAsset);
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

    @Implementation
    protected void jniPageAttendees(final long objectPtr, final int pageSize, final int delta) {
        final MeetingModel.Party party = MeetingModel.joinedParty(objectPtr);
        if (party != null) {
            MeetingModel.pageAttendees(party, pageSize, delta);
        }
    }
}
