package com.veldevex.meetingclient.session

import com.telvovia.meetingclient.jni.JniMeetingClient
import com.telvovia.meetingclient.jni.JniSessionController

/**
 * Base of the controllers that follow the current client's JniSessionController: each update
 * moves sessionListener onto it, then updateState computes state and actions.
 */
abstract class FollowingSessionController : SessionController() {
    /** The current client's session controller, as of the last update. */
    protected var sessionController: JniSessionController? = null
        private set

    /** Put on sessionController, and kept alive by the subclass's field: owners hold listeners weakly. */
    protected abstract val sessionListener: JniSessionController.Listener

    // Listeners are held weakly by their owners, so these fields keep them alive.
    private val clientListener = object : JniMeetingClient.ListenerImpl() {
        override fun onInitialized(client: JniMeetingClient) {
            update()
        }

        override fun onStateChanged(state: Int) {
            update()
        }
    }

    override fun initialize() {
        JniMeetingClient.Instance.addListener(clientListener)
        update()
    }

    override fun destroy() {
        JniMeetingClient.Instance.removeListener(clientListener)
        sessionController?.removeListener(sessionListener)
        sessionController = null
    }

    protected fun update() {
        val client = JniMeetingClient.Instance.get(-1)
        val session = client?.jniSessionController
        if (session !== sessionController) {
            sessionController?.removeListener(sessionListener)
            session?.addListener(sessionListener)
            sessionController = session
        }
        updateState(client, if (client != null && client.state == JniMeetingClient.STATE_CONNECTED) session else null)
    }

    /**
     * Computes state and actions. client: the current one, if any; session: its session
     * controller while it is connected, else null.
     */
    protected abstract fun updateState(client: JniMeetingClient?, session: JniSessionController?)
}
