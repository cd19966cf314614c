/*
 * Keeps the Java-side state of the client's own meeting session and passes session events on to
 * registered listeners. Commands such as recording, lock, Q&A, group mute and hold, and
 * breakout-room calls go straight to native methods, each guarded by isInitialized() and given
 * getJniObjectPtr(). The jniOn callbacks post their work to mHandler. Inside each posted Runnable
 * they first update fields (session id, lock, recording, PIN, groups, breakout rooms, timers, time
 * limit) and then call every listener whose weak reference still resolves, so getters already
 * return what listeners are being told. The client session and attendee are not stored here but
 * looked up by mSessionId in the attendee controller, and role changes reported by that controller
 * trigger a fresh listening-mode and hold-state notification.
 */
package com.telvovia.meetingclient.jni;

import android.os.SystemClock;

import com.telvovia.commonlib.tracker.Tracker;
import com.telvovia.commonlib.utils.Listeners;
import com.telvovia.commonlib.utils.SparseBoolArrayWithLongKey;
import com.telvovia.commonlib.utils.TextUtils;
import com.telvovia.meetingclient.jni.model.Attendee;
import com.telvovia.meetingclient.jni.model.BreakoutRoom;
import com.telvovia.meetingclient.jni.model.GroupAttributes;
import com.telvovia.meetingclient.jni.model.Groups;
import com.telvovia.meetingclient.jni.model.Session;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Relies on JniController for getJniClient(), isInitialized(), getJniObjectPtr() and bind();
 * destroy() calls bind(0) as its last step.
 */
public class JniSessionController extends JniController {
    /**
     * Every callback's state change and listener loop runs inside a Runnable posted here;
     * destroy() calls its destroy().
     */
    private final JniHandler mHandler = new JniHandler();
    /**
     * Only weak references are held, so a listener with no strong reference elsewhere yields null
     * from get() and is skipped by every notification loop; callers must keep their own reference
     * for as long as they want events.
     */
    private final Listeners<WeakReference<Listener>> mListeners = new Listeners<>();
    /**
     * Soft-phone recording flags keyed by attendee id, written by the soft-phone recording state
     * callback and cleared by resetProperties() when a new session is established.
     */
    private final SparseBoolArrayWithLongKey mSoftPhoneRecordingState = new SparseBoolArrayWithLongKey();
    /**
     * Per-group mute and hold attributes, updated one group at a time by the group state callback,
     * read by getGroupsListeningMode() and getGroupsHoldState(), and reset on establishment.
     */
    private final Groups mGroups = new Groups();
    /**
     * Breakout rooms keyed by room number. The sub-conference rooms callback adds and prunes
     * entries, the timer callbacks set or clear each room's timer, and closeAllRooms() and
     * updateRooms() drop entries locally. Unlike the other session state, resetProperties() does
     * not clear this map.
     */
    private final Map<Integer,BreakoutRoom> mBreakoutRooms = new HashMap<>();

    /**
     * Each callback arrives through mHandler after the matching field has been written, so for
     * example onSessionLockStateChanged receives the same value that isLocked() returns at that
     * moment.
     */
    public interface Listener {
        void onSessionStartFailed(int reason);
        void onSessionStarting();
        void onSessionStarted();
        void onSessionEstablished(long sessionId);
        void onSessionJoined();
        void onSessionEnded(int callId);
        void onSessionTerminated(int callId, String errorText);
        void onSessionLockStateChanged(boolean isLocked);
        void onSessionRecordingStateChanged(boolean isActive);
        void onSessionSoftPhoneRecordingStateChanged(long attendeeId, boolean isActive);
        void onSessionAttributeChanged(int type, int value);
        void onSessionRecordingWarning(String warning);
        void onSessionRecordingFailure(String error);
        void onSessionSoftPhoneRecordingWarning(String warning);
        void onSessionSoftPhoneRecordingFailure(String error);
        void onSessionPinChanged(String pin);
        void onSessionListeningModeChanged(int mode);
        void onSessionHoldStateChanged(boolean isOnHold);
        void onSessionRingingTerminated(boolean withError);
        void onSessionPasswordRequired();
        void onSessionLobbyAdmit();
        void onSessionLobbyReject();
        void onSubConferenceRoomChanged(int[] rooms);
        void onSessionSetTimer(int timerId, int delay, String action, String[] params);
        void onSessionExecTimer(int timerId);
        void onSessionDeleteTimer(int timerId);
        void onSessionTimeLimit(int duration, int timeLeft);
    }

    /**
     * Empty implementation of every callback, so a listener can extend it and override only the
     * events it handles.
     */
    public static class ListenerImpl implements Listener {
        @Override
        public void onSessionStartFailed(final int reason) {}
        @Override
        public void onSessionStarting() {}
        @Override
        public void onSessionStarted() {}
        @Override
        public void onSessionEstablished(final long sessionId) {}
        @Override
        public void onSessionJoined() {}
        @Override
        public void onSessionEnded(final int callId) {}
        @Override
        public void onSessionTerminated(final int callId, final String errorText) {}
        @Override
        public void onSessionLockStateChanged(final boolean isLocked) {}
        @Override
        public void onSessionRecordingStateChanged(final boolean isActive) {}
        @Override
        public void onSessionSoftPhoneRecordingStateChanged(final long attendeeId, final boolean isActive) {}
        @Override
        public void onSessionAttributeChanged(final int type, final int value) {}
        @Override
        public void onSessionRecordingWarning(final String warning) {}
        @Override
        public void onSessionRecordingFailure(final String error) {}
        @Override
        public void onSessionSoftPhoneRecordingWarning(final String warning) {}
        @Override
        public void onSessionSoftPhoneRecordingFailure(final String error) {}
        @Override
        public void onSessionPinChanged(final String pin) {}
        @Override
        public void onSessionListeningModeChanged(final int mode) {}
        @Override
        public void onSessionHoldStateChanged(final boolean isOnHold) {}
        @Override
        public void onSessionRingingTerminated(final boolean withError) {}
        @Override
        public void onSessionPasswordRequired() {}
        @Override
        public void onSessionLobbyAdmit() {}
        @Override
        public void onSessionLobbyReject() {}
        @Override
        public void onSubConferenceRoomChanged(int[] rooms) {}
        /**
         * params is passed through as received, including the first element that the set-timer
         * callback parsed as a room number.
         */
        @Override
        public void onSessionSetTimer(int timerId, int delay, String action, String[] params) {}
        @Override
        public void onSessionExecTimer(int timerId) {}
        @Override
        public void onSessionDeleteTimer(int timerId) {}
        @Override
        public void onSessionTimeLimit(int duration, int timeLeft) {}
    }

    /**
     * Static shortcuts that look up the meeting client through JniMeetingClient.Instance.get(-1)
     * and return false when that lookup gives null, instead of failing.
     */
    public static class Utils {
        public static boolean isClientSession(final Session session) {
            final JniMeetingClient client = JniMeetingClient.Instance.get(-1);
            return client != null && client.getJniSessionController().isClientSession(session);
        }
        public static boolean isClientAttendeeSession(final Session session) {
            final JniMeetingClient client = JniMeetingClient.Instance.get(-1);
            return client != null && client.getJniSessionController().isClientAttendeeSession(session);
        }
        public static boolean isClientAttendee(final Attendee attendee) {
            final JniMeetingClient client = JniMeetingClient.Instance.get(-1);
            return client != null && client.getJniSessionController().isClientAttendee(attendee);
        }
    }

    /**
     * Zero means there is no client session; isEstablished(), getClientSession(),
     * getClientAttendee() and all the isClient checks treat 0 as absent.
     */
    private long mSessionId = 0;
    /**
     * Set together with mConferenceCreationTime by the session started callback and zeroed by
     * resetProperties().
     */
    private long mConferenceId = 0;
    private long mConferenceCreationTime = 0;
    private boolean mIsLocked = false;
    private boolean mIsRecordingActive = false;
    /**
     * Null until the PIN callback delivers a value, and set back to null when a new session is
     * established.
     */
    private String mPin = null;
    /**
     * When true, getGroupsListeningMode() reports LISTENING_MODE_QA without looking at any group.
     */
    private boolean mIsQAModeActive = false;
    /**
     * mTimeLimitDuration and mTimeLimitTimeLeft hold the values from the last time-limit callback
     * as received; they are not reset by resetProperties().
     */
    private int mTimeLimitDuration = 0;
    private int mTimeLimitTimeLeft = 0;
    /**
     * Whole seconds of SystemClock.elapsedRealtime() at the moment the last time-limit callback
     * ran, so a reader can subtract it from the current elapsed seconds to age mTimeLimitTimeLeft.
     */
    private long mTimeLimitUpdate = 0;

    /**
     * Values returned by getGroupsListeningMode() and passed to onSessionListeningModeChanged.
     */
    public static final int LISTENING_MODE_OFF = 0;
    public static final int LISTENING_MODE_ON = 1;
    public static final int LISTENING_MODE_LECTURE = 2;
    public static final int LISTENING_MODE_QA = 3;

    /**
     * Only the meeting client listener is attached here; the attendee controller listener is
     * attached later, when the client reports onInitialized.
     */
    public JniSessionController(final JniMeetingClient client) {
        super(client);
        getJniClient().addListener(mJniMeetingClientListener);
    }

    /**
     * Removes the constructor and onInitialized registrations, empties mListeners so any
     * notification that still runs finds no one to call, destroys the handler and ends with
     * bind(0).
     */
    public void destroy() {
        getJniClient().removeListener(mJniMeetingClientListener);
        getJniClient().getJniAttendeeController().removeListener(mAttendeeControllerListener);
        mListeners.clear();
        mHandler.destroy();
        bind(0);
    }

    /**
     * Registration goes through Listeners.addWeakListener, so only a weak reference is kept (see
     * mListeners).
     */
    public void addListener(final Listener listener) {
        Listeners.addWeakListener(listener, mListeners);
    }

    public void removeListener(final Listener listener) {
        Listeners.removeWeakListener(listener, mListeners);
    }

    public long getClientSessionId() {
        return mSessionId;
    }

    /**
     * Looks the session up on each call by mSessionId in the attendee controller's list, so the
     * result is null before establishment and also whenever that list has no matching session.
     */
    public Session getClientSession() {
        if (mSessionId != 0) {
            return getJniClient().getJniAttendeeController().getAttendees().findSessionBySessionId(mSessionId);
        }
        return null;
    }

    /**
     * Returns the attendee that owns the session with id mSessionId, found in the same list as
     * getClientSession().
     */
    public Attendee getClientAttendee() {
        if (mSessionId != 0) {
            return getJniClient().getJniAttendeeController().getAttendees().findAttendeeBySessionId(mSessionId);
        }
        return null;
    }

    /**
     * Returns 0 both for the main conference and when there is no client session, so the value
     * alone cannot tell these two cases apart.
     */
    public int getClientSessionSubConferenceNumber() {
        final Session session = getClientSession();
        return (session != null ? session.getSubConfAttributes().mSubConfNumber : 0);
    }

    /**
     * Compares session ids only, so another session of the same attendee gives false here but true
     * in isClientAttendeeSession().
     */
    public boolean isClientSession(final Session session) {
        return (mSessionId != 0 && session != null && mSessionId == session.getBaseAttributes().mSessionId);
    }

    /**
     * Finds the attendee that owns the client session and searches that attendee's sessions for
     * the given session's id; a search result of -1 means the session belongs to someone else.
     */
    public boolean isClientAttendeeSession(final Session session) {
        if (mSessionId != 0 && session != null) {
            final Attendee attendee = getJniClient().getJniAttendeeController().getAttendees().findAttendeeBySessionId(mSessionId);
            return (attendee != null && attendee.findSessionIndexBySessionId(session.getBaseAttributes().mSessionId) != -1);
        }
        return false;
    }

    /**
     * True when the attendee owns a session whose id equals mSessionId.
     */
    public boolean isClientAttendee(final Attendee attendee) {
        return (mSessionId != 0 && attendee != null && attendee.findSessionIndexBySessionId(mSessionId) != -1);
    }

    public long getConferenceId() {
        return mConferenceId;
    }

    public long getConferenceCreationTime() {
        return mConferenceCreationTime;
    }

    /**
     * Creation time of the client session itself, 0 when there is none;
     * getConferenceCreationTime() is the conference-wide value from the started callback.
     */
    public long getSessionCreationTime() {
        final Session session = getClientSession();
        return (session == null ? 0 : session.getBaseAttributes().mCreationTime);
    }

    public boolean isLocked() {
        return mIsLocked;
    }

    /**
     * Only requests the start; mIsRecordingActive changes later, when the recording state callback
     * arrives.
     */
    public void startRecording() {
        if (isInitialized()) {
            jniStartRecording(getJniObjectPtr());
        }
    }

    /**
     * Answers onSessionPasswordRequired by handing the password to native code; the call does
     * nothing before initialization.
     */
    public void providePassword(final String password) {
        if (isInitialized()) {
            jniProvidePassword(getJniObjectPtr(), password);
        }
    }

    public void stopRecording() {
        if (isInitialized()) {
            jniStopRecording(getJniObjectPtr());
        }
    }

    /**
     * Chooses start or stop from the last recording state reported by the callback, not from a
     * query to native code.
     */
    public void toggleRecording() {
        if (isInitialized()) {
            if (!mIsRecordingActive) {
                startRecording();
            } else {
                stopRecording();
            }
        }
    }

    /**
     * tel, callType and tag go to native code as given; the resulting state comes back per
     * attendee through the soft-phone recording state callback.
     */
    public void startSoftPhoneRecording(final String tel, final String callType, final String tag) {
        if (isInitialized()) {
            jniStartSoftPhoneRecording(getJniObjectPtr(), tel, callType, tag);
        }
    }

    public void stopSoftPhoneRecording() {
        if (isInitialized()) {
            jniStopSoftPhoneRecording(getJniObjectPtr());
        }
    }

    public void react(int reaction) {
        if (isInitialized()) { jniReact(getJniObjectPtr(), reaction); }
    }

    /**
     * count is passed as given; mBreakoutRooms is filled later by the sub-conference rooms
     * callback, not by this call.
     */
    public void createRooms(int count) {
        if (isInitialized()) { jniCreateRooms(getJniObjectPtr(), count); }
    }

    /**
     * Clears the local map before the native call, so getAvailableBreakoutRooms() is empty at
     * once, before any rooms callback arrives.
     */
    public void closeAllRooms() {
        if (isInitialized()) {
            mBreakoutRooms.clear();
            jniCloseAllRooms(getJniObjectPtr());
        }
    }

    /**
     * Sends the new room list to native code and removes only closeRoom locally; the other entries
     * wait for the rooms callback. Removing a number that is not in the map changes nothing.
     */
    public void updateRooms(int[] rooms, int closeRoom) {
        if (isInitialized()) {
            jniUpdateRooms(getJniObjectPtr(), rooms);
            mBreakoutRooms.remove(closeRoom);
        }
    }

    public void setRoomTimeout(int roomId, int timeout, boolean gopublic) {
        if (isInitialized()) { jniSetRoomTimeout(getJniObjectPtr(), roomId, timeout, gopublic); }
    }

    public void deleteTimer(int timerId) {
        if (isInitialized()) { jniDeleteTimer(getJniObjectPtr(), timerId); }
    }

    /**
     * mIsQAModeActive changes only when the Q&A mode callback arrives, which also sends new
     * listening-mode and hold-state notifications.
     */
    public void setQAMode(boolean enable) {
        if (isInitialized()) { jniSetQAMode(getJniObjectPtr(), enable); }
    }

    public void qaTalkNext() {
        if (isInitialized()) { jniQaTalkNext(getJniObjectPtr()); }
    }

    public void qaClearQueue() {
        if (isInitialized()) { jniQaClearQueue(getJniObjectPtr()); }
    }

    /**
     * mGroups and the listening mode change only when the group state callback arrives, not as
     * part of this call.
     */
    public void muteGroup(int muteType, int groupId) {
        if (isInitialized()) { jniMuteGroup(getJniObjectPtr(), muteType, groupId); }
    }

    /**
     * Hold state, like mute, reaches mGroups only through the group state callback.
     */
    public void holdGroup(boolean isHeld, int groupId) {
        if (isInitialized()) { jniHoldGroup(getJniObjectPtr(), isHeld, groupId); }
    }

    /**
     * The new state is not known here; mIsLocked follows the lock state callback.
     */
    public void toggleLock() {
        if (isInitialized()) {
            jniToggleLock(getJniObjectPtr());
        }
    }

    public void setConferenceAttribute(String attrName, String attrValue) {
        if (isInitialized()) {
            jniSetConferenceAttribute(getJniObjectPtr(), attrName, attrValue);
        }
    }

    public boolean isRecordingActive() {
        return mIsRecordingActive;
    }

    /**
     * Looks up the client attendee, under whose id the recording callback stores the entry.
     */
    public boolean isSoftPhoneRecordingActive() {
        // Returns false when there is no client attendee; otherwise it returns the flag stored for
        // that attendee's id.
        final Attendee attendee = getClientAttendee();
        return (attendee != null && mSoftPhoneRecordingState.get(attendee.getId()));
    }

    /**
     * Answers for any attendee id that the soft-phone recording state callback has reported since
     * the last establishment.
     */
    public boolean isSoftPhoneRecordingActive(final long attendeeId) {
        return mSoftPhoneRecordingState.get(attendeeId);
    }

    public String getPin() {
        return mPin;
    }

    /**
     * True once mSessionId is non-zero, and resetProperties() in the establishment callback is the
     * only place that sets it.
     */
    public boolean isEstablished() {
        return (mSessionId != 0);
    }

    /**
     * Identifies whether the client's session has a moderator role.
     * Without a client session, the presence of a moderator PIN in the meeting params decides.
     * @return Returns true if the current session is accepted as moderator, false otherwise.
     */

    public boolean isModerator() {
        // Once a client session exists, only its role type is checked and the moderator PIN is no
        // longer consulted.
        final Session session = getClientSession();
        return (
                session != null ? session.getBaseAttributes().mRoleType == JniApi.ROLE_TYPE_MODERATOR :
                !TextUtils.isEmpty(getJniClient().getJniMeetingParams().getModeratorPin())
        );
    }

    /**
     * Identifies if the current session is a co-host session.
     * Co-host session is a moderator's extra role type.
     * @return Returns true if the current session is a co-host session, false otherwise.
     */

    public boolean isCoHost() {
        final Session session = getClientSession();
        return (
                session != null ? session.getBaseAttributes().mExtraRoleType == JniApi.ROLE_TYPE_CO_HOST : false
        );
    }

    /**
     * Identifies if the current session is a panelist session.
     * Panelist session is a participant's extra role type.
     * @return Returns true if the current session is a panelist session, false otherwise.
     */

    public boolean isPanelist() {
        final Session session = getClientSession();
        return (
                session != null ? session.getBaseAttributes().mExtraRoleType == JniApi.ROLE_TYPE_PANELIST : false
        );
    }

    /**
     * Identifies if the current session is a team member session.
     * Team member is a participant's/attendee's role, not a session.
     * @return Returns true if the current session " belongs " to team member attendee, false otherwise.
     */

    public boolean isTeamMember() {
        final Session session = getClientSession();
        // The tags come from the client attendee rather than from the session; the session check
        // only decides whether they are read.
        return (
                session != null ? (getClientAttendee().getTags() & JniApi.CALL_TAGS_TEAM_MEMBER) != 0 : false
        );
    }

    /**
     * False when there is no client session.
     */
    public boolean isInLobby() {
        final Session session = getClientSession();
        return (session != null ? session.getBaseAttributes().mIsInLobby : false);
    }

    /**
     * Works only in the main conference (sub-conference 0); in a breakout room or without a
     * session the result is off. Q&A mode wins first. After that the first non-listener group in
     * mGroups order decides: strict mute gives lecture and relaxed mute gives on, while any other
     * mute type moves on to the next group. For example, groups [listener strict, presenter
     * relaxed] skip the listener group and return LISTENING_MODE_ON.
     */
    public int getGroupsListeningMode() {
        final Session session = getClientSession();
        if (session != null && session.getSubConfAttributes().mSubConfNumber == 0) {
            if (mIsQAModeActive) {
                return LISTENING_MODE_QA;
            }
            for (int i = 0; i < mGroups.getGroupsAttributesCount(); i++) {
                final GroupAttributes groupAttributes = mGroups.getGroupAttributesAt(i);
                if (groupAttributes.mRoleType == JniApi.ROLE_TYPE_LISTENER) {
                    continue;
                }
                if (groupAttributes.mMuteType == JniApi.MUTE_TYPE_STRICT) {
                    return LISTENING_MODE_LECTURE;
                }
                if (groupAttributes.mMuteType == JniApi.MUTE_TYPE_RELAXED) {
                    return LISTENING_MODE_ON;
                }
            }
        }
        return LISTENING_MODE_OFF;
    }

    /**
     * True if any group is on hold; unlike the listening mode, it ignores role type,
     * sub-conference and whether a session exists.
     */
    public boolean getGroupsHoldState() {
        for (int i = 0; i < mGroups.getGroupsAttributesCount(); i++) {
            final GroupAttributes groupAttributes = mGroups.getGroupAttributesAt(i);
            if (groupAttributes.mIsOnHold) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the live map, not a copy, so changes made through it affect this controller; the
     * result is null before initialization.
     */
    public Map<Integer, BreakoutRoom> getAvailableBreakoutRooms() {
        return isInitialized() ? mBreakoutRooms : null;
    }

    /**
     * Does nothing for room 0 or lower, for an empty name and for a room number not in the map.
     */
    public void setBreakoutRoomCustomName(final int roomNumber, final String customName) {
        if (roomNumber > 0 && !TextUtils.isEmpty(customName)) {
            final BreakoutRoom breakoutRoom = mBreakoutRooms.get(roomNumber);
            if (breakoutRoom != null) { breakoutRoom.setCustomName(customName); }
        }
    }

    /**
     * Accepts rooms 0 to 9 inclusive and skips the move when the client is already in the
     * requested room. For example, from room 3 a request for 3 does nothing and a request for 10
     * is ignored. The move goes through the attendee controller with the client attendee's id.
     */
    public void moveClientSessionToBreakoutRoom(final int roomNumber) {
        if (isBreakoutRoomsSwitchingAllowed() && (roomNumber >= 0 && roomNumber <= 9)) {
            final Session session = getClientSession();
            if (session != null && session.getSubConfAttributes().mSubConfNumber != roomNumber) {
                getJniClient().getJniAttendeeController().moveToSubConference(getClientAttendee().getId(), roomNumber);
            }
        }
    }

    /**
     * Skips the call when the client session is already in sub-conference 0 or does not exist.
     */
    public void moveClientSessionToMainBreakoutRoom() {
        if (isBreakoutRoomsSwitchingAllowed()) {
            final Session session = getClientSession();
            if (session != null && session.getSubConfAttributes().mSubConfNumber != 0) {
                getJniClient().getJniAttendeeController().moveToMainSubConference(getClientAttendee().getId());
            }
        }
    }

    /**
     * Works out both role checks first, then chooses by the attribute: 1 allows moderators, 2 and
     * 3 allow everyone, 4 allows moderators and team members, and any other value denies.
     */
    public boolean isBreakoutRoomsSwitchingAllowed() {
        final Attendee attendee = getClientAttendee();
        final boolean isModerator = isModerator();
        final boolean isTeamMember = (attendee != null && (attendee.getTags() & JniApi.CALL_TAGS_TEAM_MEMBER) != 0);
        // The meeting's sub-conference attribute decides who may switch rooms.
        switch (getJniClient().getJniMeetingAttributes().getSubConferenceAttribute()) {
            case 1:
                return isModerator;
            case 2:
            case 3:
                return true;
            case 4:
                return isModerator || isTeamMember;
        }
        return false;
    }

    public int getTimeLimitDuration() {
        return mTimeLimitDuration;
    }

    public int getTimeLimitTimeLeft() {
        return mTimeLimitTimeLeft;
    }

    public long getTimeLimitTimeUpdate() {
        return mTimeLimitUpdate;
    }

    /**
     * Sets up the state for a new session: stores the id and clears lock, recording, PIN, Q&A
     * mode, conference data, groups and soft-phone flags. Breakout rooms and the time-limit fields
     * are left as they were.
     */
    private void resetProperties(final long sessionId) {
        mSessionId = sessionId;
        mIsLocked = false;
        mIsRecordingActive = false;
        mPin = null;
        mIsQAModeActive = false;
        mConferenceId = 0;
        mConferenceCreationTime = 0;
        mGroups.reset();
        mSoftPhoneRecordingState.clear();
    }

    /**
     * The first loop sends the listening mode to every listener and the second sends the hold
     * state, so each listener gets both; each value is recomputed from the current mGroups for
     * every listener.
     */
    private void notifyListenersOnListeningModeChanged() {
        for (WeakReference<Listener> holder: mListeners) {
            final Listener listener = holder.get();
            if (listener != null) {
                listener.onSessionListeningModeChanged(getGroupsListeningMode());
            }
        }
        for (WeakReference<Listener> holder: mListeners) {
            final Listener listener = holder.get();
            if (listener != null) {
                listener.onSessionHoldStateChanged(getGroupsHoldState());
            }
        }
    }

    /**
     * Like every jniOn method, this posts its work to mHandler; the Runnable reads mListeners when
     * it runs, not when it is posted.
     */
    private void jniOnSessionStartFailed(final int reason) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (WeakReference<Listener> holder: mListeners) {
                    final Listener listener = holder.get();
                    if (listener != null) {
                        listener.onSessionStartFailed(reason);
                    }
                }
            }
        });
    }

    /**
     * Resets all per-session state with the new id before tracking and notifying, so listeners
     * already see the new mSessionId; the conference fields stay zero until the started callback.
     */
    private void jniOnSessionEstablished(final long sessionId) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                resetProperties(sessionId);
                Tracker.getInstance().trackEvent("mc_session_connect");
                for (WeakReference<Listener> holder: mListeners) {
                    final Listener listener = holder.get();
                    if (listener != null) {
                        listener.onSessionEstablished(mSessionId);
                    }
                }
            }
        });
    }

    private void jniOnSessionStarting() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (WeakReference<Listener> holder: mListeners) {
                    final Listener listener = holder.get();
                    if (listener != null) {
                        listener.onSessionStarting();
                    }
                }
            }
        });
    }

    /**
     * Fills the conference-wide fields that resetProperties() cleared, then notifies listeners.
     */
    private void jniOnSessionStarted(final long conferenceId, final long conferenceCreationTime,
                                     final boolean isRecordingActive, final boolean isLocked, final boolean isQAModeActive) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mConferenceId = conferenceId;
                mConferenceCreationTime = conferenceCreationTime;
                mIsRecordingActive = isRecordingActive;
                mIsLocked = isLocked;
                mIsQAModeActive = isQAModeActive;
                for (WeakReference<Listener> holder: mListeners) {
                    final Listener listener = holder.get();
                    if (listener != null) {
                        listener.onSessionStarted();
                    }
                }
            }
        });
    }

    private void jniOnSessionJoined() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Tracker.getInstance().trackEvent("mc_session_join");
                for (WeakReference<Listener> holder: mListeners) {
                    final Listener listener = holder.get();
                    if (listener != null) {
                        listener.onSessionJoined();
                    }
                }
            }
        });
    }

    private void jniOnSessionEnded(final int callId) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (WeakReference<Listener> holder: mListeners) {
                    final Listener listener = holder.get();
                    if (listener != null) {
                        listener.onSessionEnded(callId);
                    }
                }
            }
        });
    }

    private void jniOnSessionTerminated(final int callId, final String errorText) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (WeakReference<Listener> holder: mListeners) {
                    final Listener listener = holder.get();
                    if (listener != null) {
                        listener.onSessionTerminated(callId, errorText);
                    }
                }
            }
        });
    }

    /**
     * The field is written before the loop so that a listener calling isLocked() inside its
     * callback sees the new value.
     */
    private void jniOnSessionLockStateChanged(final boolean isLocked) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mIsLocked = isLocked;
                for (WeakReference<Listener> holder: mListeners) {
                    final Listener listener = holder.get();
                    if (listener != null) {
                        listener.onSessionLockStateChanged(mIsLocked);
                    }
                }
            }
        });
    }

    /**
     * Written before notifying, so toggleRecording() and isRecordingActive() agree with what
     * listeners receive.
     */
    private void jniOnSessionRecordingStateChanged(final boolean isActive) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mIsRecordingActive = isActive;
                for (WeakReference<Listener> holder: mListeners) {
                    final Listener listener = holder.get();
                    if (listener != null) {
                        listener.onSessionRecordingStateChanged(mIsRecordingActive);
                    }
                }
            }
        });
    }

    private void jniOnSessionRecordingWarning(final String warning) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (WeakReference<Listener> holder: mListeners) {
                    final Listener listener = holder.get();
                    if (listener != null) {
                        listener.onSessionRecordingWarning(warning);
                    }
                }
            }
        });
    }

    private void jniOnSessionRecordingFailure(final String error) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (WeakReference<Listener> holder: mListeners) {
                    final Listener listener = holder.get();
                    if (listener != null) {
                        listener.onSessionRecordingFailure(error);
                    }
                }
            }
        });
    }

    /**
     * Stored per attendee id, so isSoftPhoneRecordingActive(long) can answer for any attendee; the
     * map is cleared only on establishment.
     */
    private void jniOnSessionSoftPhoneRecordingStateChanged(final long attendeeId, final boolean isStarted) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mSoftPhoneRecordingState.put(attendeeId, isStarted);
                for (WeakReference<Listener> holder: mListeners) {
                    final Listener listener = holder.get();
                    if (listener != null) {
                        listener.onSessionSoftPhoneRecordingStateChanged(attendeeId, isStarted);
                    }
                }
            }
        });
    }

    private void jniOnSessionSoftPhoneRecordingWarning(final String warning) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (WeakReference<Listener> holder: mListeners) {
                    final Listener listener = holder.get();
                    if (listener != null) {
                        listener.onSessionSoftPhoneRecordingWarning(warning);
                    }
                }
            }
        });
    }

    private void jniOnSessionSoftPhoneRecordingFailure(final String error) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (WeakReference<Listener> holder: mListeners) {
                    final Listener listener = holder.get();
                    if (listener != null) {
                        listener.onSessionSoftPhoneRecordingFailure(error);
                    }
                }
            }
        });
    }

    private void jniOnSessionAttributeChanged(final int type, final int value) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (WeakReference<Listener> holder: mListeners) {
                    final Listener listener = holder.get();
                    if (listener != null) {
                        listener.onSessionAttributeChanged(type, value);
                    }
                }
            }
        });
    }

    /**
     * mPin is replaced even by null, and listeners receive the stored value.
     */
    private void jniOnSessionPinChanged(final String pin) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mPin = pin;
                for (WeakReference<Listener> holder: mListeners) {
                    final Listener listener = holder.get();
                    if (listener != null) {
                        listener.onSessionPinChanged(mPin);
                    }
                }
            }
        });
    }

    /**
     * The Listener interface has no Q&A callback, so the change is reported as a listening-mode
     * and hold-state update.
     */
    private void jniOnSessionQAModeChanged(final boolean isActive) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mIsQAModeActive = isActive;
                notifyListenersOnListeningModeChanged();
            }
        });
    }

    /**
     * Builds a new GroupAttributes from the three values, hands it to mGroups and then recomputes
     * mode and hold for all listeners.
     */
    private void jniOnSessionGroupStateChanged(final int groupId, final int muteType, final boolean isOnHold) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mGroups.updateGroupAttributes(new GroupAttributes(groupId, muteType, isOnHold));
                notifyListenersOnListeningModeChanged();
            }
        });
    }

    /**
     * The isBusy value reaches listeners as the withError argument.
     */
    private void jniOnSessionRingingTerminated(final boolean isBusy) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (WeakReference<Listener> holder: mListeners) {
                    final Listener listener = holder.get();
                    if (listener != null) {
                        listener.onSessionRingingTerminated(isBusy);
                    }
                }
            }
        });
    }

    private void jniOnSessionPasswordRequired() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (WeakReference<Listener> holder: mListeners) {
                    final Listener listener = holder.get();
                    if (listener != null) {
                        listener.onSessionPasswordRequired();
                    }
                }
            }
        });
    }

    private void jniOnSessionLobbyAdmit() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (WeakReference<Listener> holder: mListeners) {
                    final Listener listener = holder.get();
                    if (listener != null) {
                        listener.onSessionLobbyAdmit();
                    }
                }
            }
        });
    }

    private void jniOnSessionLobbyReject() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (WeakReference<Listener> holder: mListeners) {
                    final Listener listener = holder.get();
                    if (listener != null) {
                        listener.onSessionLobbyReject();
                    }
                }
            }
        });
    }

    /**
     * Brings the map in line with the reported list in two steps. It adds an empty BreakoutRoom
     * for each new number, keeping existing rooms with their names and timers, then drops every
     * key missing from the list. For example, map {1, 2} with rooms [2, 3] becomes {2, 3} with
     * room 2 unchanged. An empty array empties the map.
     */
    private void jniOnSessionSubConferenceRoomsChanged(final int[] rooms) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (int room : rooms) {
                    if (!mBreakoutRooms.containsKey(room)) {
                        mBreakoutRooms.put(room, new BreakoutRoom(room, 0, 0, ""));
                    }
                }
                // retainAll needs a collection of boxed Integers, so the int array is copied into
                // a list first.
                List<Integer> roomsList = new ArrayList<>();
                for (int room : rooms) { roomsList.add(room); }
                mBreakoutRooms.keySet().retainAll(roomsList);
                for (WeakReference<Listener> holder: mListeners) {
                    final Listener listener = holder.get();
                    if (listener != null) {
                        listener.onSubConferenceRoomChanged(rooms);
                    }
                }
            }
        });
    }

    /**
     * When params has a non-null first element, that element is parsed as a room number. A room
     * already in the map gets this timer id and an absolute deadline in epoch seconds, now plus
     * timerTime taken as seconds. For example, at 1,000,000 s with timerTime 300 the room's
     * timeout becomes 1,000,300.
     */
    private void jniOnSessionSetTimer(final int timerId, final int timerTime, final String timerAction, final String[] params) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (params != null && params[0] != null) {
                    int roomId = Integer.parseInt(params[0]);
                    if (mBreakoutRooms.containsKey(roomId)) {
                        BreakoutRoom break_room = mBreakoutRooms.get(roomId);
                        if (break_room != null) {
                            break_room.setTimerId(timerId);
                            break_room.setTimeoutAt(System.currentTimeMillis() / 1000 + timerTime);
                            // The map already holds this object, so the put stores the same
                            // reference again.
                            mBreakoutRooms.put(roomId, break_room);
                        }
                    }
                }
                for (WeakReference<Listener> holder: mListeners) {
                    final Listener listener = holder.get();
                    if (listener != null) {
                        listener.onSessionSetTimer(timerId, timerTime, timerAction, params);
                    }
                }
            }
        });
    }

    /**
     * Clears the timer id and deadline of every room that carries this timer, then notifies; the
     * delete callback does the same.
     */
    private void jniOnSessionExecTimer(final int timerId) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Map.Entry<Integer, BreakoutRoom> entry : mBreakoutRooms.entrySet()) {
                    if (entry.getValue().getTimerId() == timerId) {
                        entry.getValue().setTimerId(0);
                        entry.getValue().setTimeoutAt(0);
                    }
                }
                for (WeakReference<Listener> holder: mListeners) {
                    final Listener listener = holder.get();
                    if (listener != null) {
                        listener.onSessionExecTimer(timerId);
                    }
                }
            }
        });
    }

    /**
     * Clears the rooms the same way as the exec callback, so a room's timer ends up cleared
     * whether it ran or was deleted.
     */
    private void jniOnSessionDeleteTimer(final int timerId) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Map.Entry<Integer, BreakoutRoom> entry : mBreakoutRooms.entrySet()) {
                    if (entry.getValue().getTimerId() == timerId) {
                        entry.getValue().setTimerId(0);
                        entry.getValue().setTimeoutAt(0);
                    }
                }
                for (WeakReference<Listener> holder: mListeners) {
                    final Listener listener = holder.get();
                    if (listener != null) {
                        listener.onSessionDeleteTimer(timerId);
                    }
                }
            }
        });
    }

    /**
     * Stores both values together with the elapsed-realtime second at which they arrived;
     * elapsedRealtime is not shifted by wall-clock changes, so the age computed from it stays
     * consistent.
     */
    private void jniOnSessionTimeLimit(final int duration, final int time_left) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mTimeLimitDuration = duration;
                mTimeLimitTimeLeft = time_left;
                mTimeLimitUpdate = SystemClock.elapsedRealtime() / 1000;
                for (WeakReference<Listener> holder: mListeners) {
                    final Listener listener = holder.get();
                    if (listener != null) {
                        listener.onSessionTimeLimit(duration, time_left);
                    }
                }
            }
        });
    }

    /**
     * Attaches the attendee listener only once the client reports initialization; destroy()
     * removes both listeners.
     */
    private final JniMeetingClient.Listener mJniMeetingClientListener = new JniMeetingClient.ListenerImpl() {
        @Override
        public void onInitialized(final JniMeetingClient client) {
            client.getJniAttendeeController().addListener(mAttendeeControllerListener);
        }
    };

    /**
     * Reacts only to session add, update and move actions whose mask has the role bit set, and
     * then recomputes listening mode and hold state for all listeners; other actions and masks are
     * ignored.
     */
    private final JniAttendeeController.Listener mAttendeeControllerListener = new JniAttendeeController.ListenerImpl() {
        @Override
        public void onAttendeeAction(Session session, int action, int mask) {
            switch (action) {
                case JniAttendeeController.ACTION_SESSION_ADDED:
                case JniAttendeeController.ACTION_SESSION_UPDATED:
                case JniAttendeeController.ACTION_SESSION_MOVED:
                    if ((mask & JniAttendeeController.MASK_ROLE) != 0) {
                        notifyListenersOnListeningModeChanged();
                    }
                    break;
            }
        }
    };

    /**
     * Each native method takes the pointer from getJniObjectPtr(), and the public wrappers call
     * them only when isInitialized() is true.
     */
    private native void jniStartRecording(final long objectPtr);
    private native void jniProvidePassword(final long objectPtr, final String password);
    private native void jniStopRecording(final long objectPtr);
    private native void jniStartSoftPhoneRecording(final long objectPtr, final String tel, final String callType, final String tag);
    private native void jniStopSoftPhoneRecording(final long objectPtr);
    private native void jniReact(final long objectPtr, final int reaction);
    private native void jniCreateRooms(final long objectPtr, final int count);
    private native void jniCloseAllRooms(final long objectPtr);
    private native void jniUpdateRooms(final long objectPtr, final int[] rooms);
    private native void jniSetRoomTimeout(final long objectPtr, final int roomId, final int timeout, final boolean gopublic);
    private native void jniDeleteTimer(final long objectPtr, final int timerId);
    private native void jniSetQAMode(final long objectPtr, final boolean enable);
    private native void jniQaTalkNext(final long objectPtr);
    private native void jniQaClearQueue(final long objectPtr);
    private native void jniMuteGroup(final long objectPtr, final int muteType, final int groupId);
    private native void jniHoldGroup(final long objectPtr, final boolean isHeld, final int groupId);
    private native void jniToggleLock(final long objectPtr);
    private native void jniSetConferenceAttribute(final long objectPtr, final String attrName, final String attrValue);
}
