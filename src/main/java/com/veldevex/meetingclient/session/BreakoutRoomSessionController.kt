package com.veldevex.meetingclient.session

import com.telvovia.meetingclient.jni.JniApi
import com.telvovia.meetingclient.jni.JniAttendeeController
import com.telvovia.meetingclient.jni.JniMeetingClient
import com.telvovia.meetingclient.jni.JniSessionController
import com.telvovia.meetingclient.jni.model.Attendee
import com.telvovia.meetingclient.jni.model.Session

/**
 * Breakout rooms, through the current client's JniSessionController, which holds the rooms with
 * their names and timers, and its JniAttendeeController, which moves attendees between rooms. A
 * moderator or co-host creates, updates, names, times and closes rooms and moves attendees; the
 * client moves itself when the meeting's sub-conference policy lets it switch rooms.
 */
open class BreakoutRoomSessionController : FollowingSessionController() {
    companion object {
        /** No connected meeting. */
        const val STATE_UNAVAILABLE = 0
        const val STATE_NO_ROOMS = 1
        /** Rooms are open; the client is in the main room. */
        const val STATE_ROOMS_OPEN = 2
        /** The client is in a breakout room. */
        const val STATE_IN_ROOM = 3

        /** Opens roomCount rooms (numbered from 1); see allowSwitchingRooms, randomlyAssignAttendees. */
        const val ACTION_CREATE_ROOMS = 1
        const val ACTION_CLOSE_ALL_ROOMS = 2
        /** Makes the rooms 1..roomCount, and applies allowSwitchingRooms. */
        const val ACTION_UPDATE_ROOMS = 4
        /** Names room roomNumber customName. */
        const val ACTION_SET_CUSTOM_NAME = 8
        /** Closes room roomNumber in timerSeconds; 0 drops its timer. */
        const val ACTION_SET_TIMER = 16
        /** Moves attendeeId to room roomNumber (0: the main room). */
        const val ACTION_MOVE_ATTENDEE = 32
        /** Moves attendeeIds to room roomNumber (0: the main room). */
        const val ACTION_MOVE_ATTENDEES = 64
        /** Moves the client to room roomNumber. */
        const val ACTION_SWITCH_ROOM = 128
        const val ACTION_RETURN_TO_MAIN_ROOM = 256

        /**
         * Sub-conference policies (JniApi.ATTR_NAME_SUB_CONFERENCE) as
         * JniSessionController.isBreakoutRoomsSwitchingAllowed reads them.
         */
        private const val SUB_CONFERENCE_POLICY_MODERATORS = 1
        private const val SUB_CONFERENCE_POLICY_EVERYONE = 3
    }

    /** timeoutAt: wall-clock epoch seconds when the room's timer falls due; 0 without one. */
    data class SessionBreakoutRoom(
        val roomNumber: Int,
        val timeoutAt: Long,
        val customName: String
    )

    class ActionParams(
        val roomCount: Int,
        val attendeeId: Long,
        val attendeeIds: LongArray,
        val roomNumber: Int,
        val allowSwitchingRooms: Boolean,
        val timerSeconds: Int,
        val randomlyAssignAttendees: Boolean,
        val customName: String
    )

    /** By room number. */
    var rooms: List<SessionBreakoutRoom> = emptyList()
        private set

    private var attendeeController: JniAttendeeController? = null
    /** Set by a create asking for random assignment; done when the rooms are reported. */
    private var assignRandomly = false

    override val sessionListener = object : JniSessionController.ListenerImpl() {
        override fun onSubConferenceRoomChanged(rooms: IntArray) {
            if (assignRandomly) {
                assignRandomly = false
                assignAttendeesRandomly(rooms)
            }
            update()
        }

        override fun onSessionSetTimer(timerId: Int, delay: Int, action: String?, params: Array<out String>?) {
            update()
        }

        override fun onSessionExecTimer(timerId: Int) {
            update()
        }

        override fun onSessionDeleteTimer(timerId: Int) {
            update()
        }

        override fun onSessionAttributeChanged(type: Int, value: Int) {
            update()
        }
    }

    // Role, tag and room changes of the client's attendee.
    private val attendeeListener = object : JniAttendeeController.ListenerImpl() {
        override fun onAttendeeAction(session: Session, action: Int, mask: Int) {
            update()
        }
    }

    override fun destroy() {
        super.destroy()
        attendeeController?.removeListener(attendeeListener)
        attendeeController = null
    }

    fun performAction(action: Int, params: ActionParams): Any? {
        val session = sessionController
        val attendees = attendeeController
        if (session == null || attendees == null || (actions and action) == 0) {
            return false
        }
        when (action) {
            ACTION_CREATE_ROOMS -> {
                assignRandomly = params.randomlyAssignAttendees
                setSwitchingPolicy(session, params.allowSwitchingRooms)
                session.createRooms(params.roomCount)
            }
            ACTION_CLOSE_ALL_ROOMS -> session.closeAllRooms()
            ACTION_UPDATE_ROOMS -> {
                setSwitchingPolicy(session, params.allowSwitchingRooms)
                // The room the update closes is dropped at once; the others when the rooms are reported.
                val closed = rooms.map { it.roomNumber }.filter { it > params.roomCount }
                session.updateRooms(IntArray(maxOf(params.roomCount, 0)) { it + 1 }, closed.maxOrNull() ?: 0)
            }
            ACTION_SET_CUSTOM_NAME -> {
                // Kept locally by the session controller: nothing is reported.
                session.setBreakoutRoomCustomName(params.roomNumber, params.customName)
                update()
            }
            ACTION_SET_TIMER -> {
                if (params.timerSeconds > 0) {
                    session.setRoomTimeout(params.roomNumber, params.timerSeconds, false)
                } else {
                    val timerId = session.availableBreakoutRooms?.get(params.roomNumber)?.timerId ?: 0
                    if (timerId == 0) {
                        return false
                    }
                    session.deleteTimer(timerId)
                }
            }
            ACTION_MOVE_ATTENDEE -> moveAttendee(attendees, params.attendeeId, params.roomNumber)
            ACTION_MOVE_ATTENDEES -> for (attendeeId in params.attendeeIds) {
                moveAttendee(attendees, attendeeId, params.roomNumber)
            }
            ACTION_SWITCH_ROOM -> session.moveClientSessionToBreakoutRoom(params.roomNumber)
            ACTION_RETURN_TO_MAIN_ROOM -> session.moveClientSessionToMainBreakoutRoom()
            else -> return false
        }
        return true
    }

    private fun setSwitchingPolicy(session: JniSessionController, allowSwitchingRooms: Boolean) {
        session.setConferenceAttribute(
            JniApi.ATTR_NAME_SUB_CONFERENCE,
            (if (allowSwitchingRooms) SUB_CONFERENCE_POLICY_EVERYONE else SUB_CONFERENCE_POLICY_MODERATORS).toString()
        )
    }

    private fun moveAttendee(attendees: JniAttendeeController, attendeeId: Long, roomNumber: Int) {
        if (roomNumber == 0) {
            attendees.moveToMainSubConference(attendeeId)
        } else {
            attendees.moveToSubConference(attendeeId, roomNumber)
        }
    }

    /** Spreads the attendees other than the client and the moderators over the rooms in random order. */
    private fun assignAttendeesRandomly(rooms: IntArray) {
        val session = sessionController ?: return
        val attendees = attendeeController ?: return
        if (rooms.isEmpty()) {
            return
        }
        val list = attendees.attendees
        val ids = (0 until list.count).map { list.getAt(it) }
            .filter { !session.isClientAttendee(it) && !isModerator(it) }
            .map { it.id }
            .shuffled()
        for ((index, attendeeId) in ids.withIndex()) {
            attendees.moveToSubConference(attendeeId, rooms[index % rooms.size])
        }
    }

    private fun isModerator(attendee: Attendee): Boolean =
        (0 until attendee.sessionsCount).any {
            attendee.getSessionAt(it).baseAttributes.mRoleType == JniApi.ROLE_TYPE_MODERATOR
        }

    override fun updateState(client: JniMeetingClient?, session: JniSessionController?) {
        // The client's attendee controller is followed here too.
        val attendees = client?.jniAttendeeController
        if (attendees !== attendeeController) {
            attendeeController?.removeListener(attendeeListener)
            attendees?.addListener(attendeeListener)
            attendeeController = attendees
        }
        var state = STATE_UNAVAILABLE
        var actions = 0
        var rooms = emptyList<SessionBreakoutRoom>()
        val clientSession = session?.clientSession
        if (session != null && clientSession != null) {
            rooms = (session.availableBreakoutRooms?.values ?: emptyList())
                .map { SessionBreakoutRoom(it.room, it.timeoutAt, it.customName ?: "") }
                .sortedBy { it.roomNumber }
            val isHost = session.isModerator || session.isCoHost
            val subConference = clientSession.subConfAttributes.mSubConfNumber
            state = when {
                rooms.isEmpty() -> STATE_NO_ROOMS
                subConference == 0 -> STATE_ROOMS_OPEN
                else -> STATE_IN_ROOM
            }
            if (isHost) {
                actions = if (rooms.isEmpty()) ACTION_CREATE_ROOMS else ACTION_CLOSE_ALL_ROOMS or
                    ACTION_UPDATE_ROOMS or ACTION_SET_CUSTOM_NAME or ACTION_SET_TIMER or
                    ACTION_MOVE_ATTENDEE or ACTION_MOVE_ATTENDEES
            }
            if (session.isBreakoutRoomsSwitchingAllowed) {
                if (rooms.isNotEmpty()) {
                    actions = actions or ACTION_SWITCH_ROOM
                }
                if (subConference != 0) {
                    actions = actions or ACTION_RETURN_TO_MAIN_ROOM
                }
            }
        }
        val roomsChanged = (rooms != this.rooms)
        this.rooms = rooms
        setStateAndActions(state, actions, roomsChanged)
    }
}
