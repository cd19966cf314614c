package com.veldevex.meetingclient.app

import androidx.work.Configuration

/**
 * The app's Application. It also configures WorkManager: library manifests are not merged into
 * this app's, so WorkManager's own start-up provider never runs and it asks the Application.
 */
class Application : com.telvovia.commonlib.application.Application(), Configuration.Provider {

    companion object {
        /** The running app: Kotlin does not reach the base class's Java static through this class. */
        fun getInstance(): com.telvovia.commonlib.application.Application =
            com.telvovia.commonlib.application.Application.getInstance()
    }

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
