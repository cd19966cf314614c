/*
 * Mirrors CastManager's route state as STATE_* and offers a single action, stopping the cast.
 * Route updates and selected-route updates both rerun update(), which derives the state and the
 * action mask. performAction checks that mask before acting. initialize() registers the listener
 * and takes a first reading, and destroy() unregisters it.
 */
package com.veldevex.meetingclient.session

import com.telvovia.commonlib.cast.CastManager

/**
 * Casting over CastManager: whether cast routes are available, connecting or casting, and stop
 * casting. Without the cast framework CastManager stays uninitialised: STATE_UNAVAILABLE.
 */
open class CastSessionController : SessionController() {
    companion object {
        const val STATE_UNAVAILABLE = 0
        const val STATE_NO_ROUTES = 1
        const val STATE_ROUTES_AVAILABLE = 2
        const val STATE_CONNECTING = 3
        const val STATE_CASTING = 4

        const val ACTION_STOP_CASTING = 1
    }

    private val castListener = object : CastManager.ListenerImpl() {
        override fun onRoutesUpdated() {
            update()
        }

        override fun onSelectedRouteUpdated() {
            update()
        }
    }

    override fun initialize() {
        CastManager.getInstance().addListener(castListener)
        update()
    }

    override fun destroy() {
        CastManager.getInstance().removeListener(castListener)
    }

    fun performAction(action: Int): Any? {
        if ((actions and action) == 0) {
            return false
        }
        when (action) {
            // Stopping is done by selecting the default route.
            ACTION_STOP_CASTING -> CastManager.getInstance().selectDefaultRoute()
            else -> return false
        }
        return true
    }

    private fun update() {
        val castManager = CastManager.getInstance()
        // Checked in order: an uninitialised manager wins over everything, and connecting is
        // tested before casting, so a manager reporting both reads STATE_CONNECTING.
        val state = when {
            !castManager.isInitialized -> STATE_UNAVAILABLE
            CastManager.Utils.isConnecting() -> STATE_CONNECTING
            CastManager.Utils.isCasting() -> STATE_CASTING
            castManager.isRouteAvailable -> STATE_ROUTES_AVAILABLE
            else -> STATE_NO_ROUTES
        }
        // Stop is offered only while connecting or casting. In STATE_ROUTES_AVAILABLE, for
        // example, the mask is 0 and performAction returns false.
        setStateAndActions(
            state,
            if (state == STATE_CONNECTING || state == STATE_CASTING) ACTION_STOP_CASTING else 0
        )
    }
}
