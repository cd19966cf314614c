/*
 * Stand-in: the native meeting engine and its conference server, in memory, shared by the
 * ShadowJni* shadows. Meetings are keyed by access code and keep their state (lock, recording,
 * Q&A, groups, rooms, timers, attributes, the parties in them) while clients come and go. Every
 * answer is computed from what was sent and reported at once through the private jniOn*
 * callbacks, as the engine's thread would; the Java side posts them to the main looper, so tests
 * idle it to deliver them. Tests play the server and other attendees through the public static
 * hooks (setPassword, passTime, setRole, setTags, raiseQuestion, setTimeLimit, admitFromLobby) and
 * call reset() before each test.
 */
package com.telvovia.meetingclient.stubs;

import com.telvovia.commonlib.utils.TextUtils;
import com.telvovia.meetingclient.jni.JniApi;
import com.telvovia.meetingclient.jni.JniAttendeeController;
import com.telvovia.meetingclient.jni.JniMeetingClient;
import com.telvovia.meetingclient.jni.JniMeetingParams;
import com.telvovia.meetingclient.jni.JniVideoController;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

public final class MeetingModel {

    /** One client (its native pointers map here) and, once it connects, its place in a meeting. */
    static final class Party {
        final JniMeetingClient mClient;
        JniMeetingParams mParams = null;
        Meeting mMeeting = null;
        boolean mAwaitingPassword = false;
        boolean mJoined = false;
        boolean mInLobby = false;
        int mCallId = 0;
        long mAttendeeId = 0;
        long mSessionId = 0;
        long mCreationTime = 0;
        int mRoleType = 0;
        int mExtraRoleType = 0;
        int mTags = 0;
        int mSubConfNumber = 0;
        boolean mSoftPhoneRecording = false;
        boolean mCapturing = false;
        int mLockedStreams = 0;

        Party(final JniMeetingClient client) {
            mClient = client;
        }
    }

    static final class Timer {
        final int mRoom;
        final long mDueAt;
        final boolean mGoPublic;

        Timer(final int room, final long dueAt, final boolean goPublic) {
            mRoom = room;
            mDueAt = dueAt;
            mGoPublic = goPublic;
        }
    }

    static final class Meeting {
        String mPassword = null;
        long mConferenceId = 0;
        long mCreationTime = 0;
        boolean mIsLocked = false;
        boolean mIsRecording = false;
        boolean mIsQAMode = false;
        /** group id -> {mute type, on hold (0 / 1)} */
        final Map<Integer, int[]> mGroups = new TreeMap<>();
        final TreeSet<Integer> mRooms = new TreeSet<>();
        final Map<Integer, Timer> mTimers = new TreeMap<>();
        /** JniApi.ATTR_TYPE_* -> value */
        final Map<Integer, Integer> mAttributes = new TreeMap<>();
        final List<Long> mQuestions = new ArrayList<>();
        final List<Party> mParties = new ArrayList<>();
        /** Seconds the meeting may last from its creation; 0 for no limit. */
        int mTimeLimit = 0;
        /** Roles (JniApi.RoleAttribute mask) whose leaving ends the meeting for everyone. */
        int mStopHow = JniApi.RoleAttribute.ATTR_OFF;
    }

    /** The primary video stream: the only one here, showing a capturing session. */
    private static final int STREAM_PRIMARY = 1;

    private static final Map<String, Integer> ATTRIBUTE_TYPES = new HashMap<>();
    static {
        ATTRIBUTE_TYPES.put(JniApi.ATTR_NAME_CONFERENCE_LOBBY, JniApi.ATTR_TYPE_LOBBY);
        ATTRIBUTE_TYPES.put(JniApi.ATTR_NAME_CONFERENCE_VIDEO, JniApi.ATTR_TYPE_VIDEO);
        ATTRIBUTE_TYPES.put(JniApi.ATTR_NAME_CONFERENCE_SCREEN_SHARING, JniApi.ATTR_TYPE_SCREEN_SHARING);
        ATTRIBUTE_TYPES.put(JniApi.ATTR_NAME_CONFERENCE_CHAT, JniApi.ATTR_TYPE_CHAT);
        ATTRIBUTE_TYPES.put(JniApi.ATTR_NAME_CONFERENCE_CHAT_POLICY, JniApi.ATTR_TYPE_CHAT_POLICY);
        ATTRIBUTE_TYPES.put(JniApi.ATTR_NAME_CONFERENCE_RECORDING, JniApi.ATTR_TYPE_RECORDING);
        ATTRIBUTE_TYPES.put(JniApi.ATTR_NAME_ASK_JOB_CODE, JniApi.ATTR_TYPE_ASK_JOB_CODE);
        ATTRIBUTE_TYPES.put(JniApi.ATTR_NAME_ENTRY_TONES, JniApi.ATTR_TYPE_ENTRY_TONES);
        ATTRIBUTE_TYPES.put(JniApi.ATTR_NAME_EXIT_TONES, JniApi.ATTR_TYPE_EXIT_TONES);
        ATTRIBUTE_TYPES.put(JniApi.ATTR_NAME_SHOW_ATTENDEES, JniApi.ATTR_TYPE_SHOW_ATTENDEES);
        ATTRIBUTE_TYPES.put(JniApi.ATTR_NAME_ANNOUNCE_ATTENDEES_COUNT, JniApi.ATTR_TYPE_ANNOUNCE_ATTENDEES_COUNT);
        ATTRIBUTE_TYPES.put(JniApi.ATTR_NAME_SUB_CONFERENCE, JniApi.ATTR_TYPE_SUBCONFERENCE_POLICY);
    }

    private static final Map<Long, Party> sParties = new HashMap<>();
    private static final Map<String, Meeting> sMeetings = new HashMap<>();
    /** Ids and pointers keep counting across resets, so a stale object never matches a new one. */
    private static long sNextId = 1000;
    private static int sNextTimerId = 1;
    private static int sNextCallId = 1;
    /** The server clock in wall-clock seconds, taken at reset and moved on only by passTime. */
    private static long sNow = System.currentTimeMillis() / 1000;

    private MeetingModel() {
    }

    // Test hooks: what the server or other attendees do.

    public static void reset() {
        sParties.clear();
        sMeetings.clear();
        sNow = System.currentTimeMillis() / 1000;
    }

    /** The meeting with this access code asks every joining client for this password. */
    public static void setPassword(final String accessCode, final String password) {
        meeting(accessCode).mPassword = password;
    }

    /** Moves the server clock on; room timers that fall due are executed. */
    public static void passTime(final int seconds) {
        sNow += seconds;
        for (final Meeting meeting : sMeetings.values()) {
            final Iterator<Map.Entry<Integer, Timer>> iterator = meeting.mTimers.entrySet().iterator();
            final Map<Integer, Timer> due = new TreeMap<>();
            while (iterator.hasNext()) {
                final Map.Entry<Integer, Timer> entry = iterator.next();
                if (entry.getValue().mDueAt <= sNow) {
                    due.put(entry.getKey(), entry.getValue());
                    iterator.remove();
                }
            }
            for (final Map.Entry<Integer, Timer> entry : due.entrySet()) {
                for (final Party party : meeting.mParties) {
                    session(party, "jniOnSessionExecTimer", ClassParameter.from(int.class, entry.getKey()));
                }
                final Timer timer = entry.getValue();
                if (timer.mGoPublic) {
                    moveRoomToMain(meeting, timer.mRoom);
                } else {
                    final TreeSet<Integer> rooms = new TreeSet<>(meeting.mRooms);
                    rooms.remove(timer.mRoom);
                    setRooms(meeting, rooms);
                }
            }
            if (meeting.mTimeLimit > 0 && sNow >= meeting.mCreationTime + meeting.mTimeLimit) {
                for (final Party party : new ArrayList<>(meeting.mParties)) {
                    leave(party, JniApi.DISCONNECT_TYPE_BRIDGE, "Conference duration exceeded");
                }
            }
        }
    }

    /** The meeting with this access code may last this many seconds from its creation. */
    public static void setTimeLimit(final String accessCode, final int seconds) {
        final Meeting meeting = meeting(accessCode);
        meeting.mTimeLimit = seconds;
        for (final Party party : meeting.mParties) {
            reportTimeLimit(party, meeting);
        }
    }

    /** A moderator admits the session waiting in the lobby, or rejects it: it is then dropped. */
    public static void admitFromLobby(final long sessionId, final boolean admit) {
        for (final Party party : sParties.values()) {
            if (party.mJoined && party.mSessionId == sessionId && party.mInLobby) {
                if (admit) {
                    party.mInLobby = false;
                    reportSessionToAll(party, JniAttendeeController.ACTION_SESSION_UPDATED, 0);
                    session(party, "jniOnSessionLobbyAdmit");
                } else {
                    session(party, "jniOnSessionLobbyReject");
                    leave(party, JniApi.DISCONNECT_TYPE_BRIDGE, "Lobby reject");
                }
                return;
            }
        }
    }

    /** A moderator gives the session a role (JniApi.ROLE_TYPE_*; extra role 129 co-host, 130 panelist). */
    public static void setRole(final long sessionId, final int roleType, final int extraRoleType) {
        for (final Party party : sParties.values()) {
            if (party.mJoined && party.mSessionId == sessionId) {
                party.mRoleType = roleType;
                party.mExtraRoleType = extraRoleType;
                reportSessionToAll(party, JniAttendeeController.ACTION_SESSION_UPDATED, JniAttendeeController.MASK_ROLE);
                return;
            }
        }
    }

    /** Sets the attendee's tags (JniApi.CALL_TAGS_*; bit 1 team member). */
    public static void setTags(final long attendeeId, final int tags) {
        for (final Party party : sParties.values()) {
            if (party.mJoined && party.mAttendeeId == attendeeId) {
                party.mTags = tags;
                reportSessionToAll(party, JniAttendeeController.ACTION_SESSION_UPDATED, 0);
                return;
            }
        }
    }

    /** The session asks a question: it joins the meeting's Q&A queue. */
    public static void raiseQuestion(final long sessionId) {
        for (final Party party : sParties.values()) {
            if (party.mJoined && party.mSessionId == sessionId) {
                party.mMeeting.mQuestions.add(sessionId);
                reportSessionToAll(party, JniAttendeeController.ACTION_SESSION_QUESTION, 0);
                return;
            }
        }
    }

    // The engine, reached through the shadows.

    static Party party(final long objectPtr) {
        return sParties.get(objectPtr);
    }

    /** Joined party of a native pointer, or null: commands of a client not in a meeting are dropped. */
    static Party joinedParty(final long objectPtr) {
        final Party party = sParties.get(objectPtr);
        return (party != null && party.mJoined ? party : null);
    }

    /** Makes the client's native pointer and one per entry of its controller list, then reports them. */
    static long create(final JniMeetingClient client) {
        final Party party = new Party(client);
        final long clientPtr = sNextId++;
        sParties.put(clientPtr, party);
        final List<?> controllers = ReflectionHelpers.getField(client, "mJniControllers");
        final long[] controllerPtrs = new long[controllers.size()];
        for (int i = 0; i < controllerPtrs.length; i++) {
            controllerPtrs[i] = sNextId++;
            sParties.put(controllerPtrs[i], party);
        }
        ReflectionHelpers.callInstanceMethod(client, "jniOnInitialized", ClassParameter.from(long[].class, controllerPtrs));
        return clientPtr;
    }

    /** The Java side is gone: the party leaves without reports to it. */
    static void destroy(final long clientPtr) {
        final Party party = sParties.get(clientPtr);
        if (party != null) {
            sParties.values().removeIf(p -> p == party);
            if (party.mMeeting != null) {
                party.mMeeting.mParties.remove(party);
                if (party.mJoined) {
                    reportSessionToAll(party, JniAttendeeController.ACTION_SESSION_REMOVED, 0);
                }
            }
        }
    }

    static void connect(final Party party, final JniMeetingParams params) {
        if (party.mMeeting != null) {
            return;
        }
        party.mParams = params;
        party.mMeeting = meeting(params.getAccessCode());
        client(party, "jniOnStateChanged", ClassParameter.from(int.class, JniMeetingClient.STATE_CONNECTING));
        checkPassword(party, params.getPassword());
    }

    static void providePassword(final Party party, final String password) {
        if (party.mAwaitingPassword) {
            checkPassword(party, password);
        }
    }

    private static void checkPassword(final Party party, final String password) {
        final String required = party.mMeeting.mPassword;
        party.mAwaitingPassword = !TextUtils.isEmpty(required) && !TextUtils.equals(required, password);
        if (party.mAwaitingPassword) {
            session(party, "jniOnSessionPasswordRequired");
        } else {
            join(party);
        }
    }

    private static void join(final Party party) {
        final Meeting meeting = party.mMeeting;
        session(party, "jniOnSessionStarting");
        party.mCallId = sNextCallId++;
        party.mAttendeeId = sNextId++;
        party.mSessionId = sNextId++;
        party.mCreationTime = sNow;
        party.mRoleType = (TextUtils.isEmpty(party.mParams.getModeratorPin()) ? JniApi.ROLE_TYPE_SPEAKER : JniApi.ROLE_TYPE_MODERATOR);
        party.mExtraRoleType = 0;
        party.mTags = 0;
        party.mSubConfNumber = 0;
        // With the lobby on, any session but a moderator's waits there to be admitted.
        final Integer lobby = meeting.mAttributes.get(JniApi.ATTR_TYPE_LOBBY);
        party.mInLobby = (lobby != null && lobby == JniApi.ATTR_LOBBY_WAIT && party.mRoleType != JniApi.ROLE_TYPE_MODERATOR);
        session(party, "jniOnSessionEstablished", ClassParameter.from(long.class, party.mSessionId));
        party.mJoined = true;
        meeting.mParties.add(party);
        for (final Party other : meeting.mParties) {
            reportSession(party, other, JniAttendeeController.ACTION_SESSION_ADDED, JniAttendeeController.MASK_ROLE);
            if (other != party) {
                reportSession(other, party, JniAttendeeController.ACTION_SESSION_ADDED, JniAttendeeController.MASK_ROLE);
            }
        }
        session(party, "jniOnSessionStarted",
                ClassParameter.from(long.class, meeting.mConferenceId),
                ClassParameter.from(long.class, meeting.mCreationTime),
                ClassParameter.from(boolean.class, meeting.mIsRecording),
                ClassParameter.from(boolean.class, meeting.mIsLocked),
                ClassParameter.from(boolean.class, meeting.mIsQAMode));
        if (meeting.mTimeLimit > 0) {
            reportTimeLimit(party, meeting);
        }
        for (final Map.Entry<Integer, Integer> attribute : meeting.mAttributes.entrySet()) {
            session(party, "jniOnSessionAttributeChanged",
                    ClassParameter.from(int.class, attribute.getKey()), ClassParameter.from(int.class, attribute.getValue()));
        }
        for (final int groupId : meeting.mGroups.keySet()) {
            reportGroup(party, meeting, groupId);
        }
        if (!meeting.mRooms.isEmpty()) {
            session(party, "jniOnSessionSubConferenceRoomsChanged", ClassParameter.from(int[].class, toArray(meeting.mRooms)));
        }
        session(party, "jniOnSessionJoined");
        reportVideo(party);
        client(party, "jniOnStateChanged", ClassParameter.from(int.class, JniMeetingClient.STATE_CONNECTED));
    }

    /** The client leaves; a moderator leaving a meeting whose stop-how names the host ends it for everyone. */
    static void disconnect(final Party party) {
        final Meeting meeting = party.mMeeting;
        final boolean endsMeeting = (party.mJoined && party.mRoleType == JniApi.ROLE_TYPE_MODERATOR
                && (meeting.mStopHow & JniApi.RoleAttribute.ATTR_HOST) != 0);
        leave(party, JniApi.DISCONNECT_TYPE_USER, "");
        if (endsMeeting) {
            for (final Party other : new ArrayList<>(meeting.mParties)) {
                leave(other, JniApi.DISCONNECT_TYPE_BRIDGE, "Moderator left the conference");
            }
        }
    }

    /** Ends the client's session: the attendee list empties, the session ends, the client is idle. */
    private static void leave(final Party party, final int reason, final String bridgeReason) {
        final Meeting meeting = party.mMeeting;
        if (meeting == null) {
            return;
        }
        final boolean wasJoined = party.mJoined;
        final boolean wasCapturing = party.mCapturing;
        if (wasJoined) {
            for (final Party other : meeting.mParties) {
                reportSession(party, other, JniAttendeeController.ACTION_SESSION_REMOVED, 0);
            }
            meeting.mParties.remove(party);
            reportSessionToAll(party, JniAttendeeController.ACTION_SESSION_REMOVED, 0);
            session(party, "jniOnSessionEnded", ClassParameter.from(int.class, party.mCallId));
        }
        party.mMeeting = null;
        party.mJoined = false;
        party.mAwaitingPassword = false;
        party.mSoftPhoneRecording = false;
        party.mCapturing = false;
        reportVideo(party);
        if (wasCapturing) {
            for (final Party other : meeting.mParties) {
                reportVideo(other);
            }
        }
        client(party, "jniOnDisconnected", ClassParameter.from(int.class, reason),
                ClassParameter.from(String.class, bridgeReason), ClassParameter.from(boolean.class, wasJoined));
        client(party, "jniOnStateChanged", ClassParameter.from(int.class, JniMeetingClient.STATE_IDLE));
    }

    static void setRecording(final Party party, final boolean isActive) {
        final Meeting meeting = party.mMeeting;
        if (meeting.mIsRecording == isActive) {
            session(party, "jniOnSessionRecordingWarning",
                    ClassParameter.from(String.class, isActive ? "Recording is already active" : "Recording is not active"));
            return;
        }
        meeting.mIsRecording = isActive;
        for (final Party other : meeting.mParties) {
            session(other, "jniOnSessionRecordingStateChanged", ClassParameter.from(boolean.class, isActive));
        }
    }

    static void setSoftPhoneRecording(final Party party, final boolean isActive, final String tel) {
        if (isActive && TextUtils.isEmpty(tel)) {
            session(party, "jniOnSessionSoftPhoneRecordingFailure", ClassParameter.from(String.class, "No phone number to record"));
        } else if (party.mSoftPhoneRecording == isActive) {
            session(party, "jniOnSessionSoftPhoneRecordingWarning",
                    ClassParameter.from(String.class, isActive ? "Recording is already active" : "Recording is not active"));
        } else {
            party.mSoftPhoneRecording = isActive;
            for (final Party other : party.mMeeting.mParties) {
                session(other, "jniOnSessionSoftPhoneRecordingStateChanged",
                        ClassParameter.from(long.class, party.mAttendeeId), ClassParameter.from(boolean.class, isActive));
            }
        }
    }

    static void toggleLock(final Party party) {
        final Meeting meeting = party.mMeeting;
        meeting.mIsLocked = !meeting.mIsLocked;
        for (final Party other : meeting.mParties) {
            session(other, "jniOnSessionLockStateChanged", ClassParameter.from(boolean.class, meeting.mIsLocked));
        }
    }

    static void setQAMode(final Party party, final boolean enable) {
        final Meeting meeting = party.mMeeting;
        meeting.mIsQAMode = enable;
        for (final Party other : meeting.mParties) {
            session(other, "jniOnSessionQAModeChanged", ClassParameter.from(boolean.class, enable));
        }
    }

    /** The first queued questioner gets the floor. */
    static void qaTalkNext(final Party party) {
        final Meeting meeting = party.mMeeting;
        while (!meeting.mQuestions.isEmpty()) {
            final long sessionId = meeting.mQuestions.remove(0);
            for (final Party talker : meeting.mParties) {
                if (talker.mSessionId == sessionId) {
                    reportSessionToAll(talker, JniAttendeeController.ACTION_SESSION_TALK, 0);
                    return;
                }
            }
        }
    }

    static void qaClearQueue(final Party party) {
        party.mMeeting.mQuestions.clear();
    }

    /** Group ids are role types; the mute value is the JniApi.MUTE_TYPE_* the group gets. */
    static void setGroup(final Party party, final int groupId, final Integer muteType, final Boolean isOnHold) {
        final Meeting meeting = party.mMeeting;
        int[] group = meeting.mGroups.get(groupId);
        if (group == null) {
            group = new int[] {JniApi.MUTE_TYPE_FALSE, 0};
            meeting.mGroups.put(groupId, group);
        }
        if (muteType != null) {
            group[0] = muteType;
        }
        if (isOnHold != null) {
            group[1] = (isOnHold ? 1 : 0);
        }
        for (final Party other : meeting.mParties) {
            reportGroup(other, meeting, groupId);
        }
    }

    /** Rooms 1..count. */
    static void createRooms(final Party party, final int count) {
        final TreeSet<Integer> rooms = new TreeSet<>();
        for (int room = 1; room <= count; room++) {
            rooms.add(room);
        }
        setRooms(party.mMeeting, rooms);
    }

    static void updateRooms(final Party party, final int[] rooms) {
        final TreeSet<Integer> set = new TreeSet<>();
        for (final int room : rooms) {
            set.add(room);
        }
        setRooms(party.mMeeting, set);
    }

    /**
     * A new timer replaces the room's previous one. When it falls due the room closes, or with
     * goPublic its sessions go back to the main room and the room stays.
     */
    static void setRoomTimeout(final Party party, final int room, final int timeout, final boolean goPublic) {
        final Meeting meeting = party.mMeeting;
        if (!meeting.mRooms.contains(room)) {
            return;
        }
        for (final Map.Entry<Integer, Timer> entry : new ArrayList<>(meeting.mTimers.entrySet())) {
            if (entry.getValue().mRoom == room) {
                deleteTimer(party, entry.getKey());
            }
        }
        final int timerId = sNextTimerId++;
        meeting.mTimers.put(timerId, new Timer(room, sNow + timeout, goPublic));
        for (final Party other : meeting.mParties) {
            session(other, "jniOnSessionSetTimer", ClassParameter.from(int.class, timerId),
                    ClassParameter.from(int.class, timeout),
                    ClassParameter.from(String.class, goPublic ? "room_go_public" : "room_close"),
                    ClassParameter.from(String[].class, new String[] {String.valueOf(room)}));
        }
    }

    static void deleteTimer(final Party party, final int timerId) {
        final Meeting meeting = party.mMeeting;
        if (meeting.mTimers.remove(timerId) != null) {
            for (final Party other : meeting.mParties) {
                session(other, "jniOnSessionDeleteTimer", ClassParameter.from(int.class, timerId));
            }
        }
    }

    /**
     * Known names map to their JniApi.ATTR_TYPE_*; the value is a decimal number, true / false, or
     * role letters (JniApi.RoleAttribute). Names without a type (start / stop wait and how) are
     * not reported; stop-how (role letters) is kept: whose leaving ends the meeting.
     */
    static void setConferenceAttribute(final Party party, final String name, final String value) {
        if (JniApi.ATTR_NAME_CONFERENCE_STOP_HOW.equals(name)) {
            party.mMeeting.mStopHow = JniApi.RoleAttribute.parseAttr(value);
        }
        final Integer type = ATTRIBUTE_TYPES.get(name);
        if (type == null) {
            return;
        }
        int parsed;
        if (value == null || "false".equalsIgnoreCase(value)) {
            parsed = 0;
        } else if ("true".equalsIgnoreCase(value)) {
            parsed = 1;
        } else {
            try {
                parsed = Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
                parsed = JniApi.RoleAttribute.parseAttr(value);
            }
        }
        final Meeting meeting = party.mMeeting;
        meeting.mAttributes.put(type, parsed);
        for (final Party other : meeting.mParties) {
            session(other, "jniOnSessionAttributeChanged", ClassParameter.from(int.class, type), ClassParameter.from(int.class, parsed));
            if (type == JniApi.ATTR_TYPE_VIDEO) {
                reportVideo(other);
            }
        }
    }

    /** Moves every session of the attendee; sub-conference 0 is the main room, others must exist. */
    static void moveAttendee(final Party party, final long attendeeId, final int subConfNumber) {
        final Meeting meeting = party.mMeeting;
        if (subConfNumber != 0 && !meeting.mRooms.contains(subConfNumber)) {
            return;
        }
        for (final Party moved : meeting.mParties) {
            if (moved.mAttendeeId == attendeeId && moved.mSubConfNumber != subConfNumber) {
                moved.mSubConfNumber = subConfNumber;
                reportSessionToAll(moved, JniAttendeeController.ACTION_SESSION_MOVED, JniAttendeeController.MASK_ROLE);
            }
        }
    }

    static void setCapturing(final Party party, final boolean capturing) {
        if (party.mCapturing != capturing && (!capturing || videoState(party) == 1)) {
            party.mCapturing = capturing;
            for (final Party other : party.mMeeting.mParties) {
                reportVideo(other);
            }
        }
    }

    /** Only an identified stream can be locked. */
    static void setStreamLocked(final Party party, final int streamType, final boolean locked) {
        final int streams = (locked ? party.mLockedStreams | (streamType & identifiedStreams(party)) : party.mLockedStreams & ~streamType);
        if (streams != party.mLockedStreams) {
            party.mLockedStreams = streams;
            video(party, "jniOnLockedSessionsUpdated", ClassParameter.from(int.class, streams));
        }
    }

    // Helpers.

    private static Meeting meeting(final String accessCode) {
        final String key = (accessCode != null ? accessCode : "");
        Meeting meeting = sMeetings.get(key);
        if (meeting == null) {
            meeting = new Meeting();
            meeting.mConferenceId = sNextId++;
            meeting.mCreationTime = sNow;
            sMeetings.put(key, meeting);
        }
        return meeting;
    }

    /** Closed rooms lose their timers and send their sessions back to the main room. */
    private static void setRooms(final Meeting meeting, final TreeSet<Integer> rooms) {
        for (final int room : new ArrayList<>(meeting.mRooms)) {
            if (!rooms.contains(room)) {
                moveRoomToMain(meeting, room);
                meeting.mTimers.values().removeIf(timer -> timer.mRoom == room);
            }
        }
        meeting.mRooms.clear();
        meeting.mRooms.addAll(rooms);
        for (final Party party : meeting.mParties) {
            session(party, "jniOnSessionSubConferenceRoomsChanged", ClassParameter.from(int[].class, toArray(rooms)));
        }
    }

    private static void moveRoomToMain(final Meeting meeting, final int room) {
        for (final Party party : meeting.mParties) {
            if (party.mSubConfNumber == room) {
                party.mSubConfNumber = 0;
                reportSessionToAll(party, JniAttendeeController.ACTION_SESSION_MOVED, JniAttendeeController.MASK_ROLE);
            }
        }
    }

    private static void reportTimeLimit(final Party party, final Meeting meeting) {
        session(party, "jniOnSessionTimeLimit", ClassParameter.from(int.class, meeting.mTimeLimit),
                ClassParameter.from(int.class, (int) Math.max(0, meeting.mCreationTime + meeting.mTimeLimit - sNow)));
    }

    private static void reportGroup(final Party party, final Meeting meeting, final int groupId) {
        final int[] group = meeting.mGroups.get(groupId);
        session(party, "jniOnSessionGroupStateChanged", ClassParameter.from(int.class, groupId),
                ClassParameter.from(int.class, group[0]), ClassParameter.from(boolean.class, group[1] != 0));
    }

    /** 0 outside a meeting, 4 (not enabled) for a phone join or a meeting whose video attribute is off, else 1. */
    private static int videoState(final Party party) {
        if (!party.mJoined) {
            return 0;
        }
        final Integer attribute = party.mMeeting.mAttributes.get(JniApi.ATTR_TYPE_VIDEO);
        if (party.mClient.getType() == JniMeetingClient.TYPE_PHONE_MEETING || (attribute != null && attribute == 0)) {
            return 4;
        }
        return 1;
    }

    /** The primary stream shows a capturing session of the meeting, so it is then known too. */
    private static int identifiedStreams(final Party party) {
        if (party.mJoined) {
            for (final Party other : party.mMeeting.mParties) {
                if (other.mCapturing) {
                    return STREAM_PRIMARY;
                }
            }
        }
        return 0;
    }

    private static void reportVideo(final Party party) {
        final int state = videoState(party);
        if (state != 1) {
            party.mCapturing = false;
        }
        video(party, "jniOnStateChanged", ClassParameter.from(int.class, state),
                ClassParameter.from(int.class, party.mCapturing ? JniVideoController.STATE_FLAG_CAPTURING : 0));
        final int streams = identifiedStreams(party);
        video(party, "jniOnStreamsUpdated", ClassParameter.from(int.class, streams),
                ClassParameter.from(int.class, streams), ClassParameter.from(int.class, streams));
        if ((party.mLockedStreams & ~streams) != 0) {
            party.mLockedStreams &= streams;
            video(party, "jniOnLockedSessionsUpdated", ClassParameter.from(int.class, party.mLockedStreams));
        }
    }

    private static void reportSessionToAll(final Party about, final int action, final int mask) {
        if (about.mMeeting != null) {
            for (final Party to : about.mMeeting.mParties) {
                reportSession(to, about, action, mask);
            }
        }
    }

    private static void reportSession(final Party to, final Party about, final int action, final int mask) {
        ReflectionHelpers.callInstanceMethod(to.mClient.getJniAttendeeController(), "jniOnAttendeeAction",
                ClassParameter.from(int.class, action),
                ClassParameter.from(int.class, mask),
                ClassParameter.from(long.class, about.mAttendeeId),
                ClassParameter.from(String.class, about.mParams.getAttendeeName()),
                ClassParameter.from(int.class, about.mTags),
                ClassParameter.from(long.class, about.mSessionId),
                ClassParameter.from(long.class, about.mCreationTime),
                ClassParameter.from(int.class, about.mRoleType),
                ClassParameter.from(int.class, about.mExtraRoleType),
                ClassParameter.from(boolean.class, about.mInLobby),
                ClassParameter.from(int.class, about.mSubConfNumber));
    }

    private static void client(final Party party, final String callback, final ClassParameter<?>... params) {
        ReflectionHelpers.callInstanceMethod(party.mClient, callback, params);
    }

    private static void session(final Party party, final String callback, final ClassParameter<?>... params) {
        ReflectionHelpers.callInstanceMethod(party.mClient.getJniSessionController(), callback, params);
    }

    private static void video(final Party party, final String callback, final ClassParameter<?>... params) {
        ReflectionHelpers.callInstanceMethod(party.mClient.getJniVideoController(), callback, params);
    }

    private static int[] toArray(final TreeSet<Integer> set) {
        final int[] array = new int[set.size()];
        int i = 0;
        for (final int value : set) {
            array[i++] = value;
        }
        return array;
    }
}
