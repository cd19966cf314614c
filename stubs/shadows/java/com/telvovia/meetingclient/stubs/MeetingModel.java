/*
 * Stand-in: the native meeting engine and its conference server, in memory, shared by the
 * ShadowJni* shadows. Meetings are keyed by access code and keep their state (lock, recording,
 * Q&A, groups, rooms, timers, attributes, the parties in them) while clients come and go. Every
 * answer is computed from what was sent and reported at once through the private jniOn*
 * callbacks, as the engine's thread would; the Java side posts them to the main looper, so tests
 * idle it to deliver them. Tests play the server and other attendees through the public static
 * hooks (setPassword, passTime, setRole, setTags, raiseQuestion, addBroadcast,
 * setWhiteboardCollaboration, requestUnmute, sendChatMessageFrom, heardDtmf, virtualBackground,
 * setTimeLimit, admitFromLobby) and call reset() before each test.
 */
package com.telvovia.meetingclient.stubs;

import com.telvovia.commonlib.utils.TextUtils;
import com.telvovia.meetingclient.jni.JniApi;
import com.telvovia.meetingclient.jni.JniAttendeeController;
import com.telvovia.meetingclient.jni.JniAudioController;
import com.telvovia.meetingclient.jni.JniMeetingClient;
import com.telvovia.meetingclient.jni.JniMeetingParams;
import com.telvovia.meetingclient.jni.JniScreenSharingController;
import com.telvovia.meetingclient.jni.JniVideoController;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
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
        /** The capture's virtual background: type, file, bundle asset. */
        List<Object> mVirtualBackground = Arrays.asList(0, "", false);
        int mLockedStreams = 0;
        long mLockExpiresAt = 0;
        int mReaction = 0;
        String mCustomName = null;
        int mPageSize = 1;
        int mPageOffset = 0;
        int mPainterMode = JniApi.WHITEBOARD_PAINTER_MODE_PEN;
        int mPenColor = 0xFF000000;
        int mAudioState = JniAudioController.STATE_DISCONNECTED;
        int mMuteType = JniApi.MUTE_TYPE_FALSE;
        /** The DTMF digits the bridge heard from this party's audio. */
        final StringBuilder mDtmf = new StringBuilder();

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
        /** The broadcaster: one media URL played into the meeting, position in seconds. */
        int mBroadcasterState = JniApi.BROADCASTER_STATE_IDLE;
        String mBroadcastUrl = "";
        boolean mBroadcastScreenSharing = false;
        int mBroadcastDuration = 0;
        int mBroadcastPosition = 0;
        /** What the presenter shares (JniScreenSharingController.MODE_*), and its whiteboard. */
        int mScreenSharingMode = JniScreenSharingController.MODE_NONE;
        Party mPresenter = null;
        int mWhiteboardWidth = 0;
        int mWhiteboardHeight = 0;
        boolean mWhiteboardCollaboration = false;
        final List<Mark> mMarks = new ArrayList<>();
    }

    /** Media the server can broadcast. */
    static final class Media {
        final String mPassword;
        final int mDuration;

        Media(final String password, final int duration) {
            mPassword = password;
            mDuration = duration;
        }
    }

    /** A pen point or an arrow on a whiteboard, and who put it there. */
    static final class Mark {
        final Party mAuthor;
        final int mX;
        final int mY;
        final boolean mIsArrow;

        Mark(final Party author, final int x, final int y, final boolean isArrow) {
            mAuthor = author;
            mX = x;
            mY = y;
            mIsArrow = isArrow;
        }
    }

    /** Stream i (bit 1 << i) shows the i-th session of the page of capturing sessions. */
    private static final int MAX_STREAMS = 16;
    /** Seconds after which stream locks are released. */
    private static final int STREAM_LOCK_TIMEOUT = 300;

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
    /** Media the server can broadcast, by URL. */
    private static final Map<String, Media> sBroadcasts = new HashMap<>();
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
        sBroadcasts.clear();
        sNow = System.currentTimeMillis() / 1000;
    }

    /** The meeting with this access code asks every joining client for this password. */
    public static void setPassword(final String accessCode, final String password) {
        meeting(accessCode).mPassword = password;
    }

    /** The server holds media at url, played only with this password; it lasts duration seconds. */
    public static void addBroadcast(final String url, final String password, final int duration) {
        sBroadcasts.put(url, new Media(password, duration));
    }

    /** The presenter lets everyone in the meeting paint on its whiteboard, or stops that. */
    public static void setWhiteboardCollaboration(final String accessCode, final boolean enabled) {
        final Meeting meeting = meeting(accessCode);
        meeting.mWhiteboardCollaboration = enabled;
        for (final Party party : meeting.mParties) {
            reportScreenSharing(party);
        }
    }

    /**
     * Moves the server clock on; room timers that fall due are executed, stream locks that expire
     * released and a playing broadcast moves on, to its end.
     */
    public static void passTime(final int seconds) {
        sNow += seconds;
        for (final Meeting meeting : sMeetings.values()) {
            if (meeting.mBroadcasterState == JniApi.BROADCASTER_STATE_PLAYING) {
                meeting.mBroadcastPosition += seconds;
                if (meeting.mBroadcastPosition >= meeting.mBroadcastDuration) {
                    setBroadcaster(meeting, JniApi.BROADCASTER_STATE_IDLE, "", false, 0, 0);
                } else {
                    reportBroadcastToAll(meeting);
                }
            }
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
            for (final Party party : meeting.mParties) {
                if (party.mLockedStreams != 0 && party.mLockExpiresAt <= sNow) {
                    party.mLockedStreams = 0;
                    reportLocks(party);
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
                reportScreenSharing(party);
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

    /** The host asks the session to unmute; a strict (host's) mute is relaxed so that it may. */
    public static void requestUnmute(final long sessionId) {
        for (final Party party : sParties.values()) {
            if (party.mJoined && party.mSessionId == sessionId && party.mMuteType != JniApi.MUTE_TYPE_FALSE) {
                setMuteType(party, JniApi.MUTE_TYPE_RELAXED);
                audio(party, "jniOnUnmuteRequested");
                return;
            }
        }
    }

    /**
     * An attendee the model runs no client for (one dialled in by phone, say) sends a chat message
     * to everyone in the meeting (recipientId 0) or privately to the attendee with that id.
     */
    public static void sendChatMessageFrom(final String accessCode, final long senderId, final String senderName,
                                           final long recipientId, final String text) {
        final Meeting meeting = sMeetings.get(accessCode);
        if (meeting != null) {
            final Party recipient = attendee(meeting, recipientId);
            if (recipientId == 0 || recipient != null) {
                deliverChatMessage(meeting, recipientId == 0 ? JniApi.CHAT_MSG_TYPE_BROADCAST : JniApi.CHAT_MSG_TYPE_PRIVATE,
                        senderId, "", senderName, recipient, text);
            }
        }
    }

    /** The DTMF digits the bridge heard from the session's audio. */
    public static String heardDtmf(final long sessionId) {
        for (final Party party : sParties.values()) {
            if (party.mJoined && party.mSessionId == sessionId) {
                return party.mDtmf.toString();
            }
        }
        return "";
    }

    /** The virtual background of the session's capture: type, file, bundle asset. */
    public static List<Object> virtualBackground(final long sessionId) {
        for (final Party party : sParties.values()) {
            if (party.mJoined && party.mSessionId == sessionId) {
                return party.mVirtualBackground;
            }
        }
        return null;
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
                stopPresenting(party.mMeeting, party);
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
        party.mReaction = JniApi.REACTION_TYPE_NONE;
        party.mCustomName = null;
        party.mPageOffset = 0;
        // With the lobby on, any session but a moderator's waits there to be admitted.
        final Integer lobby = meeting.mAttributes.get(JniApi.ATTR_TYPE_LOBBY);
        party.mInLobby = (lobby != null && lobby == JniApi.ATTR_LOBBY_WAIT && party.mRoleType != JniApi.ROLE_TYPE_MODERATOR);
        session(party, "jniOnSessionEstablished", ClassParameter.from(long.class, party.mSessionId));
        // Each session gets its own PIN, six digits of its id.
        session(party, "jniOnSessionPinChanged",
                ClassParameter.from(String.class, String.format(Locale.ROOT, "%06d", party.mSessionId % 1000000)));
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
        final int[] group = meeting.mGroups.get(party.mRoleType);
        if (group != null) {
            setMuteType(party, group[0]);
        }
        if (!meeting.mRooms.isEmpty()) {
            session(party, "jniOnSessionSubConferenceRoomsChanged", ClassParameter.from(int[].class, toArray(meeting.mRooms)));
        }
        session(party, "jniOnSessionJoined");
        reportVideo(party);
        reportMedia(party);
        client(party, "jniOnStateChanged", ClassParameter.from(int.class, JniMeetingClient.STATE_CONNECTED));
    }

    /** The client leaves; a moderator leaving a meeting whose stop-how names the host ends it for everyone. */
    static void disconnect(final Party party) {
        final Meeting meeting = party.mMeeting;
        final boolean endsMeeting = (party.mJoined && party.mRoleType == JniApi.ROLE_TYPE_MODERATOR
                && (meeting.mStopHow & JniApi.RoleAttribute.ATTR_HOST) != 0);
        leave(party, JniApi.DISCONNECT_TYPE_USER, "");
        if (endsMeeting) {
            // The conference is over: the next one under this access code starts without its stop-how.
            meeting.mStopHow = JniApi.RoleAttribute.ATTR_OFF;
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
            if (meeting.mQuestions.remove(Long.valueOf(party.mSessionId))) {
                question(party, false);
            }
            disconnectAudio(party);
            setMuteType(party, JniApi.MUTE_TYPE_FALSE);
            party.mDtmf.setLength(0);
            session(party, "jniOnSessionEnded", ClassParameter.from(int.class, party.mCallId));
        }
        party.mMeeting = null;
        party.mJoined = false;
        party.mAwaitingPassword = false;
        party.mSoftPhoneRecording = false;
        party.mCapturing = false;
        reportVideo(party);
        reportMedia(party);
        stopPresenting(meeting, party);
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
                    question(talker, false);
                    reportSessionToAll(talker, JniAttendeeController.ACTION_SESSION_TALK, 0);
                    return;
                }
            }
        }
    }

    static void qaClearQueue(final Party party) {
        for (final Party asker : party.mMeeting.mParties) {
            if (party.mMeeting.mQuestions.contains(asker.mSessionId)) {
                question(asker, false);
            }
        }
        party.mMeeting.mQuestions.clear();
    }

    /** Only in Q&A mode; a session is queued once. */
    static void askQuestion(final Party party) {
        final Meeting meeting = party.mMeeting;
        if (meeting.mIsQAMode && !meeting.mQuestions.contains(party.mSessionId)) {
            meeting.mQuestions.add(party.mSessionId);
            question(party, true);
            reportSessionToAll(party, JniAttendeeController.ACTION_SESSION_QUESTION, 0);
        }
    }

    static void withdrawQuestion(final Party party) {
        if (party.mMeeting.mQuestions.remove(Long.valueOf(party.mSessionId))) {
            question(party, false);
        }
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
            if (muteType != null && other.mRoleType == groupId) {
                setMuteType(other, muteType);
            }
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
        if (type == JniApi.ATTR_TYPE_VIDEO) {
            reportSessionsMedia(meeting);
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

    /** The background stays with the client's capture, in a meeting or not. */
    static void setVirtualBackground(final long objectPtr, final int type, final String file, final boolean bundleAsset) {
        final Party party = sParties.get(objectPtr);
        if (party != null) {
            party.mVirtualBackground = Arrays.asList(type, file, bundleAsset);
        }
    }

    static void setCapturing(final Party party, final boolean capturing) {
        if (party.mCapturing != capturing && (!capturing || videoState(party) == 1)) {
            party.mCapturing = capturing;
            for (final Party other : party.mMeeting.mParties) {
                reportVideo(other);
            }
            reportSessionToAll(party, JniAttendeeController.ACTION_SESSION_UPDATED, 0);
        }
    }

    /** Only an identified stream can be locked; a new lock restarts the lock timeout. */
    static void setStreamLocked(final Party party, final int streamType, final boolean locked) {
        final int streams = (locked ? party.mLockedStreams | (streamType & identifiedStreams(party)) : party.mLockedStreams & ~streamType);
        if (streams != party.mLockedStreams) {
            if ((streams & ~party.mLockedStreams) != 0) {
                party.mLockExpiresAt = sNow + STREAM_LOCK_TIMEOUT;
            }
            party.mLockedStreams = streams;
            reportLocks(party);
        }
    }

    /**
     * Moves the party's window over the capturing sessions by delta pages; a locked stream keeps
     * its session, so the window stays while a stream is locked.
     */
    static void pageAttendees(final Party party, final int pageSize, final int delta) {
        if (party.mLockedStreams == 0) {
            party.mPageSize = Math.max(1, Math.min(pageSize, MAX_STREAMS));
            final int count = videoParties(party).size();
            party.mPageOffset = Math.max(0, Math.min(party.mPageOffset + delta * party.mPageSize, count - 1));
            reportVideo(party);
        }
    }

    /** The session shows a reaction (JniApi.REACTION_TYPE_*) to everyone. */
    static void react(final Party party, final int reaction) {
        if (party.mReaction != reaction) {
            party.mReaction = reaction;
            reportSessionToAll(party, JniAttendeeController.ACTION_SESSION_UPDATED, 0);
        }
    }

    /**
     * A moderator gives every session of the attendee a JniApi.ROLE_TYPE_*; with the extended
     * bit it is the extra role (co-host, panelist) of the role below it.
     */
    static void setAttendeeRole(final Party party, final long attendeeId, final int roleType) {
        if (party.mRoleType != JniApi.ROLE_TYPE_MODERATOR) {
            return;
        }
        final Meeting meeting = party.mMeeting;
        for (final Party other : meeting.mParties) {
            if (other.mAttendeeId == attendeeId) {
                other.mRoleType = roleType & ~JniApi.ROLE_TYPE_EXTENDED_ROLE;
                other.mExtraRoleType = ((roleType & JniApi.ROLE_TYPE_EXTENDED_ROLE) != 0 ? roleType : 0);
                reportSessionToAll(other, JniAttendeeController.ACTION_SESSION_UPDATED, JniAttendeeController.MASK_ROLE);
            }
        }
        for (final Party other : meeting.mParties) {
            reportVideo(other);
        }
    }

    /** A moderator renames every session of the attendee. */
    static void setCustomName(final Party party, final long attendeeId, final String customName) {
        if (party.mRoleType == JniApi.ROLE_TYPE_MODERATOR) {
            for (final Party other : party.mMeeting.mParties) {
                if (other.mAttendeeId == attendeeId) {
                    other.mCustomName = customName;
                    reportSessionToAll(other, JniAttendeeController.ACTION_SESSION_UPDATED, 0);
                }
            }
        }
    }

    /**
     * Plays url into the meeting: preparing, then playing from the start, or playing on from the
     * paused position when url is the paused broadcast. An unknown url or a wrong password is an
     * error.
     */
    static void playBroadcast(final Party party, final String url, final boolean screenSharing, final String password) {
        final Meeting meeting = party.mMeeting;
        final Media media = (url != null ? sBroadcasts.get(url) : null);
        if (media == null || !TextUtils.equals(media.mPassword, password)) {
            setBroadcaster(meeting, JniApi.BROADCASTER_STATE_ERROR, url, screenSharing, 0, 0);
        } else if (meeting.mBroadcasterState == JniApi.BROADCASTER_STATE_PAUSED && url.equals(meeting.mBroadcastUrl)
                && screenSharing == meeting.mBroadcastScreenSharing) {
            setBroadcaster(meeting, JniApi.BROADCASTER_STATE_PLAYING, url, screenSharing, meeting.mBroadcastDuration, meeting.mBroadcastPosition);
        } else {
            setBroadcaster(meeting, JniApi.BROADCASTER_STATE_PREPARING, url, screenSharing, media.mDuration, 0);
            setBroadcaster(meeting, JniApi.BROADCASTER_STATE_PLAYING, url, screenSharing, media.mDuration, 0);
        }
    }

    static void pauseBroadcast(final Party party) {
        final Meeting meeting = party.mMeeting;
        if (meeting.mBroadcasterState == JniApi.BROADCASTER_STATE_PLAYING) {
            setBroadcaster(meeting, JniApi.BROADCASTER_STATE_PAUSED, meeting.mBroadcastUrl, meeting.mBroadcastScreenSharing,
                    meeting.mBroadcastDuration, meeting.mBroadcastPosition);
        }
    }

    /** Seeking, then back to playing or paused at the position, kept within the media. */
    static void seekBroadcast(final Party party, final int position) {
        final Meeting meeting = party.mMeeting;
        final int state = meeting.mBroadcasterState;
        if (state == JniApi.BROADCASTER_STATE_PLAYING || state == JniApi.BROADCASTER_STATE_PAUSED) {
            final int at = Math.max(0, Math.min(position, meeting.mBroadcastDuration));
            setBroadcaster(meeting, JniApi.BROADCASTER_STATE_SEEKING, meeting.mBroadcastUrl, meeting.mBroadcastScreenSharing,
                    meeting.mBroadcastDuration, meeting.mBroadcastPosition);
            setBroadcaster(meeting, state, meeting.mBroadcastUrl, meeting.mBroadcastScreenSharing, meeting.mBroadcastDuration, at);
        }
    }

    /**
     * A host (moderator or co-host) presents in mode; the whiteboard it opens is empty. Nothing
     * shared (MODE_NONE) ends the presentation.
     */
    static void setScreenSharingMode(final Party party, final int mode, final int width, final int height) {
        final Meeting meeting = party.mMeeting;
        if (!isHost(party) || mode < JniScreenSharingController.MODE_NONE || mode > JniScreenSharingController.MODE_WHITEBOARD) {
            return;
        }
        meeting.mScreenSharingMode = mode;
        meeting.mPresenter = (mode != JniScreenSharingController.MODE_NONE ? party : null);
        meeting.mWhiteboardWidth = width;
        meeting.mWhiteboardHeight = height;
        meeting.mMarks.clear();
        for (final Party other : meeting.mParties) {
            reportScreenSharing(other);
            reportWhiteboard(other);
        }
        reportSessionsMedia(meeting);
    }

    /** The painter mode (JniApi.WHITEBOARD_PAINTER_MODE_*) or pen colour the client paints with. */
    static void setPainter(final Party party, final Integer painterMode, final Integer penColor) {
        if (painterMode != null && painterMode >= JniApi.WHITEBOARD_PAINTER_MODE_PEN && painterMode <= JniApi.WHITEBOARD_PAINTER_MODE_ARROW) {
            party.mPainterMode = painterMode;
        }
        if (penColor != null) {
            party.mPenColor = penColor;
        }
        reportPainter(party);
    }

    /**
     * A painter's pointer on the whiteboard: the pen adds a point, the arrow an arrow, the eraser
     * erases the points there. Points off the whiteboard are ignored.
     */
    static void setWhiteboardPointer(final Party party, final int x, final int y) {
        final Meeting meeting = party.mMeeting;
        if (!isPainterAvailable(party) || x < 0 || y < 0 || x >= meeting.mWhiteboardWidth || y >= meeting.mWhiteboardHeight) {
            return;
        }
        final boolean changed;
        if (party.mPainterMode == JniApi.WHITEBOARD_PAINTER_MODE_ERASER) {
            changed = meeting.mMarks.removeIf(mark -> !mark.mIsArrow && mark.mX == x && mark.mY == y);
        } else {
            changed = meeting.mMarks.add(new Mark(party, x, y, party.mPainterMode == JniApi.WHITEBOARD_PAINTER_MODE_ARROW));
        }
        if (changed) {
            reportWhiteboardToAll(meeting);
        }
    }

    /** Removes the points (or the arrows) on the whiteboard, of everyone or only the client's. */
    static void clearWhiteboard(final Party party, final boolean arrows, final boolean clientOnly) {
        final Meeting meeting = party.mMeeting;
        if (isPainterAvailable(party)
                && meeting.mMarks.removeIf(mark -> mark.mIsArrow == arrows && (!clientOnly || mark.mAuthor == party))) {
            reportWhiteboardToAll(meeting);
        }
    }

    static void connectAudio(final Party party) {
        if (party.mAudioState == JniAudioController.STATE_DISCONNECTED) {
            setAudioState(party, JniAudioController.STATE_CONNECTING);
            setAudioState(party, JniAudioController.STATE_CONNECTED);
        }
    }

    static void disconnectAudio(final Party party) {
        setAudioState(party, JniAudioController.STATE_DISCONNECTED);
    }

    /** The bridge hears DTMF only over connected audio. */
    static void sendDtmf(final Party party, final String dtmf) {
        if (party.mAudioState == JniAudioController.STATE_CONNECTED && dtmf != null) {
            party.mDtmf.append(dtmf);
        }
    }

    /** A session mutes itself relaxed; a strict mute is the host's and stands until the host lifts it. */
    static void setMuted(final Party party, final boolean muted) {
        if (party.mMuteType != JniApi.MUTE_TYPE_STRICT) {
            setMuteType(party, muted ? JniApi.MUTE_TYPE_RELAXED : JniApi.MUTE_TYPE_FALSE);
        }
    }

    /**
     * To everyone, or privately to another attendee of the meeting; the server passes it on and
     * echoes it to the sender. Returns the message id, 0 when it is not sent.
     */
    static long sendChatMessage(final Party party, final int type, final long recipientId, final String text) {
        final Party recipient = attendee(party.mMeeting, recipientId);
        if (type == JniApi.CHAT_MSG_TYPE_BROADCAST || (type == JniApi.CHAT_MSG_TYPE_PRIVATE && recipient != null && recipient != party)) {
            return deliverChatMessage(party.mMeeting, type, party.mAttendeeId, subscriptionId(party),
                    party.mParams.getAttendeeName(), (type == JniApi.CHAT_MSG_TYPE_PRIVATE ? recipient : null), text);
        }
        return 0;
    }

    // Helpers.

    private static boolean isHost(final Party party) {
        return (party.mRoleType == JniApi.ROLE_TYPE_MODERATOR || party.mExtraRoleType == JniApi.ROLE_TYPE_CO_HOST);
    }

    /** On a whiteboard, hosts may paint; everyone else only while collaboration is on. */
    private static boolean isPainterAvailable(final Party party) {
        return (party.mJoined && party.mMeeting.mScreenSharingMode == JniScreenSharingController.MODE_WHITEBOARD
                && (isHost(party) || party.mMeeting.mWhiteboardCollaboration));
    }

    private static void setBroadcaster(final Meeting meeting, final int state, final String url, final boolean screenSharing,
                                       final int duration, final int position) {
        meeting.mBroadcasterState = state;
        meeting.mBroadcastUrl = url;
        meeting.mBroadcastScreenSharing = screenSharing;
        meeting.mBroadcastDuration = duration;
        meeting.mBroadcastPosition = position;
        reportBroadcastToAll(meeting);
    }

    /** A leaving presenter ends its presentation for the others. */
    private static void stopPresenting(final Meeting meeting, final Party party) {
        if (meeting.mPresenter == party) {
            meeting.mPresenter = null;
            meeting.mScreenSharingMode = JniScreenSharingController.MODE_NONE;
            meeting.mMarks.clear();
            for (final Party other : meeting.mParties) {
                reportScreenSharing(other);
                reportWhiteboard(other);
            }
            reportSessionsMedia(meeting);
        }
    }

    /** The broadcaster, the screen sharing and the client's painter as the client now sees them. */
    private static void reportMedia(final Party party) {
        reportBroadcast(party);
        reportScreenSharing(party);
        reportPainter(party);
        reportWhiteboard(party);
    }

    private static void reportBroadcastToAll(final Meeting meeting) {
        for (final Party party : meeting.mParties) {
            reportBroadcast(party);
        }
    }

    private static void reportBroadcast(final Party party) {
        final Meeting meeting = (party.mJoined ? party.mMeeting : new Meeting());
        final String url = (meeting.mBroadcastUrl != null ? meeting.mBroadcastUrl : "");
        ReflectionHelpers.callInstanceMethod(party.mClient.getJniBroadcastController(), "jniOnStateChanged",
                ClassParameter.from(int.class, meeting.mBroadcasterState),
                ClassParameter.from(String.class, meeting.mBroadcastScreenSharing ? "" : url),
                ClassParameter.from(String.class, meeting.mBroadcastScreenSharing ? url : ""),
                ClassParameter.from(int.class, meeting.mBroadcastDuration),
                ClassParameter.from(int.class, meeting.mBroadcastPosition));
    }

    /** The prompt names the presenter and what it shares. */
    private static void reportScreenSharing(final Party party) {
        final Meeting meeting = (party.mJoined ? party.mMeeting : new Meeting());
        final int mode = meeting.mScreenSharingMode;
        final String prompt = (meeting.mPresenter == null ? "" : meeting.mPresenter.mParams.getAttendeeName()
                + (mode == JniScreenSharingController.MODE_WHITEBOARD ? " is sharing the whiteboard" : " is sharing the screen"));
        screenSharing(party, "jniOnStateChanged", ClassParameter.from(int.class, mode),
                ClassParameter.from(boolean.class, meeting.mWhiteboardCollaboration),
                ClassParameter.from(boolean.class, isPainterAvailable(party)),
                ClassParameter.from(String.class, prompt));
    }

    private static void reportPainter(final Party party) {
        screenSharing(party, "jniOnPainterChanged", ClassParameter.from(int.class, party.mPainterMode),
                ClassParameter.from(int.class, party.mPenColor));
    }

    private static void reportWhiteboardToAll(final Meeting meeting) {
        for (final Party party : meeting.mParties) {
            reportWhiteboard(party);
        }
    }

    private static void reportWhiteboard(final Party party) {
        int drawings = 0;
        int arrows = 0;
        if (party.mJoined) {
            for (final Mark mark : party.mMeeting.mMarks) {
                if (mark.mIsArrow) {
                    arrows++;
                } else {
                    drawings++;
                }
            }
        }
        screenSharing(party, "jniOnWhiteboardChanged", ClassParameter.from(int.class, drawings), ClassParameter.from(int.class, arrows));
    }

    private static void screenSharing(final Party party, final String callback, final ClassParameter<?>... params) {
        ReflectionHelpers.callInstanceMethod(party.mClient.getJniScreenSharingController(), callback, params);
    }


    private static void setAudioState(final Party party, final int state) {
        if (party.mAudioState != state) {
            party.mAudioState = state;
            audio(party, "jniOnStateChanged", ClassParameter.from(int.class, state));
            if (party.mJoined && party.mMeeting.mParties.contains(party)) {
                reportSessionToAll(party, JniAttendeeController.ACTION_SESSION_UPDATED, 0);
            }
        }
    }

    private static void setMuteType(final Party party, final int muteType) {
        if (party.mMuteType != muteType) {
            party.mMuteType = muteType;
            audio(party, "jniOnMuteTypeChanged", ClassParameter.from(int.class, muteType));
        }
    }

    /**
     * Each receiver hears of the other side: a message to everyone (no recipient) names its
     * sender, a private one names the sender to the recipient and the recipient to the sender.
     */
    private static long deliverChatMessage(final Meeting meeting, final int type, final long senderId, final String senderSubscriptionId,
                                           final String senderName, final Party recipient, final String text) {
        final long id = sNextId++;
        for (final Party to : meeting.mParties) {
            if (recipient == null || to == recipient) {
                chat(to, id, type, (recipient == null ? 0 : senderId), senderSubscriptionId, senderName, text);
            } else if (to.mAttendeeId == senderId) {
                chat(to, id, type, recipient.mAttendeeId, subscriptionId(recipient), recipient.mParams.getAttendeeName(), text);
            }
        }
        return id;
    }

    /** A joined party of the meeting with this attendee id, or null. */
    private static Party attendee(final Meeting meeting, final long attendeeId) {
        for (final Party party : meeting.mParties) {
            if (party.mAttendeeId == attendeeId) {
                return party;
            }
        }
        return null;
    }

    /** A party's subscription is the e-mail it joined with. */
    private static String subscriptionId(final Party party) {
        final String email = party.mParams.getAttendeeEmail();
        return (email != null ? email : "");
    }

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
        if (party.mClient.getType() == JniMeetingClient.TYPE_PHONE_MEETING || (attribute != null && attribute == JniApi.RoleAttribute.ATTR_OFF)) {
            return 4;
        }
        return 1;
    }

    /** A video attribute of hosts only (JniApi.RoleAttribute.ATTR_HOST) shows the hosts' video only. */
    private static int viewLayout(final Party party) {
        final Integer attribute = (party.mJoined ? party.mMeeting.mAttributes.get(JniApi.ATTR_TYPE_VIDEO) : null);
        return (attribute != null && attribute == JniApi.RoleAttribute.ATTR_HOST ? JniApi.VIEW_LAYOUT_FLAG_HOST_ONLY : JniApi.VIEW_LAYOUT_FLAG_NONE);
    }

    /** The capturing sessions of the party's meeting that its view layout lets through, in joining order. */
    private static List<Party> videoParties(final Party party) {
        final List<Party> parties = new ArrayList<>();
        if (party.mJoined) {
            final boolean hostOnly = (viewLayout(party) & JniApi.VIEW_LAYOUT_FLAG_HOST_ONLY) != 0;
            for (final Party other : party.mMeeting.mParties) {
                if (other.mCapturing && (!hostOnly || other.mRoleType == JniApi.ROLE_TYPE_MODERATOR)) {
                    parties.add(other);
                }
            }
        }
        return parties;
    }

    /** The page of video sessions on the party's streams. */
    private static List<Party> shownParties(final Party party) {
        final List<Party> parties = videoParties(party);
        final int offset = Math.min(party.mPageOffset, parties.size());
        return parties.subList(offset, Math.min(parties.size(), offset + party.mPageSize));
    }

    /** A stream that shows a session is known too. */
    private static int identifiedStreams(final Party party) {
        return (1 << shownParties(party).size()) - 1;
    }

    /**
     * JniApi.MEDIA_TYPE_* of a joined session: audio while connected, the meeting video while it
     * is on, its own video while capturing, screen sharing as presenter or as viewer.
     */
    private static int media(final Party party) {
        if (!party.mJoined) {
            return 0;
        }
        final Party presenter = party.mMeeting.mPresenter;
        return (party.mAudioState == JniAudioController.STATE_CONNECTED ? JniApi.MEDIA_TYPE_AUDIO : 0)
                | (videoState(party) == 1 ? JniApi.MEDIA_TYPE_VIDEO_PARTICIPANT : 0)
                | (party.mCapturing ? JniApi.MEDIA_TYPE_VIDEO_PRESENTER : 0)
                | (presenter == party ? JniApi.MEDIA_TYPE_SCREEN_SHARING_PRESENTER : 0)
                | (presenter != null && presenter != party ? JniApi.MEDIA_TYPE_SCREEN_SHARING_PARTICIPANT : 0);
    }

    /** Every session's media may have changed: each party hears of each session. */
    private static void reportSessionsMedia(final Meeting meeting) {
        for (final Party about : meeting.mParties) {
            reportSessionToAll(about, JniAttendeeController.ACTION_SESSION_UPDATED, 0);
        }
    }

    private static void reportVideo(final Party party) {
        final int state = videoState(party);
        if (state != 1) {
            party.mCapturing = false;
        }
        video(party, "jniOnStateChanged", ClassParameter.from(int.class, state),
                ClassParameter.from(int.class, party.mCapturing ? JniVideoController.STATE_FLAG_CAPTURING : 0));
        final List<Party> shown = shownParties(party);
        final int streams = (1 << shown.size()) - 1;
        final long[] sessionIds = new long[shown.size()];
        for (int i = 0; i < sessionIds.length; i++) {
            sessionIds[i] = shown.get(i).mSessionId;
        }
        video(party, "jniOnStreamsUpdated", ClassParameter.from(int.class, streams),
                ClassParameter.from(int.class, streams), ClassParameter.from(int.class, streams),
                ClassParameter.from(long[].class, sessionIds), ClassParameter.from(int.class, viewLayout(party)));
        if ((party.mLockedStreams & ~streams) != 0) {
            party.mLockedStreams &= streams;
            reportLocks(party);
        }
    }

    private static void reportLocks(final Party party) {
        video(party, "jniOnLockedSessionsUpdated", ClassParameter.from(int.class, party.mLockedStreams),
                ClassParameter.from(int.class, party.mLockedStreams != 0 ? (int) (party.mLockExpiresAt - sNow) : 0));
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
                ClassParameter.from(String.class, about.mCustomName != null ? about.mCustomName : about.mParams.getAttendeeName()),
                ClassParameter.from(int.class, about.mTags),
                ClassParameter.from(long.class, about.mSessionId),
                ClassParameter.from(long.class, about.mCreationTime),
                ClassParameter.from(int.class, about.mRoleType),
                ClassParameter.from(int.class, about.mExtraRoleType),
                ClassParameter.from(boolean.class, about.mInLobby),
                ClassParameter.from(int.class, about.mSubConfNumber),
                ClassParameter.from(int.class, media(about)),
                ClassParameter.from(int.class, about.mReaction));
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

    private static void audio(final Party party, final String callback, final ClassParameter<?>... params) {
        ReflectionHelpers.callInstanceMethod(party.mClient.getJniAudioController(), callback, params);
    }

    private static void chat(final Party party, final long id, final int type, final long recipientId,
                             final String recipientSubscriptionId, final String recipientName, final String text) {
        ReflectionHelpers.callInstanceMethod(party.mClient.getJniChatController(), "jniOnMessageReceived",
                ClassParameter.from(long.class, id),
                ClassParameter.from(int.class, type),
                ClassParameter.from(long.class, recipientId),
                ClassParameter.from(String.class, recipientSubscriptionId),
                ClassParameter.from(String.class, recipientName),
                ClassParameter.from(String.class, text),
                ClassParameter.from(long.class, sNow));
    }

    private static void question(final Party party, final boolean isAsked) {
        ReflectionHelpers.callInstanceMethod(party.mClient.getJniQuestionController(), "jniOnQuestionStateChanged",
                ClassParameter.from(boolean.class, isAsked));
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
