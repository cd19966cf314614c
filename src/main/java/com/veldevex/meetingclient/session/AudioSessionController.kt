/*
 * Exposes the current client's meeting audio as a state plus a bitmask of allowed actions, and
 * update recomputes both whenever the client or its audio connection reports a change. The client
 * listener attaches the audio listener once a client initializes, and initialize attaches it to a
 * client that already exists. A connect never calls the audio controller directly: it requests the
 * microphone permission, and permissionsListener connects only after a grant. performAction
 * returns false when there is no audio controller or the action's bit is not set.
 */
package com.veldevex.meetingclient.session

import android.Manifest
import com.telvovia.commonlib.permissions.PermissionsController
import com.telvovia.commonlib.utils.Uuid
import com.telvovia.meetingclient.jni.JniAudioController
import com.telvovia.meetingclient.jni.JniMeetingClient

/**
 * The meeting audio of the current client: connect (once the microphone permission is granted),
 * disconnect, DTMF. The state is the audio connection's; nothing can be done before the client is
 * connected.
 */
open class AudioSessionController : SessionController() {
    companion object {
        const val STATE_DISCONNECTED = JniAudioController.STATE_DISCONNECTED
        const val STATE_CONNECTING = JniAudioController.STATE_CONNECTING
        const val STATE_CONNECTED = JniAudioController.STATE_CONNECTED

        const val ACTION_CONNECT = 1
        const val ACTION_DISCONNECT = 2
        const val ACTION_DTMF = 4

        /**
         * Tags this controller's microphone requests, so permissionsListener ignores the results
         * of other permission requests.
         */
        private val PERMISSION_REQUEST_ID = Uuid.genAbsIntUuid()
    }

    class ActionParams(val dtmf: String)

    // Held here: the owners hold their listeners weakly.
    private val clientListener = object : JniMeetingClient.ListenerImpl() {
        override fun onInitialized(client: JniMeetingClient) {
            client.jniAudioController.addListener(audioListener)
            update()
        }

        override fun onStateChanged(state: Int) {
            update()
        }
    }

    private val audioListener = object : JniAudioController.ListenerImpl() {
        override fun onStateChanged(state: Int) {
            update()
        }
    }

    // A connect asks for the microphone first; a refusal is reported, a grant connects.
    private val permissionsListener = PermissionsController.Listener { requestId, _, _ ->
        if (requestId == PERMISSION_REQUEST_ID) {
            // Checks the permission itself rather than the callback arguments, and a refusal
            // reports onMicrophoneAccessError even if connecting is no longer allowed.
            if (!PermissionsController.getInstance().isPermissionGranted(Manifest.permission.RECORD_AUDIO)) {
                onMicrophoneAccessError()
            } else if ((actions and ACTION_CONNECT) != 0) {
                JniMeetingClient.Instance.get(-1)?.jniAudioController?.connect()
            }
        }
    }

    override fun initialize() {
        JniMeetingClient.Instance.addListener(clientListener)
        JniMeetingClient.Instance.get(-1)?.jniAudioController?.addListener(audioListener)
        PermissionsController.getInstance().addListener(permissionsListener)
        update()
    }

    override fun destroy() {
        JniMeetingClient.Instance.removeListener(clientListener)
        JniMeetingClient.Instance.get(-1)?.jniAudioController?.removeListener(audioListener)
        PermissionsController.getInstance().removeListener(permissionsListener)
    }

    open fun onMicrophoneAccessError() {}

    fun performAction(action: Int, params: ActionParams): Any? {
        val audio = JniMeetingClient.Instance.get(-1)?.jniAudioController
        if (audio == null || (actions and action) == 0) {
            return false
        }
        when (action) {
            // Returns true once the request is sent; the connect happens later, in
            // permissionsListener.
            ACTION_CONNECT -> PermissionsController.getInstance()
                .requestPermissions(PERMISSION_REQUEST_ID, Manifest.permission.RECORD_AUDIO)
            ACTION_DISCONNECT -> audio.disconnect()
            ACTION_DTMF -> audio.sendDtmf(params.dtmf)
            else -> return false
        }
        return true
    }

    private fun update() {
        val client = JniMeetingClient.Instance.get(-1)
        // Before the client is connected, the audio controller's own state is ignored and reported
        // as disconnected, with no actions.
        if (client == null || client.state != JniMeetingClient.STATE_CONNECTED) {
            setStateAndActions(STATE_DISCONNECTED, 0)
            return
        }
        val state = client.jniAudioController.state
        setStateAndActions(
            state,
            when (state) {
                // For example, DISCONNECTED allows only connect and CONNECTING only disconnect,
                // while any other state (connected) allows disconnect and DTMF.
                STATE_DISCONNECTED -> ACTION_CONNECT
                STATE_CONNECTING -> ACTION_DISCONNECT
                else -> ACTION_DISCONNECT or ACTION_DTMF
            }
        )
    }
}
