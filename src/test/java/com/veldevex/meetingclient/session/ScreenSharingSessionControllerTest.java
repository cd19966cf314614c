/*
 * Tests the screen-sharing controller's whiteboard. A client joining with a moderator PIN may set
 * the mode and, once the whiteboard is shared, paint on it. Moved to the speaker role, it loses
 * every action until whiteboard collaboration is enabled for meeting 1234, which restores the
 * painting actions but not mode setting. The perform helper builds ActionParams from one mode and
 * one coordinate, then idles the looper.
 */
package com.veldevex.meetingclient.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telvovia.meetingclient.jni.JniApi;
import com.telvovia.meetingclient.jni.JniMeetingClient;
import com.telvovia.meetingclient.jni.JniMeetingParams;
import com.telvovia.meetingclient.stubs.MeetingModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenSharingSessionControllerTest extends MeetingTestBase {
    /**
     * The three painting actions, offered together.
     */
    private static final int PAINT = ScreenSharingSessionController.ACTION_SET_PAINTER_MODE
            | ScreenSharingSessionController.ACTION_SET_PEN_COLOR | ScreenSharingSessionController.ACTION_SET_POINTER;

    private final ScreenSharingSessionController mController = new ScreenSharingSessionController() {
        @Override
        public void onStateUpdated() {
            mUpdates++;
        }
    };

    private Object perform(final int action, final int mode, final int x, final boolean clientOnly) {
        // The mode fills both mode slots and x fills both coordinates, with an 800 by 600 size and
        // a fixed color. clientOnly fills the last two flags.
        final Object result = mController.performAction(action,
                new ScreenSharingSessionController.ActionParams(mode, 800, 600, mode, 0xFF0000FF, x, x, clientOnly, clientOnly));
        idle();
        return result;
    }

    @Test
    public void hostSharesWhiteboardAndPaintsWhileRoleOrCollaborationAllows() {
        start(mController);
        final int started = mUpdates;
        // The moderator PIN is what allows sharing in the steps below.
        final JniMeetingClient client = join(new JniMeetingParams.Builder().setAttendeeName("Ann").setModeratorPin("99"));
        // the join's state is sent once
        assertEquals(started + 1, mUpdates);
        assertEquals(ScreenSharingSessionController.ACTION_SET_MODE, mController.getActions());
        // Pointing before any sharing mode is set is refused.
        assertEquals(false, perform(ScreenSharingSessionController.ACTION_SET_POINTER, 0, 10, false));

        final int updates = mUpdates;
        // Whiteboard mode is requested by passing STATE_WHITEBOARD as the mode; the test checks
        // only that updates grew.
        assertEquals(true, perform(ScreenSharingSessionController.ACTION_SET_MODE, ScreenSharingSessionController.STATE_WHITEBOARD, 0, false));
        assertTrue(mUpdates > updates);
        assertTrue(mController.isWhiteboardModeActive());
        assertTrue(mController.isWhiteboardPainterAvailable());
        // The prompt is built from the attendee name given at the join.
        assertEquals("Ann is sharing the whiteboard", mController.getPrompt());
        assertEquals(ScreenSharingSessionController.ACTION_SET_MODE | PAINT, mController.getActions());

        // A pen point, then an arrow: each makes its removal possible; removing takes it back.
        perform(ScreenSharingSessionController.ACTION_SET_POINTER, 0, 10, false);
        // Switching to arrow mode before the second point makes that point an arrow.
        perform(ScreenSharingSessionController.ACTION_SET_PAINTER_MODE, JniApi.WHITEBOARD_PAINTER_MODE_ARROW, 0, false);
        perform(ScreenSharingSessionController.ACTION_SET_POINTER, 0, 20, false);
        assertEquals(JniApi.WHITEBOARD_PAINTER_MODE_ARROW, mController.getWhiteboardPainterMode());
        // Each drawing adds its removal action: clear drawing for the pen point and remove arrows
        // for the arrow.
        assertEquals(ScreenSharingSessionController.ACTION_SET_MODE | PAINT | ScreenSharingSessionController.ACTION_CLEAR_DRAWING
                | ScreenSharingSessionController.ACTION_REMOVE_ARROWS, mController.getActions());
        // Arrows are removed with both flags true and the drawing is cleared with them false;
        // afterwards only mode and painting remain.
        perform(ScreenSharingSessionController.ACTION_REMOVE_ARROWS, 0, 0, true);
        perform(ScreenSharingSessionController.ACTION_CLEAR_DRAWING, 0, 0, false);
        assertEquals(ScreenSharingSessionController.ACTION_SET_MODE | PAINT, mController.getActions());

        // Made a speaker, the client may neither share nor paint until collaboration is on.
        MeetingModel.setRole(client.getJniSessionController().getClientSessionId(), JniApi.ROLE_TYPE_SPEAKER, 0);
        idle();
        // As a speaker the client has no actions and painting is unavailable.
        assertEquals(0, mController.getActions());
        assertFalse(mController.isWhiteboardPainterAvailable());
        MeetingModel.setWhiteboardCollaboration("1234", true);
        idle();
        assertTrue(mController.isWhiteboardCollaborationEnabled());
        // Collaboration restores the painting actions but not mode setting.
        assertEquals(PAINT, mController.getActions());
    }
}
