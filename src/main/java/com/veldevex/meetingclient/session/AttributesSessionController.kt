package com.veldevex.meetingclient.session

import com.telvovia.commonlib.utils.Listeners
import com.telvovia.meetingclient.jni.JniApi
import com.telvovia.meetingclient.jni.JniMeetingAttributes
import com.telvovia.meetingclient.jni.JniMeetingClient
import com.telvovia.meetingclient.jni.JniSessionController
import java.lang.ref.WeakReference

/**
 * The conference attributes, as the current client's JniMeetingAttributes holds them: role masks
 * (screen sharing, video) as JniApi.RoleAttribute values, the chat policy in the
 * JniApi.ChatRoleAttribute form. They are changed through ClientSessionController's attr values,
 * so this controller has no actions. Start and stop wait are not reported by the session: they are
 * the values ClientSessionController last set in the current client session, 0 until then.
 */
open class AttributesSessionController : SessionController() {
    companion object {
        /** No connected meeting: the values are the last ones known. */
        const val STATE_UNAVAILABLE = 0
        const val STATE_AVAILABLE = 1

        private val controllers = Listeners<WeakReference<AttributesSessionController>>()

        /** Called by ClientSessionController when it sets start or stop wait (null: unchanged). */
        internal fun setWaitAttributes(startWait: Int?, stopWait: Int?) {
            if (startWait == null && stopWait == null) {
                return
            }
            for (holder in controllers) {
                holder.get()?.let {
                    it.startWait = startWait ?: it.startWait
                    it.stopWait = stopWait ?: it.stopWait
                    it.update(true)
                }
            }
        }
    }

    val showAttendees: Boolean
        get() = attributes()?.isShowAttendees ?: false

    val announceAttendeesCount: Boolean
        get() = attributes()?.isAnnounceAttendeesCount ?: false

    /** Set together, as one value. */
    val entryExitTones: Boolean
        get() = attributes()?.let { it.isEntryTones || it.isExitTones } ?: false

    val askJobCode: Boolean
        get() = attributes()?.isAskJobCode ?: false

    /** JniApi.ATTR_CHAT_*. */
    val chat: Int
        get() = attributes()?.chatAttribute ?: JniApi.ATTR_CHAT_OFF

    val chatPolicy: Int
        get() = JniApi.ChatRoleAttribute.normalizeAttr(attributes()?.chatPolicyAttribute ?: 0)

    /** JniApi.ATTR_RECORDING_*. */
    val recording: Int
        get() = attributes()?.recordingAttribute ?: JniApi.ATTR_RECORDING_OFF

    /** JniApi.ATTR_LOBBY_*. */
    val lobby: Int
        get() = attributes()?.lobbyAttribute ?: JniApi.ATTR_LOBBY_UNDEFINED

    var startWait = 0
        private set

    var stopWait = 0
        private set

    /** The sub-conference policy, as JniSessionController.isBreakoutRoomsSwitchingAllowed reads it. */
    val subConference: Int
        get() = attributes()?.subConferenceAttribute ?: 0

    val screenSharing: Int
        get() = JniApi.RoleAttribute.normalizeAttr(attributes()?.screenSharingAttribute ?: 0)

    val video: Int
        get() = JniApi.RoleAttribute.normalizeAttr(attributes()?.videoAttribute ?: 0)

    private var sessionController: JniSessionController? = null

    // Listeners are held weakly by their owners, so these fields keep them alive.
    private val clientListener = object : JniMeetingClient.ListenerImpl() {
        override fun onInitialized(client: JniMeetingClient) {
            update(true)
        }

        override fun onStateChanged(state: Int) {
            update(false)
        }
    }

    // JniMeetingAttributes listens to the session before this, so it already holds the change.
    private val sessionListener = object : JniSessionController.ListenerImpl() {
        override fun onSessionEstablished(sessionId: Long) {
            startWait = 0
            stopWait = 0
            update(true)
        }

        override fun onSessionAttributeChanged(type: Int, value: Int) {
            update(true)
        }
    }

    override fun initialize() {
        JniMeetingClient.Instance.addListener(clientListener)
        Listeners.addWeakListener(this, controllers)
        update(false)
    }

    override fun destroy() {
        JniMeetingClient.Instance.removeListener(clientListener)
        Listeners.removeWeakListener(this, controllers)
        sessionController?.removeListener(sessionListener)
        sessionController = null
    }

    private fun attributes(): JniMeetingAttributes? = JniMeetingClient.Instance.get(-1)?.jniMeetingAttributes

    private fun update(changed: Boolean) {
        val client = JniMeetingClient.Instance.get(-1)
        val session = client?.jniSessionController
        if (session !== sessionController) {
            sessionController?.removeListener(sessionListener)
            session?.addListener(sessionListener)
            sessionController = session
        }
        val state = if (client != null && client.state == JniMeetingClient.STATE_CONNECTED) STATE_AVAILABLE else STATE_UNAVAILABLE
        setStateAndActions(state, 0, changed)
    }
}
