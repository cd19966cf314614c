/*
 * Tracks whether the current client has a session and which media bits that session reports, and
 * signals observers when either changes. clientListener attaches attendeeListener to each client
 * as it finishes initializing and reruns update when the client's state changes; every attendee
 * action also reruns update. update rereads the session from the current client each time. The
 * client field only records whose attendee controller holds attendeeListener, so that attach and
 * destroy know where to remove it.
 */
package com.veldevex.meetingclient.session

import com.telvovia.meetingclient.jni.JniAttendeeController
import com.telvovia.meetingclient.jni.JniMeetingClient
import com.telvovia.meetingclient.jni.model.Session

/**
 * The media the client's session takes part in (JniApi.MEDIA_TYPE_* bits), as the meeting reports
 * it with the session's updates. No actions.
 */
open class MediaSessionController : SessionController() {
    companion object {
        const val STATE_IDLE = 0
        const val STATE_JOINED = 1
    }

    /**
     * JniApi.MEDIA_TYPE_* bits of the client's session; 0 without one.
     */
    var media: Int = 0
        private set

    private var client: JniMeetingClient? = null

    private val clientListener = object : JniMeetingClient.ListenerImpl() {
        override fun onInitialized(client: JniMeetingClient) {
            attach(client)
        }

        override fun onStateChanged(state: Int) {
            update()
        }
    }

    private val attendeeListener = object : JniAttendeeController.ListenerImpl() {
        override fun onAttendeeAction(session: Session, action: Int, mask: Int) {
            update()
        }
    }

    override fun initialize() {
        JniMeetingClient.Instance.addListener(clientListener)
        JniMeetingClient.Instance.get(-1)?.let { attach(it) }
        update()
    }

    override fun destroy() {
        JniMeetingClient.Instance.removeListener(clientListener)
        client?.jniAttendeeController?.removeListener(attendeeListener)
        client = null
    }

    private fun attach(client: JniMeetingClient) {
        // Detaching from the previous client first keeps attendeeListener on only one attendee
        // controller when another client initializes.
        this.client?.jniAttendeeController?.removeListener(attendeeListener)
        this.client = client
        client.jniAttendeeController.addListener(attendeeListener)
        update()
    }

    private fun update() {
        val session = JniMeetingClient.Instance.get(-1)?.jniSessionController?.clientSession
        val state = if (session != null) STATE_JOINED else STATE_IDLE
        val media = session?.baseAttributes?.mMedia ?: 0
        // Needed because state and actions can stay the same, for example JOINED with 0, while the
        // media bits change; without this flag onStateUpdated would not run for a media-only
        // change.
        val changed = (media != this.media)
        this.media = media
        setStateAndActions(state, 0, changed)
    }
}
