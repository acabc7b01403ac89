/*
 * Stand-in for Google Cast's CastContext (a cast device; not served by any Maven registry). One
 * per application: a new Application (as in each Robolectric test) starts with no device.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;

public class CastContext {

    private static CastContext shared;

    private final Context application;
    private final SessionManager sessionManager = new SessionManager();

    private CastContext(Context application) {
        this.application = application;
    }

    public static synchronized CastContext getSharedInstance(Context context) {
        if (shared == null || shared.application != context.getApplicationContext())
            shared = new CastContext(context.getApplicationContext());
        return shared;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }
}
