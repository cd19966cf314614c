package com.veldevex.meetingclient.session

import com.telvovia.meetingclient.jni.JniApi
import com.telvovia.meetingclient.jni.JniBroadcastController
import com.telvovia.meetingclient.jni.JniMeetingClient

/**
 * Plays a media URL into the meeting, as audio or as screen sharing, through the current
 * client's JniBroadcastController, which holds the state (STATE_*), the URLs, the duration and
 * the position; nothing can be done outside a connected meeting.
 */
open class BroadcastSessionController : SessionController() {
    companion object {
        const val STATE_IDLE = JniApi.BROADCASTER_STATE_IDLE
        const val STATE_PREPARING = JniApi.BROADCASTER_STATE_PREPARING
        const val STATE_PLAYING = JniApi.BROADCASTER_STATE_PLAYING
        const val STATE_PAUSED = JniApi.BROADCASTER_STATE_PAUSED
        const val STATE_SEEKING = JniApi.BROADCASTER_STATE_SEEKING
        const val STATE_ERROR = JniApi.BROADCASTER_STATE_ERROR

        /** Plays url (resumes it when it is the paused one) with password, as audio or screen sharing. */
        const val ACTION_PLAY = 1
        const val ACTION_PAUSE = 2
        /** Moves to position, in seconds. */
        const val ACTION_SEEK = 4
    }

    class ActionParams(
        val url: String,
        val screenSharing: Boolean,
        val password: String,
        val position: Int
    )

    val audioUrl: String
        get() = broadcastController()?.audioUrl ?: ""

    val screenSharingUrl: String
        get() = broadcastController()?.screenSharingUrl ?: ""

    val duration: Int
        get() = broadcastController()?.duration ?: 0

    val position: Int
        get() = broadcastController()?.position ?: 0

    /** The exposed values at the last update, to tell when they change. */
    private var shownValues: List<Any?> = emptyList()

    // Listeners are held weakly by their owners, so these fields keep them alive.
    private val clientListener = object : JniMeetingClient.ListenerImpl() {
        override fun onInitialized(client: JniMeetingClient) {
            client.jniBroadcastController.addListener(broadcastListener)
            update()
        }

        override fun onStateChanged(state: Int) {
            update()
        }
    }

    private val broadcastListener = object : JniBroadcastController.ListenerImpl() {
        override fun onStateChanged(state: Int, position: Int) {
            update()
        }
    }

    override fun initialize() {
        JniMeetingClient.Instance.addListener(clientListener)
        JniMeetingClient.Instance.get(-1)?.jniBroadcastController?.addListener(broadcastListener)
        update()
    }

    override fun destroy() {
        JniMeetingClient.Instance.removeListener(clientListener)
        JniMeetingClient.Instance.get(-1)?.jniBroadcastController?.removeListener(broadcastListener)
    }

    fun performAction(action: Int, params: ActionParams): Any? {
        val controller = broadcastController()
        if (controller == null || (actions and action) == 0) {
            return false
        }
        when (action) {
            ACTION_PLAY -> controller.play(params.url, params.screenSharing, params.password)
            ACTION_PAUSE -> controller.pause()
            ACTION_SEEK -> controller.seek(params.position)
            else -> return false
        }
        return true
    }

    /** The broadcaster of the current client while it is connected, else null. */
    private fun broadcastController(): JniBroadcastController? {
        val client = JniMeetingClient.Instance.get(-1)
        return if (client != null && client.state == JniMeetingClient.STATE_CONNECTED &&
            client.jniBroadcastController.isInitialized) client.jniBroadcastController else null
    }

    /** Playing can start when nothing plays; pausing needs playing; seeking, playing or paused. */
    private fun update() {
        val controller = broadcastController()
        val state = controller?.state ?: STATE_IDLE
        var actions = 0
        if (controller != null) {
            if (state == STATE_IDLE || state == STATE_PAUSED || state == STATE_ERROR) {
                actions = actions or ACTION_PLAY
            }
            if (state == STATE_PLAYING) {
                actions = actions or ACTION_PAUSE
            }
            if (state == STATE_PLAYING || state == STATE_PAUSED) {
                actions = actions or ACTION_SEEK
            }
        }
        val values = listOf(audioUrl, screenSharingUrl, duration, position)
        val changed = values != shownValues
        shownValues = values
        setStateAndActions(state, actions, changed)
    }
}
