/*
 * Reacts to connectivity broadcasts by restarting background uploads. When the network is up and
 * UploadService is not running, it may restore the pending media list from preferences into
 * ShowGalleryItemListActivity's static list, and it then starts UploadService. Separately, it
 * starts SocialMediaFileUploadService if that service is not running. The optional listener hears
 * the current connectivity first, and isRegistered is set after each broadcast so
 * NetworkStateJobService can tell the receiver has been active.
 */
package de.dalnolio.smaccloud.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.dalnolio.smaccloud.activity.ShowGalleryItemListActivity;
import de.dalnolio.smaccloud.base.Helper;
import de.dalnolio.smaccloud.model.SelectedMediaFromGalleryModel;
import de.dalnolio.smaccloud.service.SocialMediaFileUploadService;
import de.dalnolio.smaccloud.service.UploadService;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;

public class NetworkStateReceiver extends BroadcastReceiver {
    /**
     * Public so NetworkStateJobService can read and clear it. It is set to true at the end of
     * every onReceive.
     */
    public boolean isRegistered = false;
    /**
     * This constructor leaves the listener null, so onReceive only runs the upload checks.
     */
    public NetworkStateReceiver() {

    }
    public NetworkStateReceiver(ConnectivityReceiverListener listener) {
        mConnectivityReceiverListener = listener;
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        if (mConnectivityReceiverListener != null) {
            // The listener hears about every broadcast, connected or not, before any upload work
            // starts.
            mConnectivityReceiverListener.onNetworkConnectionChanged(Helper.isNetworkAvailable(context));
        }
        try {
            if (Helper.isNetworkAvailable(context)) {
                if (!Helper.isServiceRunning(context, UploadService.class)) {
                    // Restoring happens only when preferences hold pending data, uploads are
                    // allowed and the in-memory list is null or empty, so a list already in memory
                    // is never overwritten.
                    if (!PreferenceHelper.getPendingUploadData(context).isEmpty()) {
                        if (Helper.isUploadAllowed(context)) {
                            if (ShowGalleryItemListActivity.selectedMediaFromGalleryModels == null || ShowGalleryItemListActivity.selectedMediaFromGalleryModels.isEmpty()) {
                                // restore the saved media list, dropping entries whose file no longer exists
                                Type type = new TypeToken<ArrayList<SelectedMediaFromGalleryModel>>() {}.getType();
                                // The JSON stored in preferences is read again and parsed into a
                                // list of models that replaces the static field.
                                ShowGalleryItemListActivity.selectedMediaFromGalleryModels = new Gson().fromJson(PreferenceHelper.getPendingUploadData(context), type);
                                Iterator<SelectedMediaFromGalleryModel> iterator = ShowGalleryItemListActivity.selectedMediaFromGalleryModels.iterator();
                                while (iterator.hasNext()) {
                                    SelectedMediaFromGalleryModel selectedMediaFromGalleryModel = iterator.next();
                                    // Entries with a null or empty media path are kept. Only
                                    // entries whose path points to a missing file are removed,
                                    // such as a photo deleted after it was queued.
                                    if (selectedMediaFromGalleryModel.getMediaBitmapPath() != null && !selectedMediaFromGalleryModel.getMediaBitmapPath().isEmpty()) {
                                        if (!(new File(selectedMediaFromGalleryModel.getMediaBitmapPath()).exists())) {
                                            iterator.remove();
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Checked again so the service is started even when nothing was restored, as
                    // long as it is not already running.
                    if(!Helper.isServiceRunning(context, UploadService.class)) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // On Android O and later, a service started from the background must
                            // use startForegroundService. If the foreground check throws,
                            // isforeground stays false and that path is taken.
                            boolean isforeground = false;
                            try {
                                // get() blocks the broadcast thread until the check on the thread
                                // pool finishes.
                                isforeground = new Helper.ForegroundCheckTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context).get();
                            } catch (Exception e) {
                            }
                            if (isforeground) {
                                context.startService(new Intent(context, UploadService.class));
                            } else {
                                context.startForegroundService(new Intent(context, UploadService.class));
                            }
                        } else {
                            context.startService(new Intent(context, UploadService.class));
                        }
                    }
                }
            }
            // Runs after the UploadService block and independently of it, applying the same start
            // rule to SocialMediaFileUploadService.
            if (Helper.isNetworkAvailable(context)) {
                if (!Helper.isServiceRunning(context, SocialMediaFileUploadService.class)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        boolean isforeground = false;
                        try {
                            isforeground = new Helper.ForegroundCheckTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context).get();
                        } catch (Exception e) {
                            Helper.logException(e);
                        }
                        if (isforeground) {
                            context.startService(new Intent(context, SocialMediaFileUploadService.class));
                        } else {
                            context.startForegroundService(new Intent(context, SocialMediaFileUploadService.class));
                        }
                    } else {
                        context.startService(new Intent(context, SocialMediaFileUploadService.class));
                    }
                }
            }
        } catch (Exception e) {
            Helper.logException(e);
        }
        // Set even when the upload code threw, because the catch above only logs the error.
        isRegistered = true;
    }
    public interface ConnectivityReceiverListener {
        void onNetworkConnectionChanged(boolean isConnected);
    }
    /**
     * Stays null unless the one-argument constructor was used.
     */
    private ConnectivityReceiverListener mConnectivityReceiverListener;
}
