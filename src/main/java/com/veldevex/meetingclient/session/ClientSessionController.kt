/*
 * Drives one meeting client through join, password, lobby and leave, and exposes the client
 * session's details as properties. Client, session and attendee events all rerun update().
 * update() re-points the session and attendee listeners at the current client's controllers and
 * derives the action mask from the client state. It also compares the exposed values with the
 * previous ones to flag changes. performAction accepts only an action in that mask, and join keeps
 * its params so the new client's video can take the virtual background once the client is
 * initialized.
 */
package com.veldevex.meetingclient.session

import android.os.SystemClock
import com.telvovia.meetingclient.jni.JniApi
import com.telvovia.meetingclient.jni.JniAttendeeController
import com.telvovia.meetingclient.jni.JniMeetingClient
import com.telvovia.meetingclient.jni.JniMeetingParams
import com.telvovia.meetingclient.jni.JniSessionController
import com.telvovia.meetingclient.jni.model.Session
import com.veldevex.meetingclient.app.Application

/**
 * The meeting client: joins (a new JniMeetingClient connected with JniMeetingParams built from the
 * params, its video given the params' virtual background), leaves or ends the meeting, answers a password request, reacts, sets the conference
 * attributes. Its state is the client's (STATE_*); the client session's
 * role, ids, room, PIN and time limit come from its JniSessionController, and the session's
 * events reach the open on...() callbacks.
 */
open class ClientSessionController : SessionController() {
    companion object {
        /**
         * These are JniMeetingClient's own values, so update() can use client.state as the
         * controller state without mapping.
         */
        const val STATE_IDLE = JniMeetingClient.STATE_IDLE
        const val STATE_CONNECTING = JniMeetingClient.STATE_CONNECTING
        const val STATE_CONNECTED = JniMeetingClient.STATE_CONNECTED

        /** A new client joins with the params; phoneMode joins by phone. */
        const val ACTION_JOIN = 1
        /** With endMeeting, a moderator or co-host ends the meeting for everyone. */
        const val ACTION_LEAVE = 2
        /** Answers a password request with password. */
        const val ACTION_PROVIDE_PASSWORD = 4
        /** Sends reaction (JniApi.REACTION_TYPE_*). */
        const val ACTION_REACT = 8
        /** Sets the attr values given (null: unchanged); see AttributesSessionController. */
        const val ACTION_SET_ATTRIBUTES = 16

        /**
         * Bits combined by the flags getter; for example, a phone meeting that is waiting for a
         * password gives 1 or 4 = 5.
         */
        const val FLAG_PASSWORD_REQUIRED = 1
        const val FLAG_IN_LOBBY = 2
        const val FLAG_PHONE_MODE = 4
        const val FLAG_TEAM_MEMBER = 8
    }

    /**
     * One carrier for every action, and each action reads only its own fields. setAttributes skips
     * any attr* field left null. The virtual background fields are applied only when
     * virtualBackgroundType is non-null.
     */
    class ActionParams(
        val appName: String,
        val token: String,
        val phoneNumber: String,
        val callbackPhoneNumber: String,
        val accessCode: String,
        /** The moderator PIN. */
        val pin: String,
        val sbcUrl: String,
        val gatewayUrl: String,
        val chatEnabled: Boolean,
        val audioRequired: Boolean,
        val microphoneRequired: Boolean,
        val cameraRequired: Boolean,
        val phoneMode: Boolean,
        val password: String,
        val reaction: Int,
        val durationCountUpMode: Int,
        val attrShowAttendees: Boolean?,
        val attrAnnounceAttendeesCount: Boolean?,
        val attrEntryExitTones: Boolean?,
        val attrAskJobCode: Boolean?,
        val attrChat: Int?,
        val attrChatPolicy: Int?,
        val attrRecording: Int?,
        val attrLobby: Int?,
        val attrScreenSharing: Int?,
        val attrVideo: Int?,
        val attrStartWait: Int?,
        val attrStopWait: Int?,
        val attrSubConference: Int?,
        val settingAttendeeName: String?,
        val settingAttendeeEmail: String?,
        val settingProducts: Int?,
        val settingScreenSharing: Boolean?,
        val settingVideo: Boolean?,
        val settingCameraQuality: Int?,
        val settingNs: Boolean?,
        val settingAgc: Boolean?,
        val settingEc: Int?,
        val settingBluetoothProfile: Int?,
        val endMeeting: Boolean,
        val virtualBackgroundType: Int?,
        val virtualBackgroundFile: String?,
        val virtualBackgroundAsset: Boolean?
    )

    /** JniApi.ROLE_TYPE_*: the extended role (co-host, panelist) when the session has one. */
    val role: Int
        get() = clientSession()?.baseAttributes?.let {
            // The extra role replaces the base role only when it carries the
            // ROLE_TYPE_EXTENDED_ROLE bit; without a client session the role is ROLE_TYPE_UNKNOWN.
            if ((it.mExtraRoleType and JniApi.ROLE_TYPE_EXTENDED_ROLE) != 0) it.mExtraRoleType else it.mRoleType
        } ?: JniApi.ROLE_TYPE_UNKNOWN

    /**
     * Read from the session controller but reported only once a client session exists; until then
     * it is 0, just as pin is empty.
     */
    val conferenceId: Long
        get() = if (clientSession() != null) currentSession()?.conferenceId ?: 0 else 0

    val sessionId: Long
        get() = clientSession()?.baseAttributes?.mSessionId ?: 0

    val attendeeId: Long
        get() = clientSession()?.baseAttributes?.mAttendeeId ?: 0

    val subConference: Int
        get() = clientSession()?.subConfAttributes?.mSubConfNumber ?: 0

    val pin: String
        get() = if (clientSession() != null) currentSession()?.pin ?: "" else ""

    /** The client session's reaction (JniApi.REACTION_TYPE_*), as the attendee list reports it. */
    val reaction: Int
        get() = clientSession()?.baseAttributes?.mReaction ?: JniApi.REACTION_TYPE_NONE

    /** FLAG_* bits. */
    val flags: Int
        get() {
            val client = JniMeetingClient.Instance.get(-1)
            val session = client?.jniSessionController
            // Every bit is read afresh on each access; only FLAG_PASSWORD_REQUIRED comes from this
            // controller's own field.
            var flags = if (passwordRequired) FLAG_PASSWORD_REQUIRED else 0
            if (session != null && session.isInLobby) {
                flags = flags or FLAG_IN_LOBBY
            }
            if (client != null && client.type == JniMeetingClient.TYPE_PHONE_MEETING) {
                flags = flags or FLAG_PHONE_MODE
            }
            if (session != null && session.isTeamMember) {
                flags = flags or FLAG_TEAM_MEMBER
            }
            return flags
        }

    /** Seconds; 0 without a time limit. */
    val timeLimitDuration: Int
        get() = currentSession()?.timeLimitDuration ?: 0

    /** Seconds, counted down from the last report. */
    val timeLimitTimeLeft: Int
        get() {
            val session = currentSession() ?: return 0
            // timeLimitTimeUpdate is subtracted from elapsed-realtime seconds. If 300 s were left
            // at 1000 s and it is now 1090 s, 90 s have passed and 210 is returned. Once passed
            // exceeds timeLeft, the result stays 0.
            val passed = SystemClock.elapsedRealtime() / 1000 - session.timeLimitTimeUpdate
            return maxOf(0L, session.timeLimitTimeLeft - passed).toInt()
        }

    /** The session asked for a password and has not been given one since: no owner holds this. */
    private var passwordRequired = false

    /** The join's params, until the new client's video controller can take their virtual background. */
    private var joinParams: ActionParams? = null

    /** The exposed values at the last update, to tell when they change. */
    private var shownValues: List<Any?> = emptyList()

    /**
     * The controllers the session and attendee listeners are currently registered with. update()
     * swaps them when the client's controllers change, and destroy() unregisters and clears them.
     */
    private var sessionController: JniSessionController? = null
    private var attendeeController: JniAttendeeController? = null

    /** Disconnect reasons and bridge texts as JniMeetingClient reports them. */
    open fun onDisconnected(reason: Int, bridgeReason: String, isMeaningfulMeeting: Boolean) {}

    /**
     * The recording hooks receive the session's texts with null replaced by an empty string.
     */
    open fun onRecordingWarning(text: String) {}

    open fun onRecordingFailure(text: String) {}

    open fun onSoftPhoneRecordingWarning(text: String) {}

    open fun onSoftPhoneRecordingFailure(text: String) {}

    /** No session event reports that waiting for attendees timed out: it is never called here. */
    open fun onWaitingAttendeesTimeout() {}

    open fun onPasswordRequired(resubmissionAllowed: Boolean) {}

    open fun onLobbyAdmit() {}

    open fun onLobbyReject() {}

    // Listeners are held weakly by their owners, so these fields keep them alive.
    private val clientListener = object : JniMeetingClient.ListenerImpl() {
        override fun onInitialized(client: JniMeetingClient) {
            // Applies the join's virtual background to the new client's video. A null type skips
            // this; a null file becomes an empty string and a null asset flag becomes false.
            joinParams?.let { params ->
                params.virtualBackgroundType?.let {
                    client.jniVideoController.setVirtualBackground(
                        it, params.virtualBackgroundFile ?: "", params.virtualBackgroundAsset ?: false)
                }
            }
            // Cleared in every case, so the params reach only the first client initialized after
            // the join.
            joinParams = null
            update(false)
        }

        override fun onStateChanged(state: Int) {
            update(false)
        }

        override fun onDisconnected(reason: Int, bridgeReason: String?, isMeaningfulMeeting: Boolean) {
            // A disconnect drops any pending password request. update() runs before the hook, so
            // properties read inside the hook are current.
            passwordRequired = false
            update(false)
            // bridgeReason is turned into user text, and a null result becomes an empty string.
            this@ClientSessionController.onDisconnected(
                reason,
                JniApi.Utils.leaveReasonToUserFriendlyText(Application.getInstance(), bridgeReason) ?: "",
                isMeaningfulMeeting
            )
        }
    }

    private val sessionListener = object : JniSessionController.ListenerImpl() {
        override fun onSessionEstablished(sessionId: Long) {
            // An established session no longer waits for a password, so ACTION_PROVIDE_PASSWORD is
            // withdrawn.
            passwordRequired = false
            update(false)
        }

        override fun onSessionStarted() {
            update(false)
        }

        override fun onSessionPinChanged(pin: String?) {
            update(false)
        }

        // Also reported when the client session's role changes.
        override fun onSessionListeningModeChanged(mode: Int) {
            update(false)
        }

        override fun onSessionTimeLimit(duration: Int, timeLeft: Int) {
            // The time left is not among the compared values, so update(true) forces a change to
            // be reported even when every compared value matches.
            update(true)
        }

        override fun onSessionRecordingWarning(warning: String?) {
            onRecordingWarning(warning ?: "")
        }

        override fun onSessionRecordingFailure(error: String?) {
            onRecordingFailure(error ?: "")
        }

        override fun onSessionSoftPhoneRecordingWarning(warning: String?) {
            onSoftPhoneRecordingWarning(warning ?: "")
        }

        override fun onSessionSoftPhoneRecordingFailure(error: String?) {
            onSoftPhoneRecordingFailure(error ?: "")
        }

        override fun onSessionPasswordRequired() {
            // Set before update(), so the mask gains ACTION_PROVIDE_PASSWORD if the client is
            // still connecting.
            passwordRequired = true
            update(false)
            // A password reaches the session only while the client is still connecting.
            onPasswordRequired(JniMeetingClient.Instance.getState() == JniMeetingClient.STATE_CONNECTING)
        }

        override fun onSessionLobbyAdmit() {
            // update() precedes the hook, so the lobby flag and actions the hook reads are already
            // current.
            update(false)
            onLobbyAdmit()
        }

        override fun onSessionLobbyReject() {
            update(false)
            onLobbyReject()
        }
    }

    // Role, tag, lobby and room changes of the client session.
    private val attendeeListener = object : JniAttendeeController.ListenerImpl() {
        override fun onAttendeeAction(session: Session, action: Int, mask: Int) {
            // Any attendee action reruns update() without checking whom it concerned; the value
            // comparison decides whether anything changed.
            update(false)
        }
    }

    override fun initialize() {
        // Only the client listener is registered here; update() attaches the session and attendee
        // listeners once the client's controllers exist.
        JniMeetingClient.Instance.addListener(clientListener)
        update(false)
    }

    override fun destroy() {
        JniMeetingClient.Instance.removeListener(clientListener)
        // Uses the stored controllers, since those are the ones holding the listeners, whatever
        // the current client is.
        sessionController?.removeListener(sessionListener)
        attendeeController?.removeListener(attendeeListener)
        sessionController = null
        attendeeController = null
    }

    fun performAction(action: Int, params: ActionParams): Any? {
        if ((actions and action) == 0) {
            return false
        }
        val client = JniMeetingClient.Instance.get(-1)
        val session = client?.jniSessionController
        when (action) {
            ACTION_JOIN -> join(params)
            ACTION_LEAVE -> {
                // Without a client or a session there is nothing to disconnect, so false is
                // returned.
                if (client == null || session == null) {
                    return false
                }
                // endMeeting is honoured only for a moderator or co-host; anyone else simply
                // disconnects. The attribute is set before disconnect() is called.
                if (params.endMeeting && (session.isModerator || session.isCoHost)) {
                    // The meeting stops when a host leaves it.
                    session.setConferenceAttribute(
                        JniApi.ATTR_NAME_CONFERENCE_STOP_HOW, JniApi.RoleAttribute.ATTR_STRING_HOST)
                }
                client.disconnect()
            }
            ACTION_PROVIDE_PASSWORD -> {
                // Cleared first, so update() drops ACTION_PROVIDE_PASSWORD until the session asks
                // again.
                passwordRequired = false
                session?.providePassword(params.password)
                update(false)
            }
            ACTION_REACT -> {
                session?.react(params.reaction)
            }
            ACTION_SET_ATTRIBUTES -> {
                if (session == null) {
                    return false
                }
                setAttributes(session, params)
            }
            else -> return false
        }
        return true
    }

    private fun join(params: ActionParams) {
        // Clears any password state left from an earlier client. joinParams is set before the
        // client is created so onInitialized finds it.
        passwordRequired = false
        joinParams = params
        val client = JniMeetingClient.Instance.create(
            if (params.phoneMode) JniMeetingClient.TYPE_PHONE_MEETING else JniMeetingClient.TYPE_WEB_MEETING)
        // update() runs between create and connect, so the listeners move to the new client's
        // controllers before connect() starts.
        update(false)
        client.connect(
            JniMeetingParams.Builder()
                .setAppName(params.appName)
                .setToken(params.token)
                .setPhoneNumber(params.phoneNumber)
                .setCallbackPhoneNumber(params.callbackPhoneNumber)
                .setAccessCode(params.accessCode)
                .setModeratorPin(params.pin)
                .setSbcUrl(params.sbcUrl)
                .setGatewayUrl(params.gatewayUrl)
                .setPassword(params.password)
                .setAttendeeName(params.settingAttendeeName)
                .setAttendeeEmail(params.settingAttendeeEmail)
                .setChatEnabled(params.chatEnabled)
                .setAudioRequired(params.audioRequired)
                .setMicrophoneRequired(params.microphoneRequired)
                .setCameraRequired(params.cameraRequired)
                .build()
        )
    }

    /**
     * Values in the forms the session parses: decimal numbers, true / false, role letters
     * (JniApi.RoleAttribute) for the role masks, the participant bits JniApi.ChatRoleAttribute
     * reads for the chat policy.
     */
    private fun setAttributes(session: JniSessionController, params: ActionParams) {
        params.attrShowAttendees?.let { session.setConferenceAttribute(JniApi.ATTR_NAME_SHOW_ATTENDEES, it.toString()) }
        params.attrAnnounceAttendeesCount?.let {
            session.setConferenceAttribute(JniApi.ATTR_NAME_ANNOUNCE_ATTENDEES_COUNT, it.toString())
        }
        params.attrEntryExitTones?.let {
            // One flag sets entry and exit tones alike; for example, true sends "true" for each.
            session.setConferenceAttribute(JniApi.ATTR_NAME_ENTRY_TONES, it.toString())
            session.setConferenceAttribute(JniApi.ATTR_NAME_EXIT_TONES, it.toString())
        }
        params.attrAskJobCode?.let { session.setConferenceAttribute(JniApi.ATTR_NAME_ASK_JOB_CODE, it.toString()) }
        params.attrChat?.let { session.setConferenceAttribute(JniApi.ATTR_NAME_CONFERENCE_CHAT, it.toString()) }
        // ChatRoleAttribute.normalizeAttr moves the participant bits (0x200..0x800) down nine places.
        params.attrChatPolicy?.let {
            // Only the low three bits are kept and then shifted up nine places. For example, 5
            // becomes 5 shl 9 = 2560 (0xA00), and 8 becomes 0.
            session.setConferenceAttribute(JniApi.ATTR_NAME_CONFERENCE_CHAT_POLICY, ((it and 0x07) shl 9).toString())
        }
        params.attrRecording?.let { session.setConferenceAttribute(JniApi.ATTR_NAME_CONFERENCE_RECORDING, it.toString()) }
        params.attrLobby?.let { session.setConferenceAttribute(JniApi.ATTR_NAME_CONFERENCE_LOBBY, it.toString()) }
        params.attrScreenSharing?.let {
            // Screen sharing and video take role strings from roleString(), not numbers.
            session.setConferenceAttribute(JniApi.ATTR_NAME_CONFERENCE_SCREEN_SHARING, roleString(it))
        }
        params.attrVideo?.let { session.setConferenceAttribute(JniApi.ATTR_NAME_CONFERENCE_VIDEO, roleString(it)) }
        params.attrStartWait?.let { session.setConferenceAttribute(JniApi.ATTR_NAME_CONFERENCE_START_WAIT, it.toString()) }
        params.attrStopWait?.let { session.setConferenceAttribute(JniApi.ATTR_NAME_CONFERENCE_STOP_WAIT, it.toString()) }
        params.attrSubConference?.let { session.setConferenceAttribute(JniApi.ATTR_NAME_SUB_CONFERENCE, it.toString()) }
        // Runs even when both waits are null, passing the same values on to
        // AttributesSessionController.
        AttributesSessionController.setWaitAttributes(params.attrStartWait, params.attrStopWait)
    }

    private fun roleString(attr: Int): String =
        when (JniApi.RoleAttribute.normalizeAttr(attr)) {
            JniApi.RoleAttribute.ATTR_HOST -> JniApi.RoleAttribute.ATTR_STRING_HOST
            JniApi.RoleAttribute.ATTR_PARTICIPANT -> JniApi.RoleAttribute.ATTR_STRING_PARTICIPANT
            JniApi.RoleAttribute.ATTR_LISTENER -> JniApi.RoleAttribute.ATTR_STRING_LISTENER
            JniApi.RoleAttribute.ATTR_TEAM -> JniApi.RoleAttribute.ATTR_STRING_TEAM
            else -> JniApi.RoleAttribute.ATTR_STRING_OFF
        }

    private fun currentSession(): JniSessionController? = JniMeetingClient.Instance.get(-1)?.jniSessionController

    private fun clientSession(): Session? = currentSession()?.clientSession

    /** changed: a value not compared here (the time left) changed. */
    private fun update(changed: Boolean) {
        val client = JniMeetingClient.Instance.get(-1)
        val session = client?.jniSessionController
        // Compares by identity. A new client brings a new session controller, so the listener
        // moves from the old controller to the new one; a null session only unregisters.
        if (session !== sessionController) {
            sessionController?.removeListener(sessionListener)
            session?.addListener(sessionListener)
            sessionController = session
        }
        val attendees = client?.jniAttendeeController
        if (attendees !== attendeeController) {
            attendeeController?.removeListener(attendeeListener)
            attendees?.addListener(attendeeListener)
            attendeeController = attendees
        }
        val state = client?.state ?: STATE_IDLE
        // Idle offers only join, while connecting or connected offers leave. For example,
        // connecting with a pending password gives 2 or 4 = 6.
        var actions = if (state == STATE_IDLE) ACTION_JOIN else ACTION_LEAVE
        if (passwordRequired && state == STATE_CONNECTING) {
            actions = actions or ACTION_PROVIDE_PASSWORD
        }
        // React and attribute actions need a connected client with a known client session outside
        // the lobby. A moderator or co-host there gets 2 or 8 or 16 = 26.
        if (session != null && state == STATE_CONNECTED && session.clientSession != null && !session.isInLobby) {
            actions = actions or ACTION_REACT
            if (session.isModerator || session.isCoHost) {
                actions = actions or ACTION_SET_ATTRIBUTES
            }
        }
        // Lists compare element by element, so a change in any of these values, such as the role
        // or the PIN, marks the update as changed.
        val values = listOf(role, conferenceId, sessionId, attendeeId, subConference, pin, reaction, flags, timeLimitDuration)
        val valuesChanged = changed || values != shownValues
        shownValues = values
        setStateAndActions(state, actions, valuesChanged)
    }
}
