/*
 * Reads the platform speakerphone flag into a state and allows only the opposite switch as the
 * action: while on, only ACTION_SPEAKER_OFF is allowed, and while off only ACTION_SPEAKER_ON.
 * performAction rejects any action not currently allowed, sets the flag, then reads it back
 * through update().
 */
package com.veldevex.meetingclient.session

import android.content.Context
import android.media.AudioManager
import com.telvovia.commonlib.application.Application

/**
 * The loudspeaker, over the platform AudioManager: on or off.
 */
open class SpeakerSessionController : SessionController() {
    companion object {
        const val STATE_OFF = 0
        const val STATE_ON = 1

        const val ACTION_SPEAKER_ON = 1
        const val ACTION_SPEAKER_OFF = 2
    }

    private val audioManager: AudioManager
        get() = Application.getInstance().getSystemService(Context.AUDIO_SERVICE) as AudioManager

    override fun initialize() {
        update()
    }

    @Suppress("DEPRECATION")
    fun performAction(action: Int): Any? {
        // Asking for the action already in effect, such as ON while the speaker is on, fails here
        // because update() allowed only the other one.
        if ((actions and action) == 0) {
            return false
        }
        when (action) {
            ACTION_SPEAKER_ON -> audioManager.isSpeakerphoneOn = true
            ACTION_SPEAKER_OFF -> audioManager.isSpeakerphoneOn = false
            else -> return false
        }
        update()
        return true
    }

    @Suppress("DEPRECATION")
    private fun update() {
        val isOn = audioManager.isSpeakerphoneOn
        setStateAndActions(
            if (isOn) STATE_ON else STATE_OFF,
            if (isOn) ACTION_SPEAKER_OFF else ACTION_SPEAKER_ON
        )
    }
}
