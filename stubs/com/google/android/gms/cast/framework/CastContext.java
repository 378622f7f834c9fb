// Stand-in for the Google Cast framework CastContext (play-services-cast-framework), which the
// registry does not serve. One shared instance holding the SessionManager.
package com.google.android.gms.cast.framework;

import android.content.Context;

public class CastContext {

    private static CastContext sInstance;

    private final SessionManager mSessionManager = new SessionManager();

    private CastContext() {
    }

    /**
     * The context is ignored. The Cast library uses it to find the app's OptionsProvider.
     */
    public static synchronized CastContext getSharedInstance(Context context) {
        if (sInstance == null) {
            sInstance = new CastContext();
        }
        return sInstance;
    }

    public SessionManager getSessionManager() {
        return mSessionManager;
    }
}
