package com.veldevex.meetingclient.ui.activities

import com.telvovia.commonlib.permissions.PermissionsController
import com.veldevex.meetingclient.channels.Channel
import com.veldevex.meetingclient.channels.SessionChannel
import io.flutter.embedding.engine.FlutterEngine

/**
 * The launcher activity. Creates the app's channels when Flutter configures its engine and
 * destroys them when the engine is cleaned up; while resumed, it asks the user for permissions on
 * PermissionsController's behalf and hands it the system's results.
 */
class FlutterActivity : io.flutter.embedding.android.FlutterActivity() {

    private val channels: List<Channel> = listOf(SessionChannel(this))

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        channels.forEach { it.initialize(flutterEngine) }
    }

    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
        channels.forEach { it.destroy() }
        super.cleanUpFlutterEngine(flutterEngine)
    }

    override fun onResume() {
        super.onResume()
        PermissionsController.getInstance().setActivity(this)
    }

    override fun onPause() {
        PermissionsController.getInstance().setActivity(null)
        super.onPause()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        PermissionsController.getInstance().onRequestPermissionsResult(requestCode, permissions)
    }
}
