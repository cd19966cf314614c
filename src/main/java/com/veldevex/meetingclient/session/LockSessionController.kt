package com.veldevex.meetingclient.session

import com.telvovia.meetingclient.jni.JniMeetingClient
import com.telvovia.meetingclient.jni.JniSessionController

/**
 * The meeting's lock, through the current client's JniSessionController, which holds whether it
 * is locked. A moderator or co-host of a connected meeting may lock and unlock it.
 */
open class LockSessionController : FollowingSessionController() {
    companion object {
        /** No connected meeting. */
        const val STATE_UNAVAILABLE = 0
        const val STATE_UNLOCKED = 1
        const val STATE_LOCKED = 2

        const val ACTION_LOCK = 1
        const val ACTION_UNLOCK = 2
    }

    override val sessionListener = object : JniSessionController.ListenerImpl() {
        override fun onSessionStarted() {
            update()
        }

        override fun onSessionLockStateChanged(isLocked: Boolean) {
            update()
        }

        // Also reported when the client session's role changes.
        override fun onSessionListeningModeChanged(mode: Int) {
            update()
        }
    }

    /** The session only toggles the lock; the mask lets through the one that fits the state. */
    fun performAction(action: Int): Any? {
        val session = sessionController
        if (session == null || (actions and action) == 0) {
            return false
        }
        when (action) {
            ACTION_LOCK, ACTION_UNLOCK -> session.toggleLock()
            else -> return false
        }
        return true
    }

    override fun updateState(client: JniMeetingClient?, session: JniSessionController?) {
        var state = STATE_UNAVAILABLE
        var actions = 0
        if (session != null && session.clientSession != null) {
            state = if (session.isLocked) STATE_LOCKED else STATE_UNLOCKED
            if (session.isModerator || session.isCoHost) {
                actions = if (state == STATE_LOCKED) ACTION_UNLOCK else ACTION_LOCK
            }
        }
        setStateAndActions(state, actions)
    }
}
