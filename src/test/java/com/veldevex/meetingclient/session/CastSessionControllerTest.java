/*
 * Checks the cast controller while the cast manager is not initialized: the state is unavailable,
 * the action mask is empty and a stop is refused. It does not extend MeetingTestBase, so it
 * initializes and destroys the controller itself and joins no meeting.
 */
package com.veldevex.meetingclient.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.telvovia.commonlib.cast.CastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CastSessionControllerTest {

    @Test
    public void withoutPlayServicesCastIsUnavailableAndStopDoesNothing() {
        final CastSessionController controller = new CastSessionController();
        controller.initialize();
        assertFalse(CastManager.getInstance().isInitialized());
        assertEquals(CastSessionController.STATE_UNAVAILABLE, controller.getState());
        assertEquals(0, controller.getActions());
        assertEquals(false, controller.performAction(CastSessionController.ACTION_STOP_CASTING));
        controller.destroy();
    }
}
