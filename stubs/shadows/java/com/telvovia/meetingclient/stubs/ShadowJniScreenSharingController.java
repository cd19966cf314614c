/*
 * Stand-in: the native screen sharing and whiteboard, over the in-memory MeetingModel, which
 * keeps the meeting's whiteboard (who drew what, arrows); commands outside a meeting are dropped.
 */
package com.telvovia.meetingclient.stubs;

import com.telvovia.meetingclient.jni.JniScreenSharingController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(JniScreenSharingController.class)
public class ShadowJniScreenSharingController {

    @Implementation
    protected void jniSetMode(final long objectPtr, final int mode, final int whiteboardWidth, final int whiteboardHeight) {
        final MeetingModel.Party party = MeetingModel.joinedParty(objectPtr);
        if (party != null) {
            MeetingModel.setScreenSharingMode(party, mode, whiteboardWidth, whiteboardHeight);
        }
    }

    @Implementation
    protected void jniSetWhiteboardPainterMode(final long objectPtr, final int painterMode) {
        final MeetingModel.Party party = MeetingModel.joinedParty(objectPtr);
        if (party != null) {
            MeetingModel.setPainter(party, painterMode, null);
        }
    }

    @Implementation
    protected void jniSetWhiteboardPenColor(final long objectPtr, final int penColor) {
        final MeetingModel.Party party = MeetingModel.joinedParty(objectPtr);
        if (party != null) {
            MeetingModel.setPainter(party, null, penColor);
        }
    }

    @Implementation
    protected void jniSetWhiteboardPointer(final long objectPtr, final int x, final int y) {
        final MeetingModel.Party party = MeetingModel.joinedParty(objectPtr);
        if (party != null) {
            MeetingModel.setWhiteboardPointer(party, x, y);
        }
    }

    @Implementation
    protected void jniClearWhiteboardDrawing(final long objectPtr, final boolean clientDrawingOnly) {
        final MeetingModel.Party party = MeetingModel.joinedParty(objectPtr);
        if (party != null) {
            MeetingModel.clearWhiteboard(party, false, clientDrawingOnly);
        }
    }

    @Implementation
    protected void jniRemoveWhiteboardArrows(final long objectPtr, final boolean clientArrowsOnly) {
        final MeetingModel.Party party = MeetingModel.joinedParty(objectPtr);
        if (party != null) {
            MeetingModel.clearWhiteboard(party, true, clientArrowsOnly);
        }
    }
}
