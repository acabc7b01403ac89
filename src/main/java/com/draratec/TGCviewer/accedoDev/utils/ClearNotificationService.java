package com.draratec.TGCviewer.accedoDev.utils;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.draratec.TGCviewer.accedoDev.R;

/**
 * Runs while the player is open. When the user swipes the app's task away the player gets no
 * callback, so this service removes the player's notification (id 777) then.
 */
public class ClearNotificationService extends Service {

    private static final int PLAYER_NOTIFICATION_ID = 777;
    private static final int SERVICE_NOTIFICATION_ID = 778;
    private static final String CHANNEL_ID = "player_service";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The player starts this with startForegroundService from API 26, which must be answered
        // with a notification of its own.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManagerCompat.from(this).createNotificationChannel(new NotificationChannelCompat.Builder(
                    CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW).setName(getString(R.string.player_service_channel)).build());
            startForeground(SERVICE_NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(getString(R.string.app_name))
                    .build());
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        NotificationManagerCompat.from(this).cancel(PLAYER_NOTIFICATION_ID);
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
