package com.veldevex.meetingclient.session

/**
 * Base of the session controllers that the session channel bridges to Dart: a state, and the
 * actions that can be done now as a bit mask.
 */
open class SessionController {
    var state: Int = 0
        private set

    var actions: Int = 0
        private set

    open fun initialize() {}

    open fun destroy() {}

    open fun onStateUpdated() {}

    /**
     * Sets both; calls onStateUpdated() when either changed, or when changed tells that another
     * value the controller exposes did.
     */
    protected fun setStateAndActions(state: Int, actions: Int, changed: Boolean = false) {
        if (changed || this.state != state || this.actions != actions) {
            this.state = state
            this.actions = actions
            onStateUpdated()
        }
    }
}
