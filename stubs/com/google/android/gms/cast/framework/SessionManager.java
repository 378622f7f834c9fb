// Stand-in for the Google Cast framework SessionManager (play-services-cast-framework), which the
// registry does not serve. No cast device is ever discovered, so no session opens by itself;
// startSession() and endCurrentSession() open and close one on request (e.g. from a test) and
// tell the registered listeners, as a device connecting and disconnecting would.
package com.google.android.gms.cast.framework;

import java.util.ArrayList;
import java.util.List;

public class SessionManager {

    private final List<SessionManagerListener> mListeners = new ArrayList<>();
    private final List<Class<? extends Session>> mListenerClasses = new ArrayList<>();
    private CastSession mCurrentSession;
    private int mSessionCount;

    SessionManager() {
    }

    public <T extends Session> void addSessionManagerListener(SessionManagerListener<T> listener,
                                                              Class<T> sessionClass) {
        mListeners.add(listener);
        mListenerClasses.add(sessionClass);
    }

    public <T extends Session> void removeSessionManagerListener(SessionManagerListener<T> listener) {
        int index = mListeners.indexOf(listener);
        if (index >= 0) {
            mListeners.remove(index);
            mListenerClasses.remove(index);
        }
    }

    /**
     * Opens a new CastSession, sending onSessionStarting and onSessionStarted. An open session is
     * ended first.
     */
    @SuppressWarnings("unchecked")
    public CastSession startSession() {
        if (mCurrentSession != null) {
            endCurrentSession(true);
        }
        CastSession session = new CastSession("session-" + (++mSessionCount));
        mCurrentSession = session;
        for (SessionManagerListener listener : listeners(session)) {
            listener.onSessionStarting(session);
        }
        for (SessionManagerListener listener : listeners(session)) {
            listener.onSessionStarted(session, session.getSessionId());
        }
        return session;
    }

    /**
     * Ends the open session, if any, sending onSessionEnding and onSessionEnded with error 0;
     * stopCasting then stops what the device plays.
     */
    @SuppressWarnings("unchecked")
    public void endCurrentSession(boolean stopCasting) {
        CastSession session = mCurrentSession;
        if (session == null) return;
        mCurrentSession = null;
        // Every listener is called synchronously, in order of registration, before this method
        // returns. In the Cast library, ending a session is asynchronous and onSessionEnded
        // arrives later.
        for (SessionManagerListener listener : listeners(session)) {
            listener.onSessionEnding(session);
        }
        // Listeners may still read the last position and state while the session ends.
        for (SessionManagerListener listener : listeners(session)) {
            listener.onSessionEnded(session, 0);
        }
        if (stopCasting) {
            session.getRemoteMediaClient().stop();
        }
    }

    /**
     * A copy, so a listener may remove itself while being called.
     */
    private List<SessionManagerListener> listeners(Session session) {
        List<SessionManagerListener> result = new ArrayList<>();
        for (int i = 0; i < mListeners.size(); i++) {
            if (mListenerClasses.get(i).isInstance(session)) {
                result.add(mListeners.get(i));
            }
        }
        return result;
    }
}
