package com.veldevex.meetingclient.session;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;

import com.telvovia.meetingclient.jni.JniMeetingClient;
import com.telvovia.meetingclient.jni.JniMeetingParams;
import com.telvovia.meetingclient.stubs.MeetingModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CameraSessionControllerTest {
    private int mUpdates = 0;
    private final CameraSessionController mController = new CameraSessionController() {
        @Override
        public void onStateUpdated() { mUpdates++; }
    };

    @Before
    public void setUp() {
        MeetingModel.reset();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
    }

    @After
    public void tearDown() {
        mController.destroy();
        JniMeetingClient.Instance.destroy();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void captureStartsOnceTheCameraIsGranted() {
        ReflectionHelpers.setStaticField(Build.class, "MODEL", "Pixel 6");
        mController.initialize();
        final CameraSessionController.ActionParams none = new CameraSessionController.ActionParams(0, "", false);
        assertEquals(CameraSessionController.STATE_UNAVAILABLE, mController.getState());
        assertEquals(false, mController.performAction(CameraSessionController.ACTION_START_CAPTURE, none));

        JniMeetingClient.Instance.create(JniMeetingClient.TYPE_WEB_MEETING)
                .connect(new JniMeetingParams.Builder().setAccessCode("1234").setAttendeeName("Ann").build());
        idle();
        assertEquals(CameraSessionController.STATE_INACTIVE, mController.getState());
        // refused: nothing starts
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        assertEquals(true, mController.performAction(CameraSessionController.ACTION_START_CAPTURE, none));
        idle();
        assertEquals(CameraSessionController.STATE_INACTIVE, mController.getState());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        final int updates = mUpdates;
        assertEquals(true, mController.performAction(CameraSessionController.ACTION_START_CAPTURE, none));
        idle();
        assertEquals(CameraSessionController.STATE_CAPTURING, mController.getState());
        assertEquals(CameraSessionController.ACTION_STOP_CAPTURE | CameraSessionController.ACTION_SET_VIRTUAL_BACKGROUND,
                mController.getActions());
        assertEquals(updates + 1, mUpdates);

        // an image needs its file
        assertEquals(false, mController.performAction(CameraSessionController.ACTION_SET_VIRTUAL_BACKGROUND,
                new CameraSessionController.ActionParams(CameraSessionController.VIRTUAL_BACKGROUND_IMAGE, "", true)));
        assertEquals(true, mController.performAction(CameraSessionController.ACTION_SET_VIRTUAL_BACKGROUND,
                new CameraSessionController.ActionParams(CameraSessionController.VIRTUAL_BACKGROUND_IMAGE, "beach.jpg", true)));
    }
}
