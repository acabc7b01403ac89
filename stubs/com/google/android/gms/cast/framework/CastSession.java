/*
 * Stand-in for Google Cast's CastSession (a cast device; not served by any Maven registry): the
 * connection to one named device and its media player.
 */
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public class CastSession {

    private final String deviceName;
    private final RemoteMediaClient remoteMediaClient = new RemoteMediaClient();

    CastSession(String deviceName) {
        this.deviceName = deviceName;
    }

    public RemoteMediaClient getRemoteMediaClient() {
        return remoteMediaClient;
    }

    /** Stand-in: the connected device's name (the route name MediaRouter reports). */
    public String getDeviceName() {
        return deviceName;
    }

    void end(boolean stopCasting) {
        if (stopCasting)
            remoteMediaClient.stop();
        remoteMediaClient.release();
    }
}
