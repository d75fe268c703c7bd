/*
 * Robolectric tests of the work the application arms at start, which neither test schedules
 * itself. The first finds the alarm aimed at UserFileUploadReminderService, fires it while no
 * process is reported running, and checks the posted notification and the stored reminder count.
 * The second keeps a one-item upload queue as JSON in preferences, checks that the
 * NetworkStateJobService job is pending, starts that job and broadcasts a connectivity change. It
 * then expects the queue back in the static list and an UploadService start.
 */
package de.dalnolio.smaccloud.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.google.gson.Gson;

import de.dalnolio.smaccloud.R;
import de.dalnolio.smaccloud.activity.ShowGalleryItemListActivity;
import de.dalnolio.smaccloud.helper.NetworkStateJobService;
import de.dalnolio.smaccloud.helper.PreferenceHelper;
import de.dalnolio.smaccloud.model.SelectedMediaFromGalleryModel;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** The background work the app arms when it starts: the upload reminder and the resume of uploads on connectivity. */
@RunWith(RobolectricTestRunner.class)
public class SMACCloudApplicationTest {
    /**
     * Robolectric creates this application and runs its onCreate before each test, so the alarm
     * and the job looked up below already exist.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theUploadReminderAlarmNotifiesWhileTheAppIsInTheBackground() {
        // A user id is stored before anything fires, in both tests.
        PreferenceHelper.setUserId(app, 7);
        ActivityManager activityManager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // An empty process list means the app is not reported as a foreground process, the
        // background case the test name refers to.
        shadowOf(activityManager).setProcesses(Collections.emptyList());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Only alarms whose PendingIntent targets UserFileUploadReminderService are fired, and any
        // other alarm armed at start is left alone; if none matches, nothing is posted and the
        // assertions fail.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(UserFileUploadReminderService.class.getName()))
                alarms.fireAlarm(alarm);
        // Runs the work the fired alarm queued on the main looper before anything is checked.
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by id 1002, and its title is read from the "android.title"
        // extra.
        assertEquals(app.getString(R.string.title_notify_file_upload), shadowOf(manager).getNotification(1002).extras.getString("android.title"));
        // One firing raises the stored count from 0 to 1.
        assertEquals(1, PreferenceHelper.getUploadReminderCount(app));
    }

    @Test
    public void theNetworkJobResumesTheKeptUploadQueueWhenTheDeviceGoesOnline() throws Exception {
        PreferenceHelper.setUserId(app, 7);
        // A real file, so the kept entry points at something that exists.
        File file = new File(app.getCacheDir(), "kept.jpg");
        file.createNewFile();
        SelectedMediaFromGalleryModel item = new SelectedMediaFromGalleryModel();
        item.setMediaName("kept.jpg");
        item.setMediaBitmapPath(file.getPath());
        ArrayList<SelectedMediaFromGalleryModel> kept = new ArrayList<>();
        kept.add(item);
        // The queue is stored as a Gson JSON array, the form in which the app keeps it between
        // runs.
        PreferenceHelper.setPendingUploadData(app, new Gson().toJson(kept));
        // With the static in-memory list empty, the item checked later can only have come back
        // from preferences.
        ShowGalleryItemListActivity.selectedMediaFromGalleryModels.clear();

        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The job must already be pending under NETWORK_STATE_JOB_ID, and its component must be
        // NetworkStateJobService.
        assertEquals(NetworkStateJobService.class.getName(), scheduler.getPendingJob(NetworkStateJobService.NETWORK_STATE_JOB_ID).getService().getClassName());
        // onStartJob is called directly with null parameters; the broadcast on the next line plays
        // the device going online.
        Robolectric.setupService(NetworkStateJobService.class).onStartJob(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("kept.jpg", ShowGalleryItemListActivity.selectedMediaFromGalleryModels.get(0).getMediaName());
        // Skips other services started along the way; if UploadService was never started,
        // getNextStartedService yields null and the loop fails with a NullPointerException.
        Intent started = shadowOf(app).getNextStartedService();
        while (!started.getComponent().getClassName().equals(UploadService.class.getName())) started = shadowOf(app).getNextStartedService();
    }
}
