// Stand-in for the Cast framework's SessionManager: the current cast session, started and ended by
// selecting and unselecting the receiver's media route (see CastContext).
package com.google.android.gms.cast.framework;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SessionManager {
    private final List<SessionManagerListener<CastSession>> listeners = new CopyOnWriteArrayList<>();
    private CastSession current;

    public CastSession getCurrentCastSession() { return current; }

    public void addSessionManagerListener(SessionManagerListener<CastSession> listener, Class<CastSession> type) {
        listeners.add(listener);
    }

    void start(String routeId) {
        end();
        current = new CastSession();
        for (SessionManagerListener<CastSession> listener : listeners) listener.onSessionStarted(current, routeId);
    }

    void end() {
        CastSession session = current;
        if (session == null) return;
        current = null;
        session.end();
        for (SessionManagerListener<CastSession> listener : listeners) listener.onSessionEnded(session, 0);
    }
}
