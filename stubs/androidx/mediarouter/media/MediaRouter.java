/*
 * Stand-in for androidx.mediarouter's MediaRouter (not served by any Maven registry): the
 * selected route is the connected stand-in cast device, or null when none is connected.
 */
package androidx.mediarouter.media;

import android.content.Context;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;

public final class MediaRouter {

    private final Context context;

    private MediaRouter(Context context) {
        this.context = context;
    }

    public static MediaRouter getInstance(Context context) {
        return new MediaRouter(context);
    }

    public RouteInfo getSelectedRoute() {
        CastSession session = CastContext.getSharedInstance(context).getSessionManager().getCurrentCastSession();
        return session == null ? null : new RouteInfo(session.getDeviceName());
    }

    public static final class RouteInfo {

        private final String name;

        RouteInfo(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
