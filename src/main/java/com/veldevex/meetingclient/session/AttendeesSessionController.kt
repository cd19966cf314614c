package com.veldevex.meetingclient.session

import com.telvovia.meetingclient.jni.JniApi
import com.telvovia.meetingclient.jni.JniAttendeeController
import com.telvovia.meetingclient.jni.JniMeetingClient
import com.telvovia.meetingclient.jni.model.Attendee
import com.telvovia.meetingclient.jni.model.Session

/**
 * The meeting's attendee list over JniAttendeeController: pages of it for the Dart-side list
 * providers, attendee actions for moderators, and the join, leave, talk and question events
 * (each names the attendee by its id). onStateUpdated is also called when the list changed, so
 * the providers ask for their pages again.
 */
open class AttendeesSessionController : SessionController() {
    companion object {
        const val STATE_IDLE = 0
        const val STATE_ACTIVE = 1

        /** Returns the page asked for: a list of attendee maps. */
        const val ACTION_REQUEST_ATTENDEES = 1
        /** Runs ActionParams.attendeeAction on ActionParams.attendeeId. */
        const val ACTION_ATTENDEE_ACTION = 2

        const val ATTENDEE_ACTION_RENAME = 0
        const val ATTENDEE_ACTION_MOVE_TO_SUB_CONFERENCE = 1
        const val ATTENDEE_ACTION_SET_ROLE = 2

        const val PROVIDER_SOURCE_MEETING = 0
        const val PROVIDER_SOURCE_LOBBY = 1
    }

    /**
     * A page: providerTag names the asking provider; providerSource picks the meeting or its
     * lobby; firstIndex to lastIndex (both included) of the attendees that pass filter
     * (JniApi.ROLE_TYPE_* bits of the role, 0 for any), textFilter (part of the name, any case),
     * reactionFilter (JniApi.REACTION_TYPE_*, NONE for any) and subConferenceFilter (numbers,
     * empty for any). An attendee action: attendeeId, attendeeAction with customName (rename),
     * subConferenceNumber (move; 0 is the main room) or role (JniApi.ROLE_TYPE_*).
     */
    class ActionParams(
        val providerTag: String,
        val providerSource: Int,
        val firstIndex: Int,
        val lastIndex: Int,
        val filter: Int,
        val textFilter: String,
        val reactionFilter: Int,
        val subConferenceFilter: IntArray,
        val attendeeId: Long,
        val attendeeAction: Int,
        val customName: String,
        val subConferenceNumber: Int,
        val role: Int
    )

    private var client: JniMeetingClient? = null

    private val clientListener = object : JniMeetingClient.ListenerImpl() {
        override fun onInitialized(client: JniMeetingClient) {
            attach(client)
        }

        override fun onStateChanged(state: Int) {
            update(false)
        }
    }

    private val attendeeListener = object : JniAttendeeController.ListenerImpl() {
        override fun onAttendeeAction(session: Session, action: Int, mask: Int) {
            val attendee = session.baseAttributes.mAttendeeId.toString()
            when (action) {
                JniAttendeeController.ACTION_SESSION_ADDED ->
                    onAttendeeJoined(attendee, session.baseAttributes.mIsInLobby)
                JniAttendeeController.ACTION_SESSION_REMOVED -> onAttendeeLeft(attendee)
                JniAttendeeController.ACTION_SESSION_TALK -> onAttendeeTalk(attendee)
                JniAttendeeController.ACTION_SESSION_QUESTION -> onAttendeeQuestion(attendee)
            }
            update(action != JniAttendeeController.ACTION_SESSION_TALK &&
                action != JniAttendeeController.ACTION_SESSION_QUESTION)
        }
    }

    open fun onAttendeeJoined(attendee: String, isInLobby: Boolean) {}

    open fun onAttendeeLeft(attendee: String) {}

    open fun onAttendeeTalk(attendee: String) {}

    open fun onAttendeeQuestion(attendee: String) {}

    override fun initialize() {
        JniMeetingClient.Instance.addListener(clientListener)
        JniMeetingClient.Instance.get(-1)?.let { attach(it) }
        update(false)
    }

    override fun destroy() {
        JniMeetingClient.Instance.removeListener(clientListener)
        client?.jniAttendeeController?.removeListener(attendeeListener)
        client = null
    }

    fun performAction(action: Int, params: ActionParams): Any? {
        val client = JniMeetingClient.Instance.get(-1)
        if ((actions and action) == 0 || client == null) {
            return null
        }
        return when (action) {
            ACTION_REQUEST_ATTENDEES -> requestAttendees(client, params)
            ACTION_ATTENDEE_ACTION -> performAttendeeAction(client.jniAttendeeController, params)
            else -> null
        }
    }

    private fun requestAttendees(client: JniMeetingClient, params: ActionParams): List<Map<String, Any?>> {
        val sessionController = client.jniSessionController
        val attendees = client.jniAttendeeController.attendees
        val text = params.textFilter.lowercase()
        val list = ArrayList<Map<String, Any?>>()
        var index = 0
        for (i in 0 until attendees.count) {
            val attendee = attendees.getAt(i)
            if (attendee.sessionsCount == 0) {
                continue
            }
            // An attendee is shown by its first session.
            val session = attendee.getSessionAt(0)
            val base = session.baseAttributes
            val passes = base.mIsInLobby == (params.providerSource == PROVIDER_SOURCE_LOBBY) &&
                (params.filter == 0 || (params.filter and base.mRoleType) != 0) &&
                (text.isEmpty() || (attendee.name ?: "").lowercase().contains(text)) &&
                (params.reactionFilter == JniApi.REACTION_TYPE_NONE || params.reactionFilter == base.mReaction) &&
                (params.subConferenceFilter.isEmpty() ||
                    params.subConferenceFilter.contains(session.subConfAttributes.mSubConfNumber))
            if (passes) {
                if (index >= params.firstIndex && index <= params.lastIndex) {
                    list.add(serializeAttendee(attendee, session, sessionController.isClientAttendee(attendee)))
                }
                index++
            }
        }
        return list
    }

    private fun serializeAttendee(attendee: Attendee, session: Session, isClient: Boolean): Map<String, Any?> {
        val base = session.baseAttributes
        return mapOf(
            "id" to attendee.id,
            "name" to (attendee.name ?: ""),
            "tags" to attendee.tags,
            "role" to base.mRoleType,
            "extraRole" to base.mExtraRoleType,
            "inLobby" to base.mIsInLobby,
            "subConference" to session.subConfAttributes.mSubConfNumber,
            "media" to base.mMedia,
            "reaction" to base.mReaction,
            "client" to isClient
        )
    }

    private fun performAttendeeAction(controller: JniAttendeeController, params: ActionParams): Boolean {
        if (controller.attendees.findAttendeeById(params.attendeeId) == null) {
            return false
        }
        when (params.attendeeAction) {
            ATTENDEE_ACTION_RENAME -> controller.setCustomName(params.attendeeId, params.customName)
            ATTENDEE_ACTION_MOVE_TO_SUB_CONFERENCE ->
                if (params.subConferenceNumber == 0) {
                    controller.moveToMainSubConference(params.attendeeId)
                } else {
                    controller.moveToSubConference(params.attendeeId, params.subConferenceNumber)
                }
            ATTENDEE_ACTION_SET_ROLE -> controller.setRole(params.attendeeId, params.role)
            else -> return false
        }
        return true
    }

    private fun attach(client: JniMeetingClient) {
        this.client?.jniAttendeeController?.removeListener(attendeeListener)
        this.client = client
        client.jniAttendeeController.addListener(attendeeListener)
        update(false)
    }

    /**
     * The list can be asked for while the client's session is in it and out of the lobby;
     * moderators act on attendees.
     */
    private fun update(listChanged: Boolean) {
        val sessionController = JniMeetingClient.Instance.get(-1)?.jniSessionController
        // isEstablished() stays true after the session ended; the client session leaves the list.
        val isActive = sessionController?.clientSession != null
        var actions = 0
        if (sessionController != null && isActive && !sessionController.isInLobby) {
            actions = ACTION_REQUEST_ATTENDEES
            if (sessionController.isModerator) {
                actions = actions or ACTION_ATTENDEE_ACTION
            }
        }
        val state = if (isActive) STATE_ACTIVE else STATE_IDLE
        setStateAndActions(state, actions, listChanged)
    }
}
