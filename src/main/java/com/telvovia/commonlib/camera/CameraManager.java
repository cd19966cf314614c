/*
 * Keeps one camera2 device in line with the wanted state. openCamera, closeCamera and toggleFacing
 * only set flags and call settle. settle compares the wanted camera id with the open device's id
 * and issues at most one open or close, and mIsBusy holds back further steps until the device
 * reports. Device callbacks arrive on a main-looper handler, clear the busy flag and call settle
 * again, so a facing change while open runs as a close followed by an open. Every settle ends by
 * sending state and flags to the weakly held listeners.
 */
package com.telvovia.commonlib.camera;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.os.Handler;
import android.os.Looper;

import com.telvovia.commonlib.application.Application;
import com.telvovia.commonlib.utils.Listeners;
import com.telvovia.commonlib.utils.Log;
import com.telvovia.commonlib.utils.TextUtils;

import java.lang.ref.WeakReference;

/**
 * The device camera, over android.hardware.camera2. The camera is active from openCamera() until
 * closeCamera(), and busy while the device has not yet reported an open or close; the device is
 * brought in line with what was asked (open or closed, facing) each time it reports back.
 */
public class CameraManager {

    private static final Log.Logger LOGGER = new Log.Logger(CameraManager.class);

    public static final int STATE_INACTIVE = 0;
    public static final int STATE_ACTIVE = 1;

    /**
     * Flags passed with the state.
     */
    public static final int FLAG_BUSY = 1;
    /**
     * Bits ORed into the flags. For example, an active camera that is still opening with front
     * facing wanted gives state 1 and flags 1 | 2 = 3.
     */
    public static final int FLAG_FACING_FRONT = 2;

    /**
     * Listeners are held weakly, so a caller must keep its own strong reference or it stops
     * getting calls.
     */
    public interface StateListener {
        void onStateChanged(int state, int flags);
    }

    public static class StateListenerImpl implements StateListener {
        @Override
        public void onStateChanged(final int state, final int flags) {}
    }

    /**
     * isActive reports the wanted state, not whether a device is open; isBusy tells the two apart.
     */
    public static class Utils {
        public static boolean isActive() {
            return getInstance().mIsActive;
        }

        public static boolean isBusy() {
            return getInstance().mIsBusy;
        }

        public static boolean isFrontFacing() {
            return getInstance().mIsFrontFacing;
        }
    }

    private static CameraManager sInstance = null;

    /**
     * Created on first use; the lock covers only that creation.
     */
    public static synchronized CameraManager getInstance() {
        if (sInstance == null) {
            sInstance = new CameraManager();
        }
        return sInstance;
    }

    private final Listeners<WeakReference<StateListener>> mStateListeners = new Listeners<>();
    /**
     * camera2 delivers mDeviceCallback on this handler, so device reports run on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mIsActive = false;
    /**
     * True from the moment an open or close is issued until the device reports it.
     */
    private boolean mIsBusy = false;
    private boolean mIsFrontFacing = true;
    /**
     * The open device and its camera id; null while none is open.
     */
    private CameraDevice mDevice = null;
    private String mDeviceCameraId = null;

    private final CameraDevice.StateCallback mDeviceCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(final CameraDevice device) {
            // settle may close the device at once. For example, if closeCamera ran while the open
            // was pending, the wanted id is now null, so settle closes this device.
            mDevice = device;
            mDeviceCameraId = device.getId();
            mIsBusy = false;
            settle();
        }

        @Override
        public void onClosed(final CameraDevice device) {
            // settle may now open the camera of the other facing when a toggle happened while the
            // device was open.
            mDevice = null;
            mDeviceCameraId = null;
            mIsBusy = false;
            settle();
        }

        @Override
        public void onDisconnected(final CameraDevice device) {
            LOGGER.e("Camera disconnected");
            // Clearing mIsActive before close means the settle run from onClosed leaves the camera
            // closed instead of reopening it.
            mIsActive = false;
            device.close();
        }

        @Override
        public void onError(final CameraDevice device, final int error) {
            LOGGER.e("Camera error: " + error);
            // Takes the same path as a disconnect: marked inactive, then closed, with onClosed
            // settling.
            mIsActive = false;
            device.close();
        }
    };

    private CameraManager() {
    }

    public void addStateListener(final StateListener listener) {
        Listeners.addWeakListener(listener, mStateListeners);
    }

    public void removeStateListener(final StateListener listener) {
        Listeners.removeWeakListener(listener, mStateListeners);
    }

    public int getCamerasCount() {
        try {
            // Counts every camera id the system lists, whatever its facing; 0 when listing fails.
            return getSystemCameraManager().getCameraIdList().length;
        } catch (CameraAccessException e) {
            LOGGER.e("Failed to list cameras", e);
            return 0;
        }
    }

    /**
     * Uses the other facing: at once when the camera is active, else at the next open.
     */
    public void toggleFacing() {
        mIsFrontFacing = !mIsFrontFacing;
        // When inactive, settle finds no device and no wanted id, so it only notifies, and
        // listeners see FLAG_FACING_FRONT flip.
        settle();
    }

    public void openCamera() {
        mIsActive = true;
        settle();
    }

    public void closeCamera() {
        mIsActive = false;
        settle();
    }

    /**
     * Unless a device report is pending: opens the camera of the wanted facing when it should be
     * active, closes the device when it should not be, or when the other facing is wanted.
     */
    private void settle() {
        // While a report is pending nothing is issued; the callback calls settle again once it
        // arrives.
        if (!mIsBusy) {
            // null when the camera should be inactive or when no camera exists.
            final String cameraId = mIsActive ? findCameraId() : null;
            // A null wanted id also differs from an open device's id. For example, if the front
            // device "1" is open and the facing is toggled, the back id "0" differs, so this
            // branch closes the device, and onClosed's settle then opens "0".
            if (mDevice != null && !TextUtils.equals(cameraId, mDeviceCameraId)) {
                mIsBusy = true;
                mDevice.close();
            } else if (mDevice == null && cameraId != null) {
                try {
                    mIsBusy = true;
                    // camera2 throws SecurityException when the camera permission is not granted.
                    // Either failure clears busy and active, so listeners see an inactive camera.
                    getSystemCameraManager().openCamera(cameraId, mDeviceCallback, mHandler);
                } catch (CameraAccessException | SecurityException e) {
                    LOGGER.e("Failed to open camera " + cameraId, e);
                    mIsBusy = false;
                    mIsActive = false;
                }
            } else if (mDevice == null) {
                // Reached when the camera is wanted but no camera exists, or when it is already
                // inactive; the state reports inactive.
                mIsActive = false;
            }
        }
        // Runs even while busy, so listeners see FLAG_BUSY set and cleared.
        notifyStateChanged();
    }

    /**
     * The first camera of the wanted facing, else the first camera; null without cameras.
     */
    private String findCameraId() {
        final android.hardware.camera2.CameraManager manager = getSystemCameraManager();
        final int facing = mIsFrontFacing
                ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK;
        try {
            final String[] ids = manager.getCameraIdList();
            for (final String id : ids) {
                // LENS_FACING can be null; such a camera, like an external one, matches neither
                // facing.
                final Integer lensFacing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                if (lensFacing != null && lensFacing == facing) {
                    return id;
                }
            }
            // Falls back to the first listed camera when none has the wanted facing.
            return ids.length > 0 ? ids[0] : null;
        } catch (CameraAccessException e) {
            LOGGER.e("Failed to list cameras", e);
            return null;
        }
    }

    /**
     * Iterates a snapshot of the list and skips listeners that have been garbage-collected.
     */
    private void notifyStateChanged() {
        final int state = mIsActive ? STATE_ACTIVE : STATE_INACTIVE;
        final int flags = (mIsBusy ? FLAG_BUSY : 0) | (mIsFrontFacing ? FLAG_FACING_FRONT : 0);
        for (final WeakReference<StateListener> ref : mStateListeners) {
            final StateListener listener = ref.get();
            if (listener != null) {
                listener.onStateChanged(state, flags);
            }
        }
    }

    /**
     * Needs Application.onCreate to have run, since getInstance returns null before that.
     */
    private static android.hardware.camera2.CameraManager getSystemCameraManager() {
        return (android.hardware.camera2.CameraManager)
                Application.getInstance().getSystemService(Context.CAMERA_SERVICE);
    }
}
