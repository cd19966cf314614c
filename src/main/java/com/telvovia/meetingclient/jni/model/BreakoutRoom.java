package com.telvovia.meetingclient.jni.model;

/**
 * A breakout room with the local data the native room list does not carry: its custom name and
 * its timer (id, and timeout in wall-clock epoch seconds; 0 and 0 mean no timer).
 */
public class BreakoutRoom {
    private final int mRoom;
    private int mTimerId;
    private long mTimeoutAt;
    private String mCustomName;

    public BreakoutRoom(final int room, final int timerId, final long timeoutAt, final String customName) {
        mRoom = room;
        mTimerId = timerId;
        mTimeoutAt = timeoutAt;
        mCustomName = customName;
    }

    public int getRoom() {
        return mRoom;
    }

    public int getTimerId() {
        return mTimerId;
    }

    public void setTimerId(final int timerId) {
        mTimerId = timerId;
    }

    public long getTimeoutAt() {
        return mTimeoutAt;
    }

    public void setTimeoutAt(final long timeoutAt) {
        mTimeoutAt = timeoutAt;
    }

    public String getCustomName() {
        return mCustomName;
    }

    public void setCustomName(final String customName) {
        mCustomName = customName;
    }
}
