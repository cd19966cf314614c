/*
 * Tracks camera capture for the current meeting client and offers capture actions as a bit mask.
 * The video-controller, camera-manager and permissions listeners all rerun update(). update()
 * derives the state from the client's video controller, builds the action mask and refreshes
 * facing. performAction accepts only an action that is in the current mask. Starting capture only
 * requests the camera permission; capture begins in the permissions callback once the permission
 * is granted. initialize() registers the listeners and takes a first reading, and destroy()
 * unregisters them.
 */
package com.veldevex.meetingclient.session

import android.Manifest
import android.hardware.camera2.CameraCharacteristics
import android.os.Bundle
import com.telvovia.commonlib.application.Application
import com.telvovia.commonlib.camera.CameraManager
import com.telvovia.commonlib.permissions.PermissionsController
import com.telvovia.commonlib.utils.Hardware
import com.telvovia.commonlib.utils.Uuid
import com.telvovia.meetingclient.jni.JniMeetingClient
import com.telvovia.meetingclient.jni.JniVideoController
import com.veldevex.meetingclient.utils.VirtualBackgroundWhiteList

/**
 * The client's camera: capture through JniVideoController once PermissionsController reports the
 * camera granted, the facing through CameraManager, and the virtual background of the capture,
 * offered only on the phone models VirtualBackgroundWhiteList names.
 */
open class CameraSessionController : SessionController() {
    companion object {
        /** No meeting video for the client, or no camera. */
        const val STATE_UNAVAILABLE = 0
        const val STATE_INACTIVE = 1
        const val STATE_CAPTURING = 2

        const val ACTION_START_CAPTURE = 1
        const val ACTION_STOP_CAPTURE = 2
        const val ACTION_SWITCH_CAMERA = 4
        const val ACTION_SET_VIRTUAL_BACKGROUND = 8

        const val FACING_FRONT = CameraCharacteristics.LENS_FACING_FRONT
        const val FACING_BACK = CameraCharacteristics.LENS_FACING_BACK

        const val VIRTUAL_BACKGROUND_NONE = 0
        const val VIRTUAL_BACKGROUND_BLUR = 1
        /** An image: a file, or an asset bundled with the app. */
        const val VIRTUAL_BACKGROUND_IMAGE = 2

        /**
         * Generated once, when the companion is initialised. onPermissionsReviewed ignores any
         * review whose requestId differs, so answers to other components' permission requests
         * never start capture here.
         */
        private val PERMISSION_REQUEST_ID = Uuid.genAbsIntUuid()
    }

    /**
     * Only ACTION_SET_VIRTUAL_BACKGROUND reads these fields; the other actions ignore whatever
     * values are passed.
     */
    class ActionParams(
        val virtualBackgroundType: Int,
        val virtualBackgroundFile: String,
        val virtualBackgroundBundleAsset: Boolean
    )

    /**
     * Written only by update(), from CameraManager.Utils.isFrontFacing(); it reads front until the
     * first update.
     */
    var facing: Int = FACING_FRONT
        private set

    /**
     * Video and camera state changes carry nothing used here: both just rerun update(), which
     * reads everything afresh.
     */
    private val videoListener = object : JniVideoController.ListenerImpl() {
        override fun onStateChanged(state: Int, flags: Int) {
            update()
        }
    }

    private val cameraListener = object : CameraManager.StateListenerImpl() {
        override fun onStateChanged(state: Int, flags: Int) {
            update()
        }
    }

    // Capture starts only once the camera is granted; a refusal changes nothing.
    private val permissionsListener = object : PermissionsController.Listener {
        override fun onPermissionsReviewed(requestId: Int, args: Bundle?, permissions: Array<String>?) {
            if (requestId == PERMISSION_REQUEST_ID &&
                PermissionsController.getInstance().isPermissionGranted(Manifest.permission.CAMERA)
            ) {
                // update() runs first so the mask matches the current video state. Capture then
                // starts only if ACTION_START_CAPTURE is still offered, for example not when
                // capture is already running or the camera has become busy.
                update()
                if ((actions and ACTION_START_CAPTURE) != 0) {
                    JniMeetingClient.Instance.get(-1)?.jniVideoController?.startCapture()
                }
            }
        }
    }

    /**
     * Listeners are registered before the first update(), so a change arriving right after that
     * reading still triggers a recompute.
     */
    override fun initialize() {
        JniMeetingClient.Instance.addVideoControllerListener(videoListener)
        CameraManager.getInstance().addStateListener(cameraListener)
        PermissionsController.getInstance().addListener(permissionsListener)
        update()
    }

    override fun destroy() {
        JniMeetingClient.Instance.removeVideoControllerListener(videoListener)
        CameraManager.getInstance().removeStateListener(cameraListener)
        PermissionsController.getInstance().removeListener(permissionsListener)
    }

    fun performAction(action: Int, params: ActionParams): Any? {
        // action must be a bit currently in actions. With actions 5 (start and switch),
        // ACTION_STOP_CAPTURE gives 5 and 2 = 0, so false is returned. A combined value such as 3
        // that passes this check falls to else and also returns false.
        if ((actions and action) == 0) {
            return false
        }
        when (action) {
            // Only asks for the camera permission; capture itself starts in permissionsListener
            // once the grant is reported.
            ACTION_START_CAPTURE -> PermissionsController.getInstance()
                .requestPermissions(PERMISSION_REQUEST_ID, Manifest.permission.CAMERA)
            ACTION_STOP_CAPTURE -> JniMeetingClient.Instance.get(-1)?.jniVideoController?.stopCapture()
            ACTION_SWITCH_CAMERA -> CameraManager.getInstance().toggleFacing()
            ACTION_SET_VIRTUAL_BACKGROUND -> {
                // Types outside 0..2 are refused, and an image needs a file. Type 2 with an empty
                // file returns false, while type 0 or 1 with an empty file is accepted.
                if (params.virtualBackgroundType !in VIRTUAL_BACKGROUND_NONE..VIRTUAL_BACKGROUND_IMAGE ||
                    (params.virtualBackgroundType == VIRTUAL_BACKGROUND_IMAGE && params.virtualBackgroundFile.isEmpty())
                ) {
                    return false
                }
                JniMeetingClient.Instance.get(-1)?.jniVideoController?.setVirtualBackground(
                    params.virtualBackgroundType, params.virtualBackgroundFile, params.virtualBackgroundBundleAsset)
            }
            else -> return false
        }
        // true means the request was passed on; with no client or video controller the call is
        // skipped and true is still returned.
        return true
    }

    /**
     * Capture can start while the meeting video is idle or active (JniVideoController states 0 and
     * 1) on a device with a camera, as the camera action view allows it; nothing changes while
     * the camera is busy.
     */
    private fun update() {
        val video = JniMeetingClient.Instance.get(-1)?.jniVideoController
        // The capturing flag is checked before the state value, so a controller capturing in any
        // state reads STATE_CAPTURING. States 0 and 1 on a device without a camera feature fall to
        // STATE_UNAVAILABLE.
        val state = when {
            video == null -> STATE_UNAVAILABLE
            (video.stateFlags and JniVideoController.STATE_FLAG_CAPTURING) != 0 -> STATE_CAPTURING
            (video.state == 0 || video.state == 1) &&
                Hardware.hasCameraFeature(Application.getInstance()) -> STATE_INACTIVE
            else -> STATE_UNAVAILABLE
        }
        var actions = 0
        // While the camera is busy, start, stop and switch are all withheld; the virtual
        // background action below does not depend on this.
        if (!CameraManager.Utils.isBusy()) {
            if (state == STATE_INACTIVE) {
                actions = actions or ACTION_START_CAPTURE
            } else if (state == STATE_CAPTURING) {
                actions = actions or ACTION_STOP_CAPTURE
            }
            // Switching needs at least two cameras; with only one, just start or stop can be
            // offered.
            if (CameraManager.getInstance().camerasCount > 1) {
                actions = actions or ACTION_SWITCH_CAMERA
            }
        }
        if (VirtualBackgroundWhiteList.isPhoneModelInWhiteList()) {
            actions = actions or ACTION_SET_VIRTUAL_BACKGROUND
        }
        val facing = if (CameraManager.Utils.isFrontFacing()) FACING_FRONT else FACING_BACK
        // Passed as the third argument, so a facing change is signalled even when state and
        // actions stay the same.
        val changed = (facing != this.facing)
        this.facing = facing
        setStateAndActions(state, actions, changed)
    }
}
