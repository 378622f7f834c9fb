// Stand-in for the Google Cast framework CastSession (play-services-cast-framework), which the
// registry does not serve. A session to an imagined cast device; it is opened only through
// SessionManager.startSession(), never by a real device.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public class CastSession extends Session {

    private final RemoteMediaClient mRemoteMediaClient = new RemoteMediaClient();

    CastSession(String sessionId) {
        super(sessionId);
    }

    /**
     * Always returns the same non-null client. The Cast library's CastSession returns null while
     * the session is not connected.
     */
    public RemoteMediaClient getRemoteMediaClient() {
        return mRemoteMediaClient;
    }
}
