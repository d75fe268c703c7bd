/*
 * Sets up process-wide state when the app starts. onCreate initializes Firebase, Crashlytics,
 * AdMob and the Facebook SDK, creates the shared lists and one AdRequest, and publishes the
 * instance through getInstance. It then starts NetworkService if it is not running and calls
 * scheduleBackgroundWork, which registers a connectivity job and arms the broadcasts handled by
 * UseAppReminderService and UserFileUploadReminderService. A static GoogleApiClient for Google
 * sign-in is built during onCreate and rebuilt on demand by getGoogleApiClient, which relies on
 * onCreate having already assigned _instance.
 */
package de.dalnolio.smaccloud.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import de.dalnolio.smaccloud.R;
import de.dalnolio.smaccloud.base.Helper;
import de.dalnolio.smaccloud.base.NetworkService;
import de.dalnolio.smaccloud.helper.NetworkStateJobService;
import de.dalnolio.smaccloud.model.Media;
import de.dalnolio.smaccloud.model.ContactDetails;
import de.dalnolio.smaccloud.model.ThreadHolder;

import java.util.ArrayList;
import java.util.List;

public class SMACCloudApplication extends MultiDexApplication {

    /**
     * Set once in onCreate and null before then, so static access before application startup finds
     * no instance.
     */
    private static SMACCloudApplication _instance;
    public List<ContactDetails> contactList;

    /**
     * Built once in onCreate, after MobileAds.initialize, and shared by any code that reads this
     * field.
     */
    public static AdRequest adRequest;

    public ArrayList<ThreadHolder> fileQueue;
    public ArrayList<Media> mediaList;

    /**
     * Gets the application context without the headaches of passing the context around
     */

    public static SMACCloudApplication getInstance() {
        return _instance;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install runs here, before onCreate, so classes in secondary dex files can be
        // loaded by the startup code that follows.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        FirebaseApp.initializeApp(this);

        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

        MobileAds.initialize(this, getString(R.string.admob_app_id));

        adRequest = new AdRequest.Builder().build();

        fileQueue = new ArrayList<>();
        mediaList = new ArrayList<>();

        // Assigned after the lists exist but before initializeGoogleApiClient; later rebuilds in
        // getGoogleApiClient pass getInstance() as their context.
        _instance = this;

        FacebookSdk.fullyInitialize();
        AppEventsLogger.activateApp(this);

        contactList = new ArrayList<>();

        initializeGoogleApiClient(this);

        // Starts the network service if it is not running yet

        try {
            // On Android O and later, startService is used when the task returns true and
            // startForegroundService otherwise. A failed check leaves res false, so it takes the
            // foreground route. Any exception in this block is caught and dropped, so
            // scheduleBackgroundWork still runs.
            if (!Helper.isServiceRunning(this, NetworkService.class)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    boolean res = false;
                    try {
                        // get() blocks the main thread until the task on the thread pool has
                        // finished.
                        res = new Helper.ForegroundCheckTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this).get();
                    } catch (Exception e) {
                        Helper.logException(e);
                    }
                    if (res) {
                        startService(new Intent(this, NetworkService.class));
                    } else {
                        // startForegroundService obliges NetworkService to call startForeground
                        // shortly after it starts, or the system raises an error.
                        startForegroundService(new Intent(this, NetworkService.class));
                    }
                } else {
                    startService(new Intent(this, NetworkService.class));
                }
            }
        } catch (Exception ex) {
        }

        try {
            scheduleBackgroundWork();
        } catch (Exception ex) {
            Helper.logException(ex);
        }
    }

    /**
     * Runs the connectivity watch (NetworkStateJobService restarts the uploads once a network is
     * there) and arms the daily reminder alarms unless they are armed already.
     */
    private void scheduleBackgroundWork() {
        // Scheduling with a fixed job ID replaces any pending job that has the same ID, so
        // repeated launches keep a single connectivity job, which runs once any network is
        // available.
        JobScheduler scheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
        scheduler.schedule(new JobInfo.Builder(NetworkStateJobService.NETWORK_STATE_JOB_ID, new ComponentName(this, NetworkStateJobService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build());

        // FLAG_IMMUTABLE exists only from API 23, so older versions pass no extra flag.
        int immutable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
        Intent useAppReminder = new Intent(this, UseAppReminderService.class);
        // With FLAG_NO_CREATE, getBroadcast returns null when no PendingIntent exists for this
        // intent with request code 1001. The alarm is therefore armed only then. Re-arming it on
        // every launch would replace the alarm and keep pushing its first trigger a day further
        // out.
        if (PendingIntent.getBroadcast(this, 1001, useAppReminder, PendingIntent.FLAG_NO_CREATE | immutable) == null) {
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // RTC does not wake the device. The first delivery comes about a day from now and
            // later ones roughly daily, with the exact timing left to the system.
            alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + AlarmManager.INTERVAL_DAY,
                    AlarmManager.INTERVAL_DAY, PendingIntent.getBroadcast(this, 1001, useAppReminder, immutable));
        }
        // The upload reminder re-arms itself while the app is in use (Helper.setFileUploadReminder).
        if (PendingIntent.getBroadcast(this, 1002, new Intent(this, UserFileUploadReminderService.class), PendingIntent.FLAG_NO_CREATE | immutable) == null)
            Helper.setFileUploadReminder(this, true);
    }

    // Google Signin

    private static GoogleApiClient _googleApiClient;


    /**
     * Returns the shared client. A new one is built and connected when none exists or the current
     * one is not connected. connect() is asynchronous, so the returned client may still be
     * connecting.
     */
    public static GoogleApiClient getGoogleApiClient() {
        if (_googleApiClient == null || !_googleApiClient.isConnected()) {
            initializeGoogleApiClient(SMACCloudApplication.getInstance());
        }

        return _googleApiClient;
    }


    /**
     * Builds sign-in options that request an ID token for the web client ID and the user's email,
     * then replaces the static client and starts connecting. The callbacks only log connection
     * events.
     */
    private static void initializeGoogleApiClient(Context applicationContext) {
        GoogleSignInOptions.Builder b = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
        b.requestIdToken(applicationContext.getString(R.string.default_web_client_id));
        b.requestEmail();
        GoogleSignInOptions gso = b.build();

        _googleApiClient = new GoogleApiClient.Builder(applicationContext, new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(@Nullable Bundle bundle) {
                Helper.logMessage("GoogleApiClient-onConnected");
            }

            @Override
            public void onConnectionSuspended(int i) {
                Helper.logMessage("GoogleApiClient-onConnectionSuspended: " + i);
            }
        }, new GoogleApiClient.OnConnectionFailedListener() {
            @Override
            public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                Helper.logMessage("GoogleApiClient-onConnectionFailed: " + connectionResult.getErrorCode());
            }
        }).addApi(Auth.GOOGLE_SIGN_IN_API, gso).build();
        _googleApiClient.connect();

        Helper.logMessage("initializeGoogleApiClient() called");
    }
}
