/*
 * Exposes the current client's screen sharing state and the actions its role and whiteboard allow,
 * and carries out those actions with the values in ActionParams. Three listeners rerun update: the
 * client's initialization and state, screen sharing and whiteboard events, and attendee actions.
 * clientListener also attaches the other two listeners to each client as it initializes. update
 * builds the actions mask that performAction checks before calling the controller. It also
 * compares the whiteboard values with their last snapshot, so observers hear of changes even when
 * state and actions stay the same.
 */
package com.veldevex.meetingclient.session

import com.telvovia.meetingclient.jni.JniAttendeeController
import com.telvovia.meetingclient.jni.JniMeetingClient
import com.telvovia.meetingclient.jni.JniScreenSharingController
import com.telvovia.meetingclient.jni.model.Session

/**
 * The meeting's screen sharing and whiteboard, through the current client's
 * JniScreenSharingController, which holds what is shared (the state), the collaboration flag,
 * the painter's availability, mode and pen colour, and the prompt. A host (moderator or co-host)
 * sets the mode; the client paints only while the painter is available.
 */
open class ScreenSharingSessionController : SessionController() {
    companion object {
        /** What the meeting shares; ACTION_SET_MODE takes the same values as its mode. */
        const val STATE_NONE = JniScreenSharingController.MODE_NONE
        const val STATE_SCREEN = JniScreenSharingController.MODE_SCREEN
        const val STATE_WHITEBOARD = JniScreenSharingController.MODE_WHITEBOARD

        /**
         * Single bits, so update can combine them and performAction can test one against the mask
         * with and.
         */
        const val ACTION_SET_MODE = 1
        /** JniApi.WHITEBOARD_PAINTER_MODE_* */
        const val ACTION_SET_PAINTER_MODE = 2
        const val ACTION_SET_PEN_COLOR = 4
        const val ACTION_SET_POINTER = 8
        const val ACTION_CLEAR_DRAWING = 16
        const val ACTION_REMOVE_ARROWS = 32
    }

    /**
     * One parameter object serves every action, and each action reads only its own fields; for
     * example, ACTION_SET_MODE reads screenSharingMode, whiteboardWidth and whiteboardHeight, and
     * ACTION_SET_POINTER reads pointerX and pointerY.
     */
    class ActionParams(
        val screenSharingMode: Int,
        val whiteboardWidth: Int,
        val whiteboardHeight: Int,
        val painterMode: Int,
        val penColor: Int,
        val pointerX: Int,
        val pointerY: Int,
        val clearClientDrawingOnly: Boolean,
        val removeClientArrowsOnly: Boolean
    )

    /**
     * Reads the state kept by the last update, whereas the properties below read the controller
     * live and fall back to false, 0 or an empty string when there is no connected, initialized
     * controller.
     */
    val isWhiteboardModeActive: Boolean
        get() = state == STATE_WHITEBOARD

    val isWhiteboardCollaborationEnabled: Boolean
        get() = screenSharingController()?.isWhiteboardCollaborationEnabled ?: false

    val isWhiteboardPainterAvailable: Boolean
        get() = screenSharingController()?.isWhiteboardPainterAvailable ?: false

    val whiteboardPainterMode: Int
        get() = screenSharingController()?.whiteboardPainterMode ?: 0

    val whiteboardPenColor: Int
        get() = screenSharingController()?.whiteboardPenColor ?: 0

    val prompt: String
        get() = screenSharingController()?.prompt ?: ""

    /** The exposed values at the last update, to tell when they change. */
    private var shownValues: List<Any?> = emptyList()

    // Listeners are held weakly by their owners, so these fields keep them alive.
    private val clientListener = object : JniMeetingClient.ListenerImpl() {
        override fun onInitialized(client: JniMeetingClient) {
            addOwnerListeners(client)
            update()
        }

        override fun onStateChanged(state: Int) {
            update()
        }
    }

    private val screenSharingListener = object : JniScreenSharingController.ListenerImpl() {
        override fun onStateChanged(mode: Int) {
            update()
        }

        override fun onPainterChanged(painterMode: Int, penColor: Int) {
            update()
        }

        override fun onWhiteboardChanged(drawingsCount: Int, arrowsCount: Int) {
            update()
        }
    }

    // The client's role decides whether it may set the mode.
    private val attendeeListener = object : JniAttendeeController.ListenerImpl() {
        override fun onAttendeeAction(session: Session, action: Int, mask: Int) {
            update()
        }
    }

    override fun initialize() {
        JniMeetingClient.Instance.addListener(clientListener)
        // Attaches to a client that already exists when initialize runs, since clientListener
        // attaches only from onInitialized.
        JniMeetingClient.Instance.get(-1)?.let { addOwnerListeners(it) }
        update()
    }

    override fun destroy() {
        JniMeetingClient.Instance.removeListener(clientListener)
        JniMeetingClient.Instance.get(-1)?.let {
            it.jniScreenSharingController.removeListener(screenSharingListener)
            it.jniAttendeeController.removeListener(attendeeListener)
        }
    }

    fun performAction(action: Int, params: ActionParams): Any? {
        val controller = screenSharingController()
        if (controller == null || (actions and action) == 0) {
            return false
        }
        when (action) {
            ACTION_SET_MODE ->
                controller.setMode(params.screenSharingMode, params.whiteboardWidth, params.whiteboardHeight)
            ACTION_SET_PAINTER_MODE -> controller.setWhiteboardPainterMode(params.painterMode)
            ACTION_SET_PEN_COLOR -> controller.setWhiteboardPenColor(params.penColor)
            ACTION_SET_POINTER -> controller.setWhiteboardPointer(params.pointerX, params.pointerY)
            ACTION_CLEAR_DRAWING -> controller.clearWhiteboardDrawing(params.clearClientDrawingOnly)
            ACTION_REMOVE_ARROWS -> controller.removeWhiteboardArrows(params.removeClientArrowsOnly)
            else -> return false
        }
        return true
    }

    private fun addOwnerListeners(client: JniMeetingClient) {
        client.jniScreenSharingController.addListener(screenSharingListener)
        client.jniAttendeeController.addListener(attendeeListener)
    }

    /** The screen sharing of the current client while it is connected, else null. */
    private fun screenSharingController(): JniScreenSharingController? {
        val client = JniMeetingClient.Instance.get(-1)
        // Requires both a connected client and an initialized screen sharing controller; otherwise
        // every reader here sees null and falls back to its default.
        return if (client != null && client.state == JniMeetingClient.STATE_CONNECTED &&
            client.jniScreenSharingController.isInitialized) client.jniScreenSharingController else null
    }

    /** Painting needs the painter; clearing and removing need something on the whiteboard. */
    private fun update() {
        val controller = screenSharingController()
        // The STATE_* constants equal the MODE_* values, so the controller's mode is used as the
        // state directly; without a controller the state is STATE_NONE.
        val state = controller?.mode ?: STATE_NONE
        var actions = 0
        if (controller != null) {
            // The moderator or co-host role is read from the session controller of the same client
            // that this screen sharing controller belongs to.
            val session = controller.jniClient.jniSessionController
            if (session.isModerator || session.isCoHost) {
                actions = actions or ACTION_SET_MODE
            }
            if (controller.isWhiteboardPainterAvailable) {
                actions = actions or ACTION_SET_PAINTER_MODE or ACTION_SET_PEN_COLOR or ACTION_SET_POINTER
                // Worked example for a non-host with the painter available, two drawings and no
                // arrows: 2 or 4 or 8 or 16 gives 30; a moderator also gets ACTION_SET_MODE,
                // giving 31.
                if (controller.whiteboardDrawingsCount > 0) {
                    actions = actions or ACTION_CLEAR_DRAWING
                }
                if (controller.whiteboardArrowsCount > 0) {
                    actions = actions or ACTION_REMOVE_ARROWS
                }
            }
        }
        val values = listOf(isWhiteboardCollaborationEnabled, isWhiteboardPainterAvailable, whiteboardPainterMode, whiteboardPenColor, prompt)
        // List equality compares element by element; the first update compares against the empty
        // list, so it always reports a change.
        val changed = values != shownValues
        shownValues = values
        setStateAndActions(state, actions, changed)
    }
}
