package com.telvovia.meetingclient.jni.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A person in the meeting with the sessions they joined with. Tag bit 1 marks a team member.
 */
public class Attendee {
    private final long mId;
    private String mName = null;
    private int mTags = 0;
    private final List<Session> mSessions = new ArrayList<>();

    public Attendee(final long id) {
        mId = id;
    }

    public long getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public int getTags() {
        return mTags;
    }

    public void update(final String name, final int tags) {
        mName = name;
        mTags = tags;
    }

    public int getSessionsCount() {
        return mSessions.size();
    }

    public Session getSessionAt(final int index) {
        return mSessions.get(index);
    }

    /**
     * @return the index of the session, or -1 when the attendee has no such session.
     */
    public int findSessionIndexBySessionId(final long sessionId) {
        for (int i = 0; i < mSessions.size(); i++) {
            if (mSessions.get(i).getBaseAttributes().mSessionId == sessionId) {
                return i;
            }
        }
        return -1;
    }

    public void addSession(final Session session) {
        mSessions.add(session);
    }

    public void removeSessionAt(final int index) {
        mSessions.remove(index);
    }
}
