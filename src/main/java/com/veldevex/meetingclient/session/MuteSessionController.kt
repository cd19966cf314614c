/*
 * Derives the client's mute state from the current client's audio controller and carries out mute
 * and unmute through it. clientListener adds audioListener to each client as it finishes
 * initializing. audioListener then reruns update on audio state and mute type changes, so the
 * state follows the controller without polling. The host's unmute request changes no state; it
 * only reaches the overridable onUnmuteRequested hook.
 */
package com.veldevex.meetingclient.session

import com.telvovia.meetingclient.jni.JniApi
import com.telvovia.meetingclient.jni.JniAudioController
import com.telvovia.meetingclient.jni.JniMeetingClient

/**
 * The client's microphone mute while its meeting audio is connected: mute, unmute unless the
 * host's strict mute holds, and the host's request to unmute. The state follows the audio
 * controller's mute type.
 */
open class MuteSessionController : SessionController() {
    companion object {
        const val STATE_UNAVAILABLE = 0
        const val STATE_UNMUTED = 1
        const val STATE_MUTED = 2
        const val STATE_MUTED_BY_HOST = 3

        const val ACTION_MUTE = 1
        const val ACTION_UNMUTE = 2
    }

    // Held here: the owners hold their listeners weakly.
    private val clientListener = object : JniMeetingClient.ListenerImpl() {
        override fun onInitialized(client: JniMeetingClient) {
            client.jniAudioController.addListener(audioListener)
            update()
        }
    }

    private val audioListener = object : JniAudioController.ListenerImpl() {
        override fun onStateChanged(state: Int) {
            update()
        }

        override fun onMuteTypeChanged(muteType: Int) {
            update()
        }

        override fun onUnmuteRequested() {
            this@MuteSessionController.onUnmuteRequested()
        }
    }

    override fun initialize() {
        JniMeetingClient.Instance.addListener(clientListener)
        JniMeetingClient.Instance.get(-1)?.jniAudioController?.addListener(audioListener)
        update()
    }

    override fun destroy() {
        JniMeetingClient.Instance.removeListener(clientListener)
        JniMeetingClient.Instance.get(-1)?.jniAudioController?.removeListener(audioListener)
    }

    /**
     * Empty by default; subclasses override it to react to the host's request, which arrives
     * through audioListener.
     */
    open fun onUnmuteRequested() {}

    fun performAction(action: Int): Any? {
        val audio = JniMeetingClient.Instance.get(-1)?.jniAudioController
        // The mask from the last update gates the call: while the host's strict mute holds,
        // actions is 0, so ACTION_UNMUTE returns false without calling unmute.
        if (audio == null || (actions and action) == 0) {
            return false
        }
        when (action) {
            ACTION_MUTE -> audio.mute()
            ACTION_UNMUTE -> audio.unmute()
            else -> return false
        }
        return true
    }

    private fun update() {
        val audio = JniMeetingClient.Instance.get(-1)?.jniAudioController
        // No client, or any audio state other than connected, gives no state and no actions.
        if (audio == null || audio.state != JniAudioController.STATE_CONNECTED) {
            setStateAndActions(STATE_UNAVAILABLE, 0)
            return
        }
        // Any mute type other than false or strict, such as a relaxed host mute, counts as a mute
        // the client may lift itself, so it offers ACTION_UNMUTE.
        when (audio.muteType) {
            JniApi.MUTE_TYPE_FALSE -> setStateAndActions(STATE_UNMUTED, ACTION_MUTE)
            JniApi.MUTE_TYPE_STRICT -> setStateAndActions(STATE_MUTED_BY_HOST, 0)
            else -> setStateAndActions(STATE_MUTED, ACTION_UNMUTE)
        }
    }
}
