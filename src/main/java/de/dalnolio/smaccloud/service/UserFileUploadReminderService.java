/*
 * Handles the upload reminder broadcast for a logged-in user and does nothing when no user is
 * logged in. If Helper.ForegroundCheckTask returns true, it only calls
 * Helper.setFileUploadReminder(context, true) and posts nothing. Otherwise it posts an upload
 * prompt that opens SplashActivity, limited by a counter stored through PreferenceHelper.
 */
package de.dalnolio.smaccloud.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import de.dalnolio.smaccloud.R;
import de.dalnolio.smaccloud.activity.SplashActivity;
import de.dalnolio.smaccloud.base.Helper;
import de.dalnolio.smaccloud.helper.PreferenceHelper;

/**
 * Will taken care to prompt the user to upload the files
 */

public class UserFileUploadReminderService extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        boolean isInForeground = false;
        try {
            // get() blocks until the task finishes. On failure isInForeground stays false, and the
            // background branch runs.
            isInForeground = new Helper.ForegroundCheckTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context).get();
        } catch (Exception ex) {
            Helper.logException(ex);
        }

        if (PreferenceHelper.isUserLoggedIn(context)) {
            if (isInForeground) {
                // Only this branch calls setFileUploadReminder; the background branch posts its
                // notification without calling it.
                Helper.setFileUploadReminder(context, true);
            } else {

                // The counter is read, compared with 3 and raised by one before posting, so the
                // stored values 0 to 3 each yield a notification. Starting from 0, four reminders
                // are shown and the count ends at 4, after which this branch posts nothing while
                // the stored count stays above 3.
                if (PreferenceHelper.getUploadReminderCount(context) <= 3) {
                    PreferenceHelper.setUploadReminderCount(context, PreferenceHelper.getUploadReminderCount(context) + 1);

                    Intent resultIntent = new Intent(context, SplashActivity.class);
                    // Uses the same extra keys as UseAppReminderService's intent, but with an
                    // upload-specific title and message.
                    resultIntent.putExtra("local_notification_upload_file", true);
                    resultIntent.putExtra("notification_title", context.getString(R.string.title_notify_file_upload));
                    resultIntent.putExtra("notification_message", context.getString(R.string.message_notify_file_upload));
                    resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_ONE_SHOT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));

                    Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "de.dalnolio.smaccloud.reminderservce");
                    mBuilder.setSmallIcon(R.drawable.ic_logo);
                    mBuilder.setContentTitle(context.getString(R.string.title_notify_file_upload));
                    mBuilder.setContentText(context.getString(R.string.message_notify_file_upload));
                    mBuilder.setAutoCancel(true);
                    mBuilder.setSound(notificationSound);
                    mBuilder.setContentIntent(resultPendingIntent);
                    mBuilder.setChannelId("de.dalnolio.smaccloud.reminderservce");

                    NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                    // Shares the channel "de.dalnolio.smaccloud.reminderservce" with
                    // UseAppReminderService. Its ID 1002 differs from that receiver's 1001, so
                    // both reminders can be shown at once, and a repeat of this one replaces the
                    // previous.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // Android O and later need a notification channel
                        NotificationChannel notificationChannel = new NotificationChannel("de.dalnolio.smaccloud.reminderservce", "Reminder Service", NotificationManager.IMPORTANCE_DEFAULT);
                        notificationChannel.enableLights(true);
                        notificationChannel.setLightColor(Color.BLUE);
                        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                        mNotificationManager.createNotificationChannel(notificationChannel);
                        mNotificationManager.notify(1002, mBuilder.build());
                    } else {
                        mNotificationManager.notify(1002, mBuilder.build());
                    }
                }
            }
        }
    }
}
