/*
 * Decides whether the client can ask or withdraw a question, and forwards those requests to the
 * current client's question controller. Three listeners feed one update: client initialization and
 * state changes, the session's listening mode, and the question's asked flag. clientListener also
 * attaches the other two listeners to each client as it initializes. update reads everything fresh
 * from the current client, so this class keeps no state beyond what SessionController holds.
 */
package com.veldevex.meetingclient.session

import com.telvovia.meetingclient.jni.JniMeetingClient
import com.telvovia.meetingclient.jni.JniQuestionController
import com.telvovia.meetingclient.jni.JniSessionController

/**
 * The client's question while the session's listening mode is Q&A: ask (join the question
 * queue), withdraw (leave it).
 */
open class QuestionSessionController : SessionController() {
    companion object {
        const val STATE_UNAVAILABLE = 0
        const val STATE_NOT_ASKED = 1
        const val STATE_ASKED = 2

        const val ACTION_ASK = 1
        const val ACTION_WITHDRAW = 2
    }

    // Held here: the owners hold their listeners weakly.
    private val clientListener = object : JniMeetingClient.ListenerImpl() {
        override fun onInitialized(client: JniMeetingClient) {
            addControllerListeners(client)
            update()
        }

        override fun onStateChanged(state: Int) {
            update()
        }
    }

    private val sessionListener = object : JniSessionController.ListenerImpl() {
        override fun onSessionListeningModeChanged(mode: Int) {
            update()
        }
    }

    private val questionListener = object : JniQuestionController.ListenerImpl() {
        override fun onQuestionStateChanged(isAsked: Boolean) {
            update()
        }
    }

    override fun initialize() {
        JniMeetingClient.Instance.addListener(clientListener)
        // Covers a client that already exists when initialize runs, since clientListener attaches
        // the controller listeners only from onInitialized.
        JniMeetingClient.Instance.get(-1)?.let { addControllerListeners(it) }
        update()
    }

    override fun destroy() {
        JniMeetingClient.Instance.removeListener(clientListener)
        // Removes the listeners from whichever client is current at this point.
        JniMeetingClient.Instance.get(-1)?.let {
            it.jniSessionController.removeListener(sessionListener)
            it.jniQuestionController.removeListener(questionListener)
        }
    }

    fun performAction(action: Int): Any? {
        val question = JniMeetingClient.Instance.get(-1)?.jniQuestionController
        // For example, outside Q&A mode actions is 0, so both actions return false and the
        // question controller is not called.
        if (question == null || (actions and action) == 0) {
            return false
        }
        when (action) {
            ACTION_ASK -> question.askQuestion()
            ACTION_WITHDRAW -> question.withdrawQuestion()
            else -> return false
        }
        return true
    }

    private fun addControllerListeners(client: JniMeetingClient) {
        client.jniSessionController.addListener(sessionListener)
        client.jniQuestionController.addListener(questionListener)
    }

    private fun update() {
        val client = JniMeetingClient.Instance.get(-1)
        // All three conditions must hold for a question to apply: a client exists, it is
        // connected, and the listening mode is Q&A; failing any of them gives no state and no
        // actions.
        if (client == null || client.state != JniMeetingClient.STATE_CONNECTED ||
            client.jniSessionController.groupsListeningMode != JniSessionController.LISTENING_MODE_QA) {
            setStateAndActions(STATE_UNAVAILABLE, 0)
        } else if (client.jniQuestionController.isQuestionAsked) {
            setStateAndActions(STATE_ASKED, ACTION_WITHDRAW)
        } else {
            setStateAndActions(STATE_NOT_ASKED, ACTION_ASK)
        }
    }
}
