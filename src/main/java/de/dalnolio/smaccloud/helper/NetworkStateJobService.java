/*
 * A JobService that keeps a NetworkStateReceiver registered for connectivity broadcasts while its
 * job runs, so the receiver's upload checks run on each network change. onCreate builds the
 * receiver with this service as its listener, onStartJob registers it and onStopJob unregisters
 * it. The receiver's isRegistered flag guards both steps.
 */
package de.dalnolio.smaccloud.helper;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;

import de.dalnolio.smaccloud.base.Helper;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class NetworkStateJobService extends JobService implements NetworkStateReceiver.ConnectivityReceiverListener {
    private static final String TAG = NetworkStateJobService.class.getSimpleName();

    public static int NETWORK_STATE_JOB_ID = 102;

    private NetworkStateReceiver mConnectivityReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        mConnectivityReceiver = new NetworkStateReceiver(this);
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        try {
            // isRegistered becomes true only after the receiver has handled a broadcast, so
            // registration is skipped only once onReceive has run at least once.
            if (mConnectivityReceiver != null && !mConnectivityReceiver.isRegistered) {
                registerReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            }
        } catch (Exception e) {
            Helper.logException(e);
        }
        // Returning true tells the system the job keeps running after this method returns, since
        // the receiver works on later broadcasts.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        try {
            if (mConnectivityReceiver != null && mConnectivityReceiver.isRegistered) {
                mConnectivityReceiver.isRegistered = false;
                unregisterReceiver(mConnectivityReceiver);
            }
        } catch (Exception e) {
        }
        // Returning true asks the system to reschedule the job after it is stopped.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY means the system does not recreate the service as a started service
        // after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {

    }
}
