/*
 * Handles the roughly daily alarm armed by SMACCloudApplication and posts a reminder when the app
 * has gone unused for over a week. It runs Helper.ForegroundCheckTask and does nothing if that
 * returns true. It then requires a logged-in user and a last-used time from PreferenceHelper that
 * lies more than seven days in the past. The notification opens SplashActivity with extras that
 * mark it as a local notification and carry its title and message.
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

import java.util.Calendar;

/**
 * Will taken care to prompt the user if the app is not used for a while
 */

public class UseAppReminderService extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {


        boolean isInForeground = false;
        try {
            // get() blocks the receiver's thread until the task finishes. Any failure leaves
            // isInForeground false, so the reminder can still be shown.
            isInForeground = new Helper.ForegroundCheckTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context).get();
        } catch (Exception ex) {
            Helper.logException(ex);
        }
        if (!isInForeground) {
            if (PreferenceHelper.isUserLoggedIn(context)) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(PreferenceHelper.getLastUsedTime(context));
                // Adds seven calendar days in the local time zone. For example, a last use 8 days
                // ago gives a threshold 1 day in the past, and the notification is posted. A last
                // use 3 days ago gives a threshold 4 days ahead, and nothing is posted.
                calendar.add(Calendar.DATE, 7);

                if (calendar.getTimeInMillis() < System.currentTimeMillis()) {
                    Intent resultIntent = new Intent(context, SplashActivity.class);
                    resultIntent.putExtra("local_notification_upload_file", true);
                    resultIntent.putExtra("notification_title", context.getString(R.string.app_name));
                    resultIntent.putExtra("notification_message", context.getString(R.string.message_notify_user_to_use_app));
                    // FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing
                    // SplashActivity in the task instead of stacking another copy.
                    resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    // FLAG_ONE_SHOT allows this PendingIntent to be sent only once.
                    PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_ONE_SHOT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));

                    Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "de.dalnolio.smaccloud.reminderservce");
                    mBuilder.setSmallIcon(R.drawable.ic_logo);
                    mBuilder.setContentTitle(context.getString(R.string.app_name));
                    mBuilder.setContentText(context.getString(R.string.message_notify_user_to_use_app));
                    mBuilder.setAutoCancel(true);
                    mBuilder.setSound(notificationSound);
                    mBuilder.setContentIntent(resultPendingIntent);
                    mBuilder.setChannelId("de.dalnolio.smaccloud.reminderservce");

                    NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // Android O and later need a notification channel
                        NotificationChannel notificationChannel = new NotificationChannel("de.dalnolio.smaccloud.reminderservce", "Reminder Service", NotificationManager.IMPORTANCE_DEFAULT);
                        notificationChannel.enableLights(true);
                        notificationChannel.setLightColor(Color.BLUE);
                        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                        mNotificationManager.createNotificationChannel(notificationChannel);
                        // The notification ID is fixed at 1001, so a later reminder replaces an
                        // unread one instead of adding a second.
                        mNotificationManager.notify(1001, mBuilder.build());
                    } else {
                        mNotificationManager.notify(1001, mBuilder.build());
                    }
                }
            }
        }
    }
}
