/*
 * Tests the broadcast controller by recording each state it reports in mStates, so the exact order
 * of states after a step can be compared as a list. The perform helper wraps each action in
 * ActionParams with the fixed URL, a true flag, a password and a position. It then idles the main
 * looper so callbacks land before the assertions. The test registers a password-protected
 * broadcast of length 600 in the model and joins. It then plays with a wrong and then the right
 * password, pauses after 30 time units and seeks to 100.
 */
package com.veldevex.meetingclient.session;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import com.telvovia.meetingclient.jni.JniMeetingParams;
import com.telvovia.meetingclient.stubs.MeetingModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BroadcastSessionControllerTest extends MeetingTestBase {
    private static final String URL = "https://media.example.org/talk";

    /**
     * States in the order onStateUpdated reported them; cleared before each step whose sequence is
     * checked.
     */
    private final List<Integer> mStates = new ArrayList<>();
    private final BroadcastSessionController mController = new BroadcastSessionController() {
        @Override
        public void onStateUpdated() {
            mStates.add(getState());
        }
    };

    private Object perform(final int action, final String password, final int position) {
        final Object result = mController.performAction(action, new BroadcastSessionController.ActionParams(URL, true, password, position));
        idle();
        return result;
    }

    @Test
    public void heldBroadcastIsPlayedPausedAndSought() {
        start(mController);
        // Drops what start() reported, so the next check sees only the join's state.
        mStates.clear();
        MeetingModel.addBroadcast(URL, "secret", 600);
        join(new JniMeetingParams.Builder().setAttendeeName("Ann"));
        assertEquals(BroadcastSessionController.ACTION_PLAY, mController.getActions());
        // the join's state is sent once
        assertEquals(asList(BroadcastSessionController.STATE_IDLE), mStates);
        mStates.clear();

        // Pausing while idle returns false and reports no state at all.
        assertEquals(false, perform(BroadcastSessionController.ACTION_PAUSE, "", 0));
        assertEquals(asList(), mStates);

        // A wrong password is still accepted as a request (true) and ends in a single error state.
        assertEquals(true, perform(BroadcastSessionController.ACTION_PLAY, "wrong", 0));
        assertEquals(asList(BroadcastSessionController.STATE_ERROR), mStates);

        mStates.clear();
        // With the right password the states run preparing, then playing.
        perform(BroadcastSessionController.ACTION_PLAY, "secret", 0);
        assertEquals(asList(BroadcastSessionController.STATE_PREPARING, BroadcastSessionController.STATE_PLAYING), mStates);
        // The broadcast URL is reported as the screen-sharing source while the audio URL stays
        // empty.
        assertEquals(URL, mController.getScreenSharingUrl());
        assertEquals("", mController.getAudioUrl());
        assertEquals(600, mController.getDuration());

        // Advances the model clock by 30, so the position read after pausing is 30.
        MeetingModel.passTime(30);
        idle();
        perform(BroadcastSessionController.ACTION_PAUSE, "", 0);
        assertEquals(BroadcastSessionController.STATE_PAUSED, mController.getState());
        assertEquals(30, mController.getPosition());
        // Paused, the controller offers play and seek together.
        assertEquals(BroadcastSessionController.ACTION_PLAY | BroadcastSessionController.ACTION_SEEK, mController.getActions());

        mStates.clear();
        // A seek while paused passes through seeking and settles back in paused at position 100.
        perform(BroadcastSessionController.ACTION_SEEK, "", 100);
        assertEquals(asList(BroadcastSessionController.STATE_SEEKING, BroadcastSessionController.STATE_PAUSED), mStates);
        assertEquals(100, mController.getPosition());
    }
}
