/*
 * Backs up media files from fixed external-storage folders to the server, and creates the server
 * channel and subfolders they need first. onHandleIntent checks Wi-Fi and the backup schedule,
 * then calls processUploadQueue. That method creates at most one missing channel or folder per
 * pass and is called again from each create callback, until startUploadCycle can scan the disk
 * into the static arrayListSelectedMedia. Items then go out one at a time: uploadMedia splits a
 * file into chunks, uploadChunk keeps up to two in flight, uploadChunkMetaData asks for the merge,
 * and createFileOnServer registers the file, syncs the local database, may delete the local copy
 * and moves on to the next item. The call handles, selectedIndex and notification id 4 are shared
 * by these steps and by the cancel broadcast.
 */
package de.dalnolio.smaccloud.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;

import de.dalnolio.smaccloud.R;
import de.dalnolio.smaccloud.base.Helper;
import de.dalnolio.smaccloud.base.ProgressRequestBody;
import de.dalnolio.smaccloud.data.DataHelper;
import de.dalnolio.smaccloud.helper.ApiClientFactory;
import de.dalnolio.smaccloud.helper.PreferenceHelper;
import de.dalnolio.smaccloud.model.Channel;
import de.dalnolio.smaccloud.model.ChannelFiles;
import de.dalnolio.smaccloud.model.ChannelUser;
import de.dalnolio.smaccloud.model.ChunkMetaData;
import de.dalnolio.smaccloud.model.Media;
import de.dalnolio.smaccloud.model.MediaVersion;
import de.dalnolio.smaccloud.model.SelectedMediaFromGalleryModel;
import de.dalnolio.smaccloud.model.User;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implementing the progress listener lets each ProgressRequestBody built in uploadChunk report
 * bytes sent to onProgress, together with the item position and chunk index it was given.
 */
public class SocialMediaFileUploadService extends IntentService implements ProgressRequestBody.ProgressListener {


    /**
     * Resolved once, when the class loads, from the external storage root. prepareUploadMediaList
     * checks that the media folder exists before listing its subfolders, and collectMediaFiles
     * ignores the null that listFiles gives for a subfolder that is not there.
     */
    private static final File WHATS_APP_MEDIA_FOLDER = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "WhatsApp" + File.separator + "Media");
    private static final File WHATS_APP_IMAGES_FOLDER_PATH = new File(WHATS_APP_MEDIA_FOLDER.getAbsoluteFile() + File.separator + "WhatsApp Images");
    private static final File WHATS_APP_AUDIO_FOLDER_PATH = new File(WHATS_APP_MEDIA_FOLDER.getAbsoluteFile() + File.separator + "WhatsApp Audio");
    private static final File WHATS_APP_VIDEO_FOLDER_PATH = new File(WHATS_APP_MEDIA_FOLDER.getAbsoluteFile() + File.separator + "WhatsApp Video");
    private static final File WHATS_APP_DOCUMENTS_FOLDER_PATH = new File(WHATS_APP_MEDIA_FOLDER.getAbsoluteFile() + File.separator + "WhatsApp Documents");
    private static final File FACEBOOK_FOLDER = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "DCIM" + File.separator + "Facebook");
    /**
     * Static, so every instance of the service shares it. prepareUploadMediaList and the cancel
     * receiver clear it, and createFileOnServer removes each item once it is done. Callbacks still
     * in flight hold positions into this list, and every removal shifts those positions.
     */
    private static ArrayList<SelectedMediaFromGalleryModel> arrayListSelectedMedia = new ArrayList<>();
    /**
     * Position in arrayListSelectedMedia of the item being uploaded, or -1 once
     * findNextPendingIndex finds nothing left.
     */
    int selectedIndex;
    /**
     * Built in onCreate and posted under id 4 on each pass of processUploadQueue. Every stop and
     * error path cancels id 4 again.
     */
    Notification notification;
    NotificationManager notificationManager;
    /**
     * Kept so that the cancel broadcast can stop whatever is in flight. uploadMedia empties the
     * list for each new item, and a chunk is removed from it once its response reports success.
     */
    ArrayList<Call<String>> chunkUploadCalls;
    Call<String> metaDataCall;
    Call<String> fileCreateCall;

    /**
     * On the cancel action it cancels every stored call and empties the list, then starts over
     * through processUploadQueue. The list is cleared before that call so that hasPendingUploads
     * returns false and startUploadCycle builds a fresh list from disk rather than doing nothing.
     */
    private BroadcastReceiver broadcastReceiverUploadMedia = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            if (intent.getAction() != null) {
                switch (intent.getAction()) {
                    case "upload_social_media_upload_list":
                        Helper.logMessage("Uploading cancel called");
                        if (chunkUploadCalls != null && !chunkUploadCalls.isEmpty()) {
                            for (Call<String> call : chunkUploadCalls) {
                                call.cancel();
                            }
                        }
                        if (metaDataCall != null) {
                            metaDataCall.cancel();
                        }
                        if (fileCreateCall != null) {
                            fileCreateCall.cancel();
                        }
                        arrayListSelectedMedia.clear();
                        processUploadQueue();
                        break;
                }
            }

        }
    };

    /**
     * The name given here is passed to IntentService, which uses it for its worker thread.
     */
    public SocialMediaFileUploadService() {
        super("SocialMediaFileUploadService");
    }

    Context context;

    {
        // An instance initializer runs right after the superclass constructor, so context points
        // at this service before onCreate and every helper below can use it.
        context = this;
    }

    /**
     * Registered once per creation. onDestroy and onTaskRemoved unregister it, so each
     * registration has a matching release.
     */
    private void registerUploadReceiver() {
        LocalBroadcastManager lbManager = LocalBroadcastManager.getInstance(context);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("upload_social_media_upload_list");
        lbManager.registerReceiver(broadcastReceiverUploadMedia, intentFilter);
    }

    /**
     * Makes sure an icon file exists for the channel and shrinks it if it is large. It then sends
     * a CREATE_CHANNEL_NEW request with the current user as the only assigned member. On success
     * it stores the returned channels and channel users, deletes the icon and goes back to
     * processUploadQueue, which now finds the channel and moves on to its subfolders. Any failure
     * cancels notification 4 and the run ends there.
     */
    private void createChannel(final int notificationId, String targetName, @DrawableRes int drawable) {

        try {
            String fileName = targetName + ".png";
            // The icon is looked up by channel name in the app's folder on external storage. When
            // it is absent, Helper.saveDrawableToFile writes the given drawable under that name
            // and returns the file to use.
            File file = new File(Environment.getExternalStorageDirectory() + File.separator + "Smac Cloud" + File.separator + fileName);
            if (!file.exists()) {
                file = Helper.saveDrawableToFile(context, drawable, fileName);
            }
            // The limit is 500 * 1000 = 500,000 bytes. Source and target path are the same, so the
            // file is compressed in place, and it is only re-read when compressImage reports
            // success.
            if (file.length() > (500 * 1000)) {
                String compressedTopicFile = file.getAbsolutePath();
                if (Helper.compressImage(file.getAbsolutePath(), compressedTopicFile, true)) {
                    file = new File(compressedTopicFile);
                }
            }
            final File compressedFile = file;

            final ApiClientFactory apiClientFactory = new ApiClientFactory(context);
            try {
                JSONObject mainObject = new JSONObject();
                JSONObject subObject = new JSONObject();
                mainObject.put("Action", "CREATE_CHANNEL_NEW");
                subObject.put("Name", targetName);
                subObject.put("UserId", String.valueOf(PreferenceHelper.getUserId(context)));
                subObject.put("Org_Id", PreferenceHelper.getOrganizationId(context));
                JSONArray jsonArray = new JSONArray();
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("Id", PreferenceHelper.getUserId(context));
                jsonArray.put(jsonObject);
                subObject.put("UsersToAssign", jsonArray);
                subObject.put("DeviceId", PreferenceHelper.getDeviceId(context));
                mainObject.put("Payload", subObject);
                Call<String> call;
                // File.length returns 0 for an empty or missing file. In that case the request
                // goes out with a null part and no icon.
                if (compressedFile.length() > 0) {
                    final RequestBody mFile = RequestBody.create(MediaType.parse("multipart/form-data"), compressedFile);
                    MultipartBody.Part fileToUpload = MultipartBody.Part.createFormData("file", compressedFile.getName(), mFile);
                    call = apiClientFactory.createService().uploadChannel(mainObject.toString(), fileToUpload);
                } else {
                    call = apiClientFactory.createService().uploadChannel(mainObject.toString(), null);
                }


                call.enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                        try {

                            // Status values above 0 are treated as errors. optInt gives 0 when
                            // "Status" is absent, so an answer without it is still read as success
                            // and must carry "Payload", or the catch below ends the run.
                            JSONObject resultObj = new JSONObject(response.body());
                            int status = resultObj.optInt("Status");
                            if (status > 0) {
                                notificationManager.cancel(4);
                            } else {
                                JSONObject payload = resultObj.getJSONObject("Payload");

                                JSONArray channels = payload.optJSONArray("Channels");
                                ArrayList<de.dalnolio.smaccloud.model.Channel> channelList = new ArrayList<>();
                                de.dalnolio.smaccloud.model.Channel.parseChannels(channels, channelList);
                                for (de.dalnolio.smaccloud.model.Channel channel : channelList) {
                                    channel.insertIntoDatabase(context);
                                }

                                JSONArray array = payload.optJSONArray("ChannelUsers");
                                ArrayList<ChannelUser> channelUserList = new ArrayList<>();
                                ChannelUser.parseChannelUsers(array, channelUserList);
                                for (ChannelUser channelUser : channelUserList) {
                                    channelUser.insertIntoDatabase(context);
                                }

                                // The icon is removed once the channel is stored. Calling
                                // processUploadQueue before the broadcast means the next folder
                                // check already sees the new channel in the database.
                                Helper.deleteFile(compressedFile.getAbsolutePath());
                                processUploadQueue();
                                Intent intent = new Intent("message_upload_media_service");
                                intent.putExtra("social_media_channel_create", true);
                                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                            }
                        } catch (Exception ex) {
                            // A body that cannot be parsed as the expected JSON ends the run
                            // quietly. Nothing is retried until the service is started again.
                            notificationManager.cancel(4);
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                        // Marking the backup as pending makes the next onHandleIntent run the
                        // queue whatever the weekly or monthly schedule says.
                        PreferenceHelper.setBackupPending(context, true);
                        Helper.logMessage("Response from retro : " + t.toString());
                        notificationManager.cancel(4);
                    }
                });
            } catch (Exception ex) {
                Helper.logException(ex);
                notificationManager.cancel(4);
            }

        } catch (Exception e) {
            Helper.logException(e);
            notificationManager.cancel(4);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerUploadReceiver();

        // Cleanup of earlier uploads runs on the thread pool only when the delete option is not
        // the "never" value and write permission is granted. It runs in parallel with the upload
        // that onHandleIntent may start.
        if (!PreferenceHelper.getSocialMediaDeleteMediaFromPhone(context).equals(getString(R.string.delete_media_from_phone_option_value_never))) {
            if (Helper.hasWriteStoragePermission(this)) {
                new DeleteUploadedMediaFromLocal().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }



        this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. On older versions the builder's channel id
        // is simply not used by NotificationCompat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("de.dalnolio.smaccloud.socialmediauploadservice", "Social Media Upload Service", NotificationManager.IMPORTANCE_LOW);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            if (this.notificationManager != null) {
                this.notificationManager.createNotificationChannel(notificationChannel);
            }
        }
       // The bar is indeterminate: setProgress(100, 0, true). The percentages that onProgress
       // keeps in the models are not pushed into this notification here.
       NotificationCompat.Builder builder =  new NotificationCompat.Builder(this, "de.dalnolio.smaccloud.socialmediauploadservice")
                .setSmallIcon(R.drawable.ic_cloud_upload_black_24dp)
                .setContentTitle(getString(R.string.title_social_media_upload_notification))
                .setContentText(getString(R.string.message_social_media_upload_notification))
                .setOngoing(true)
                .setProgress(100, 0, true)
                .setAutoCancel(false)
                .setSound(null);
        notification = builder.build();
        // The service is put in the foreground under id 3 and taken out again at once with its
        // notification removed. The upload notification uses the separate id 4, posted by
        // processUploadQueue.
        startForeground(3, notification);
        stopForeground(true);



    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        // With the Wi-Fi-only setting on, a device that is not on Wi-Fi stops the service before
        // anything is checked or sent.
        if (PreferenceHelper.isWifiOnly(context)) {
            if (!Helper.isOnWifi(context)) {
                this.stopSelf();
                this.notificationManager.cancel(4);
                return;
            }
        }


        // Both automatic backup and write permission are needed. Without either, the notification
        // is removed and nothing runs.
        if (Helper.isAutoBackupEnabled(context) && Helper.hasWriteStoragePermission(context)) {

            String lastBackupTime = PreferenceHelper.getLastBackupTime(context);

            // The queue runs at once when an earlier network failure left the pending flag set,
            // when no backup time has ever been stored (empty string), or when the schedule is
            // daily. The flag is cleared first, so a new failure during this run can set it again.
            if (PreferenceHelper.isBackupPending(context) || lastBackupTime.isEmpty() || PreferenceHelper.getSocialMediaBackUpToCloud(context).equals(getString(R.string.back_up_to_smac_cloud_option_value_daily))) {
                PreferenceHelper.setBackupPending(context, false);
                processUploadQueue();
            } else {

                // lastBackupTime holds epoch milliseconds, as written by startUploadCycle and
                // createFileOnServer. For example, a stored time 9 days ago gives days = 9, which
                // meets the weekly limit of 7 but not the monthly limit of 30.
                long days = TimeUnit.MILLISECONDS.toDays(Calendar.getInstance().getTimeInMillis() - Long.parseLong(lastBackupTime));
                if (PreferenceHelper.getSocialMediaBackUpToCloud(context).equals(getString(R.string.back_up_to_smac_cloud_option_value_weekly)) && days >= 7) {
                    processUploadQueue();
                } else if (PreferenceHelper.getSocialMediaBackUpToCloud(context).equals(getString(R.string.back_up_to_smac_cloud_option_value_monthly)) && days >= 30) {
                    processUploadQueue();
                } else {

                    // When no backup is due, the notification is removed only if nothing is
                    // uploading. A running upload keeps it up.
                    if (!hasPendingUploads()) {
                        this.notificationManager.cancel(4);
                    }
                }
            }


        } else {
            this.notificationManager.cancel(4);
        }


    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Called when the user removes the app's task. The receiver is released here as well as in
        // onDestroy.
        Helper.logMessage("SocialMediaFileUploadService ==> onTaskRemoved()");
        // The upload receiver is unregistered here and when the service is destroyed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiverUploadMedia);
        super.onTaskRemoved(rootIntent);

    }

    /**
     * Each creation registers the upload receiver again, so an ended service lets go of it. The
     * backup screen sends its broadcast only while the service runs and starts it otherwise.
     */
    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiverUploadMedia);
        super.onDestroy();
    }

    /**
     * Sends a CREATE_FOLDER request for targetName inside channel targetId, with ParentId -1 sent
     * as a string. The channels, media and channel files in the answer are applied to the local
     * database. It then calls processUploadQueue again, which now finds this subfolder and checks
     * the next one.
     */
    private void createFolder(final int notificationId, String targetName, int targetId) {
        try {
            ApiClientFactory apiClientFactory = new ApiClientFactory(context);


            HashMap<String, String> keyValuePairs = new HashMap<>();
            keyValuePairs.put("Name", targetName);

            keyValuePairs.put("UserId", String.valueOf(PreferenceHelper.getUserId(context)));
            keyValuePairs.put("Org_Id", PreferenceHelper.getOrganizationId(context));

            keyValuePairs.put("ChannelId", String.valueOf(targetId));
            keyValuePairs.put("ParentId", String.valueOf(-1));
            JSONObject mainObject = Helper.createRequestJSON("CREATE_FOLDER", keyValuePairs);

            Call<String> call = apiClientFactory.createService().uploadFile(mainObject.toString(), null);
            call.enqueue(new Callback<String>() {
                @Override
                public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                    try {
                        JSONObject resultObj = new JSONObject(response.body());
                        // Unlike createChannel, an answer without a "Status" key is ignored here
                        // entirely. The queue does not continue and the notification is not
                        // cancelled.
                        if (resultObj.has("Status")) {
                            int status = resultObj.optInt("Status");
                            if (status > 0) {
                                notificationManager.cancel(4);
                            } else {
                                JSONObject payload = resultObj.getJSONObject("Payload");

                                ArrayList<de.dalnolio.smaccloud.model.Channel> channelList = new ArrayList<>();
                                Channel.parseChannels(payload.optJSONArray("Channels"), channelList);
                                for (de.dalnolio.smaccloud.model.Channel target : channelList) {
                                    // syncType 1 inserts, 2 updates and 3 deletes. Any other value
                                    // leaves the channel row alone, but the channel's user is
                                    // still inserted.
                                    switch (target.syncType) {
                                        case 1:
                                            target.insertIntoDatabase(context);
                                            break;
                                        case 2:
                                            target.updateInDatabase(context);
                                            break;
                                        case 3:
                                            target.deleteFromDatabase(context);
                                            break;
                                    }
                                    target.user.insertIntoDatabase(context);
                                }

                                if (payload.has("Media") && !payload.isNull("Media")) {
                                    JSONArray mediaList = payload.optJSONArray("Media");
                                    ArrayList<Media> arrayList = new ArrayList<>();
                                    Media.parseMedia(mediaList, arrayList);
                                    for (Media media : arrayList) {
                                        switch (media.syncType) {
                                            case 1:
                                                media.insertIntoDatabase(context);
                                                break;
                                            case 2:
                                                media.updateInDatabase(context);
                                                break;
                                            case 3:
                                                media.deleteFromDatabase(context);
                                                break;
                                        }
                                        // Entries whose mimeType is "folder" carry no version to
                                        // store, so only real files write a version row.
                                        if (!media.mimeType.equals("folder")) {
                                            media.version.insertIntoDatabase(context);
                                        }
                                    }
                                }

                                if (payload.has("ChannelFiles") && !payload.isNull("ChannelFiles")) {
                                    JSONArray channelFilesList = payload.optJSONArray("ChannelFiles");
                                    ArrayList<ChannelFiles> channelFilesArrayList = new ArrayList<>();
                                    ChannelFiles.parseChannelFiles(channelFilesList, channelFilesArrayList);
                                    for (ChannelFiles channel : channelFilesArrayList) {
                                        // For channel files, syncType 1 and 2 both go through
                                        // insertIntoDatabase and 3 deletes.
                                        switch (channel.syncType) {
                                            case 1:
                                                channel.insertIntoDatabase(context);
                                                break;
                                            case 2:
                                                channel.insertIntoDatabase(context);
                                                break;
                                            case 3:
                                                channel.deleteFromDatabase(context);
                                                break;
                                        }
                                    }
                                }

                                // Goes back into the queue so the next missing folder is created,
                                // or the upload starts once all of them exist.
                                processUploadQueue();

                            }
                        }
                    } catch (Exception ex) {
                        notificationManager.cancel(4);
                    }
                }


                @Override
                public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                    PreferenceHelper.setBackupPending(context, true);
                    notificationManager.cancel(4);
                }
            });
        } catch (Exception e) {
            notificationManager.cancel(4);
        }


    }

    // Creates any missing WhatsApp / Facebook channel or sub folder one at a time, then starts the upload.
    private void processUploadQueue() {
        // Posts notification 4 again on every pass, including passes that come back from create
        // callbacks. The null check covers a manager that getSystemService did not provide.
        if (notificationManager != null) {
            notificationManager.notify(4, notification);
        }

        // Works through a fixed order: "WhatsApp" channel, then its Images, Audio, Video and
        // Documents subfolders, then the "Facebook" channel and its Images subfolder, and finally
        // startUploadCycle. Each pass creates at most one missing item and returns. The create
        // callback calls back here, so the chain moves one step per server round trip.
        if (PreferenceHelper.isWhatsAppImagesBackup(context) || PreferenceHelper.isWhatsAppAudioBackup(context) || PreferenceHelper.isWhatsAppVideosBackup(context) || PreferenceHelper.isWhatsAppDocumentsBackup(context)) {
            int targetId = DataHelper.getFolderId(context, "WhatsApp");
            // DataHelper returns -1 when the channel is not found, and only then is the channel
            // created.
            if (targetId == -1) {
                createChannel(101, "WhatsApp", R.drawable.whatsapp);
            } else {
                // Each enabled type checks its subfolder in turn, and a disabled type is passed
                // over by the next else-if. For example, with Images and Video on, Audio off,
                // Images present and Video missing, the pass ends in createFolder for "Video".
                if (PreferenceHelper.isWhatsAppImagesBackup(context)) {
                    int sub_target_id = DataHelper.getSubFolderId(context, targetId, "Images");
                    if (sub_target_id == -1) {
                        createFolder(101, "Images", targetId);
                    } else if (PreferenceHelper.isWhatsAppAudioBackup(context)) {
                        sub_target_id = DataHelper.getSubFolderId(context, targetId, "Audio");
                        if (sub_target_id == -1) {
                            createFolder(101, "Audio", targetId);
                        } else if (PreferenceHelper.isWhatsAppVideosBackup(context)) {
                            sub_target_id = DataHelper.getSubFolderId(context, targetId, "Video");
                            if (sub_target_id == -1) {
                                createFolder(101, "Video", targetId);
                            } else if (PreferenceHelper.isWhatsAppDocumentsBackup(context)) {
                                sub_target_id = DataHelper.getSubFolderId(context, targetId, "Documents");
                                if (sub_target_id == -1) {
                                    createFolder(101, "Documents", targetId);
                                } else if (PreferenceHelper.isFacebookImagesBackup(context)) {
                                    // Once every enabled subfolder of the first channel exists,
                                    // the second channel and its Images subfolder are checked the
                                    // same way before uploading starts.
                                    targetId = DataHelper.getFolderId(context, "Facebook");
                                    if (targetId == -1) {
                                        createChannel(102, "Facebook", R.drawable.facebook);
                                    } else if (DataHelper.getSubFolderId(context, targetId, "Images") == -1) {
                                        createFolder(102, "Images", targetId);
                                    } else {
                                        startUploadCycle();
                                    }
                                } else {
                                    startUploadCycle();
                                }
                            } else if (PreferenceHelper.isFacebookImagesBackup(context)) {
                                targetId = DataHelper.getFolderId(context, "Facebook");
                                if (targetId == -1) {
                                    createChannel(102, "Facebook", R.drawable.facebook);
                                } else if (DataHelper.getSubFolderId(context, targetId, "Images") == -1) {
                                    createFolder(102, "Images", targetId);
                                } else {
                                    startUploadCycle();
                                }
                            } else {
                                startUploadCycle();
                            }
                        } else if (PreferenceHelper.isWhatsAppDocumentsBackup(context)) {
                            sub_target_id = DataHelper.getSubFolderId(context, targetId, "Documents");
                            if (sub_target_id == -1) {
                                createFolder(101, "Documents", targetId);
                            } else if (PreferenceHelper.isFacebookImagesBackup(context)) {
                                targetId = DataHelper.getFolderId(context, "Facebook");
                                if (targetId == -1) {
                                    createChannel(102, "Facebook", R.drawable.facebook);
                                } else if (DataHelper.getSubFolderId(context, targetId, "Images") == -1) {
                                    createFolder(102, "Images", targetId);
                                } else {
                                    startUploadCycle();
                                }
                            } else {
                                startUploadCycle();
                            }
                        } else if (PreferenceHelper.isFacebookImagesBackup(context)) {
                            targetId = DataHelper.getFolderId(context, "Facebook");
                            if (targetId == -1) {
                                createChannel(102, "Facebook", R.drawable.facebook);
                            } else if (DataHelper.getSubFolderId(context, targetId, "Images") == -1) {
                                createFolder(102, "Images", targetId);
                            } else {
                                startUploadCycle();
                            }
                        } else {
                            startUploadCycle();
                        }
                    } else if (PreferenceHelper.isWhatsAppVideosBackup(context)) {
                        sub_target_id = DataHelper.getSubFolderId(context, targetId, "Video");
                        if (sub_target_id == -1) {
                            createFolder(101, "Video", targetId);
                        } else if (PreferenceHelper.isWhatsAppDocumentsBackup(context)) {
                            sub_target_id = DataHelper.getSubFolderId(context, targetId, "Documents");
                            if (sub_target_id == -1) {
                                createFolder(101, "Documents", targetId);
                            } else if (PreferenceHelper.isFacebookImagesBackup(context)) {
                                targetId = DataHelper.getFolderId(context, "Facebook");
                                if (targetId == -1) {
                                    createChannel(102, "Facebook", R.drawable.facebook);
                                } else if (DataHelper.getSubFolderId(context, targetId, "Images") == -1) {
                                    createFolder(102, "Images", targetId);
                                } else {
                                    startUploadCycle();
                                }
                            } else {
                                startUploadCycle();
                            }
                        } else if (PreferenceHelper.isFacebookImagesBackup(context)) {
                            targetId = DataHelper.getFolderId(context, "Facebook");
                            if (targetId == -1) {
                                createChannel(102, "Facebook", R.drawable.facebook);
                            } else if (DataHelper.getSubFolderId(context, targetId, "Images") == -1) {
                                createFolder(102, "Images", targetId);
                            } else {
                                startUploadCycle();
                            }
                        } else {
                            startUploadCycle();
                        }
                    } else if (PreferenceHelper.isWhatsAppDocumentsBackup(context)) {
                        sub_target_id = DataHelper.getSubFolderId(context, targetId, "Documents");
                        if (sub_target_id == -1) {
                            createFolder(101, "Documents", targetId);
                        } else if (PreferenceHelper.isFacebookImagesBackup(context)) {
                            targetId = DataHelper.getFolderId(context, "Facebook");
                            if (targetId == -1) {
                                createChannel(102, "Facebook", R.drawable.facebook);
                            } else if (DataHelper.getSubFolderId(context, targetId, "Images") == -1) {
                                createFolder(102, "Images", targetId);
                            } else {
                                startUploadCycle();
                            }
                        } else {
                            startUploadCycle();
                        }
                    } else if (PreferenceHelper.isFacebookImagesBackup(context)) {
                        targetId = DataHelper.getFolderId(context, "Facebook");
                        if (targetId == -1) {
                            createChannel(102, "Facebook", R.drawable.facebook);
                        } else if (DataHelper.getSubFolderId(context, targetId, "Images") == -1) {
                            createFolder(102, "Images", targetId);
                        } else {
                            startUploadCycle();
                        }
                    } else {
                        startUploadCycle();
                    }
                } else if (PreferenceHelper.isWhatsAppAudioBackup(context)) {
                    int sub_target_id = DataHelper.getSubFolderId(context, targetId, "Audio");
                    if (sub_target_id == -1) {
                        createFolder(101, "Audio", targetId);
                    } else if (PreferenceHelper.isWhatsAppVideosBackup(context)) {
                        sub_target_id = DataHelper.getSubFolderId(context, targetId, "Video");
                        if (sub_target_id == -1) {
                            createFolder(101, "Video", targetId);
                        } else if (PreferenceHelper.isWhatsAppDocumentsBackup(context)) {
                            sub_target_id = DataHelper.getSubFolderId(context, targetId, "Documents");
                            if (sub_target_id == -1) {
                                createFolder(101, "Documents", targetId);
                            } else if (PreferenceHelper.isFacebookImagesBackup(context)) {
                                targetId = DataHelper.getFolderId(context, "Facebook");
                                if (targetId == -1) {
                                    createChannel(102, "Facebook", R.drawable.facebook);
                                } else if (DataHelper.getSubFolderId(context, targetId, "Images") == -1) {
                                    createFolder(102, "Images", targetId);
                                } else {
                                    startUploadCycle();
                                }
                            } else {
                                startUploadCycle();
                            }
                        } else if (PreferenceHelper.isFacebookImagesBackup(context)) {
                            targetId = DataHelper.getFolderId(context, "Facebook");
                            if (targetId == -1) {
                                createChannel(102, "Facebook", R.drawable.facebook);
                            } else if (DataHelper.getSubFolderId(context, targetId, "Images") == -1) {
                                createFolder(102, "Images", targetId);
                            } else {
                                startUploadCycle();
                            }
                        } else {
                            startUploadCycle();
                        }
                    } else if (PreferenceHelper.isWhatsAppDocumentsBackup(context)) {
                        sub_target_id = DataHelper.getSubFolderId(context, targetId, "Documents");
                        if (sub_target_id == -1) {
                            createFolder(101, "Documents", targetId);
                        } else if (PreferenceHelper.isFacebookImagesBackup(context)) {
                            targetId = DataHelper.getFolderId(context, "Facebook");
                            if (targetId == -1) {
                                createChannel(102, "Facebook", R.drawable.facebook);
                            } else if (DataHelper.getSubFolderId(context, targetId, "Images") == -1) {
                                createFolder(102, "Images", targetId);
                            } else {
                                startUploadCycle();
                            }
                        } else {
                            startUploadCycle();
                        }
                    } else if (PreferenceHelper.isFacebookImagesBackup(context)) {
                        targetId = DataHelper.getFolderId(context, "Facebook");
                        if (targetId == -1) {
                            createChannel(102, "Facebook", R.drawable.facebook);
                        } else if (DataHelper.getSubFolderId(context, targetId, "Images") == -1) {
                            createFolder(102, "Images", targetId);
                        } else {
                            startUploadCycle();
                        }
                    } else {
                        startUploadCycle();
                    }
                } else if (PreferenceHelper.isWhatsAppVideosBackup(context)) {
                    int sub_target_id = DataHelper.getSubFolderId(context, targetId, "Video");
                    if (sub_target_id == -1) {
                        createFolder(101, "Video", targetId);
                    } else if (PreferenceHelper.isWhatsAppDocumentsBackup(context)) {
                        sub_target_id = DataHelper.getSubFolderId(context, targetId, "Documents");
                        if (sub_target_id == -1) {
                            createFolder(101, "Documents", targetId);
                        } else if (PreferenceHelper.isFacebookImagesBackup(context)) {
                            targetId = DataHelper.getFolderId(context, "Facebook");
                            if (targetId == -1) {
                                createChannel(102, "Facebook", R.drawable.facebook);
                            } else if (DataHelper.getSubFolderId(context, targetId, "Images") == -1) {
                                createFolder(102, "Images", targetId);
                            } else {
                                startUploadCycle();
                            }
                        } else {
                            startUploadCycle();
                        }
                    } else if (PreferenceHelper.isFacebookImagesBackup(context)) {
                        targetId = DataHelper.getFolderId(context, "Facebook");
                        if (targetId == -1) {
                            createChannel(102, "Facebook", R.drawable.facebook);
                        } else if (DataHelper.getSubFolderId(context, targetId, "Images") == -1) {
                            createFolder(102, "Images", targetId);
                        } else {
                            startUploadCycle();
                        }
                    } else {
                        startUploadCycle();
                    }
                } else if (PreferenceHelper.isWhatsAppDocumentsBackup(context)) {
                    int sub_target_id = DataHelper.getSubFolderId(context, targetId, "Documents");
                    if (sub_target_id == -1) {
                        createFolder(101, "Documents", targetId);
                    } else if (PreferenceHelper.isFacebookImagesBackup(context)) {
                        targetId = DataHelper.getFolderId(context, "Facebook");
                        if (targetId == -1) {
                            createChannel(102, "Facebook", R.drawable.facebook);
                        } else if (DataHelper.getSubFolderId(context, targetId, "Images") == -1) {
                            createFolder(102, "Images", targetId);
                        } else {
                            startUploadCycle();
                        }
                    } else {
                        startUploadCycle();
                    }
                } else if (PreferenceHelper.isFacebookImagesBackup(context)) {
                    targetId = DataHelper.getFolderId(context, "Facebook");
                    if (targetId == -1) {
                        createChannel(102, "Facebook", R.drawable.facebook);
                    } else if (DataHelper.getSubFolderId(context, targetId, "Images") == -1) {
                        createFolder(102, "Images", targetId);
                    } else {
                        startUploadCycle();
                    }
                } else {
                    startUploadCycle();
                }
            }
        } else if (PreferenceHelper.isFacebookImagesBackup(context)) {
            int targetId = DataHelper.getFolderId(context, "Facebook");
            if (targetId == -1) {
                createChannel(102, "Facebook", R.drawable.facebook);
            } else if (DataHelper.getSubFolderId(context, targetId, "Images") == -1) {
                createFolder(102, "Images", targetId);
            } else {
                startUploadCycle();
            }
        } else {
            // With no backup type enabled, startUploadCycle finds nothing to collect, stores the
            // backup time and stops the service.
            startUploadCycle();
        }
    }

    private void startUploadCycle() {
        // The Wi-Fi check is repeated because this is also reached from network callbacks long
        // after onHandleIntent, by which time the connection may have changed.
        if (PreferenceHelper.isWifiOnly(context)) {
            if (!Helper.isOnWifi(context)) {
                stopSelf();
                notificationManager.cancel(4);
                return;
            }
        }
        // While any item is marked as running, another pass does nothing, so a second upload never
        // starts beside the first.
        if (!hasPendingUploads()) {
            // The list is rebuilt from disk on every cycle, so files already stored in the server
            // folder are left out and the item uids are new each time.
            prepareUploadMediaList();
            if (Helper.isAutoBackupEnabled(context)) {
                if (!arrayListSelectedMedia.isEmpty()) {
                    int pos = findNextPendingIndex();
                    this.selectedIndex = pos;
                    // pos is -1 when every entry's file is gone from disk or already completed.
                    // The service then stops without touching the backup time.
                    if (pos != -1) {
                        uploadMedia(arrayListSelectedMedia.get(this.selectedIndex), this.selectedIndex);

                    } else {
                        stopSelf();
                        notificationManager.cancel(4);
                    }
                } else {
                    // An empty list means everything on disk is already on the server. This is
                    // where a normal run ends: after the last upload, createFileOnServer comes
                    // back through processUploadQueue, the rescan finds nothing new, the time is
                    // stored and the screen is told through the broadcast.
                    PreferenceHelper.setLastBackupTime(context, String.valueOf(Calendar.getInstance().getTimeInMillis()));
                    Intent intent = new Intent("message_upload_media_service");
                    intent.putExtra("social_media_backup_date_update", true);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    stopSelf();
                    notificationManager.cancel(4);

                }
            }
        }
    }

    /**
     * Queues each file in files that the local database does not yet list in subfolder
     * mSubFolderId, provided it passes the size and type checks. A null or empty array, as given
     * for a missing folder, adds nothing.
     */
    private void collectMediaFiles(File[] files, int mFolderId,int mSubFolderId) {
        if (files != null) {
            if (files.length > 0) {
                ArrayList<Media> mediaList = new ArrayList<>();

                try {
                    // A ParseException is only logged. mediaList keeps whatever was loaded before
                    // it, and any file not found there is queued.
                    DataHelper.loadMediaList(context, mSubFolderId, mediaList);
                } catch (ParseException e) {
                    Helper.logException(e);
                }
                for (File file : files) {
                    boolean fileExists = false;
                    for (Media media : mediaList) {
                        // Matching is by file name alone, so a file whose name is already stored
                        // in that subfolder is skipped whatever its content.
                        if (media.name.equals(file.getName())) {
                            fileExists = true;
                            break;
                        }
                    }
                    if (!fileExists) {
                        // Files larger than the configured maximum are left out. A file exactly at
                        // the limit is still queued.
                        if (file.exists() && file.length()<=PreferenceHelper.getMaxFileSize(context)) {
                            String mimeType = Helper.getMimeType(file.getAbsolutePath());
                            // Accepted types are any containing "image", "audio" or "video", plus
                            // application/octet-stream and application/pdf. A null mime type skips
                            // the file.
                            if (mimeType != null && (mimeType.contains("image") || mimeType.equalsIgnoreCase("application/octet-stream") || mimeType.contains("audio") || mimeType.contains("video") || mimeType.equalsIgnoreCase("application/pdf") )) {
                                SelectedMediaFromGalleryModel selectedMediaFromGalleryModel = new SelectedMediaFromGalleryModel();
                                // A fresh random uid for each queued file. uploadMedia copies it
                                // into every chunk's metadata, and createFileOnServer sends it as
                                // FileUID.
                                selectedMediaFromGalleryModel.setUploadUid(UUID.randomUUID().toString());
                                selectedMediaFromGalleryModel.setMediaName(file.getName());
                                selectedMediaFromGalleryModel.setMediaBitmapPath(file.getAbsolutePath());
                                selectedMediaFromGalleryModel.setFileType(Helper.getMimeType(file.getAbsolutePath()));
                                selectedMediaFromGalleryModel.setChannelId(mFolderId);
                                selectedMediaFromGalleryModel.setParentId(mSubFolderId);
                                // Only images and octet-stream files are compressed, never GIFs,
                                // and only when compression is enabled in the settings.
                                boolean isImage = PreferenceHelper.isCompressImagesEnabled(context) && (selectedMediaFromGalleryModel.getFileType() != null) && (selectedMediaFromGalleryModel.getFileType().contains("image") || selectedMediaFromGalleryModel.getFileType().equalsIgnoreCase("application/octet-stream")) && !selectedMediaFromGalleryModel.getFileType().equalsIgnoreCase("image/gif");
                                selectedMediaFromGalleryModel.setCompressMedia(isImage );
                                // The removal flag follows the delete option at scan time. The age
                                // rule is applied later, in createFileOnServer.
                                selectedMediaFromGalleryModel.setRemoveMediaFromPhone(!PreferenceHelper.getSocialMediaDeleteMediaFromPhone(context).equals(getString(R.string.delete_media_from_phone_option_value_never)));
                                selectedMediaFromGalleryModel.setMediaDescription("");
                                arrayListSelectedMedia.add(selectedMediaFromGalleryModel);
                            }

                        }
                    }
                }
            }
        }
    }

    /**
     * Clears the shared list and scans each enabled folder into it through collectMediaFiles.
     * Folder ids come from the local database, and processUploadQueue has already created any that
     * were missing before this runs.
     */
    private void prepareUploadMediaList() {
        Helper.logMessage("prepareUploadMediaList() called");
        arrayListSelectedMedia.clear();
        if (PreferenceHelper.isWhatsAppImagesBackup(context) || PreferenceHelper.isWhatsAppAudioBackup(context) || PreferenceHelper.isWhatsAppVideosBackup(context) || PreferenceHelper.isWhatsAppDocumentsBackup(context)) {
            // The four subfolders are only listed when the parent media folder exists.
            if (WHATS_APP_MEDIA_FOLDER.exists()) {

                int mFolderId = DataHelper.getFolderId(context, "WhatsApp");

                if (PreferenceHelper.isWhatsAppImagesBackup(context)) {
                    int sFolderId = DataHelper.getSubFolderId(context, mFolderId, "Images");
                    collectMediaFiles(WHATS_APP_IMAGES_FOLDER_PATH.listFiles(new MediaFileFilter()), mFolderId, sFolderId);
                }

                if (PreferenceHelper.isWhatsAppAudioBackup(context)) {
                    int sFolderId = DataHelper.getSubFolderId(context, mFolderId, "Audio");
                    collectMediaFiles(WHATS_APP_AUDIO_FOLDER_PATH.listFiles(new MediaFileFilter()), mFolderId, sFolderId);
                }

                if (PreferenceHelper.isWhatsAppVideosBackup(context)) {
                    int sFolderId = DataHelper.getSubFolderId(context, mFolderId, "Video");
                    collectMediaFiles(WHATS_APP_VIDEO_FOLDER_PATH.listFiles(new MediaFileFilter()), mFolderId, sFolderId);
                }

                if (PreferenceHelper.isWhatsAppDocumentsBackup(context)) {
                    int sFolderId = DataHelper.getSubFolderId(context, mFolderId, "Documents");
                    collectMediaFiles(WHATS_APP_DOCUMENTS_FOLDER_PATH.listFiles(new MediaFileFilter()), mFolderId, sFolderId);
                }
            }
        }


        // The second channel's folder is scanned on its own, whatever the first channel's settings
        // are.
        if (PreferenceHelper.isFacebookImagesBackup(context)) {
            if (FACEBOOK_FOLDER.exists()) {
                int mFolderId = DataHelper.getFolderId(context, "Facebook");
                int sFolderId = DataHelper.getSubFolderId(context, mFolderId, "Images");
                collectMediaFiles(FACEBOOK_FOLDER.listFiles(new MediaFileFilter()), mFolderId, sFolderId);

            }
        }
    }

    /**
     * True when any entry with a path is marked as running. uploadMedia and onProgress set that
     * mark, and the error paths clear it, which lets a later startUploadCycle begin again.
     */
    public boolean hasPendingUploads() {
        boolean isUploading = false;
        for (int i = 0; i < arrayListSelectedMedia.size(); i++) {
            if (arrayListSelectedMedia.get(i) != null && arrayListSelectedMedia.get(i).getMediaBitmapPath() != null) {
                if (arrayListSelectedMedia.get(i).isUploadingRunning()) {
                    isUploading = true;
                    break;
                }
            }
        }
        return isUploading;
    }

    /**
     * Accepts every entry that is not a directory, and directories whose name ends in ".nomedia".
     */
    public class MediaFileFilter implements FileFilter {

        @Override
        public boolean accept(File pathname) {
            return !pathname.isDirectory() || pathname.getName().endsWith(".nomedia");
        }
    }

    /**
     * Scans from the start of the list for the first entry whose file still exists and is not
     * marked completed. For example, [file deleted, completed, pending] gives 2. The result is
     * stored in selectedIndex and also returned.
     */
    public int findNextPendingIndex() {
        this.selectedIndex = -1;
        for (int i = 0; i < arrayListSelectedMedia.size(); i++) {
            if (arrayListSelectedMedia.get(i) != null && arrayListSelectedMedia.get(i).getMediaBitmapPath() != null) {
                if ((new File(arrayListSelectedMedia.get(i).getMediaBitmapPath()).exists())) {
                    if (!arrayListSelectedMedia.get(i).isUploadedCompleted()) {
                        this.selectedIndex = i;
                        break;
                    }
                }
            }
        }
        return this.selectedIndex;
    }

    /**
     * Marks the item as running and compresses it once if asked, then picks the compressed or the
     * original file. It splits the file into chunks, creating the chunk metadata on a first
     * attempt or passing over finished chunks when resuming. It starts up to two chunk uploads.
     * When no chunk is left to send, it goes straight to the merge request or to file creation.
     */
    public void uploadMedia(SelectedMediaFromGalleryModel selectedMediaFromGalleryModel, int posUploadingItem) {

        final String mediaBitmapPath = selectedMediaFromGalleryModel.getMediaBitmapPath();
        // Kept in a local so that a successful compression below can update it and the choice of
        // file further down sees the new path.
        String mediaCompressFilePath = selectedMediaFromGalleryModel.getCompressMediaPath();


        SelectedMediaFromGalleryModel modelObject = arrayListSelectedMedia.get(posUploadingItem);
        modelObject.setUploadingRunning(true);

        arrayListSelectedMedia.set(posUploadingItem, modelObject);

        // Compression runs only when no compressed path is stored yet, so a resumed item reuses
        // its earlier compressed copy.
        if (modelObject.isCompressMedia() && (modelObject.getCompressMediaPath() == null || modelObject.getCompressMediaPath().isEmpty())) {
            try {
                File compressedFile = Helper.createCompressedFile(modelObject.getMediaBitmapPath(), modelObject.getMediaName());
                String compressedFilePath = compressedFile.getAbsolutePath();
                if (Helper.compressImage(modelObject.getMediaBitmapPath(), compressedFilePath, false)) {
                    modelObject.setCompressMediaPath(compressedFilePath);
                    mediaCompressFilePath = compressedFilePath;
                }
            } catch (Exception ex) {
                Helper.logException(ex);
            }


        }
        arrayListSelectedMedia.set(posUploadingItem, modelObject);

        File actualfile = new File(mediaBitmapPath);


        File compressedFile = null;
        if (mediaCompressFilePath != null && !mediaCompressFilePath.isEmpty())
            compressedFile = new File(mediaCompressFilePath);

        // Falls back to the original file when compression was off, failed or threw.
        final File file = compressedFile != null ? compressedFile : actualfile;

        try {

            // The handles are reset for each item, so a cancel only reaches the chunks of the item
            // in progress.
            if (chunkUploadCalls == null) {
                chunkUploadCalls = new ArrayList<>();
            } else {
                chunkUploadCalls.clear();
            }


            FileInputStream fileInputStream = new FileInputStream(file);

            // Parts are the length divided by the chunk size, rounded up. With a 2,500-byte file
            // and a chunk size of 1,000, that is 2 whole parts plus 1 for the 500-byte rest, so 3.
            int totalParts = (int) (fileInputStream.available() / UploadService.chunkSize);
            if (fileInputStream.available() % UploadService.chunkSize != 0) {
                totalParts++;
            }

            // A new byte counter for each part on every attempt. onProgress adds these up to get
            // the percentage.
            selectedMediaFromGalleryModel.setUploadedByteChunks(new long[totalParts]);
            // A chunk list left by an earlier attempt on the same model means resuming. Chunks are
            // then not created again, only looked up.
            boolean resuming = selectedMediaFromGalleryModel.getChunkMetaDataList() != null && !selectedMediaFromGalleryModel.getChunkMetaDataList().isEmpty();


            for (int i = 0; i < totalParts; i++) {

                // Offset and size of chunk i. In the 2,500-byte example, chunk 2 starts at 2,000
                // and its size is min(2,500 - 2,000, 1,000) = 500.
                long offset = i * UploadService.chunkSize;
                int chunkSize = (int) Math.min(file.length() - offset, UploadService.chunkSize);


                // When resuming, a finished chunk's bytes are skipped in the stream and counted as
                // progress. A chunk not yet done is left in the stream for uploadChunk to read.
                if (resuming) {
                    if (isChunkUploaded(i, selectedMediaFromGalleryModel.getChunkMetaDataList())) {
                        long readBytes = chunkSize;
                        Helper.logMessage("Byte skip: " + fileInputStream.skip(readBytes));
                        onProgress(posUploadingItem, i, readBytes);
                    }
                } else {
                    ChunkMetaData chunkMetaData = new ChunkMetaData();
                    chunkMetaData.uploadUid = selectedMediaFromGalleryModel.getUploadUid();
                    chunkMetaData.fileName = file.getName();
                    chunkMetaData.chunkIndex = i;
                    chunkMetaData.totalChunks = totalParts;
                    chunkMetaData.totalFileSize = file.length();
                    chunkMetaData.contentType = "application/unknown";
                    chunkMetaData.isCompleted = false;
                    chunkMetaData.isRunning = false;
                    chunkMetaData.chunkSize = chunkSize;
                    // orgId is parsed from the stored organization string, so a value that is not
                    // a number throws and ends up in the catch below.
                    chunkMetaData.orgId = Long.parseLong(PreferenceHelper.getOrganizationId(context));
                    if (selectedMediaFromGalleryModel.getChunkMetaDataList() == null) {
                        selectedMediaFromGalleryModel.setChunkMetaDataList(new ArrayList<>());
                    }
                    selectedMediaFromGalleryModel.getChunkMetaDataList().add(chunkMetaData);
                }

            }

            // Counts chunk uploads started by this call, to enforce the two-at-a-time limit.
            int counter = 0;

            // Starts at most two chunk uploads in parallel; each finished chunk starts the next one.
            for (int i = 0; i < totalParts; i++) {
                if (counter < 2) {
                    if (selectedMediaFromGalleryModel.getChunkMetaDataList().size() > i && !isChunkUploaded(i, selectedMediaFromGalleryModel.getChunkMetaDataList())) {
                        selectedMediaFromGalleryModel.getChunkMetaDataList().get(i).isRunning = true;
                        uploadChunk(selectedMediaFromGalleryModel, selectedMediaFromGalleryModel.getChunkMetaDataList().get(i), file, fileInputStream, posUploadingItem, 0);
                        counter++;
                    }
                } else {
                    // Setting i to totalParts ends the loop once two chunks are in flight. Later
                    // chunks are started by uploadChunk as earlier ones finish.
                    i = totalParts;
                }
            }
            // A count of 0 means every chunk was already done. The item then goes to the merge
            // request, or straight to file creation if the merge had already succeeded on an
            // earlier attempt.
            if (counter == 0) {

                if (!selectedMediaFromGalleryModel.isMergeCallCompleted()) {

                    if ((selectedMediaFromGalleryModel.getChunkMetaDataList() != null) && !selectedMediaFromGalleryModel.getChunkMetaDataList().isEmpty()) {
                        uploadChunkMetaData(selectedMediaFromGalleryModel, 0, totalParts, file, selectedMediaFromGalleryModel.getChunkMetaDataList().get(0).uploadUid, posUploadingItem);

                    } else {
                        uploadChunkMetaData(selectedMediaFromGalleryModel, 0, totalParts, file, selectedMediaFromGalleryModel.getUploadUid(), posUploadingItem);

                    }
                } else {
                    createFileOnServer(selectedMediaFromGalleryModel, file, selectedMediaFromGalleryModel.getChunkMetaDataList().get(0).uploadUid, posUploadingItem);

                }
            }


        } catch (Exception ex) {
            Helper.logException(ex);
        }


    }

    /**
     * Reads the chunk's bytes from the shared stream and posts them, with the chunk metadata as
     * JSON, through a ProgressRequestBody. A chunk simply gets the next bytes in the stream, so
     * chunks must be started in list order, as the loops here do. On success it starts the next
     * idle chunk. When no chunk is left and none is running, it closes the stream and asks for the
     * merge.
     */
    public void uploadChunk(SelectedMediaFromGalleryModel selectedMediaFromGalleryModel, final ChunkMetaData chunkMetaData, final File file, final InputStream fileInputStream, final int posUploadingItem, final int mergeFromIndex) {
        try {
            final ArrayList<ChunkMetaData> chunkMetaDataList = selectedMediaFromGalleryModel.getChunkMetaDataList();
            int size = (int) chunkMetaData.chunkSize;
            byte[] buffer = new byte[size];
            //noinspection ResultOfMethodCallIgnored
            fileInputStream.read(buffer, 0, size);
            final ProgressRequestBody fileBody = new ProgressRequestBody("", file, buffer, posUploadingItem, chunkMetaData.chunkIndex, this);
            // The part name is a random uid. The chunk index, uid and sizes travel in the metadata
            // JSON passed as the first argument.
            MultipartBody.Part fileToUpload = MultipartBody.Part.createFormData("files", UUID.randomUUID().toString(), fileBody);
            Call<String> chunkUploadCall = new ApiClientFactory(context).createService().uploadFast(new Gson().toJson(chunkMetaData), fileToUpload);
            chunkUploadCall.enqueue(new Callback<String>() {
                @Override
                public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                    try {
                        JSONObject resultObj = new JSONObject(response.body());
                        int status = resultObj.optInt("Status");
                        if (status == 0) {
                            // The chunk is marked completed and idle before the next one is looked
                            // for, so the search below does not pick it again.
                            chunkMetaData.isCompleted = true;
                            chunkMetaData.isRunning = false;
                            chunkUploadCalls.remove(call);
                            ChunkMetaData chunkMetaDataToUpload = null;
                            // Takes the first chunk in list order that is neither running nor
                            // completed, which keeps the stream reads in order.
                            for (ChunkMetaData metaData : chunkMetaDataList) {

                                if (!metaData.isRunning && !metaData.isCompleted) {

                                    chunkMetaDataToUpload = metaData;
                                    break;
                                }
                            }
                            if (chunkMetaDataToUpload != null) {
                                chunkMetaDataToUpload.isRunning = true;
                                uploadChunk(selectedMediaFromGalleryModel, chunkMetaDataToUpload, file, fileInputStream, posUploadingItem, mergeFromIndex);
                            } else {
                                // Waits for the other chunk in flight. Example with chunks 0 to 2:
                                // 0 finishes and starts 2; 1 finishes, finds nothing idle and sees
                                // 2 still running, so it stops; 2 finishes, finds nothing running
                                // and sends the merge.
                                boolean uploadCompleted = true;
                                for (ChunkMetaData metaData : chunkMetaDataList) {
                                    if (metaData.isRunning && !metaData.isCompleted) {
                                        uploadCompleted = false;
                                        break;
                                    }
                                }
                                if (uploadCompleted) {
                                    try {
                                        if (fileInputStream != null) {
                                            fileInputStream.close();
                                        }
                                    } catch (IOException e) {
                                        Helper.logException(e);
                                    }
                                    // mergeFromIndex is 0 on the normal path and the failed index
                                    // when uploadChunkMetaData retries one chunk.
                                    uploadChunkMetaData(selectedMediaFromGalleryModel, mergeFromIndex, chunkMetaData.totalChunks, file, chunkMetaData.uploadUid, posUploadingItem);
                                }
                            }
                        } else {
                            // Any error status, 710 and 714 among them, ends this item: the stream
                            // is closed and running items are reset, so a later cycle can start.
                            try {
                                fileInputStream.close();
                            } catch (IOException e) {
                                Helper.logException(e);
                            }
                            // The message shown comes from the local error table, looked up by
                            // status and language, and falls back to the server's "Message" when
                            // that lookup gives nothing.
                            String errorMessage = DataHelper.getErrorMessage(context, String.valueOf(status), Helper.languageCode);
                            Helper.showMessage(context, (errorMessage == null || errorMessage.isEmpty()) ? resultObj.optString("Message") : errorMessage);
                            for (SelectedMediaFromGalleryModel model : arrayListSelectedMedia) {
                                if (model.isUploadingRunning()) {
                                    model.setUploadingRunning(false);
                                    model.setProgress(0);
                                }
                            }
                            notificationManager.cancel(4);
                        }


                    } catch (Exception ex) {
                        Helper.logException(ex);
                        // An answer that cannot be read resets running items as well.
                        for (SelectedMediaFromGalleryModel model : arrayListSelectedMedia) {
                            if (model.isUploadingRunning()) {
                                model.setUploadingRunning(false);
                                model.setProgress(0);
                            }
                        }
                        notificationManager.cancel(4);
                    }

                }

                @Override
                public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                    // A network failure marks the backup as pending for the next start. Models are
                    // reset only when the call was not cancelled, because a cancel comes from the
                    // receiver, which has already emptied the list.
                    PreferenceHelper.setBackupPending(context, true);
                    try {
                        if (fileInputStream != null)
                            fileInputStream.close();
                    } catch (IOException e) {
                        Helper.logException(e);
                    }
                    Helper.logMessage("onFailure while uploading: " + t.getMessage());
                    if (!call.isCanceled()) {
                        for (SelectedMediaFromGalleryModel model : arrayListSelectedMedia) {
                            if (model.isUploadingRunning()) {
                                model.setUploadingRunning(false);
                                model.setProgress(0);
                            }
                        }

                    }

                    notificationManager.cancel(4);
                }
            });
            // The handle is stored after enqueue so that the cancel receiver can reach this chunk.
            chunkUploadCalls.add(chunkUploadCall);
        } catch (final Exception ex) {
            Helper.logException(ex);
        }

    }

    /**
     * Sends a metadata record with no file part and isCompleted set, asking the server to join the
     * chunks of uid. Status 0 records that the merge is done and creates the file. Status 206
     * re-sends one chunk. Any other status is shown as an error.
     */
    public void uploadChunkMetaData(final SelectedMediaFromGalleryModel selectedMediaFromGalleryModel, int index, final int totalParts, final File file, final String uid, final int posUploadingItem) {


        try {

            ChunkMetaData chunkMetaData = new ChunkMetaData();
            chunkMetaData.uploadUid = uid;
            chunkMetaData.fileName = file.getName();
            chunkMetaData.chunkIndex = index;
            chunkMetaData.totalChunks = totalParts;
            chunkMetaData.totalFileSize = file.length();
            chunkMetaData.contentType = "application/unknown";
            chunkMetaData.isCompleted = true;
            // The full chunk size constant is sent here, not the size of the last chunk.
            chunkMetaData.chunkSize = UploadService.chunkSize;
            chunkMetaData.orgId = Long.parseLong(PreferenceHelper.getOrganizationId(context));
            // Stored in the field so that the cancel receiver can stop it.
            metaDataCall = new ApiClientFactory(context).createService().uploadFast(new Gson().toJson(chunkMetaData), null);
            metaDataCall.enqueue(new Callback<String>() {
                @Override
                public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                    try {

                        JSONObject resultObj = new JSONObject(response.body());
                        int status = resultObj.optInt("Status");
                        if (status == 0) {
                            // The flag stays on the model, so if file creation fails and the item
                            // is tried again, uploadMedia skips straight to createFileOnServer.
                            selectedMediaFromGalleryModel.setMergeCallCompleted(true);
                            createFileOnServer(selectedMediaFromGalleryModel, file, uid, posUploadingItem);
                        } else if (status == 206) {
                            // The server reports in "Message" the index of the chunk to upload again.
                            if (resultObj.has("Message") && !resultObj.isNull("Message")) {
                                // optInt reads the index from the message text. An index outside
                                // the chunk list does nothing, and the item is left as it is.
                                int failedIndex = resultObj.optInt("Message");
                                if (selectedMediaFromGalleryModel!=null && selectedMediaFromGalleryModel.getChunkMetaDataList()!=null && selectedMediaFromGalleryModel.getChunkMetaDataList().size()>failedIndex) {

                                    // A new stream is opened because the first one was closed
                                    // before the merge. The sizes of the chunks before the failed
                                    // one are skipped: for failedIndex 2 with chunk sizes 1,000
                                    // and 1,000, it skips 2,000 bytes and then reads chunk 2. When
                                    // that chunk succeeds, uploadChunk finds nothing idle and asks
                                    // for the merge again from failedIndex.
                                    FileInputStream retryStream = new FileInputStream(file);
                                    for (int i = 0; i < failedIndex; i++) {
                                        long readBytes = selectedMediaFromGalleryModel.getChunkMetaDataList().get(i).chunkSize;
                                        Helper.logMessage("Byte skip: " + retryStream.skip(readBytes));
                                    }
                                    ChunkMetaData chunkMetaData = selectedMediaFromGalleryModel.getChunkMetaDataList().get(failedIndex);
                                    chunkMetaData.isRunning = true;
                                    chunkMetaData.isCompleted = false;
                                    uploadChunk(selectedMediaFromGalleryModel, chunkMetaData, file, retryStream, posUploadingItem, failedIndex);
                                }
                            }
                        } else {
                            // Any other status is an error: it is shown and running items are
                            // reset, so a later cycle can start.
                            String errorMessage = DataHelper.getErrorMessage(context, String.valueOf(status), Helper.languageCode);
                            Helper.showMessage(context, (errorMessage == null || errorMessage.isEmpty()) ? resultObj.optString("Message") : errorMessage);
                            for (SelectedMediaFromGalleryModel model : arrayListSelectedMedia) {
                                if (model.isUploadingRunning()) {
                                    model.setUploadingRunning(false);
                                    model.setProgress(0);
                                }
                            }
                            notificationManager.cancel(4);
                        }
                    } catch (Exception ex) {
                        Helper.logException(ex);
                        for (SelectedMediaFromGalleryModel model : arrayListSelectedMedia) {
                            if (model.isUploadingRunning()) {
                                model.setUploadingRunning(false);
                                model.setProgress(0);
                            }
                        }
                        notificationManager.cancel(4);
                    }

                }

                @Override
                public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                    // Same failure handling as for a chunk: mark the backup as pending, reset
                    // running items unless the call was cancelled, and drop the notification.
                    PreferenceHelper.setBackupPending(context, true);
                    Helper.logMessage("onFailure while uploading: " + t.getMessage());
                    if (!call.isCanceled()) {
                        for (SelectedMediaFromGalleryModel model : arrayListSelectedMedia) {
                            if (model.isUploadingRunning()) {
                                model.setUploadingRunning(false);
                                model.setProgress(0);
                            }
                        }

                    }

                    notificationManager.cancel(4);
                }
            });
        } catch (final Exception ex) {
            Helper.logException(ex);
        }


    }

    /**
     * Registers the merged upload as a file in the item's channel and parent folder, linked by
     * FileUID. Name and FileSize come from the file actually sent, so a compressed copy's name and
     * size are used. The answer decides whether the item is dropped, the database is synced and
     * the local copy removed, and whether the next item starts.
     */
    private void createFileOnServer(final SelectedMediaFromGalleryModel selectedMediaFromGalleryModel, final File file, String uid, final int posUploadingItem) {

        ApiClientFactory apiClientFactory = new ApiClientFactory(context);
        HashMap<String, String> keyValuePairs = new HashMap<>();
        keyValuePairs.put("Name", file.getName());
        keyValuePairs.put("UserId", String.valueOf(PreferenceHelper.getUserId(context)));
        keyValuePairs.put("Org_Id", PreferenceHelper.getOrganizationId(context));
        keyValuePairs.put("ChannelId", String.valueOf(selectedMediaFromGalleryModel.getChannelId()));
        keyValuePairs.put("ParentId", String.valueOf(selectedMediaFromGalleryModel.getParentId()));
        keyValuePairs.put("Description", selectedMediaFromGalleryModel.getMediaDescription());
        keyValuePairs.put("Attachable", "0");
        keyValuePairs.put("FileSize", String.valueOf(file.length()));
        keyValuePairs.put("FileUID", uid);
        keyValuePairs.put("MimeType", selectedMediaFromGalleryModel.getFileType());
        keyValuePairs.put("CurrentVersionId", String.valueOf(-1));
        keyValuePairs.put("MediaIdFile", String.valueOf(0));
        JSONObject mainObject = Helper.createRequestJSON("CREATE_FILE_NEW_FAST", keyValuePairs);
        Helper.logMessage(mainObject.toString());
        // Stored in the field so that the cancel receiver can stop it.
        fileCreateCall = apiClientFactory.createService().uploadFile(mainObject.toString(), null);
        fileCreateCall.enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                try {
                    JSONObject resultObj = new JSONObject(response.body());
                    int status = resultObj.optInt("Status");
                    if (status > 0) {
                        Helper.logMessage(response.body());
                        // Statuses 710 and 714 stop the whole run: the message is shown and
                        // running items are reset. The item stays in the list for a later cycle.
                        if (status == 710 || status == 714) {
                            String errorMessage = DataHelper.getErrorMessage(context, String.valueOf(status), Helper.languageCode);
                            Helper.showMessage(context, (errorMessage == null || errorMessage.isEmpty()) ? resultObj.optString("Message") : errorMessage);
                            for (SelectedMediaFromGalleryModel model : arrayListSelectedMedia) {
                                if (model.isUploadingRunning()) {
                                    model.setUploadingRunning(false);
                                    model.setProgress(0);
                                }
                            }
                            notificationManager.cancel(4);
                        } else {
                            // For status 404 the original is deleted when removal is set, without
                            // the age rule used on success, and any compressed copy is deleted
                            // too. The item is then dropped like any other error.
                            if (status == 404) {
                                if (arrayListSelectedMedia.get(posUploadingItem).isRemoveMediaFromPhone()) {
                                    File file = new File(selectedMediaFromGalleryModel.getMediaBitmapPath());
                                    if (file.exists()) {
                                        if (file.delete()) {
                                            Helper.deleteFromMediaStore(getContentResolver(), file);
                                        }
                                    }
                                }

                                if (selectedMediaFromGalleryModel.getCompressMediaPath() != null) {
                                    File compressedFile = new File(selectedMediaFromGalleryModel.getCompressMediaPath());
                                    if (compressedFile.exists()) {
                                        if (compressedFile.delete()) {
                                            Helper.logMessage("Compressed file deleted");
                                        }
                                    }
                                }


                            } else {
                                String errorMessage = DataHelper.getErrorMessage(context, String.valueOf(status), Helper.languageCode);
                                Helper.showMessage(context, (errorMessage == null || errorMessage.isEmpty()) ? resultObj.optString("Message") : errorMessage);

                            }
                            // Removing the item shifts every later position down by one, which is
                            // why the next index is searched for again instead of incremented.
                            arrayListSelectedMedia.remove(posUploadingItem);
                            // With automatic backup off, the item is dropped and nothing further
                            // is started.
                            if (Helper.isAutoBackupEnabled(context)) {
                                selectedIndex = findNextPendingIndex();
                                if (selectedIndex != -1) {
                                    if (!arrayListSelectedMedia.isEmpty()) {
                                        uploadMedia(arrayListSelectedMedia.get(selectedIndex), selectedIndex);
                                        return;
                                    }
                                }
                                // Reached when no pending item is left. The backup time is stored
                                // and the service stops.
                                PreferenceHelper.setLastBackupTime(context, String.valueOf(Calendar.getInstance().getTimeInMillis()));
                                arrayListSelectedMedia.clear();
                                stopSelf();
                                notificationManager.cancel(4);
                            }
                        }


                    } else {
                        // Status 0: the returned channels, channel files, media, versions and
                        // users are applied to the local database so that the new file appears
                        // without a full sync.
                        JSONObject payload = resultObj.getJSONObject("Payload");

                        ArrayList<de.dalnolio.smaccloud.model.Channel> channelList = new ArrayList<>();
                        Channel.parseChannels(payload.optJSONArray("Channels"), channelList);
                        for (de.dalnolio.smaccloud.model.Channel target : channelList) {
                            switch (target.syncType) {
                                case 1:
                                    target.insertIntoDatabase(context);
                                    break;
                                case 2:
                                    target.updateInDatabase(context);
                                    break;
                                case 3:
                                    target.deleteFromDatabase(context);
                                    break;
                            }
                            // Goes through syncUser, which also handles syncType 0, unlike the
                            // plain insert in createFolder.
                            syncUser(target.user);
                        }

                        if (payload.has("ChannelFiles") && !payload.isNull("ChannelFiles")) {
                            JSONArray channelFilesList = payload.optJSONArray("ChannelFiles");
                            ArrayList<ChannelFiles> channelFilesArrayList = new ArrayList<>();
                            ChannelFiles.parseChannelFiles(channelFilesList, channelFilesArrayList);
                            for (ChannelFiles channel : channelFilesArrayList) {
                                switch (channel.syncType) {
                                    case 1:
                                        channel.insertIntoDatabase(context);
                                        break;
                                    case 2:
                                        channel.insertIntoDatabase(context);
                                        break;
                                    case 3:
                                        channel.deleteFromDatabase(context);
                                        break;
                                }
                            }
                        }


                        if (payload.has("Media") && !payload.isNull("Media")) {
                            JSONArray mediaList = payload.optJSONArray("Media");
                            ArrayList<Media> arrayList = new ArrayList<>();
                            Media.parseMedia(mediaList, arrayList);
                            for (Media serverMedia : arrayList) {
                                switch (serverMedia.syncType) {
                                    case 1:
                                        serverMedia.insertIntoDatabase(context);
                                        break;
                                    case 2:
                                        serverMedia.updateInDatabase(context);
                                        break;
                                    case 3:
                                        serverMedia.deleteFromDatabase(context);
                                        break;
                                }
                                if (!serverMedia.mimeType.equals("folder")) {
                                    syncMediaVersion(serverMedia.version);
                                }
                            }
                        }

                        // The used-space total is stored only when the payload carries it.
                        if (payload.has("TotalSpaceUsed") && !payload.isNull("TotalSpaceUsed")) {
                            PreferenceHelper.setTotalSpaceUsed(context, payload.optLong("TotalSpaceUsed"));
                        }

                        // The age check and the deletion apply to the original, not to the
                        // compressed copy.
                        File file = new File(selectedMediaFromGalleryModel.getMediaBitmapPath());


                        if (arrayListSelectedMedia.get(posUploadingItem).isRemoveMediaFromPhone()) {

                            if (!PreferenceHelper.getSocialMediaDeleteMediaFromPhone(context).equals(getString(R.string.delete_media_from_phone_option_value_never))) {
                                if (file.exists()) {
                                    boolean deleteFile = false;
                                    // Age is counted from the file's last-modified time. For
                                    // example, with the three-day option and a file changed 2 days
                                    // ago, days is 2, so the file is kept and its path is handed
                                    // to markMediaDeleted. The cleanup task started in onCreate
                                    // later applies the same rule to it.
                                    long days = TimeUnit.MILLISECONDS.toDays(Calendar.getInstance().getTimeInMillis() - file.lastModified());

                                    if (PreferenceHelper.getSocialMediaDeleteMediaFromPhone(context).equals(getString(R.string.delete_media_from_phone_option_value_up_to_now))) {
                                        deleteFile = true;
                                    } else if (PreferenceHelper.getSocialMediaDeleteMediaFromPhone(context).equals(getString(R.string.delete_media_from_phone_option_value_older_then_3_days)) && days >= 3) {
                                        deleteFile = true;
                                    } else if (PreferenceHelper.getSocialMediaDeleteMediaFromPhone(context).equals(getString(R.string.delete_media_from_phone_option_value_older_then_a_week)) && days >= 7) {
                                        deleteFile = true;
                                    }
                                    if (deleteFile) {
                                        if (file.delete()) {
                                            Helper.deleteFromMediaStore(getContentResolver(), file);
                                        }
                                    } else {
                                        // Remember the file so it can be removed once it is old enough.
                                        DataHelper.markMediaDeleted(context, selectedMediaFromGalleryModel.getMediaBitmapPath(), Calendar.getInstance().getTimeInMillis());
                                    }
                                }
                            }

                        }

                        // The compressed copy is deleted after every successful upload, whether or
                        // not the original is kept.
                        if (selectedMediaFromGalleryModel.getCompressMediaPath() != null) {
                            File compressedFile = new File(selectedMediaFromGalleryModel.getCompressMediaPath());
                            if (compressedFile.exists()) {
                                if (compressedFile.delete()) {
                                    Helper.logMessage("Compressed file deleted");
                                }
                            }
                        }


                        // The cache entry is removed while the item is still in the list, because
                        // its path is read from the list.
                        Helper.removeCachedFile(arrayListSelectedMedia.get(posUploadingItem).getMediaBitmapPath());
                        arrayListSelectedMedia.remove(posUploadingItem);

                        // Tells listening screens which channel and folder received a new file.
                        Intent intent = new Intent("message_upload_media_service");
                        intent.putExtra("parent_id", selectedMediaFromGalleryModel.getParentId());
                        intent.putExtra("channel_id", selectedMediaFromGalleryModel.getChannelId());
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);


                        // The next pending item starts straight away. When none is left,
                        // processUploadQueue rescans; files now stored are skipped, and
                        // startUploadCycle stores the backup time and stops.
                        selectedIndex = findNextPendingIndex();
                        if (selectedIndex != -1) {
                            if (!arrayListSelectedMedia.isEmpty()) {
                                uploadMedia(arrayListSelectedMedia.get(selectedIndex), selectedIndex);
                                return;
                            }
                        }

                        processUploadQueue();


                    }


                } catch (Exception ex) {
                    Helper.logException(ex);
                    // An answer that cannot be parsed resets this item so that it is no longer
                    // running. processUploadQueue then rebuilds the list from disk and the file is
                    // tried again with a new uid.
                    if (arrayListSelectedMedia != null) {
                        if (!arrayListSelectedMedia.isEmpty()) {
                            if (posUploadingItem < arrayListSelectedMedia.size()) {
                                SelectedMediaFromGalleryModel modelObject = arrayListSelectedMedia.get(posUploadingItem);
                                modelObject.setProgress(0);
                                modelObject.setUploadingRunning(false);
                                modelObject.setUploadedCompleted(false);
                                arrayListSelectedMedia.set(posUploadingItem, modelObject);

                            }
                        }
                    }

                    processUploadQueue();
                }
            }

            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                // Network failure: the backup is marked pending for the next start, and running
                // items are reset unless the call was cancelled.
                PreferenceHelper.setBackupPending(context, true);
                Helper.logMessage("onFailure while uploading: " + t.getMessage());
                if (!call.isCanceled()) {
                    for (SelectedMediaFromGalleryModel model : arrayListSelectedMedia) {
                        if (model.isUploadingRunning()) {
                            model.setUploadingRunning(false);
                            model.setProgress(0);
                        }
                    }

                }

                notificationManager.cancel(4);
            }
        });
    }

    // True when the chunk with this index is completed and no longer running.
    public boolean isChunkUploaded(int i, ArrayList<ChunkMetaData> chunkMetaDataList) {
        // An empty list, or no entry with index i, gives false, so that chunk counts as still to
        // be sent.
        for (ChunkMetaData chunkMetaData : chunkMetaDataList) {
            if (chunkMetaData.chunkIndex == i) {
                if (!chunkMetaData.isRunning && chunkMetaData.isCompleted) {
                    return true;
                }
            }
        }
        return false;
    }


    @Override
    public void onProgress(final int posUploadingItem, int chunkIndex, long progress) {
        if (arrayListSelectedMedia != null) {
            if (!arrayListSelectedMedia.isEmpty()) {
                if (posUploadingItem < arrayListSelectedMedia.size()) {

                    SelectedMediaFromGalleryModel selectedMediaFromGalleryModel = arrayListSelectedMedia.get(posUploadingItem);

                    // Index -1 carries a percentage to store as it is. Any other index carries the
                    // bytes sent for that chunk.
                    if (chunkIndex == -1) {
                        selectedMediaFromGalleryModel.setProgress((int) progress);
                    } else {
                        selectedMediaFromGalleryModel.getUploadedByteChunks()[chunkIndex] = progress;
                        long progressTotal = 0;
                        for (int i = 0; i < selectedMediaFromGalleryModel.getUploadedByteChunks().length; i++) {
                            progressTotal = progressTotal + selectedMediaFromGalleryModel.getUploadedByteChunks()[i];
                        }
                        // Percentage of the total file size taken from the first chunk's metadata.
                        // Multiplying by 100 in long before dividing keeps the precision; for
                        // example, 1,000 + 1,000 + 500 bytes of 5,000 gives 50.
                        selectedMediaFromGalleryModel.setProgress((int) ((progressTotal * 100) / selectedMediaFromGalleryModel.getChunkMetaDataList().get(0).totalFileSize));
                    }
                    // Any progress marks the item as running, which keeps hasPendingUploads true
                    // until a result or error clears it.
                    selectedMediaFromGalleryModel.setUploadingRunning(true);

                    arrayListSelectedMedia.set(posUploadingItem, selectedMediaFromGalleryModel);

                }

            }

        }
    }

    /**
     * Applies a server sync type to a user row: 0 and 2 update, 1 inserts, 3 deletes, and any
     * other value leaves the row as it is.
     */
    protected void syncUser(User user) {
        switch (user.syncType) {
            case 0:
                user.updateInDatabase(context);
                break;
            case 1:
                user.insertIntoDatabase(context);
                break;
            case 2:
                user.updateInDatabase(context);
                break;
            case 3:
                user.deleteFromDatabase(context);
                break;
        }
    }


    /**
     * Same mapping for a media version, followed by the version's user each time. A null version
     * is skipped.
     */
    protected void syncMediaVersion(MediaVersion version) {
        if (version != null) {
            switch (version.syncType) {
                case 0:
                    version.updateInDatabase(context);
                    syncUser(version.user);
                    break;
                case 1:
                    version.insertIntoDatabase(context);
                    syncUser(version.user);
                    break;
                case 2:
                    version.updateInDatabase(context);
                    syncUser(version.user);
                    break;
                case 3:
                    version.deleteFromDatabase(context);
                    syncUser(version.user);
                    break;
            }
        }
    }

    /**
     * Runs on the thread pool from onCreate. It goes through the stored id-to-path map and deletes
     * files that the delete option now allows, and drops records whose path is empty.
     */
    class DeleteUploadedMediaFromLocal extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {

            LinkedHashMap<Integer, String> map = DataHelper.getLocalMediaPaths(context);
            for (Integer integer : map.keySet()) {
                String path = map.get(integer);
                // An empty path has no file to check, so only its record is removed.
                if (path != null && !path.isEmpty()) {
                    File file = new File(path);
                    if (file.exists()) {
                        boolean deleteFile = false;
                        // Same age rule as in createFileOnServer. For example, with the one-week
                        // option, a file changed 8 days ago gives days = 8 and is deleted, while
                        // one changed 5 days ago is kept and checked again at the next creation.
                        long days = TimeUnit.MILLISECONDS.toDays(Calendar.getInstance().getTimeInMillis() - file.lastModified());

                        if (PreferenceHelper.getSocialMediaDeleteMediaFromPhone(context).equals(getString(R.string.delete_media_from_phone_option_value_up_to_now))) {
                            deleteFile = true;
                        } else if (PreferenceHelper.getSocialMediaDeleteMediaFromPhone(context).equals(getString(R.string.delete_media_from_phone_option_value_older_then_3_days)) && days >= 3) {
                            deleteFile = true;
                        } else if (PreferenceHelper.getSocialMediaDeleteMediaFromPhone(context).equals(getString(R.string.delete_media_from_phone_option_value_older_then_a_week)) && days >= 7) {
                            deleteFile = true;
                        }
                        if (deleteFile) {
                            // The record and the media store entry are removed only when the
                            // delete succeeds, so a file that could not be deleted stays listed
                            // for the next run.
                            if (file.delete()) {
                                DataHelper.removeLocalMedia(context, integer);

                                Helper.deleteFromMediaStore(getContentResolver(), file);
                            }

                        }
                    }

                } else {
                    DataHelper.removeLocalMedia(context, integer);
                }

            }

            return null;
        }
    }

}
