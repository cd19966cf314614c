/*
 * Stand-in: the native meeting audio, over the in-memory MeetingModel. A connect reports
 * connecting then connected, DTMF reaches the bridge over connected audio, and mute changes report
 * the new mute type; commands outside a meeting are dropped.
 */
package com.telvovia.meetingclient.stubs;

import com.telvovia.meetingclient.jni.JniAudioController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(JniAudioController.class)
public class ShadowJniAudioController {

    @Implementation
    protected void jniConnect(final long objectPtr) {
        final MeetingModel.Party party = MeetingModel.joinedParty(objectPtr);
        if (party != null) {
            MeetingModel.connectAudio(party);
        }
    }

    @Implementation
    protected void jniDisconnect(final long objectPtr) {
        final MeetingModel.Party party = MeetingModel.joinedParty(objectPtr);
        if (party != null) {
            MeetingModel.disconnectAudio(party);
        }
    }

    @Implementation
    protected void jniSendDtmf(final long objectPtr, final String dtmf) {
        final MeetingModel.Party party = MeetingModel.joinedParty(objectPtr);
        if (party != null) {
            MeetingModel.sendDtmf(party, dtmf);
        }
    }

    @Implementation
    protected void jniSetMuted(final long objectPtr, final boolean muted) {
        final MeetingModel.Party party = MeetingModel.joinedParty(objectPtr);
        if (party != null) {
            MeetingModel.setMuted(party, muted);
        }
    }
}
