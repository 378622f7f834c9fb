// Stand-in for the Google Cast framework Session (play-services-cast-framework), which the
// registry does not serve. The common type SessionManagerListeners are registered for.
package com.google.android.gms.cast.framework;

public abstract class Session {

    private final String mSessionId;

    Session(String sessionId) {
        mSessionId = sessionId;
    }

    public String getSessionId() {
        return mSessionId;
    }
}
