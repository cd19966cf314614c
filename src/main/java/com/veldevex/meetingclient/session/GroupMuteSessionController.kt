package com.veldevex.meetingclient.session

import com.telvovia.meetingclient.jni.JniApi
import com.telvovia.meetingclient.jni.JniMeetingClient
import com.telvovia.meetingclient.jni.JniSessionController

/**
 * Muting the participants' group (JniApi.ROLE_TYPE_SPEAKER) of the main room, through the current
 * client's JniSessionController, whose listening mode gives the state; it reports one only in the
 * main room, so the controller is unavailable in a breakout room. A moderator or co-host mutes
 * (participants may unmute themselves), mutes strictly (lecture), or unmutes; Q&A mode leaves
 * nothing to change.
 */
open class GroupMuteSessionController : FollowingSessionController() {
    companion object {
        /** No connected meeting, or the client is in a breakout room. */
        const val STATE_UNAVAILABLE = 0
        const val STATE_OFF = 1
        const val STATE_ON = 2
        const val STATE_LECTURE = 3
        const val STATE_QA = 4

        const val ACTION_MUTE = 1
        const val ACTION_MUTE_STRICT = 2
        const val ACTION_UNMUTE = 4
    }

    override val sessionListener = object : JniSessionController.ListenerImpl() {
        override fun onSessionStarted() {
            update()
        }

        // Reported on group and Q&A changes, and on role changes and moves of the client session.
        override fun onSessionListeningModeChanged(mode: Int) {
            update()
        }
    }

    /** The group gets the mute type given (JniApi.MUTE_TYPE_*). */
    fun performAction(action: Int): Any? {
        val session = sessionController
        if (session == null || (actions and action) == 0) {
            return false
        }
        when (action) {
            ACTION_MUTE -> session.muteGroup(JniApi.MUTE_TYPE_RELAXED, JniApi.ROLE_TYPE_SPEAKER)
            ACTION_MUTE_STRICT -> session.muteGroup(JniApi.MUTE_TYPE_STRICT, JniApi.ROLE_TYPE_SPEAKER)
            ACTION_UNMUTE -> session.muteGroup(JniApi.MUTE_TYPE_FALSE, JniApi.ROLE_TYPE_SPEAKER)
            else -> return false
        }
        return true
    }

    override fun updateState(client: JniMeetingClient?, session: JniSessionController?) {
        var state = STATE_UNAVAILABLE
        var actions = 0
        val clientSession = session?.clientSession
        if (session != null && clientSession != null && clientSession.subConfAttributes.mSubConfNumber == 0) {
            state = when (session.groupsListeningMode) {
                JniSessionController.LISTENING_MODE_ON -> STATE_ON
                JniSessionController.LISTENING_MODE_LECTURE -> STATE_LECTURE
                JniSessionController.LISTENING_MODE_QA -> STATE_QA
                else -> STATE_OFF
            }
            if (state != STATE_QA && (session.isModerator || session.isCoHost)) {
                actions = when (state) {
                    STATE_ON -> ACTION_MUTE_STRICT or ACTION_UNMUTE
                    STATE_LECTURE -> ACTION_MUTE or ACTION_UNMUTE
                    else -> ACTION_MUTE or ACTION_MUTE_STRICT
                }
            }
        }
        setStateAndActions(state, actions)
    }
}
