package com.veldevex.meetingclient.session

import com.telvovia.meetingclient.jni.JniMeetingClient
import com.telvovia.meetingclient.jni.JniSessionController

/**
 * Recording a soft-phone call through the meeting, through the current client's
 * JniSessionController, which holds the recording state of each attendee. Any session of a
 * connected meeting that is not waiting in the lobby may record; warnings and failures reach
 * ClientSessionController.
 */
open class SoftPhoneRecordSessionController : FollowingSessionController() {
    companion object {
        /** No connected meeting, or the client waits in the lobby. */
        const val STATE_UNAVAILABLE = 0
        const val STATE_STOPPED = 1
        const val STATE_RECORDING = 2

        /** Records the call: phoneNumber is the number recorded, callId the call, name its tag. */
        const val ACTION_START = 1
        const val ACTION_STOP = 2
    }

    class ActionParams(
        val callId: String,
        val phoneNumber: String,
        val name: String
    )

    override val sessionListener = object : JniSessionController.ListenerImpl() {
        override fun onSessionSoftPhoneRecordingStateChanged(attendeeId: Long, isActive: Boolean) {
            update()
        }

        override fun onSessionLobbyAdmit() {
            update()
        }
    }

    fun performAction(action: Int, params: ActionParams): Any? {
        val session = sessionController
        if (session == null || (actions and action) == 0) {
            return false
        }
        when (action) {
            ACTION_START -> session.startSoftPhoneRecording(params.phoneNumber, params.callId, params.name)
            ACTION_STOP -> session.stopSoftPhoneRecording()
            else -> return false
        }
        return true
    }

    override fun updateState(client: JniMeetingClient?, session: JniSessionController?) {
        var state = STATE_UNAVAILABLE
        var actions = 0
        val attendee = session?.clientAttendee
        if (session != null && attendee != null && !session.isInLobby) {
            // The state is kept under the attendee id the recording callback gives.
            if (session.isSoftPhoneRecordingActive(attendee.id)) {
                state = STATE_RECORDING
                actions = ACTION_STOP
            } else {
                state = STATE_STOPPED
                actions = ACTION_START
            }
        }
        setStateAndActions(state, actions)
    }
}
