package com.telvovia.meetingclient.jni.model;

/**
 * One connection of an attendee to the meeting, as the native session reports it. The attendee
 * controller updates the attributes in place, so a Session keeps its identity across updates.
 */
public class Session {

    public static class BaseAttributes {
        public long mSessionId = 0;
        public long mAttendeeId = 0;
        public long mCreationTime = 0;
        public int mRoleType = 0;
        public int mExtraRoleType = 0;
        public boolean mIsInLobby = false;
    }

    /**
     * Sub-conference 0 is the main room; breakout rooms are numbered from 1.
     */
    public static class SubConfAttributes {
        public int mSubConfNumber = 0;
    }

    private final BaseAttributes mBaseAttributes = new BaseAttributes();
    private final SubConfAttributes mSubConfAttributes = new SubConfAttributes();

    public Session(final long sessionId, final long attendeeId) {
        mBaseAttributes.mSessionId = sessionId;
        mBaseAttributes.mAttendeeId = attendeeId;
    }

    public BaseAttributes getBaseAttributes() {
        return mBaseAttributes;
    }

    public SubConfAttributes getSubConfAttributes() {
        return mSubConfAttributes;
    }
}
