/*
 * Attendees are kept in a plain list and found by linear scans over it. An attendee is found by
 * its own id or by the id of one of its sessions. Nothing stops the same attendee or id from being
 * added twice.
 */
package com.telvovia.meetingclient.jni.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The attendee list in the order attendees were first reported.
 */
public class Attendees {
    private final List<Attendee> mAttendees = new ArrayList<>();

    public int getCount() {
        return mAttendees.size();
    }

    public Attendee getAt(final int index) {
        return mAttendees.get(index);
    }

    /**
     * Returns the first attendee in list order with that id, or null when there is none.
     */
    public Attendee findAttendeeById(final long attendeeId) {
        for (final Attendee attendee : mAttendees) {
            if (attendee.getId() == attendeeId) {
                return attendee;
            }
        }
        return null;
    }

    public Attendee findAttendeeBySessionId(final long sessionId) {
        for (final Attendee attendee : mAttendees) {
            if (attendee.findSessionIndexBySessionId(sessionId) != -1) {
                return attendee;
            }
        }
        return null;
    }

    /**
     * Takes two scans: one to find the owning attendee, one for the session's index within it. For
     * example, when no attendee has session 7, the result is null rather than an exception.
     */
    public Session findSessionBySessionId(final long sessionId) {
        final Attendee attendee = findAttendeeBySessionId(sessionId);
        return (attendee != null ? attendee.getSessionAt(attendee.findSessionIndexBySessionId(sessionId)) : null);
    }

    public void add(final Attendee attendee) {
        mAttendees.add(attendee);
    }

    public void remove(final Attendee attendee) {
        mAttendees.remove(attendee);
    }
}
