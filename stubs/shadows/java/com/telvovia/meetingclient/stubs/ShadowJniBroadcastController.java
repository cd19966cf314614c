/*
 * Stand-in: the native broadcaster, over the in-memory MeetingModel. It plays the media the
 * server holds (MeetingModel.addBroadcast) into the meeting; commands outside a meeting are
 * dropped.
 */
package com.telvovia.meetingclient.stubs;

import com.telvovia.meetingclient.jni.JniBroadcastController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(JniBroadcastController.class)
public class ShadowJniBroadcastController {

    @Implementation
    protected void jniPlay(final long objectPtr, final String url, final boolean screenSharing, final String password) {
        final MeetingModel.Party party = MeetingModel.joinedParty(objectPtr);
        if (party != null) {
            MeetingModel.playBroadcast(party, url, screenSharing, password);
        }
    }

    @Implementation
    protected void jniPause(final long objectPtr) {
        final MeetingModel.Party party = MeetingModel.joinedParty(objectPtr);
        if (party != null) {
            MeetingModel.pauseBroadcast(party);
        }
    }

    @Implementation
    protected void jniSeek(final long objectPtr, final int position) {
        final MeetingModel.Party party = MeetingModel.joinedParty(objectPtr);
        if (party != null) {
            MeetingModel.seekBroadcast(party, position);
        }
    }
}
