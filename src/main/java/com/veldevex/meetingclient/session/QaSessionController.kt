package com.veldevex.meetingclient.session

import com.telvovia.meetingclient.jni.JniMeetingClient
import com.telvovia.meetingclient.jni.JniSessionController

/**
 * Q&A mode of the main room, through the current client's JniSessionController: it reports the
 * mode as its listening mode (LISTENING_MODE_QA), and only in the main room, so the controller is
 * unavailable in a breakout room. A moderator or co-host turns it on and off, and while it is on
 * gives the floor to the next questioner or clears the question queue.
 */
open class QaSessionController : FollowingSessionController() {
    companion object {
        /** No connected meeting, or the client is in a breakout room. */
        const val STATE_UNAVAILABLE = 0
        const val STATE_OFF = 1
        const val STATE_ON = 2

        const val ACTION_ENABLE = 1
        const val ACTION_DISABLE = 2
        const val ACTION_TALK_NEXT = 4
        const val ACTION_CLEAR_QUEUE = 8
    }

    override val sessionListener = object : JniSessionController.ListenerImpl() {
        override fun onSessionStarted() {
            update()
        }

        // Reported on Q&A mode changes, and on role changes and moves of the client session.
        override fun onSessionListeningModeChanged(mode: Int) {
            update()
        }
    }

    fun performAction(action: Int): Any? {
        val session = sessionController
        if (session == null || (actions and action) == 0) {
            return false
        }
        when (action) {
            ACTION_ENABLE -> session.setQAMode(true)
            ACTION_DISABLE -> session.setQAMode(false)
            ACTION_TALK_NEXT -> session.qaTalkNext()
            ACTION_CLEAR_QUEUE -> session.qaClearQueue()
            else -> return false
        }
        return true
    }

    override fun updateState(client: JniMeetingClient?, session: JniSessionController?) {
        var state = STATE_UNAVAILABLE
        var actions = 0
        val clientSession = session?.clientSession
        if (session != null && clientSession != null && clientSession.subConfAttributes.mSubConfNumber == 0) {
            val isOn = (session.groupsListeningMode == JniSessionController.LISTENING_MODE_QA)
            state = if (isOn) STATE_ON else STATE_OFF
            if (session.isModerator || session.isCoHost) {
                actions = if (isOn) ACTION_DISABLE or ACTION_TALK_NEXT or ACTION_CLEAR_QUEUE else ACTION_ENABLE
            }
        }
        setStateAndActions(state, actions)
    }
}
