/*
 * Media-route action provider that watches the MediaRouter and asks the hosting activity to
 * rebuild its options menu, so the cast icon can be redrawn. It does this whenever the selected
 * route flips between default-and-idle and non-default-or-connecting. A callback registered in the
 * constructor with the CastContext merged selector sends every provider and route event into one
 * state check. initialize must supply the activity before the menu refresh reaches anything, and
 * stopRouteListening unregisters the callback.
 */
package com.welvofen.privirel.cast;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.FragmentManager;
import androidx.mediarouter.app.MediaRouteActionProvider;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.framework.CastContext;

import java.lang.ref.WeakReference;

public class CastingActionProvider extends MediaRouteActionProvider {

    private MediaRouteSelector selector;
    private MediaRouter router;
    private MediaRouterCallback callback;
    private FragmentManager fm = null;
    private Activity activity;
    /**
     * True when the selected route is not the default one or is still connecting; it is compared
     * on every router event to detect a change.
     */
    private boolean connectedToRoute = false;

    public CastingActionProvider(Context context) {
        super(context);

        router = MediaRouter.getInstance(context);
        MediaRouter.RouteInfo currentRoute = router.getSelectedRoute();
        // Seeds the state from the current route, so the first callback refreshes the menu only on
        // an actual change.
        connectedToRoute = !currentRoute.isDefault() ||
                currentRoute.isConnecting();
        callback = new MediaRouterCallback(this);

        // If the CastContext can't be obtained, the exception is ignored and no callback is
        // registered, so the icon never refreshes from router events.
        try {
            CastContext castContext = CastContext.getSharedInstance(context);
            selector = castContext.getMergedSelector();
            router.addCallback(selector, callback);
        } catch (Exception e) {
            // Ignore.
        }
    }

    private void updateCastIcon() {
        // Does nothing until initialize has provided an activity.
        if (activity !=null) {
            activity.invalidateOptionsMenu();
        }
    }

    public void initialize (FragmentManager fm, Activity activity) {
        this.fm = fm;
        this.activity = activity;
    }

    public void stopRouteListening() {
        // Removes the constructor's callback; after this, no route event refreshes the menu.
        router.removeCallback(callback);
    }

    private final class MediaRouterCallback extends MediaRouter.Callback {
        /**
         * Holds the provider weakly; once the provider is gone, refreshConnectionStatus removes
         * this callback from the router.
         */
        private final WeakReference<CastingActionProvider> providerWeakReference;

        public MediaRouterCallback(CastingActionProvider provider) {
            providerWeakReference = new WeakReference<CastingActionProvider>(
                    provider);
        }

        @Override
        public void onProviderAdded(MediaRouter router, MediaRouter.ProviderInfo provider) {
            refreshConnectionStatus(router);
        }

        private void refreshConnectionStatus(MediaRouter router) {
            CastingActionProvider provider = providerWeakReference.get();
            if (provider != null) {
                MediaRouter.RouteInfo currentRoute = router.getSelectedRoute();
                boolean isConnecting = !currentRoute.isDefault() || currentRoute.isConnecting();

                // The menu is invalidated only when the state flips, not on every router event.
                if (isConnecting != connectedToRoute) {
                    connectedToRoute = isConnecting;
                    provider.updateCastIcon();
                }
            } else {
                router.removeCallback(this);
            }
        }

        @Override
        public void onProviderChanged(MediaRouter router, MediaRouter.ProviderInfo provider) {
            refreshConnectionStatus(router);
        }

        @Override
        public void onProviderRemoved(MediaRouter router, MediaRouter.ProviderInfo provider) {
            refreshConnectionStatus(router);
        }

        @Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
            refreshConnectionStatus(router);
        }

        @Override
        public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route) {
            refreshConnectionStatus(router);
        }

        @Override
        public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
            refreshConnectionStatus(router);
        }

        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
            refreshConnectionStatus(router);
        }

        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
            refreshConnectionStatus(router);
        }
    }

}
