/*
 * Customises the download manager's notifications for queued and running lecture downloads. Both
 * paths go through one shared step that sets the channel, icon, lecture title and tap action, and
 * then each adds its own text. The constructor creates the channel and the open-app intent once,
 * so each later update only reuses them.
 */
package com.draratec.TGCviewer.accedoDev.download;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.novoda.downloadmanager.Download;
import com.novoda.downloadmanager.notifications.DownloadingNotificationCustomiser;
import com.novoda.downloadmanager.notifications.QueuedNotificationCustomiser;
import com.draratec.TGCviewer.accedoDev.R;
import com.draratec.TGCviewer.accedoDev.activities.MainActivity;

/**
 * Fills in the notifications the download manager shows for a lecture that waits or downloads:
 * the app's icon, the lecture title, the state or percentage, and a tap that opens the main screen.
 */
public class DownloadNotification implements QueuedNotificationCustomiser, DownloadingNotificationCustomiser {

    private static final String CHANNEL_ID = "downloads";

    private final Context mContext;
    private final PendingIntent mOpenApp;

    public DownloadNotification(Context context) {
        mContext = context;
        // Does nothing below API 26, where there are no channels.
        NotificationManagerCompat.from(context).createNotificationChannel(new NotificationChannelCompat.Builder(
                CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW).setName(context.getString(R.string.downloads_label)).build());
        // CLEAR_TOP with SINGLE_TOP brings an existing main screen forward instead of stacking a
        // new one. NEW_TASK is needed because the intent is started from outside an activity.
        Intent intent = new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses any matching PendingIntent already made
        // and updates its extras.
        mOpenApp = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void customiseQueued(Download download, NotificationCompat.Builder builder) {
        customise(download, builder).setContentText(mContext.getString(R.string.download_notification_queued));
    }

    @Override
    public void customiseDownloading(Download download, NotificationCompat.Builder builder) {
        long total = download.getTotalSize();
        // Multiplying before dividing keeps the percentage exact in long arithmetic: 30 of 120
        // bytes gives 3000 / 120 = 25. A total of 0 or less gives 0 instead of dividing by zero.
        int percent = total > 0 ? (int) (100 * download.getCurrentSize() / total) : 0;
        // With no known total the bar is indeterminate, so the 0 percent is not drawn as real
        // progress.
        customise(download, builder).setProgress(100, percent, total <= 0)
                .setContentText(mContext.getString(R.string.download_notification_progress, percent));
    }

    private NotificationCompat.Builder customise(Download download, NotificationCompat.Builder builder) {
        return builder.setChannelId(CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(download.getTitle())
                .setContentIntent(mOpenApp);
    }
}
