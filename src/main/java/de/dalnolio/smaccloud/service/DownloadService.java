/*
 * Acts as a one-shot bridge from an intent to JobScheduler. In a single call it reads the list,
 * serialises it, schedules DownloadJobService and stops itself. The actual downloading happens in
 * the job. NOTIFICATION_ID and isDownloading are the static state that the job shares with the
 * rest of the app while a batch runs.
 */
package de.dalnolio.smaccloud.service;

import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PersistableBundle;

import com.google.gson.Gson;

import de.dalnolio.smaccloud.base.Helper;
import de.dalnolio.smaccloud.model.MediaAllDownload;

import java.util.ArrayList;

/**
 * Starts a "download all" batch: the parcelable list "downloadlist" goes to DownloadJobService as
 * Gson JSON under the same key, scheduled to run once a network is available.
 */
public class DownloadService extends Service {
    /** The batch's progress notification, shared with DownloadJobService. */
    public static final int NOTIFICATION_ID = 5;
    /** True while a batch runs; clearing it stops the batch. Written from several threads. */
    public static volatile boolean isDownloading = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // A null intent or a missing or empty list leaves nothing to schedule, and the service
            // still stops below.
            ArrayList<MediaAllDownload> downloadList = intent == null ? null : intent.<MediaAllDownload>getParcelableArrayListExtra("downloadlist");
            if (downloadList != null && !downloadList.isEmpty()) {
                PersistableBundle extras = new PersistableBundle();
                // The list travels as JSON text because a PersistableBundle holds only simple
                // values such as strings, not parcelables.
                extras.putString("downloadlist", new Gson().toJson(downloadList));
                // The job uses the fixed DOWNLOAD_JOB_ID, so scheduling again replaces a job with
                // that id that is already scheduled. A second batch therefore takes the place of
                // the first.
                JobInfo job = new JobInfo.Builder(DownloadJobService.DOWNLOAD_JOB_ID, new ComponentName(this, DownloadJobService.class))
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                        .setExtras(extras)
                        .build();
                ((JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE)).schedule(job);
            }
        } catch (Exception e) {
            Helper.logException(e);
        }
        // Runs after success and after a caught failure alike. Passing startId stops the service
        // only if no later start command has arrived meanwhile.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
