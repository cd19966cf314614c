/*
 * Checks that SpeakerSessionController, with no meeting joined, turns the Android speakerphone on
 * through AudioManager and afterwards offers only turning it off.
 */
package com.veldevex.meetingclient.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SpeakerSessionControllerTest {
    private int mUpdates = 0;
    private final SpeakerSessionController mController = new SpeakerSessionController() {
        @Override
        public void onStateUpdated() { mUpdates++; }
    };

    @Test
    public void speakerIsTurnedOnOnlyWhenOff() {
        mController.initialize();
        assertEquals(SpeakerSessionController.STATE_OFF, mController.getState());
        // Off is not offered while the speaker is off, so it is refused.
        assertEquals(false, mController.performAction(SpeakerSessionController.ACTION_SPEAKER_OFF));
        // Any updates that initialize caused become the baseline, so only the update from turning
        // the speaker on is counted.
        final int updates = mUpdates;

        assertEquals(true, mController.performAction(SpeakerSessionController.ACTION_SPEAKER_ON));
        // Robolectric's AudioManager keeps the speakerphone flag, so the controller's effect can
        // be read back here.
        final AudioManager audioManager = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        assertTrue(audioManager.isSpeakerphoneOn());
        assertEquals(SpeakerSessionController.STATE_ON, mController.getState());
        assertEquals(SpeakerSessionController.ACTION_SPEAKER_OFF, mController.getActions());
        assertEquals(updates + 1, mUpdates);
    }
}
