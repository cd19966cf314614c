package com.telvovia.meetingclient.jni;

import com.telvovia.commonlib.utils.Listeners;
import com.telvovia.meetingclient.jni.model.Attendee;
import com.telvovia.meetingclient.jni.model.Attendees;
import com.telvovia.meetingclient.jni.model.Session;

import java.lang.ref.WeakReference;

/**
 * Java side of the native attendee list. Native code reports each session change through
 * jniOnAttendeeAction; the change is posted to mHandler, applied to mAttendees, then passed to
 * the weakly held listeners.
 */
public class JniAttendeeController extends JniController {
    public static final int ACTION_SESSION_ADDED = 0;
    public static final int ACTION_SESSION_UPDATED = 1;
    public static final int ACTION_SESSION_REMOVED = 2;
    public static final int ACTION_SESSION_TALK = 3;
    public static final int ACTION_SESSION_QUESTION = 4;
    public static final int ACTION_SESSION_MOVED = 5;

    /**
     * Mask bit of an action: the session's role, group or mute changed.
     */
    public static final int MASK_ROLE = 1;

    private final JniHandler mHandler = new JniHandler();
    private final Listeners<WeakReference<Listener>> mListeners = new Listeners<>();
    private final Attendees mAttendees = new Attendees();

    public interface Listener {
        void onAttendeeAction(Session session, int action, int mask);
    }

    public static class ListenerImpl implements Listener {
        @Override
        public void onAttendeeAction(final Session session, final int action, final int mask) {}
    }

    public JniAttendeeController(final JniMeetingClient client) {
        super(client);
    }

    void destroy() {
        mListeners.clear();
        mHandler.destroy();
        bind(0);
    }

    public void addListener(final Listener listener) {
        Listeners.addWeakListener(listener, mListeners);
    }

    public void removeListener(final Listener listener) {
        Listeners.removeWeakListener(listener, mListeners);
    }

    public Attendees getAttendees() {
        return mAttendees;
    }

    /**
     * Moves every session of the attendee; the native side reports each move as
     * ACTION_SESSION_MOVED.
     */
    public void moveToSubConference(final long attendeeId, final int subConferenceNumber) {
        if (isInitialized()) {
            jniMoveToSubConference(getJniObjectPtr(), attendeeId, subConferenceNumber);
        }
    }

    public void moveToMainSubConference(final long attendeeId) {
        if (isInitialized()) {
            jniMoveToMainSubConference(getJniObjectPtr(), attendeeId);
        }
    }

    /**
     * A removed session leaves the list (and its attendee with it once it has no session left);
     * any other action adds the attendee and session when unknown and updates them in place.
     * Listeners get the Session object either way.
     */
    private void jniOnAttendeeAction(final int action, final int mask, final long attendeeId, final String name,
                                     final int tags, final long sessionId, final long creationTime, final int roleType,
                                     final int extraRoleType, final boolean isInLobby, final int subConfNumber) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Attendee attendee = mAttendees.findAttendeeById(attendeeId);
                final int index = (attendee != null ? attendee.findSessionIndexBySessionId(sessionId) : -1);
                if (action == ACTION_SESSION_REMOVED && index == -1) {
                    return;
                }
                if (attendee == null) {
                    attendee = new Attendee(attendeeId);
                    mAttendees.add(attendee);
                }
                attendee.update(name, tags);
                final Session session = (index != -1 ? attendee.getSessionAt(index) : new Session(sessionId, attendeeId));
                if (action == ACTION_SESSION_REMOVED) {
                    attendee.removeSessionAt(index);
                    if (attendee.getSessionsCount() == 0) {
                        mAttendees.remove(attendee);
                    }
                } else if (index == -1) {
                    attendee.addSession(session);
                }
                final Session.BaseAttributes baseAttributes = session.getBaseAttributes();
                baseAttributes.mCreationTime = creationTime;
                baseAttributes.mRoleType = roleType;
                baseAttributes.mExtraRoleType = extraRoleType;
                baseAttributes.mIsInLobby = isInLobby;
                session.getSubConfAttributes().mSubConfNumber = subConfNumber;
                for (WeakReference<Listener> holder: mListeners) {
                    final Listener listener = holder.get();
                    if (listener != null) {
                        listener.onAttendeeAction(session, action, mask);
                    }
                }
            }
        });
    }

    /**
     * Each native method takes the pointer from getJniObjectPtr() and is only called behind an
     * isInitialized() check.
     */
    private native void jniMoveToSubConference(final long objectPtr, final long attendeeId, final int subConferenceNumber);
    private native void jniMoveToMainSubConference(final long objectPtr, final long attendeeId);
}
