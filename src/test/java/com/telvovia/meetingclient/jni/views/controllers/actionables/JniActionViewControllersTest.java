/*
 * Drives the camera, lock-video and switch-camera action controllers against a TestView that
 * records what they push back, namely each failure code and the latest encoded compound state.
 * Tests build the Robolectric environment through shadows (camera feature, camera permission, fake
 * camera devices), join a web meeting through JniMeetingClient, attach a controller and call
 * performAction. They then idle the main looper before checking the video state flags,
 * CameraManager activity and the view's compound state. setUp resets the MeetingModel stub, and
 * tearDown destroys the client, closes the camera and clears the permissions activity, idling last
 * so that teardown work finishes before the next test begins.
 */
package com.telvovia.meetingclient.jni.views.controllers.actionables;

import static com.telvovia.meetingclient.jni.views.controllers.actionables.CompoundState.encodeCompoundState;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.os.Looper;
import android.view.View;

import com.telvovia.commonlib.camera.CameraManager;
import com.telvovia.commonlib.permissions.PermissionsController;
import com.telvovia.meetingclient.jni.JniMeetingClient;
import com.telvovia.meetingclient.jni.JniMeetingParams;
import com.telvovia.meetingclient.jni.JniVideoController;
import com.telvovia.meetingclient.stubs.MeetingModel;
import com.veldevex.meetingclient.ui.activities.FlutterActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class JniActionViewControllersTest {

    /**
     * Stands in for a real action view: failures are appended in arrival order, while only the
     * most recent compound state is kept, with -1 meaning none has been pushed yet.
     */
    static class TestView extends View implements JniActionView {
        final List<Integer> mFailures = new ArrayList<>();
        int mCompoundState = -1;

        TestView() {
            super(RuntimeEnvironment.getApplication());
        }

        @Override
        public void onJniActionFailed(final int error) { mFailures.add(error); }
        @Override
        public void onJniActionCompoundStateChanged(final int compoundState) { mCompoundState = compoundState; }
    }

    private final TestView mView = new TestView();

    @Before
    public void setUp() {
        MeetingModel.reset();
        // Only marks the camera feature as present; the camera devices themselves are added per
        // test through addCameras, and one test adds none at all.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
    }

    @After
    public void tearDown() {
        JniMeetingClient.Instance.destroy();
        CameraManager.getInstance().closeCamera();
        PermissionsController.getInstance().setActivity(null);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Registers one fake camera per facing value, using the facing number as a string for its id,
     * so each call should pass distinct facings.
     */
    private static void addCameras(final int... facings) {
        final Context context = RuntimeEnvironment.getApplication();
        for (final int facing : facings) {
            final CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
            shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing);
            shadowOf((android.hardware.camera2.CameraManager) context.getSystemService(Context.CAMERA_SERVICE)).addCamera("" + facing, characteristics);
        }
    }

    /**
     * Creates a web meeting client, connects it with a fixed access code and name, and idles so
     * that the connect has finished before the video controller is returned; tearDown destroys the
     * client again.
     */
    private static JniVideoController join() {
        final JniMeetingClient client = JniMeetingClient.Instance.create(JniMeetingClient.TYPE_WEB_MEETING);
        client.connect(new JniMeetingParams.Builder().setAccessCode("1234").setAttendeeName("Ann").build());
        idle();
        return client.getJniVideoController();
    }

    /**
     * Capture is read as a single bit of the controller's state flags.
     */
    private static boolean isCapturing(final JniVideoController video) {
        return (video.getStateFlags() & JniVideoController.STATE_FLAG_CAPTURING) != 0;
    }

    @Test
    public void cameraToggleWithPermissionStartsCaptureAndNextTapStopsIt() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        addCameras(CameraCharacteristics.LENS_FACING_FRONT);
        final JniCameraActionViewController controller = new JniCameraActionViewController(mView);
        // A controller constructed before any meeting exists pushes (0, 0) at once; after joining
        // and attaching it pushes (0, 3).
        assertEquals(encodeCompoundState(0, 0), mView.mCompoundState);
        final JniVideoController video = join();
        controller.onViewAttachedToWindow();
        assertEquals(encodeCompoundState(0, 3), mView.mCompoundState);

        // The tap updates the view synchronously to (0, 1) before any looper work runs; only after
        // idle do capture and the camera start, and the state becomes (1, 3).
        controller.performAction();
        assertEquals(encodeCompoundState(0, 1), mView.mCompoundState);
        idle();
        assertTrue(isCapturing(video));
        assertTrue(CameraManager.Utils.isActive());
        assertEquals(encodeCompoundState(1, 3), mView.mCompoundState);

        // A second tap reverses both capture and camera, and the view returns to the (0, 3) it
        // showed before the first tap.
        controller.performAction();
        idle();
        assertFalse(isCapturing(video));
        assertFalse(CameraManager.Utils.isActive());
        assertEquals(encodeCompoundState(0, 3), mView.mCompoundState);
    }

    @Test
    public void deniedCameraPermissionChangesNothing() {
        addCameras(CameraCharacteristics.LENS_FACING_FRONT);
        // No camera permission is granted here, and a real activity is built so that the request
        // made by performAction lands on it and can be read back from its shadow.
        final FlutterActivity activity = Robolectric.buildActivity(FlutterActivity.class).setup().get();
        final JniVideoController video = join();
        final JniCameraActionViewController controller = new JniCameraActionViewController(mView);
        controller.onViewAttachedToWindow();

        controller.performAction();
        final ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(asList(Manifest.permission.CAMERA), asList(request.requestedPermissions));
        // Answering the request as denied must leave capture and the camera off, with the view
        // still at (0, 3).
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        idle();
        assertFalse(isCapturing(video));
        assertFalse(CameraManager.Utils.isActive());
        assertEquals(encodeCompoundState(0, 3), mView.mCompoundState);
    }

    @Test
    public void blockedVideoStatesReportTheirErrors() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // This test grants the permission but adds no cameras, so the failures come from the
        // meeting's video state alone.
        final JniVideoController video = join();
        final JniCameraActionViewController controller = new JniCameraActionViewController(mView);
        controller.onViewAttachedToWindow();
        // Each state is pushed into the video controller through its private jniOnStateChanged
        // callback, as the engine would do. Each one turns the view to (0, 0), and the following
        // tap records one failure: state 2 gives 1, 3 gives 2 and 4 gives 0.
        for (final int state : new int[] {2, 3, 4}) {
            // the engine reports the meeting's video state
            ReflectionHelpers.callInstanceMethod(video, "jniOnStateChanged",
                    ClassParameter.from(int.class, state), ClassParameter.from(int.class, 0));
            idle();
            assertEquals(encodeCompoundState(0, 0), mView.mCompoundState);
            controller.performAction();
        }
        assertEquals(asList(1, 2, 0), mView.mFailures);
        assertFalse(isCapturing(video));
    }

    @Test
    public void lockTogglesTheStreamLockInStateOneOnly() {
        // Capture is started directly on the video controller, with no permission or camera set
        // up, so that the lock controller starts from (0, 3).
        final JniVideoController video = join();
        video.startCapture();
        idle();
        final JniLockVideoActionViewController controller = new JniLockVideoActionViewController(mView);
        controller.onViewAttachedToWindow();
        assertEquals(encodeCompoundState(0, 3), mView.mCompoundState);
        // The first tap locks stream 1 and shows (1, 3); the second tap unlocks it again.
        controller.performAction();
        idle();
        assertTrue(video.isStreamLocked(1));
        assertEquals(encodeCompoundState(1, 3), mView.mCompoundState);
        controller.performAction();
        idle();
        assertFalse(video.isStreamLocked(1));

        // Once video state 4 has been pushed, a tap no longer locks the stream, and the view drops
        // to (0, 0).
        ReflectionHelpers.callInstanceMethod(video, "jniOnStateChanged",
                ClassParameter.from(int.class, 4), ClassParameter.from(int.class, 0));
        idle();
        controller.performAction();
        idle();
        assertFalse(video.isStreamLocked(1));
        assertEquals(encodeCompoundState(0, 0), mView.mCompoundState);
    }

    @Test
    public void switchCameraFlipsTheFacingWithTwoCamerasOnly() {
        // With only a front camera the switch controller shows (0, 0) even before attaching.
        // Adding a back camera and attaching gives (0, 1), and opening the camera gives (0, 3).
        addCameras(CameraCharacteristics.LENS_FACING_FRONT);
        final JniSwitchCameraActionViewController controller = new JniSwitchCameraActionViewController(mView);
        assertEquals(encodeCompoundState(0, 0), mView.mCompoundState);

        addCameras(CameraCharacteristics.LENS_FACING_BACK);
        // A one-element array lets the anonymous listener hand the latest camera state flags back
        // to the test.
        final int[] flags = {0};
        final CameraManager.StateListener listener = new CameraManager.StateListenerImpl() {
            @Override
            public void onStateChanged(final int state, final int stateFlags) { flags[0] = stateFlags; }
        };
        CameraManager.getInstance().addStateListener(listener);
        controller.onViewAttachedToWindow();
        assertEquals(encodeCompoundState(0, 1), mView.mCompoundState);
        CameraManager.getInstance().openCamera();
        idle();
        assertEquals(encodeCompoundState(0, 3), mView.mCompoundState);
        // Only the front-facing bit is kept, so that the later comparison ignores the other flags.
        final int facing = flags[0] & CameraManager.FLAG_FACING_FRONT;

        // The tap shows (0, 1) straight away; after idle the front bit has flipped, the camera is
        // still active, and the view is back at (0, 3).
        controller.performAction();
        assertEquals(encodeCompoundState(0, 1), mView.mCompoundState);
        idle();
        assertNotEquals(facing, flags[0] & CameraManager.FLAG_FACING_FRONT);
        assertTrue(CameraManager.Utils.isActive());
        assertEquals(encodeCompoundState(0, 3), mView.mCompoundState);
    }
}
