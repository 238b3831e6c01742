/*
 * Posts every notification under id 1 on the channel "zetu", so a new one replaces the last
 * instead of stacking. Tapping it opens MainActivity and dismisses it. clearNotifications removes
 * all of the app's notifications at once.
 */
package com.evtevel.zetu.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.evtevel.zetu.activity.MainActivity;

/**
 * notifications that open the story list
 */
public class NotificationUtils {
    private static final String CHANNEL = "zetu";

    public static void showNotification(Context context, String title, String message) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O on; creating one again with the same id just updates
        // its name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, title, NotificationManager.IMPORTANCE_DEFAULT));
        }
        // Request code 0 and a plain intent with no extras, so the same PendingIntent serves every
        // notification.
        PendingIntent open = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE);
        manager.notify(1, new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(title).setContentText(message)
                .setContentIntent(open).setAutoCancel(true).build());
    }

    public static void clearNotifications(Context context) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }
}
