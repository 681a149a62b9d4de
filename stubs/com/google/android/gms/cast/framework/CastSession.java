// Stand-in for the Cast framework's CastSession: a connection to the receiver and its media client.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public class CastSession {
    private final RemoteMediaClient remoteMediaClient = new RemoteMediaClient();
    private boolean connected = true;

    public boolean isConnected() { return connected; }

    /** Null once the session has ended. */
    public RemoteMediaClient getRemoteMediaClient() { return connected ? remoteMediaClient : null; }

    void end() {
        connected = false;
        remoteMediaClient.disconnect();
    }
}
