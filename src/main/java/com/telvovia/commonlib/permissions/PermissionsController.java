package com.telvovia.commonlib.permissions;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.telvovia.commonlib.application.Application;
import com.telvovia.commonlib.utils.Listeners;

import java.lang.ref.WeakReference;

/**
 * Runtime permissions. A request is answered through Listener.onPermissionsReviewed: at once when
 * every permission is already granted or no activity can ask the user, else once the asking
 * activity hands over the system's result; listeners then read the grant state.
 */
public class PermissionsController {

    public interface Listener {
        /**
         * args: the request's arguments; null, as no request carries any.
         */
        void onPermissionsReviewed(int requestId, Bundle args, String[] permissions);
    }

    private static PermissionsController sInstance = null;

    public static synchronized PermissionsController getInstance() {
        if (sInstance == null) {
            sInstance = new PermissionsController();
        }
        return sInstance;
    }

    private final Listeners<WeakReference<Listener>> mListeners = new Listeners<>();
    /**
     * The resumed activity that asks the user; null while there is none.
     */
    private Activity mActivity = null;

    private PermissionsController() {
    }

    public void addListener(final Listener listener) {
        Listeners.addWeakListener(listener, mListeners);
    }

    public void removeListener(final Listener listener) {
        Listeners.removeWeakListener(listener, mListeners);
    }

    public void setActivity(final Activity activity) {
        mActivity = activity;
    }

    public boolean isPermissionGranted(final String permission) {
        return ContextCompat.checkSelfPermission(Application.getInstance(), permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    public void requestPermissions(final int requestId, final String... permissions) {
        boolean allGranted = true;
        for (final String permission : permissions) {
            allGranted &= isPermissionGranted(permission);
        }
        if (allGranted || mActivity == null) {
            notifyPermissionsReviewed(requestId, permissions);
        } else {
            ActivityCompat.requestPermissions(mActivity, permissions, requestId);
        }
    }

    /**
     * The system's answer to a request, handed over by the activity that asked.
     */
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions) {
        notifyPermissionsReviewed(requestCode, permissions);
    }

    private void notifyPermissionsReviewed(final int requestId, final String[] permissions) {
        for (final WeakReference<Listener> ref : mListeners) {
            final Listener listener = ref.get();
            if (listener != null) {
                listener.onPermissionsReviewed(requestId, null, permissions);
            }
        }
    }
}
