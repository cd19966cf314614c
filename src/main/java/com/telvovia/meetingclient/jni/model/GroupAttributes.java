package com.telvovia.meetingclient.jni.model;

/**
 * Mute and hold state of one group. A group is identified by the role type of its members
 * (JniApi.ROLE_TYPE_*), so the group id is kept as mRoleType; mute types are JniApi.MUTE_TYPE_*.
 */
public class GroupAttributes {
    public final int mRoleType;
    public final int mMuteType;
    public final boolean mIsOnHold;

    public GroupAttributes(final int groupId, final int muteType, final boolean isOnHold) {
        mRoleType = groupId;
        mMuteType = muteType;
        mIsOnHold = isOnHold;
    }
}
