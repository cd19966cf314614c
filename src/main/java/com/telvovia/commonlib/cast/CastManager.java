/*
 * Wraps the Cast framework and the AndroidX MediaRouter in a main-thread singleton that discovers
 * Cast routes for one receiver app and relays router events to weakly held listeners. getInstance
 * calls initialize lazily, which reads the receiver app id, builds a selector for it, and sets the
 * initialized flag only if both the CastContext and the MediaRouter were obtained. Until then,
 * each instance query or action except isInitialized returns null or false, or does nothing. The
 * router callback, with active discovery, is registered when the listener set becomes non-empty
 * and unregistered when it empties. Utils derives casting state from the selected route.
 */
package com.telvovia.commonlib.cast;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;

import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.telvovia.commonlib.application.Application;
import com.telvovia.commonlib.utils.Assert;
import com.telvovia.commonlib.utils.Listeners;
import com.telvovia.commonlib.utils.Log;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.framework.CastContext;

import java.lang.ref.WeakReference;
import java.util.List;

public class CastManager {

    private static final Log.Logger LOGGER = new Log.Logger(CastManager.class);

    /**
     * Created eagerly when the class loads, so the constructor's main-thread assertion also
     * requires the class to be first touched on the main thread.
     */
    private static final CastManager INSTANCE = new CastManager();

    /**
     * Name of a string resource looked up at runtime; if the app defines none, getAppId falls back
     * to the default media receiver.
     */
    private static final String APP_ID_RES_ID = "google_cast_app_id";

    /**
     * Guards every member that dereferences mMediaRouter, since those fields may be null or only
     * partly set.
     */
    private boolean mIsInitialized = false;
    /**
     * Records whether mMediaRouterCallback is registered with the router, so addListener and
     * removeListener register and unregister it at most once.
     */
    private boolean mIsCallbackSet = false;

    private CastContext mCastContext = null;
    private MediaRouter mMediaRouter = null;
    private MediaRouteSelector mMediaRouteSelector = null;

    /**
     * Listeners are held weakly, so get() may return null once a listener is collected; the relay
     * and notify loops skip those.
     */
    private final Listeners<WeakReference<Listener>> mListeners = new Listeners<>();
    /**
     * Each event is first forwarded raw to listeners that also extend MediaRouter.Callback, then
     * turned into the coarse Listener notifications.
     */
    private final MediaRouter.Callback mMediaRouterCallback = new MediaRouter.Callback() {

        @Override
        public void onRouteAdded(final MediaRouter router, final MediaRouter.RouteInfo info) {
            // instanceof is false for a null referent, so collected listeners are skipped without
            // a separate null check.
            for (WeakReference<Listener> ref : mListeners) {
                final Listener listener = ref.get();
                if (listener instanceof MediaRouter.Callback) {
                    ((MediaRouter.Callback) listener).onRouteAdded(router, info);
                }
            }

            notifyOnRoutesUpdated();
            // A selected-route notification fires only when the route in the event is the one
            // currently selected; onRoutesUpdated fires for any route.
            if (info.isSelected()) {
                notifyOnSelectedRouteUpdated();
            }
        }

        @Override
        public void onRouteRemoved(final MediaRouter router, final MediaRouter.RouteInfo info) {
            for (WeakReference<Listener> ref : mListeners) {
                final Listener listener = ref.get();
                if (listener instanceof MediaRouter.Callback) {
                    ((MediaRouter.Callback) listener).onRouteRemoved(router, info);
                }
            }

            notifyOnRoutesUpdated();
            if (info.isSelected()) {
                notifyOnSelectedRouteUpdated();
            }
        }

        @Override
        public void onRouteChanged(final MediaRouter router, final MediaRouter.RouteInfo info) {
            for (WeakReference<Listener> ref : mListeners) {
                final Listener listener = ref.get();
                if (listener instanceof MediaRouter.Callback) {
                    ((MediaRouter.Callback) listener).onRouteChanged(router, info);
                }
            }

            notifyOnRoutesUpdated();
            if (info.isSelected()) {
                notifyOnSelectedRouteUpdated();
            }
        }

        @Override
        public void onRouteSelected(final MediaRouter router, final MediaRouter.RouteInfo info) {
            for (WeakReference<Listener> ref : mListeners) {
                final Listener listener = ref.get();
                if (listener instanceof MediaRouter.Callback) {
                    ((MediaRouter.Callback) listener).onRouteSelected(router, info);
                }
            }

            notifyOnRoutesUpdated();
            if (info.isSelected()) {
                notifyOnSelectedRouteUpdated();
            }
        }

        @Override
        public void onRouteUnselected(final MediaRouter router, final MediaRouter.RouteInfo info) {
            for (WeakReference<Listener> ref : mListeners) {
                final Listener listener = ref.get();
                if (listener instanceof MediaRouter.Callback) {
                    ((MediaRouter.Callback) listener).onRouteUnselected(router, info);
                }
            }

            notifyOnRoutesUpdated();
            if (info.isSelected()) {
                notifyOnSelectedRouteUpdated();
            }
        }

        // Provider events produce only onProvidersUpdated, never route notifications.
        @Override
        public void onProviderAdded(final MediaRouter router, final MediaRouter.ProviderInfo provider) {
            for (WeakReference<Listener> ref : mListeners) {
                final Listener listener = ref.get();
                if (listener instanceof MediaRouter.Callback) {
                    ((MediaRouter.Callback) listener).onProviderAdded(router, provider);
                }
            }

            notifyOnProvidersUpdated();
        }

        @Override
        public void onProviderRemoved(final MediaRouter router, final MediaRouter.ProviderInfo provider) {
            for (WeakReference<Listener> ref : mListeners) {
                final Listener listener = ref.get();
                if (listener instanceof MediaRouter.Callback) {
                    ((MediaRouter.Callback) listener).onProviderRemoved(router, provider);
                }
            }

            notifyOnProvidersUpdated();
        }

        @Override
        public void onProviderChanged(final MediaRouter router, final MediaRouter.ProviderInfo provider) {
            for (WeakReference<Listener> ref : mListeners) {
                final Listener listener = ref.get();
                if (listener instanceof MediaRouter.Callback) {
                    ((MediaRouter.Callback) listener).onProviderChanged(router, provider);
                }
            }

            notifyOnProvidersUpdated();
        }
    };

    /**
     * Coarse notifications; each callback carries no arguments, so receivers re-query the manager
     * for the current routes, selection or providers.
     */
    public interface Listener {
        void onRoutesUpdated();
        void onSelectedRouteUpdated();
        void onProvidersUpdated();
    }

    /**
     * No-op adapter, so callers override only the notifications they need.
     */
    public static class ListenerImpl implements Listener {
        @Override
        public void onRoutesUpdated() {}

        @Override
        public void onSelectedRouteUpdated() {}

        @Override
        public void onProvidersUpdated() {}
    }

    /**
     * Because it is also a MediaRouter.Callback, an instance receives the raw router events, which
     * are delivered before the coarse ones.
     */
    public static class ExtendedListenerImpl extends MediaRouter.Callback implements Listener {
        @Override
        public void onRoutesUpdated() {}

        @Override
        public void onSelectedRouteUpdated() {}

        @Override
        public void onProvidersUpdated() {}
    }

    private CastManager() {
        Assert.ASSERT(Looper.getMainLooper().getThread() == Thread.currentThread());
    }

    public static CastManager getInstance() {
        Assert.ASSERT(Looper.getMainLooper().getThread() == Thread.currentThread());
        // While initialization has not succeeded, every call retries it. For example, below API 21
        // or after a failed attempt, each call repeats the lookup and returns the uninitialized
        // instance.
        if (!INSTANCE.mIsInitialized) {
            INSTANCE.initialize();
        }
        return INSTANCE;
    }

    public static String getAppId(final Context context) {
        // getIdentifier returns 0 when no such string resource exists, which selects the default
        // receiver id.
        int id = context.getResources().getIdentifier(APP_ID_RES_ID, "string", context.getPackageName());
        return (id != 0? context.getString(id) : CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID);
    }

    private void initialize() {
        String appId = getAppId(Application.getInstance());
        // Below API 21, or with an empty app id, nothing is set up and the manager stays
        // uninitialized.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) && !TextUtils.isEmpty(appId)) {
            try {
                mCastContext = CastContext.getSharedInstance(Application.getInstance());
                mMediaRouter = MediaRouter.getInstance(Application.getInstance());
                mMediaRouteSelector = new MediaRouteSelector.Builder().addControlCategory(CastMediaControlIntent.categoryForCast(appId)).build();
            } catch (final Exception e) {
                LOGGER.e("Failed to initialize cast manager", e);
            }
            // Initialization counts as successful only when both the CastContext and the
            // MediaRouter were obtained.
            mIsInitialized = (mCastContext != null && mMediaRouter != null);
        }
    }

    public boolean isInitialized() {
        return mIsInitialized;
    }

    public void addListener(final Listener listener) {
        if (mIsInitialized) {
            Listeners.addWeakListener(listener, mListeners);
            // The check runs after the add, so the first listener registers the callback;
            // CALLBACK_FLAG_REQUEST_DISCOVERY asks the router to actively scan for routes matching
            // the Cast selector.
            if ((mListeners.size() != 0) && !mIsCallbackSet) {
                mIsCallbackSet = true;
                mMediaRouter.addCallback(mMediaRouteSelector, mMediaRouterCallback, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
            }
        }
    }

    public void removeListener(final Listener listener) {
        if (mIsInitialized) {
            Listeners.removeWeakListener(listener, mListeners);
            // When the last listener is removed, the callback is unregistered, which also ends the
            // discovery request made by addListener.
            if ((mListeners.size() == 0) && mIsCallbackSet) {
                mIsCallbackSet = false;
                mMediaRouter.removeCallback(mMediaRouterCallback);
            }
        }
    }

    public MediaRouteSelector getMediaRouteSelector() {
        return (mIsInitialized? mMediaRouteSelector : null);
    }

    public boolean isRouteAvailable() {
        if (mIsInitialized) {
            ActivityManager activityManager = (ActivityManager) Application.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
            // On API 19 and later, on devices that are not low-RAM, REQUIRE_MATCH is added so only
            // routes actually discovered for the selector count. On a low-RAM device, flags is
            // IGNORE_DEFAULT_ROUTE alone, letting the router answer without a full match.
            int flags = ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) && (activityManager != null) && !activityManager.isLowRamDevice()
                    ? (MediaRouter.AVAILABILITY_FLAG_IGNORE_DEFAULT_ROUTE | MediaRouter.AVAILABILITY_FLAG_REQUIRE_MATCH)
                    : MediaRouter.AVAILABILITY_FLAG_IGNORE_DEFAULT_ROUTE);
            return mMediaRouter.isRouteAvailable(mMediaRouteSelector, flags);
        }
        return false;
    }

    public MediaRouter.RouteInfo getSelectedRoute() {
        return (mIsInitialized? mMediaRouter.getSelectedRoute() : null);
    }

    public CastDevice getSelectedDevice() {
        // Reads the Cast device from the selected route's extras; this dereferences the selected
        // route without a null check.
        return (mIsInitialized? CastDevice.getFromBundle(mMediaRouter.getSelectedRoute().getExtras()) : null);
    }

    public MediaRouter.RouteInfo getDefaultRoute() {
        return (mIsInitialized? mMediaRouter.getDefaultRoute() : null);
    }

    public void selectRoute(final MediaRouter.RouteInfo route) {
        if (mIsInitialized) {
            mMediaRouter.selectRoute(route);
        }
    }

    public void selectDefaultRoute() {
        if (mIsInitialized) {
            // Unselecting with the STOPPED reason ends the current selection, so the router falls
            // back to its default route.
            mMediaRouter.unselect(MediaRouter.UNSELECT_REASON_STOPPED);
        }
    }

    public List<MediaRouter.RouteInfo> getRoutes() {
        return (mIsInitialized? mMediaRouter.getRoutes() : null);
    }

    public List<MediaRouter.ProviderInfo> getProviders() {
        return (mIsInitialized? mMediaRouter.getProviders() : null);
    }

    @SuppressWarnings("RedundantIfStatement")
    public static class Utils {

        /**
         * Casting means the selected route matches the Cast selector, so the device's own default
         * route does not count.
         */
        public static boolean isCasting() {
            if (CastManager.getInstance().isInitialized()) {
                final MediaRouter.RouteInfo routeInfo = CastManager.getInstance().getSelectedRoute();
                if ((routeInfo != null) && routeInfo.matchesSelector(CastManager.getInstance().getMediaRouteSelector())) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Unlike isCasting, this does not check the selector, so any selected route that is
         * connecting counts.
         */
        public static boolean isConnecting() {
            if (CastManager.getInstance().isInitialized()) {
                final MediaRouter.RouteInfo routeInfo = CastManager.getInstance().getSelectedRoute();
                if ((routeInfo != null) && routeInfo.isConnecting()) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Same test as isCasting, but returns the matching route itself, or null when no Cast
         * route is selected or the manager is uninitialized.
         */
        public static MediaRouter.RouteInfo getCastingRouteInfo() {
            if (CastManager.getInstance().isInitialized()) {
                final MediaRouter.RouteInfo routeInfo = CastManager.getInstance().getSelectedRoute();
                if ((routeInfo != null) && routeInfo.matchesSelector(CastManager.getInstance().getMediaRouteSelector())) {
                    return routeInfo;
                }
            }
            return null;
        }
    }

    /**
     * Each notify helper walks the same weak list, calling only listeners that have not been
     * collected.
     */
    private void notifyOnRoutesUpdated() {
        for (WeakReference<Listener> ref : mListeners) {
            Listener listener = ref.get();
            if (listener != null) {
                listener.onRoutesUpdated();
            }
        }
    }

    private void notifyOnSelectedRouteUpdated() {
        for (WeakReference<Listener> ref : mListeners) {
            Listener listener = ref.get();
            if (listener != null) {
                listener.onSelectedRouteUpdated();
            }
        }
    }

    private void notifyOnProvidersUpdated() {
        for (WeakReference<Listener> ref : mListeners) {
            Listener listener = ref.get();
            if (listener != null) {
                listener.onProvidersUpdated();
            }
        }
    }
}
