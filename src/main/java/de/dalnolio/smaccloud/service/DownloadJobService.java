/*
 * Downloads a queue of media items one at a time as a scheduled Android job. onStartJob starts a
 * worker thread that decodes a JSON list of MediaAllDownload entries from the job extras, posts an
 * ongoing notification and calls getUrlService for position 0. getUrlService asks the
 * media-content endpoint for the current item's location, and its listener runs an AsyncTask that
 * streams the file through downloadFromUrl, verifies cipher items against a hash, stores the Media
 * record and then requests the next position. The static flag DownloadService.isDownloading is
 * checked at each step. cancelNotification ends the run by clearing flags, reporting completion,
 * stopping the service and cancelling the job.
 */
package de.dalnolio.smaccloud.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.dalnolio.smaccloud.R;
import de.dalnolio.smaccloud.activity.DashboardActivity;
import de.dalnolio.smaccloud.base.Helper;
import de.dalnolio.smaccloud.base.NetworkRequest;
import de.dalnolio.smaccloud.base.NetworkResponse;
import de.dalnolio.smaccloud.base.NetworkService;
import de.dalnolio.smaccloud.base.RequestParams;
import de.dalnolio.smaccloud.data.DataHelper;
import de.dalnolio.smaccloud.helper.ApiEndpoints;
import de.dalnolio.smaccloud.helper.PreferenceHelper;
import de.dalnolio.smaccloud.model.Media;
import de.dalnolio.smaccloud.model.MediaAllDownload;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class DownloadJobService extends JobService {
    /**
     * cancelNotification cancels the scheduled job under this id.
     */
    public static int DOWNLOAD_JOB_ID = 101;
    /**
     * Set on the worker thread in onStartJob and null before that, so cancelNotification checks it
     * before cancelling.
     */
    private NotificationManager mNotifyManager;
    private NotificationChannel chan;
    /**
     * Non-null only once a non-empty download list has started; cancelNotification uses it to drop
     * the ongoing state.
     */
    private NotificationCompat.Builder progressBuilder;
    Context context;
    /**
     * Index into mediaAllDownloads of the item in progress, written by getUrlService and read by
     * the listener, the AsyncTask and downloadFromUrl.
     */
    int downloadPosition;
    /**
     * Stays null when the job extras have no "downloadlist" key; cancelNotification iterates it
     * inside its try block, so a null list lands in the catch.
     */
    ArrayList<MediaAllDownload> mediaAllDownloads;
    Bundle extra;
    /**
     * A single Media instance reused for every item: getUrlService and downloadFromUrl reload it
     * by id, so fields not present in storage can carry over from the previous item.
     */
    Media media;
    /**
     * Filled from the response payload of cipher items in doInBackground and reset to empty
     * strings after each item in onPostExecute.
     */
    String tokenCipher, timeStamp, hashKey;

    /**
     * Lets other parts of the app end the whole run early through a local broadcast with the
     * action below.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("message_full_download_service"))
                cancelNotification();
        }
    };

    /**
     * Uses context, so it must run after onStartJob has assigned it; the worker thread calls it
     * only after that assignment.
     */
    private void registerReceiver() {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
        IntentFilter filter = new IntentFilter();
        filter.addAction("message_full_download_service");
        lbm.registerReceiver(broadcastReceiver, filter);
    }

    /**
     * Ends the run. Clears the flag that the download loop and tasks poll, resets each queued
     * record's isDownloading to 0, shows a completion message only when the stored download list
     * is empty, broadcasts completion, clears the application's media list, then stops the service
     * and cancels the job. It can be reached from the receiver, the listener, the AsyncTask and
     * stopService, and each call repeats every step.
     */
    public void cancelNotification() {
        if (progressBuilder != null) {
            progressBuilder.setOngoing(false);
        }

        // Uses DownloadService.NOTIFICATION_ID, the same slot the progress notification in
        // onStartJob was posted under.
        if (mNotifyManager != null)
            mNotifyManager.cancel(DownloadService.NOTIFICATION_ID);
        else
            Helper.logMessage("mNotifyManager is NULL");

        // Clearing the static flag makes the read loop in downloadFromUrl stop at its next chunk
        // and makes a pending doInBackground skip its download.
        DownloadService.isDownloading = false;

        try {
            // Every queued item is reset, including ones never reached, so no record is left
            // marked as downloading.
            for (MediaAllDownload media : mediaAllDownloads) {
                Media storedMedia = new Media();
                storedMedia.id = media.mediaId;
                DataHelper.loadMedia(context, storedMedia);
                storedMedia.isDownloading = 0;
                DataHelper.updateMedia(context, storedMedia);
            }

            ArrayList<MediaAllDownload> mediaList = new ArrayList<>();
            // Reads the stored pending-download list; the success message is shown only when it
            // holds no entries.
            DataHelper.loadDownloadList(this, mediaList);

            if (mediaList.isEmpty()) {
                boolean isForeground = false;
                try {
                    // get() blocks until the foreground check finishes; any failure leaves
                    // isForeground false, so the notification branch runs instead of the toast.
                    isForeground = new Helper.ForegroundCheckTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context).get();
                } catch (Exception e) {
                    Helper.logMessage(e.getMessage());
                }

                if (isForeground) {
                    Toast toast = Toast.makeText(context, getString(R.string.msg_your_files_are_downloaded_successfully), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else {
                    Intent notificationIntent = new Intent(context, DashboardActivity.class);
                    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    notificationIntent.putExtra("FullDownloadComplete", true);
                    // FLAG_ONE_SHOT lets the pending intent fire once; the intent carries the
                    // FullDownloadComplete extra to DashboardActivity.
                    PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT);
                    Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                    // Same channel id that onStartJob creates on API 26 and above.
                    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "de.dalnolio.smaccloud.downloadservice");

                    notificationBuilder.setSmallIcon(R.drawable.ic_logo);
                    notificationBuilder.setContentTitle(context.getString(R.string.app_name));
                    notificationBuilder.setContentText(context.getString(R.string.msg_your_files_are_downloaded_successfully));
                    notificationBuilder.setOngoing(false);
                    notificationBuilder.setAutoCancel(true);
                    notificationBuilder.setSound(notificationSound);
                    notificationBuilder.setContentIntent(intent);
                    notificationBuilder.setChannelId("de.dalnolio.smaccloud.downloadservice");

                    // Posting under NOTIFICATION_ID puts the completion notice in the slot the
                    // progress notification was just cancelled from.
                    mNotifyManager.notify(DownloadService.NOTIFICATION_ID, notificationBuilder.build());
                }
            }

            // Sent without a MEDIA extra to mark the end of the whole run, unlike the per-item
            // broadcast in onPostExecute.
            Intent complete = new Intent("BROADCAST_MEDIA_DOWNLOAD_COMPLETE");
            context.sendBroadcast(complete);

            if (getApplication() != null && getApplication() instanceof SMACCloudApplication && ((SMACCloudApplication) getApplication()).mediaList != null) {
                ((SMACCloudApplication) getApplication()).mediaList.clear();
            }
        } catch (Exception e) {
            Helper.logMessage(e.getMessage());
            if (mNotifyManager != null)
                mNotifyManager.cancel(DownloadService.NOTIFICATION_ID);
        }

        // Stops the service and then cancels the job by DOWNLOAD_JOB_ID; failures while cancelling
        // are only logged.
        stopSelf();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                JobScheduler scheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
                if (scheduler != null) {
                    scheduler.cancel(DOWNLOAD_JOB_ID);
                }
            } catch (Exception e) {
                Helper.logMessage(e.getMessage());
            }
        }
    }

    /**
     * Takes the download URL, reloads the shared media record for downloadPosition, sends an
     * authenticated GET and streams the body in 1 KB chunks into filesDir/<media.id>. The outcome
     * is kept on media and written back in the finally block whatever happened.
     */
    protected void downloadFromUrl(String s) {
        InputStream in = null;
        OutputStream out = null;
        try {
            media.id = mediaAllDownloads.get(downloadPosition).mediaId;
            DataHelper.loadMedia(context, media);

            URL url = new URL(s);
            URLConnection conn = url.openConnection();

            int userId = PreferenceHelper.getUserId(context);
            String authToken = PreferenceHelper.getAccessToken(context);
            Calendar calnow = Calendar.getInstance();
            calnow.setTimeZone(TimeZone.getTimeZone("UTC"));
            String authNonce = Helper.getSignatureSuffix();

            // Header value is token, digit count of the user id, the id, then the nonce; for user
            // id 42 the middle part is "2" followed by "42", giving token + "242" + nonce.
            String authValue = authToken + String.valueOf(userId).length() + userId + authNonce;
            conn.addRequestProperty(NetworkService.authHeaderName, authValue);
            conn.connect();

            // read  the input stream
            in = new BufferedInputStream(conn.getInputStream());

            // Makes sure the files directory exists before the output stream is opened in it.
            File filePath = new File(context.getFilesDir() + "");
            if (!filePath.exists())
                filePath.mkdirs();

            //write the output stream to a file
            out = new FileOutputStream(context.getFilesDir() + File.separator + media.id);
            // Set to 1 before the loop and cleared only on cancellation or error, so it still
            // being 1 afterwards means the stream was read to the end.
            media.isDownloading = 1;

            int read = 0;
            byte[] buffer = new byte[1024];
            // read returns -1 at end of stream; the flag is checked after each read, so on
            // cancellation the chunk just read is not written.
            while ((read = in.read(buffer)) != -1) {
                if (!DownloadService.isDownloading) {
                    media.isDownloading = 0;
                    break;
                } else {
                    // write the data to file
                    out.write(buffer, 0, read);
                }
            }

            // Only an uninterrupted download is marked downloaded; a cancelled or failed one keeps
            // isDownloaded as loaded.
            if (media.isDownloading == 1) {
                media.isDownloading = 0;
                media.isDownloaded = 1;
            }
        } catch (Exception e) {
            Helper.logMessage(e.getMessage());
            media.isDownloading = 0;
            // A SocketException ends the whole run; any other exception only marks this item as
            // not downloading, and onPostExecute still moves on to the next item.
            if (e instanceof SocketException) {
                DownloadService.isDownloading = false;
                cancelNotification();
            }
        } finally {
            // close the files
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Helper.logMessage(e.getMessage());
                }
            }

            // Flush and close have separate try blocks so that a failing flush does not prevent
            // the close.
            if (out != null) {
                try {
                    out.flush();
                } catch (IOException e) {
                    Helper.logMessage(e.getMessage());
                }
                try {
                    out.close();
                } catch (IOException e) {
                    Helper.logMessage(e.getMessage());
                }
            }

            // The record is written back on success, cancellation and error alike.
            DataHelper.updateMedia(context, media);
        }
    }

    /**
     * Builds a Request JSON of Action plus a Payload holding channel, user, media and version ids
     * as strings, posts it as a multipart field to mediaContentUrl and returns at once. The
     * listener then downloads this item and calls this method again for position + 1, so the queue
     * advances through callbacks rather than a loop. position must be a valid index.
     */
    protected void getUrlService(int position) throws JSONException, UnsupportedEncodingException {
        // Stored first because the listener, the AsyncTask and downloadFromUrl all read the
        // current item through this field.
        downloadPosition = position;
        ArrayList<RequestParams> param = new ArrayList<RequestParams>();

        JSONObject payload = new JSONObject();
        payload.put("ChannelId", String.valueOf(mediaAllDownloads.get(position).channelId));
        payload.put("UserId", String.valueOf(PreferenceHelper.getUserId(context)));
        payload.put("MediaId", String.valueOf(mediaAllDownloads.get(position).mediaId));
        payload.put("VersionId", String.valueOf(mediaAllDownloads.get(position).versionId));

        JSONObject jsonObject = new JSONObject();

        // Loads the record only to read isCipher; a failure is swallowed and media keeps the
        // previous item's values.
        try {
            media.id = mediaAllDownloads.get(downloadPosition).mediaId;
            DataHelper.loadMedia(context, media);
        } catch (Exception e) {
        }

        // Cipher items use a separate action, whose payload doInBackground parses for TokenCipher,
        // timestamp and Hash instead of using it as a plain URL.
        if (media.isCipher == 1)
            jsonObject.put("Action", "GET_CHANNEL_MEDIA_CONTENT_CIPHER");
        else
            jsonObject.put("Action", "GET_CHANNEL_MEDIA_CONTENT");

        jsonObject.put("Payload", payload);

        NetworkRequest request = new NetworkRequest(context);
        request.setBodyType("body_multipart");
        request.setRequestType("type_normal");

        request.setRequestListener(new NetworkRequest.ResponseListener() {
            @Override
            public void onResponse(NetworkResponse response) throws JSONException, UnsupportedEncodingException {
                int status = response.getStatusCode();

                // Any status other than 200 ends the whole run.
                if (status == 200) {
                    JSONObject resp = new JSONObject(response.getResponse().toString());

                    // A positive Status is looked up as a localized message and logged, and the
                    // item is skipped; the queue continues unless the run was cancelled or this
                    // was the last item.
                    if (resp.optInt("Status") > 0) {
                        String message = DataHelper.getLocalizedText(context, String.valueOf(resp.optInt("Status")), Helper.TYPE_STATUS_MESSAGE);
                        Helper.logMessage(message);

                        // Example with three items: a failure at position 2 gives 2 + 1 == 3, so
                        // the run ends instead of requesting position 3.
                        if (!DownloadService.isDownloading || downloadPosition + 1 == mediaAllDownloads.size()) {
                            DownloadService.isDownloading = false;
                            cancelNotification();
                        } else {
                            try {
                                getUrlService(downloadPosition + 1);
                            } catch (JSONException e) {
                                Helper.logMessage(e.getMessage());
                            } catch (UnsupportedEncodingException e) {
                                Helper.logMessage(e.getMessage());
                            }
                        }
                    } else {
                        // Local AsyncTask that captures resp: doInBackground downloads off the
                        // main thread, and onPostExecute stores the result and advances the queue
                        // on the main thread.
                        class DownloadAsync extends AsyncTask<String, Void, Boolean> {

                            @Override
                            protected void onCancelled() {
                                super.onCancelled();
                                if (!DownloadService.isDownloading)
                                    cancelNotification();
                            }

                            @Override
                            protected void onPreExecute() {
                                super.onPreExecute();
                            }

                            @Override
                            protected Boolean doInBackground(String... file_url) {
                                if (DownloadService.isDownloading) {
                                    try {
                                        if (media.isCipher == 1) {
                                            JSONObject payload = new JSONObject(resp.optString("Payload"));
                                            if (payload.has("TokenCipher"))
                                                tokenCipher = payload.getString("TokenCipher");

                                            if (payload.has("timestamp"))
                                                timeStamp = payload.getString("timestamp");

                                            if (payload.has("Hash"))
                                                hashKey = payload.getString("Hash");

                                            // For cipher items the token serves as the download
                                            // URL; without one the method returns false, and
                                            // onPostExecute ignores that value and still
                                            // continues.
                                            if (tokenCipher != null)
                                                downloadFromUrl(tokenCipher);
                                            else
                                                return false;
                                        } else {
                                            // For plain items the Payload string itself is the
                                            // download URL.
                                            downloadFromUrl(resp.optString("Payload"));
                                        }
                                    } catch (Exception e) {
                                        Helper.logMessage(e.getMessage());
                                    }
                                } else {
                                    // The run was cancelled while the request was in flight, so it
                                    // is ended here instead of downloading.
                                    cancelNotification();
                                }

                                return true;
                            }

                            @Override
                            protected void onPostExecute(Boolean status) {
                                super.onPostExecute(status);
                                FileInputStream fis = null;
                                byte[] data = null;

                                try {
                                    Media storedMedia = new Media();
                                    // For cipher items the downloaded file is read back in full
                                    // and checked against the hash from the response.
                                    if (media.isCipher == 1) {
                                        storedMedia.id = media.id;
                                        DataHelper.loadMedia(context, storedMedia);

                                        try {
                                            fis = new FileInputStream(new File(context.getFilesDir() + File.separator + media.id));
                                            // available() is used as the file size and the data is
                                            // read in one call.
                                            data = new byte[fis.available()];
                                            fis.read(data);
                                        } catch (Exception e) {

                                        } finally {
                                            if (fis != null) fis.close();
                                        }

                                        // When the file could not be read, data stays null and the
                                        // record keeps the state downloadFromUrl stored.
                                        if (data != null) {
                                            // the hash covers the downloaded content followed by the timestamp
                                            byte[] tsBytes = timeStamp.getBytes("UTF-8");

                                            // Buffer size is content plus timestamp bytes; a
                                            // 1000-byte file with a 10-byte timestamp gives a
                                            // 1010-byte buffer.
                                            ByteArrayBuffer byteBuffer = new ByteArrayBuffer(data.length + tsBytes.length);
                                            byteBuffer.append(data, 0, data.length);
                                            byteBuffer.append(tsBytes, 0, tsBytes.length);

                                            String hashMsg = Helper.computeHash(byteBuffer.buffer());
                                            // Only a matching hash marks the item downloaded. The
                                            // content is then stored decrypted with the user's
                                            // key. On a mismatch, or a block that does not decrypt,
                                            // isCorrupted is set to 1, isDownloaded (stored by
                                            // downloadFromUrl) back to 0, and any stored media file
                                            // is removed.
                                            byte[] plain;
                                            if (hashMsg.equals(hashKey) && (plain = Helper.decryptBytes(PreferenceHelper.getEncryptionKey(context), data)) != null) {
                                                storedMedia.isDownloaded = 1;
                                                storedMedia.isDownloading = 0;
                                                storedMedia.progress = 100;
                                                storedMedia.isCorrupted = 0;

                                                // The decrypted bytes go to the file that
                                                // Helper.getMediaFile returns for this id.
                                                File file = Helper.getMediaFile(context, String.valueOf(media.id));
                                                Helper.writeToFile(plain, file);
                                            } else {
                                                storedMedia.isCorrupted = 1;
                                                storedMedia.isDownloaded = 0;
                                                File file = Helper.getMediaFile(context, String.valueOf(media.id));

                                                if (file != null && file.exists())
                                                    file.delete();
                                            }
                                        }

                                    } else {
                                        // Plain items only need isDownloading cleared;
                                        // isDownloaded was already stored by downloadFromUrl.
                                        storedMedia.id = mediaAllDownloads.get(downloadPosition).mediaId;
                                        DataHelper.loadMedia(context, storedMedia);

                                        storedMedia.isDownloading = 0;
                                    }
                                    // A record whose id is -1 is not written back.
                                    if (storedMedia.id != -1)
                                        DataHelper.updateMedia(context, storedMedia);

                                    // Cleared so the next item does not reuse this item's token,
                                    // timestamp or hash.
                                    tokenCipher = "";
                                    timeStamp = "";
                                    hashKey = "";

                                    // Per-item broadcast carrying the updated record under the
                                    // MEDIA extra.
                                    Intent complete = new Intent("BROADCAST_MEDIA_DOWNLOAD_COMPLETE");
                                    complete.putExtra("MEDIA", storedMedia);
                                    context.sendBroadcast(complete);
                                } catch (Exception ex) {
                                    Helper.logMessage(ex.getMessage());
                                }

                                // Same continuation rule as the status-error branch: stop when
                                // cancelled or after the last index, otherwise request the next
                                // position.
                                if (!DownloadService.isDownloading || downloadPosition + 1 == mediaAllDownloads.size()) {
                                    DownloadService.isDownloading = false;
                                    cancelNotification();
                                } else {
                                    try {
                                        getUrlService(downloadPosition + 1);
                                    } catch (JSONException e) {
                                        Helper.logMessage(e.getMessage());
                                    } catch (UnsupportedEncodingException e) {
                                        Helper.logMessage(e.getMessage());
                                    }
                                }
                            }

                            @Override
                            protected void onProgressUpdate(Void... values) {
                                super.onProgressUpdate(values);
                                if (!DownloadService.isDownloading) cancelNotification();
                            }
                        }

                        DownloadAsync downloadAsync = new DownloadAsync();
                        // Runs on the thread pool so it does not wait behind other AsyncTasks on
                        // the default serial executor.
                        downloadAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                } else {
                    cancelNotification();
                }
            }
        });

        // No progress display and a single Request string field form the request body.
        request.setProgressMode("mode_none");
        request.setRequestUrl(ApiEndpoints.mediaContentUrl);
        ArrayList<RequestParams> fileParam = new ArrayList<>();
        fileParam.add(RequestParams.stringParam("Request", jsonObject.toString()));

        request.setParameters(fileParam);

        // Builds the same header format as downloadFromUrl: token, digit count of the user id, the
        // id, then a fresh nonce.
        int userId = PreferenceHelper.getUserId(context);
        try {
            Calendar calnow = Calendar.getInstance();
            calnow.setTimeZone(TimeZone.getTimeZone("UTC"));
            String authNonce = Helper.getSignatureSuffix();

            String authValue = PreferenceHelper.getAccessToken(context) + String.valueOf(userId).length() + userId + authNonce;

            if (authValue != null && !authValue.isEmpty()) {
                ArrayList<BasicNameValuePair> requestHeaders = new ArrayList<>();
                requestHeaders.add(new BasicNameValuePair(NetworkService.authHeaderName, authValue));
                request.setHeaders(requestHeaders);
            }
        } catch (Exception e) {
        }

        // Sent asynchronously; the listener above runs when the response arrives.
        request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * JobService callbacks run on the main thread, so setup and the first request happen on a new
     * thread; returning true tells the system the job is still running. With a missing or empty
     * download list no notification is posted and no request is made.
     */
    @Override
    public boolean onStartJob(final JobParameters params) {
        context = this;

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                // Notification channels are required from API 26 on; this one uses low importance,
                // so the progress notification makes no sound.
                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    chan = new NotificationChannel("de.dalnolio.smaccloud.downloadservice",
                            "Download Service",
                            NotificationManager.IMPORTANCE_LOW);

                    chan.enableLights(true);
                    chan.setLightColor(Color.BLUE);
                    chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                    mNotifyManager.createNotificationChannel(chan);
                }

                registerReceiver();

                media = new Media();
                // Job extras are a PersistableBundle and are converted to a Bundle before the list
                // is read.
                extra = Helper.toBundle(params.getExtras());

                if (extra != null && extra.containsKey("downloadlist")) {
                    Type type = new TypeToken<ArrayList<MediaAllDownload>>() {
                    }.getType();
                    // The list is passed as a JSON string, and the TypeToken gives Gson the
                    // generic ArrayList<MediaAllDownload> type to decode into.
                    mediaAllDownloads = new Gson().fromJson(extra.getString("downloadlist", ""), type);
                }

                if (mediaAllDownloads != null && mediaAllDownloads.size() > 0) {
                    try {
                        // Set before any request because every later step checks this flag to
                        // decide whether to keep going.
                        DownloadService.isDownloading = true;
                        // The notification is posted before the request starts, so a request that
                        // ends at once cannot cancel it before it is posted.
                        progressBuilder = new NotificationCompat.Builder(context, "de.dalnolio.smaccloud.downloadservice");
                        progressBuilder.setContentTitle(getString(R.string.download))
                                .setContentText(getString(R.string.msg_downloading_in_progress))
                                .setSmallIcon(R.drawable.ic_download_all)
                                .setOngoing(true)
                                .setProgress(100, 0, true);

                        // Posted with indeterminate progress before getUrlService(0) runs.
                        mNotifyManager.notify(DownloadService.NOTIFICATION_ID, progressBuilder.build());
                        getUrlService(0);
                    } catch (JSONException e) {
                        Helper.logMessage(e.getMessage());
                    } catch (UnsupportedEncodingException e) {
                        Helper.logMessage(e.getMessage());
                    }
                }
            }
        });
        thread.start();

        // We return true if we want to continue using the service
        return true;
    }

    /**
     * Returning true asks the system to reschedule the job; this method only logs and does not
     * touch the flag or the running download.
     */
    @Override
    public boolean onStopJob(JobParameters params) {
        Helper.logMessage("JobService is stop");

        return true;
    }

    /**
     * Overrides Context.stopService, so a stopService call on this object first ends the run, then
     * unregisters the local receiver before the normal stop.
     */
    @Override
    public boolean stopService(Intent name) {
        cancelNotification();

        if (broadcastReceiver != null)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);

        Helper.logMessage("Stop Service called");
        return super.stopService(name);
    }
}
