package com.veldevex.meetingclient.session

import com.telvovia.meetingclient.jni.JniApi
import com.telvovia.meetingclient.jni.JniMeetingClient
import com.telvovia.meetingclient.jni.JniSessionController

/**
 * Putting the participants and listeners on hold, through the current client's
 * JniSessionController, which reports whether any group is on hold. A moderator or co-host of a
 * connected meeting holds and resumes both groups.
 */
open class HoldSessionController : FollowingSessionController() {
    companion object {
        /** No connected meeting. */
        const val STATE_UNAVAILABLE = 0
        const val STATE_RESUMED = 1
        const val STATE_ON_HOLD = 2

        const val ACTION_HOLD = 1
        const val ACTION_RESUME = 2

        /** The groups (by role type) held and resumed together. */
        private val GROUPS = intArrayOf(JniApi.ROLE_TYPE_SPEAKER, JniApi.ROLE_TYPE_LISTENER)
    }

    override val sessionListener = object : JniSessionController.ListenerImpl() {
        // Reported on group changes, and on role changes of the client session.
        override fun onSessionHoldStateChanged(isOnHold: Boolean) {
            update()
        }
    }

    fun performAction(action: Int): Any? {
        val session = sessionController
        if (session == null || (actions and action) == 0) {
            return false
        }
        when (action) {
            ACTION_HOLD, ACTION_RESUME -> for (group in GROUPS) {
                session.holdGroup(action == ACTION_HOLD, group)
            }
            else -> return false
        }
        return true
    }

    override fun updateState(client: JniMeetingClient?, session: JniSessionController?) {
        var state = STATE_UNAVAILABLE
        var actions = 0
        if (session != null && session.clientSession != null) {
            state = if (session.groupsHoldState) STATE_ON_HOLD else STATE_RESUMED
            if (session.isModerator || session.isCoHost) {
                actions = if (state == STATE_ON_HOLD) ACTION_RESUME else ACTION_HOLD
            }
        }
        setStateAndActions(state, actions)
    }
}
