package com.veldevex.meetingclient.session

import com.telvovia.meetingclient.jni.JniApi
import com.telvovia.meetingclient.jni.JniChatController
import com.telvovia.meetingclient.jni.JniMeetingClient

/**
 * The meeting chat of the current client: sends to everyone or to one attendee while the client
 * is connected with chat enabled in its join, and passes on every message received, the client's
 * own ones included once the server has echoed them.
 */
open class ChatSessionController : SessionController() {
    companion object {
        const val STATE_UNAVAILABLE = 0
        const val STATE_AVAILABLE = 1

        const val ACTION_SEND = 1
    }

    /**
     * recipientId: 0 for everyone, else an attendee id.
     */
    class ActionParams(val text: String, val recipientId: Long)

    // Held here: the owners hold their listeners weakly.
    private val clientListener = object : JniMeetingClient.ListenerImpl() {
        override fun onInitialized(client: JniMeetingClient) {
            client.jniChatController.addListener(chatListener)
            update()
        }

        override fun onStateChanged(state: Int) {
            update()
        }
    }

    private val chatListener = object : JniChatController.ListenerImpl() {
        override fun onMessageReceived(
            id: Long,
            type: Int,
            recipientId: Long,
            recipientSubscriptionId: String,
            recipientName: String,
            text: String,
            time: Long
        ) {
            this@ChatSessionController.onMessageReceived(
                id,
                type == JniApi.CHAT_MSG_TYPE_PRIVATE,
                recipientId,
                recipientSubscriptionId,
                recipientName,
                text,
                time
            )
        }
    }

    override fun initialize() {
        JniMeetingClient.Instance.addListener(clientListener)
        JniMeetingClient.Instance.get(-1)?.jniChatController?.addListener(chatListener)
        update()
    }

    override fun destroy() {
        JniMeetingClient.Instance.removeListener(clientListener)
        JniMeetingClient.Instance.get(-1)?.jniChatController?.removeListener(chatListener)
    }

    /**
     * recipientId: 0 for a message to everyone, else the other attendee of the private message;
     * recipientSubscriptionId and recipientName: that attendee, or for a message to everyone its
     * sender.
     */
    open fun onMessageReceived(
        id: Long,
        privacyFlag: Boolean,
        recipientId: Long,
        recipientSubscriptionId: String,
        recipientName: String,
        text: String,
        time: Long
    ) {}

    /**
     * ACTION_SEND gives the id the message will be received with (0 when the server refused it),
     * so the Dart side can tell its own messages.
     */
    fun performAction(action: Int, params: ActionParams): Any? {
        val chat = JniMeetingClient.Instance.get(-1)?.jniChatController
        if (chat == null || (actions and action) == 0 || action != ACTION_SEND || params.text.isEmpty()) {
            return false
        }
        val type = if (params.recipientId == 0L) JniApi.CHAT_MSG_TYPE_BROADCAST else JniApi.CHAT_MSG_TYPE_PRIVATE
        return chat.sendMessage(type, params.recipientId, params.text)
    }

    private fun update() {
        val client = JniMeetingClient.Instance.get(-1)
        if (client != null && client.state == JniMeetingClient.STATE_CONNECTED && client.jniMeetingParams.isChatEnabled) {
            setStateAndActions(STATE_AVAILABLE, ACTION_SEND)
        } else {
            setStateAndActions(STATE_UNAVAILABLE, 0)
        }
    }
}
