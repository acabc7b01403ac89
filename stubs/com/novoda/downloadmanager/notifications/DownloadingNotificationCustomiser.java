/*
 * Stand-in for the novoda download manager's downloading-notification hook (not served by any
 * Maven registry): fills in the notification shown while a download transfers.
 */
package com.novoda.downloadmanager.notifications;

import androidx.core.app.NotificationCompat;

import com.novoda.downloadmanager.Download;

public interface DownloadingNotificationCustomiser {

    void customiseDownloading(Download download, NotificationCompat.Builder builder);
}
