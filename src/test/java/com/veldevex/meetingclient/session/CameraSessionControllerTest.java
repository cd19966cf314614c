/*
 * Tests that camera capture starts only once the meeting is joined and the CAMERA permission is
 * granted. The package manager is made to report a camera and Build.MODEL is set through
 * reflection before start(), so both are in place when the controller initializes. Start requests
 * go through performAction and take effect after idle(); a denied start leaves the state
 * unchanged. Once capturing, an image background is accepted only with a file name, and the model
 * records it for the client's session.
 */
package com.veldevex.meetingclient.session;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;

import com.telvovia.meetingclient.jni.JniMeetingClient;
import com.telvovia.meetingclient.jni.JniMeetingParams;
import com.telvovia.meetingclient.stubs.MeetingModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CameraSessionControllerTest extends MeetingTestBase {
    private final CameraSessionController mController = new CameraSessionController() {
        @Override
        public void onStateUpdated() { mUpdates++; }
    };

    @Test
    public void captureStartsOnceTheCameraIsGranted() {
        // Without this feature flag the package manager reports no camera at all.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        ReflectionHelpers.setStaticField(Build.class, "MODEL", "Pixel 6");
        start(mController);
        // Background type 0, an empty file and a false flag; start-capture calls are expected to
        // succeed with these.
        final CameraSessionController.ActionParams none = new CameraSessionController.ActionParams(0, "", false);
        // Before the join the camera is unavailable and capture is refused.
        assertEquals(CameraSessionController.STATE_UNAVAILABLE, mController.getState());
        assertEquals(false, mController.performAction(CameraSessionController.ACTION_START_CAPTURE, none));

        final JniMeetingClient client = join(new JniMeetingParams.Builder().setAttendeeName("Ann"));
        // Joining moves the camera to inactive.
        assertEquals(CameraSessionController.STATE_INACTIVE, mController.getState());
        // refused: nothing starts
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        // The denied start is still accepted (true); after idle() the state stays inactive.
        assertEquals(true, mController.performAction(CameraSessionController.ACTION_START_CAPTURE, none));
        idle();
        assertEquals(CameraSessionController.STATE_INACTIVE, mController.getState());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Once granted, a start gives exactly one state update and the capturing state.
        assertUpdates(1, () -> assertEquals(true, mController.performAction(CameraSessionController.ACTION_START_CAPTURE, none)));
        assertEquals(CameraSessionController.STATE_CAPTURING, mController.getState());
        // Capturing offers stop and virtual background; start-capture is no longer in the mask.
        assertEquals(CameraSessionController.ACTION_STOP_CAPTURE | CameraSessionController.ACTION_SET_VIRTUAL_BACKGROUND,
                mController.getActions());

        // an image needs its file
        assertEquals(false, mController.performAction(CameraSessionController.ACTION_SET_VIRTUAL_BACKGROUND,
                new CameraSessionController.ActionParams(CameraSessionController.VIRTUAL_BACKGROUND_IMAGE, "", true)));
        // With a file name the image background is accepted, and the model stores type, file and
        // flag under the client's session id.
        assertEquals(true, mController.performAction(CameraSessionController.ACTION_SET_VIRTUAL_BACKGROUND,
                new CameraSessionController.ActionParams(CameraSessionController.VIRTUAL_BACKGROUND_IMAGE, "beach.jpg", true)));
        assertEquals(asList(CameraSessionController.VIRTUAL_BACKGROUND_IMAGE, "beach.jpg", true),
                MeetingModel.virtualBackground(client.getJniSessionController().getClientSessionId()));
    }
}
