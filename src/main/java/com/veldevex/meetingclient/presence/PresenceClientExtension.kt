package com.veldevex.meetingclient.presence

import com.telvovia.meetingclient.jni.JniPresenceClient

/**
 * Reaches the running presence client from code that runs without a screen.
 */
object PresenceClientExtension {
    /**
     * The running client, asked to reconnect when it is not connected; null when none was created.
     */
    fun awake(): JniPresenceClient? {
        val client = JniPresenceClient.Instance.get() ?: return null
        if (!client.isConnected) {
            client.reconnect()
        }
        return client
    }
}
