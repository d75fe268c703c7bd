/*
 * Receives a broadcast carrying "message" and "title" extras and posts them as a notification that
 * opens LoginActivity when tapped. On Android O and later it first registers the "Sync" channel.
 * It posts under the fixed ID 0, so each new message replaces the previous one.
 */
package de.dalnolio.smaccloud.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import de.dalnolio.smaccloud.R;
import de.dalnolio.smaccloud.activity.LoginActivity;

/**
 * Show given message as notification
 */

public class SyncNotification extends BroadcastReceiver {

    @Override
    public void onReceive(Context context1, Intent intent) {

        String msg = intent.getStringExtra("message");
        String title = intent.getStringExtra("title");

        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a receiver context
        // rather than from an activity.
        Intent resultIntent = new Intent(context1, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent p_intent = PendingIntent.getActivity(context1, 0, resultIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        NotificationManager n_manager = (NotificationManager) context1.getSystemService(Context.NOTIFICATION_SERVICE);

        String channelId = "de.dalnolio.smaccloud.sync";
        // The cast requires this drawable resource to resolve to a BitmapDrawable. Its bitmap
        // becomes the picture shown when the notification is expanded.
        Bitmap bitmap = ((BitmapDrawable) context1.getResources().getDrawable(R.drawable.ic_close_gray)).getBitmap();

        NotificationCompat.BigPictureStyle bigPicStyle = new NotificationCompat.BigPictureStyle();
        bigPicStyle.bigPicture(bitmap);

        NotificationCompat.Builder n_builder = new NotificationCompat.Builder(context1, channelId);
        n_builder.setContentIntent(p_intent);
        n_builder.setSmallIcon(R.drawable.ic_delete_white);
        n_builder.setContentTitle(title);
        n_builder.setContentText(msg);
        n_builder.setWhen(System.currentTimeMillis());
        n_builder.setAutoCancel(true);
        n_builder.setStyle(bigPicStyle);
        n_builder.setChannelId(channelId);

        Notification n = n_builder.build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android O and later need a notification channel
            NotificationChannel notificationChannel = new NotificationChannel(channelId, "Sync", NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            n_manager.createNotificationChannel(notificationChannel);
            n_manager.notify(0, n);
        } else {
            n_manager.notify(0, n);
        }
    }

}
