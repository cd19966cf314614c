package com.veldevex.meetingclient.session

import com.telvovia.meetingclient.jni.JniMeetingClient
import com.telvovia.meetingclient.jni.JniSessionController

/**
 * The meeting's recording, through the current client's JniSessionController, which holds whether
 * it is active. A moderator or co-host of a connected meeting may start and stop it.
 */
open class RecordSessionController : FollowingSessionController() {
    companion object {
        /** No connected meeting. */
        const val STATE_UNAVAILABLE = 0
        const val STATE_STOPPED = 1
        const val STATE_RECORDING = 2

        const val ACTION_START = 1
        const val ACTION_STOP = 2
        const val ACTION_TOGGLE = 4
    }

    override val sessionListener = object : JniSessionController.ListenerImpl() {
        override fun onSessionStarted() {
            update()
        }

        override fun onSessionRecordingStateChanged(isActive: Boolean) {
            update()
        }

        // Also reported when the client session's role changes.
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
            ACTION_START -> session.startRecording()
            ACTION_STOP -> session.stopRecording()
            ACTION_TOGGLE -> session.toggleRecording()
            else -> return false
        }
        return true
    }

    override fun updateState(client: JniMeetingClient?, session: JniSessionController?) {
        var state = STATE_UNAVAILABLE
        var actions = 0
        if (session != null && session.clientSession != null) {
            state = if (session.isRecordingActive) STATE_RECORDING else STATE_STOPPED
            if (session.isModerator || session.isCoHost) {
                actions = ACTION_TOGGLE or (if (state == STATE_RECORDING) ACTION_STOP else ACTION_START)
            }
        }
        setStateAndActions(state, actions)
    }
}
