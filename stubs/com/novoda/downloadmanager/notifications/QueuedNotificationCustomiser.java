/*
 * Stand-in for the novoda download manager's queued-notification hook (not served by any Maven
 * registry): fills in the notification shown while a download waits to start.
 */
package com.novoda.downloadmanager.notifications;

import androidx.core.app.NotificationCompat;

import com.novoda.downloadmanager.Download;

public interface QueuedNotificationCustomiser {

    void customiseQueued(Download download, NotificationCompat.Builder builder);
}
