package com.veldevex.meetingclient.softphone

import com.telvovia.meetingclient.jni.JniSoftPhoneClient

/**
 * Reaches the running soft-phone client from code that runs without a screen.
 */
object SoftPhoneClientExtension {
    /**
     * The running client, asked to reconnect when it is not connected; null when none was created.
     */
    fun awake(): JniSoftPhoneClient? {
        val client = JniSoftPhoneClient.Instance.get() ?: return null
        if (!client.isConnected) {
            client.reconnect()
        }
        return client
    }
}
