// Stand-in for the Cast framework's CastContext. The receiver is a media route published to the real
// androidx MediaRouter (the MediaRouteButton lists it); selecting it starts a cast session,
// unselecting it ends the session. Use on the main thread.
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.IntentFilter;

import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

public class CastContext {
    public static final String CATEGORY_CAST = "com.google.android.gms.cast.CATEGORY_CAST";
    private static CastContext instance;
    private final Context context;
    /** Held strongly: MediaRouter keeps its per-context routers (and their callbacks) only weakly. */
    private final MediaRouter router;
    private final SessionManager sessionManager = new SessionManager();
    private final MediaRouteSelector selector = new MediaRouteSelector.Builder().addControlCategory(CATEGORY_CAST).build();

    private CastContext(Context context) {
        this.context = context;
        IntentFilter filter = new IntentFilter();
        filter.addCategory(CATEGORY_CAST);
        // The one route comes from this in-process provider, and its controller ignores every
        // request, whereas the Cast framework discovers receiver devices on the network.
        MediaRouteProvider receiver = new MediaRouteProvider(context) {
            @Override
            public RouteController onCreateRouteController(String routeId) { return new RouteController() { }; }
        };
        receiver.setDescriptor(new MediaRouteProviderDescriptor.Builder().addRoute(
                new MediaRouteDescriptor.Builder("cast-receiver", "Cast receiver").addControlFilter(filter)
                        .setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE).setEnabled(true).build()).build());
        router = MediaRouter.getInstance(context);
        router.addProvider(receiver);
        router.addCallback(selector, new MediaRouter.Callback() {
            @Override
            public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
                if (route.matchesSelector(selector)) sessionManager.start(route.getId());
            }

            @Override
            public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
                if (route.matchesSelector(selector)) sessionManager.end();
            }
        });
    }

    public static CastContext getSharedInstance(Context context) {
        Context application = context.getApplicationContext();
        // A new application context replaces the instance here, while the Cast framework keeps a
        // single instance for the process.
        if (instance == null || instance.context != application) instance = new CastContext(application);
        return instance;
    }

    public SessionManager getSessionManager() { return sessionManager; }

    public MediaRouteSelector getMergedSelector() { return selector; }
}
