/*
 * Stand-in: the native session controller, over the in-memory MeetingModel. Commands of a client
 * that has not joined a meeting are dropped, except a password given while one is asked for.
 */
package com.telvovia.meetingclient.stubs;

import com.telvovia.meetingclient.jni.JniSessionController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(JniSessionController.class)
public class ShadowJniSessionController {

    @Implementation
    protected void jniStartRecording(final long objectPtr) {
        final MeetingModel.Party party = MeetingModel.joinedParty(objectPtr);
        if (party != null) {
            MeetingModel.setRecording(party, true);
        }
    }

    @Implementation
    protected void jniProvidePassword(final long objectPtr, final String password) {
        final MeetingModel.Party party = MeetingModel.party(objectPtr);
        if (party != null) {
            MeetingModel.providePassword(party, password);
        }
    }

    @Implementation
    protected void jniStopRecording(final long objectPtr) {
        final MeetingModel.Party party = MeetingModel.joinedParty(objectPtr);
        if (party != null) {
            MeetingModel.setRecording(party, false);
        }
    }

    @Implementation
    protected void jniStartSoftPhoneRecording(final long objectPtr, final String tel, final String callType, final String tag) {
        final MeetingModel.Party party = MeetingModel.joinedParty(objectPtr);
        if (party != null) {
            MeetingModel.setSoftPhoneRecording(party, true, tel);
        }
    }

    @Implementation
    protected void jniStopSoftPhoneRecording(final long objectPtr) {
        final MeetingModel.Party party = MeetingModel.joinedParty(objectPtr);
        if (party != null) {
            MeetingModel.setSoftPhoneRecording(party, false, null);
        }
    }

    /**
     * The reaction is shown to everyone as an update of the client's session.
     */
    @Implementation
    protected void jniReact(final long objectPtr, final int reaction) {
        final MeetingModel.Party party = MeetingModel.joinedParty(objectPtr);
        if (party != null) {
            MeetingModel.react(party, reaction);
        }
    }

    @Implementation
    protected void jniCreateRooms(final long objectPtr, final int count) {
        final MeetingModel.Party party = MeetingModel.joinedParty(objectPtr);
        if (party != null) {
            MeetingModel.createRooms(party, count);
        }
    }

    @Implementation
    protected void jniCloseAllRooms(final long objectPtr) {
        final MeetingModel.Party party = MeetingModel.joinedParty(objectPtr);
        if (party != null) {
            MeetingModel.updateRooms(party, new int[0]);
        }
    }

    @Implementation
    protected void jniUpdateRooms(final long objectPtr, final int[] rooms) {
        final MeetingModel.Party party = MeetingModel.joinedParty(objectPtr);
        if (party != null) {
            MeetingModel.updateRooms(party, rooms);
        }
    }

    @Implementation
    protected void jniSetRoomTimeout(final long objectPtr, final int roomId, final int timeout, final boolean gopublic) {
        final MeetingModel.Party party = MeetingModel.joinedParty(objectPtr);
        if (party != null) {
            MeetingModel.setRoomTimeout(party, roomId, timeout, gopublic);
        }
    }

    @Implementation
    protected void jniDeleteTimer(final long objectPtr, final int timerId) {
        final MeetingModel.Party party = MeetingModel.joinedParty(objectPtr);
        if (party != null) {
            MeetingModel.deleteTimer(party, timerId);
        }
    }

    @Implementation
    protected void jniSetQAMode(final long objectPtr, final boolean enable) {
        final MeetingModel.Party party = MeetingModel.joinedParty(objectPtr);
        if (party != null) {
            MeetingModel.setQAMode(party, enable);
        }
    }

    @Implementation
    protected void jniQaTalkNext(final long objectPtr) {
        final MeetingModel.Party party = MeetingModel.joinedParty(objectPtr);
        if (party != null) {
            MeetingModel.qaTalkNext(party);
        }
    }

    @Implementation
    protected void jniQaClearQueue(final long objectPtr) {
        final MeetingModel.Party party = MeetingModel.joinedParty(objectPtr);
        if (party != null) {
            MeetingModel.qaClearQueue(party);
        }
    }

    @Implementation
    protected void jniMuteGroup(final long objectPtr, final int muteType, final int groupId) {
        final MeetingModel.Party party = MeetingModel.joinedParty(objectPtr);
        if (party != null) {
            MeetingModel.setGroup(party, groupId, muteType, null);
        }
    }

    @Implementation
    protected void jniHoldGroup(final long objectPtr, final boolean isHeld, final int groupId) {
        final MeetingModel.Party party = MeetingModel.joinedParty(objectPtr);
        if (party != null) {
            MeetingModel.setGroup(party, groupId, null, isHeld);
        }
    }

    @Implementation
    protected void jniToggleLock(final long objectPtr) {
        final MeetingModel.Party party = MeetingModel.joinedParty(objectPtr);
        if (party != null) {
            MeetingModel.toggleLock(party);
        }
    }

    @Implementation
    protected void jniSetConferenceAttribute(final long objectPtr, final String attrName, final String attrValue) {
        final MeetingModel.Party party = MeetingModel.joinedParty(objectPtr);
        if (party != null) {
            MeetingModel.setConferenceAttribute(party, attrName, attrValue);
        }
    }
}
