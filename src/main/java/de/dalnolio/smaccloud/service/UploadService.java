/*
 * Uploads media items queued in the static list
 * ShowGalleryItemListActivity.selectedMediaFromGalleryModels to the server, one item at a time,
 * and applies the database changes the server sends back. Each start picks the first pending item,
 * and isCipherTarget chooses its path: startFileUpload sends the whole file, encrypted in memory
 * for cipher channels; startChunkedUpload sends fixed-size chunks, asks for a merge through
 * mergeChunks and then creates the entry through uploadFileFast. Requests are asynchronous, so the
 * callback that finishes an item looks up the next pending one and starts it, forming a chain that
 * ends when nothing is left or uploading is not allowed. The list, its per-item flags and its
 * progress values are shared with the activity, and each change is announced by a local broadcast
 * so the screen can redraw. A cancel broadcast can stop the running calls and move the chain on.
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
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;

import de.dalnolio.smaccloud.R;
import de.dalnolio.smaccloud.activity.ShowGalleryItemListActivity;
import de.dalnolio.smaccloud.base.Helper;
import de.dalnolio.smaccloud.base.ProgressRequestBody;
import de.dalnolio.smaccloud.data.DataHelper;
import de.dalnolio.smaccloud.helper.ApiClientFactory;
import de.dalnolio.smaccloud.helper.PreferenceHelper;
import de.dalnolio.smaccloud.model.Channel;
import de.dalnolio.smaccloud.model.ChannelFiles;
import de.dalnolio.smaccloud.model.ChunkMetaData;
import de.dalnolio.smaccloud.model.Media;
import de.dalnolio.smaccloud.model.MediaVersion;
import de.dalnolio.smaccloud.model.SelectedMediaFromGalleryModel;
import de.dalnolio.smaccloud.model.User;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import okhttp3.MultipartBody;

import org.apache.commons.io.FileUtils;
import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Runs as an IntentService, so onHandleIntent executes on a worker thread, but it only starts
 * requests with enqueue and returns; the Retrofit callbacks carry out the rest of the work. It is
 * also the ProgressListener given to each ProgressRequestBody, so bytes sent for any item arrive
 * in onProgress together with that item's list position.
 */
public class UploadService extends IntentService implements ProgressRequestBody.ProgressListener {

    /**
     * Static and set in onCreate, so it is shared by every instance; in the shown code it is used
     * only to create the notification channel.
     */
    private static NotificationManager manager;
    /**
     * Created only on Android O and later and stays null on older versions.
     */
    private NotificationChannel chanUploadService;
    /**
     * Chunk requests of the current chunked upload. startChunkedUpload clears it, uploadChunk adds
     * each enqueued call and removes it on a status-0 answer, and the cancel receiver cancels
     * every call still in it.
     */
    ArrayList<Call<String>> activeCalls;
    /**
     * Last whole-file request enqueued by startFileUpload, kept so the cancel receiver can cancel
     * it. Chunk, merge and fast-create requests are not stored here.
     */
    Call<String> currentCall;
    /**
     * List index of the item being uploaded, or -1 when findNextPendingIndex found nothing. It is
     * compared with the index in a cancel broadcast, and it changes on every findNextPendingIndex
     * call because that method writes this field as well as returning it.
     */
    int currentUploadIndex;
    /**
     * Chunk length in bytes, 50,000,000. A 120,000,000-byte file gives 120,000,000 / 50,000,000 =
     * 2 whole chunks plus a 20,000,000-byte remainder, so 3 chunks of 50M, 50M and 20M. It is
     * public, static and not final, so a change affects uploads started afterwards, and
     * mergeChunks sends this value as the chunk size.
     */
    public static long chunkSize = 50000000;//50mb
    /**
     * Handles cancel requests sent as local broadcasts with action message_cancel_uploading_media
     * and an int extra cancel_item_index. It is registered in onCreate and unregistered in
     * onTaskRemoved.
     */
    private BroadcastReceiver broadcastReceiverUploadMedia = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each nested check guards the next, so a missing action, missing extras or a missing
            // key leaves the service untouched.
            if (intent != null && intent.getAction() != null) {
                if (intent.getAction().equals("message_cancel_uploading_media")) {
                    if (intent.getExtras() != null) {
                        if (intent.getExtras().containsKey("cancel_item_index")) {
                            int index = intent.getExtras().getInt("cancel_item_index");
                            ArrayList<SelectedMediaFromGalleryModel> selectedMediaFromGalleryModelArrayList = ShowGalleryItemListActivity.selectedMediaFromGalleryModels;
                            // The index must still lie inside the shared list; an index from a
                            // list that has since shrunk is ignored.
                            if (selectedMediaFromGalleryModelArrayList != null && selectedMediaFromGalleryModelArrayList.size() > index) {
                                // Only the item currently being uploaded is acted on, and only
                                // while its isUploadedCompleted flag is set; any other index falls
                                // through and nothing happens.
                                if (currentUploadIndex == index) {
                                    SelectedMediaFromGalleryModel selectedMediaFromGalleryModel = ShowGalleryItemListActivity.selectedMediaFromGalleryModels.get(index);
                                    if (selectedMediaFromGalleryModel.isUploadedCompleted()) {
                                        // Removing the item shifts every later item down one
                                        // place, so the next pending index is looked up afresh
                                        // below.
                                        ShowGalleryItemListActivity.selectedMediaFromGalleryModels.remove(index);
                                        // Keeps the stored upload count in step with the list by
                                        // subtracting one for the removed item.
                                        PreferenceHelper.setUploadMediaCount(context, PreferenceHelper.getUploadMediaCount(context) - 1);
                                        // Both the whole-file call and every chunk call are
                                        // cancelled; their onFailure handlers check isCanceled and
                                        // then leave the queue's flags alone.
                                        if (currentCall != null) {
                                            currentCall.cancel();
                                        }
                                        if (activeCalls != null && !activeCalls.isEmpty()) {
                                            for (Call<String> call : activeCalls) {
                                                call.cancel();
                                            }
                                        }
                                        // Tells the activity to redraw the list without the
                                        // removed item.
                                        Intent intent1 = new Intent("message_upload_media_service");
                                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent1);

                                        // The chain goes on only when Helper.isUploadAllowed
                                        // returns true; otherwise nothing further starts here.
                                        boolean canUpload = Helper.isUploadAllowed(context);
                                        if (canUpload) {
                                            currentUploadIndex = findNextPendingIndex();
                                            if (currentUploadIndex != -1) {
                                                // Checks for an empty list even though a
                                                // non-negative index already implies at least one
                                                // item.
                                                if (!ShowGalleryItemListActivity.selectedMediaFromGalleryModels.isEmpty()) {

                                                    // Cipher channels take the whole-file path and all
                                                    // others the chunked one, the same choice
                                                    // onHandleIntent makes.
                                                    boolean cipherTarget = isCipherTarget(ShowGalleryItemListActivity.selectedMediaFromGalleryModels.get(currentUploadIndex));

                                                    if (cipherTarget) {
                                                        startFileUpload(ShowGalleryItemListActivity.selectedMediaFromGalleryModels.get(currentUploadIndex).getMediaName(), ShowGalleryItemListActivity.selectedMediaFromGalleryModels.get(currentUploadIndex).getMediaDescription(), ShowGalleryItemListActivity.selectedMediaFromGalleryModels.get(currentUploadIndex).getMediaBitmapPath(),
                                                                ShowGalleryItemListActivity.selectedMediaFromGalleryModels.get(currentUploadIndex).getCompressMediaPath(), ShowGalleryItemListActivity.selectedMediaFromGalleryModels.get(currentUploadIndex).getFileType(), ShowGalleryItemListActivity.selectedMediaFromGalleryModels.get(currentUploadIndex).getChannelId(), ShowGalleryItemListActivity.selectedMediaFromGalleryModels.get(currentUploadIndex).getParentId(), currentUploadIndex);
                                                    } else {

                                                        startChunkedUpload(ShowGalleryItemListActivity.selectedMediaFromGalleryModels.get(currentUploadIndex), currentUploadIndex);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    };
    /**
     * The service itself, assigned in the constructor. It becomes usable as a Context only once
     * the framework attaches the service, which happens before onCreate.
     */
    Context context;

    /**
     * IntentService needs a name for its worker thread; this one is UploadService.
     */
    public UploadService() {
        super("UploadService");
        context = this;
    }


    /**
     * Registers the cancel receiver first, so cancel broadcasts are heard from the moment the
     * service exists. On Android O and later it creates the notification channel, then calls
     * startForeground and at once stopForeground(true), which takes the service out of the
     * foreground and removes the notification again.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        registerCancelReceiver();
        manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id must match the id given to NotificationCompat.Builder below.
            chanUploadService = new NotificationChannel("de.dalnolio.smaccloud.uploadservice",
                    "Upload Service", NotificationManager.IMPORTANCE_DEFAULT);

            chanUploadService.enableLights(true);
            chanUploadService.setLightColor(Color.BLUE);
            chanUploadService.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            manager.createNotificationChannel(chanUploadService);

            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(this, "de.dalnolio.smaccloud.uploadservice");
            builder.setContentTitle("");
            builder.setContentText("");
            builder.setPriority(Notification.PRIORITY_LOW);

            // 2 is the notification id; the empty title and text exist only between this call and
            // the next.
            startForeground(2, builder.build());
            stopForeground(true);
        }

    }

    /**
     * Starts the chain only when no item with a path is flagged as running and uploading is
     * allowed, so a start intent that arrives while a chain runs does nothing. Because enqueue
     * returns at once, this method ends while the first request is still in flight.
     */
    @Override
    protected void onHandleIntent(@Nullable Intent intent) {

        if (!hasUploadInProgress() && Helper.isUploadAllowed(context)) {
            currentUploadIndex = findNextPendingIndex();
            if (currentUploadIndex != -1) {

                // The pending item's channel decides the path: a cipher channel goes through
                // startFileUpload, which encrypts the whole file in memory, and any other goes
                // through startChunkedUpload.
                boolean cipherTarget = isCipherTarget(ShowGalleryItemListActivity.selectedMediaFromGalleryModels.get(currentUploadIndex));
                if (cipherTarget) {
                    startFileUpload(ShowGalleryItemListActivity.selectedMediaFromGalleryModels.get(currentUploadIndex).getMediaName(), ShowGalleryItemListActivity.selectedMediaFromGalleryModels.get(currentUploadIndex).getMediaDescription(), ShowGalleryItemListActivity.selectedMediaFromGalleryModels.get(currentUploadIndex).getMediaBitmapPath(),
                            ShowGalleryItemListActivity.selectedMediaFromGalleryModels.get(currentUploadIndex).getCompressMediaPath(), ShowGalleryItemListActivity.selectedMediaFromGalleryModels.get(currentUploadIndex).getFileType(), ShowGalleryItemListActivity.selectedMediaFromGalleryModels.get(currentUploadIndex).getChannelId(), ShowGalleryItemListActivity.selectedMediaFromGalleryModels.get(currentUploadIndex).getParentId(), currentUploadIndex);
                } else {
                    startChunkedUpload(ShowGalleryItemListActivity.selectedMediaFromGalleryModels.get(currentUploadIndex), currentUploadIndex);
                }


            }
        }
    }


    /**
     * Unregisters the cancel receiver when the user removes the app's task, so later cancel
     * broadcasts no longer reach this instance.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiverUploadMedia);
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Listens only on the app-local LocalBroadcastManager bus, so cancel broadcasts must be sent
     * through that same manager to arrive.
     */
    private void registerCancelReceiver() {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("message_cancel_uploading_media");
        localBroadcastManager.registerReceiver(broadcastReceiverUploadMedia, intentFilter);
    }


    /**
     * Scans the whole shared list and returns true at the first item that has a path and whose
     * isUploadingRunning flag is set; items without a path never count. An empty list returns
     * false.
     */
    public boolean hasUploadInProgress() {
        boolean hasUpload = false;
        for (int i = 0; i < ShowGalleryItemListActivity.selectedMediaFromGalleryModels.size(); i++) {
            if (ShowGalleryItemListActivity.selectedMediaFromGalleryModels.get(i) != null && ShowGalleryItemListActivity.selectedMediaFromGalleryModels.get(i).getMediaBitmapPath() != null && ShowGalleryItemListActivity.selectedMediaFromGalleryModels.get(i).isUploadingRunning()) {
                hasUpload = true;
                break;
            }
        }
        return hasUpload;
    }

    /**
     * Returns the first index whose item is non-null, has a path, still exists on disk and is not
     * marked completed, or -1 when there is none, including for an empty list. For items
     * [completed, file deleted, pending] it returns 2. The result is also written to the
     * currentUploadIndex field.
     */
    public int findNextPendingIndex() {
        currentUploadIndex = -1;
        for (int i = 0; i < ShowGalleryItemListActivity.selectedMediaFromGalleryModels.size(); i++) {
            if (ShowGalleryItemListActivity.selectedMediaFromGalleryModels.get(i) != null && ShowGalleryItemListActivity.selectedMediaFromGalleryModels.get(i).getMediaBitmapPath() != null) {
                if (new File(ShowGalleryItemListActivity.selectedMediaFromGalleryModels.get(i).getMediaBitmapPath()).exists()) {
                    if (!ShowGalleryItemListActivity.selectedMediaFromGalleryModels.get(i).isUploadedCompleted()) {
                        currentUploadIndex = i;
                        break;
                    } else {
                        continue;
                    }
                } else {
                    continue;
                }
            } else {
                continue;
            }
        }

        return currentUploadIndex;
    }

    /**
     * Sends one queued item as a single multipart request. uri is the original path and uri2 the
     * stored compressed path; the name, description, type, channel and parent go into the request
     * JSON, and position is the item's list index, which the callbacks use to find it again. The
     * method marks the item running, compresses if needed, encrypts for cipher channels, enqueues
     * the call and returns; the callbacks update the database, remove the item and start the next
     * one.
     */
    private void startFileUpload(String fileName, String fileDescription, String uri, String uri2, String fileType, int channel_id, int parentId, int position) {

        // Any exception before enqueue, such as a position outside the list, is only logged by the
        // outer catch.
        try {
            SelectedMediaFromGalleryModel selectedMediaFromGalleryModel = ShowGalleryItemListActivity.selectedMediaFromGalleryModels.get(position);
            String isCipher = "0";
            // Marking the item running first makes hasUploadInProgress true, so a new start intent
            // does nothing while this upload is under way.
            selectedMediaFromGalleryModel.setUploadingRunning(true);
            ShowGalleryItemListActivity.selectedMediaFromGalleryModels.set(position, selectedMediaFromGalleryModel);
            Intent message = new Intent("message_upload_media_service");
            LocalBroadcastManager.getInstance(context).sendBroadcast(message);

            // Starts as the stored compressed path and is replaced below only when a new
            // compressed copy is made.
            String tempCompressMediaPath = uri2;
            // Compresses only when the item asks for it and has no compressed copy yet, so an item
            // that is tried again reuses its earlier copy.
            if (selectedMediaFromGalleryModel.isCompressMedia() && (selectedMediaFromGalleryModel.getCompressMediaPath() == null || selectedMediaFromGalleryModel.getCompressMediaPath().isEmpty())) {
                try {
                    File file = Helper.createCompressedFile(selectedMediaFromGalleryModel.getMediaBitmapPath(), selectedMediaFromGalleryModel.getMediaName());
                    tempCompressMediaPath = file.getAbsolutePath();
                    boolean isCompressed = Helper.compressImage(selectedMediaFromGalleryModel.getMediaBitmapPath(), tempCompressMediaPath, false);
                    if (isCompressed) {
                        selectedMediaFromGalleryModel.setCompressMediaPath(tempCompressMediaPath);
                    } else {
                        // When compression reports failure or throws, uri2 stays in use; in this
                        // branch it is null or empty, so the original file is sent.
                        tempCompressMediaPath = uri2;
                    }
                } catch (Exception e) {
                    Helper.logException(e);
                    tempCompressMediaPath = uri2;
                }

            }

            // Writes the item back so the new compressed path is kept for later tries.
            ShowGalleryItemListActivity.selectedMediaFromGalleryModels.set(position, selectedMediaFromGalleryModel);

            // Read again from the item at position; this value decides both encryption and the
            // request type.
            final boolean cipherTarget = isCipherTarget(ShowGalleryItemListActivity.selectedMediaFromGalleryModels.get(position));

            ApiClientFactory apiClientFactory = new ApiClientFactory(context);

            // Raw HashMap of string fields that Helper.createRequestJSON turns into the request
            // JSON. CurrentVersionId -1 and MediaIdFile 0 are sent as fixed values with every
            // upload.
            HashMap hashMap = new HashMap();
            hashMap.put("Name", fileName);
            hashMap.put("UserId", String.valueOf(PreferenceHelper.getUserId(context)));
            hashMap.put("Org_Id", PreferenceHelper.getOrganizationId(context));
            hashMap.put("ChannelId", String.valueOf(channel_id));
            hashMap.put("ParentId", String.valueOf(parentId));
            hashMap.put("Description", fileDescription);
            hashMap.put("Attachable", "0");
            hashMap.put("MimeType", fileType);
            hashMap.put("CurrentVersionId", "-1");
            hashMap.put("MediaIdFile", String.valueOf(0));

            // origFile always points to the original, while file is the compressed copy whenever a
            // compressed path exists; when both exist, the compressed copy is the one sent.
            File origFile = new File(uri);

            File file = null;
            if (tempCompressMediaPath != null && !tempCompressMediaPath.isEmpty()) {
                file = new File(tempCompressMediaPath);
            }
            ProgressRequestBody fileBody;
            // Encryption happens in memory: the whole file is read, encrypted with the stored key,
            // and the encrypted bytes followed by the UTF-8 timestamp are hashed together. The
            // hash and timestamp travel as request fields, and the body carries the encrypted
            // bytes.
            if (cipherTarget) {
                byte[] encryptedBytes = null;
                try {
                    File tempOrgFile = origFile;
                    if (file != null)
                        tempOrgFile = file;
                    final byte[] rawFileBytes = FileUtils.readFileToByteArray(tempOrgFile);
                    encryptedBytes = Helper.encryptBytes(PreferenceHelper.getEncryptionKey(context), rawFileBytes);
                    // The timestamp is taken once and used both in the hash input and as the
                    // Timestamp field, so the two always agree. For 1,000 encrypted bytes and a
                    // 13-digit millisecond timestamp, the buffer holds 1,013 bytes.
                    String timestamp = String.valueOf(System.currentTimeMillis());
                    byte[] ts = timestamp.getBytes("UTF-8");
                    // Capacity is exactly the encrypted length plus the timestamp length, so the
                    // buffer never has to grow.
                    ByteArrayBuffer buff = new ByteArrayBuffer(encryptedBytes.length + ts.length);
                    buff.append(encryptedBytes, 0, encryptedBytes.length);
                    buff.append(ts, 0, ts.length);
                    String hash = Helper.computeHash(buff.buffer());

                    hashMap.put("Timestamp", timestamp);
                    hashMap.put("Hash", hash);

                    // Always "1" in this branch, since cipherTarget is true here.
                    hashMap.put("IsCipher", cipherTarget ? "1" : isCipher);

                    // The chunk index -1 is the value onProgress treats as a whole-item upload,
                    // storing the transferred value directly as progress.
                    fileBody = new ProgressRequestBody(fileType, file != null ? file : origFile, encryptedBytes, position, -1, UploadService.this);
                } catch (OutOfMemoryError | Exception e) {
                    Helper.logException(e);
                    if (e instanceof OutOfMemoryError) {
                        Helper.showMessage(context, context.getString(R.string.msg_too_large_file_for_crypto));
                    } else {
                        Helper.showMessage(context, context.getString(R.string.msg_please_try_again_later));
                    }
                    // Every item with the running flag is reset, not only the one at position, so
                    // a later start can pick the queue up again.
                    for (SelectedMediaFromGalleryModel queuedItem : ShowGalleryItemListActivity.selectedMediaFromGalleryModels) {
                        if (queuedItem.isUploadingRunning()) {
                            queuedItem.setUploadingRunning(false);
                            queuedItem.setProgress(0);
                        } else {
                            continue;
                        }
                    }
                    Intent broadcast = new Intent("message_upload_media_service");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
                    return;
                }
            } else {
                // Without encryption no byte array is passed, and the body is built from the file
                // alone.
                fileBody = new ProgressRequestBody(fileType, file != null ? file : origFile, null, position, -1, UploadService.this);
            }

            MultipartBody.Part part;
            // The form field is named file and carries the sent file's name. If building it throws
            // IllegalArgumentException, a random UUID becomes the name, keeping the extension when
            // Helper.getFileExtension finds one, such as a UUID followed by .jpg.
            try {
                part = MultipartBody.Part.createFormData("file", file != null ? file.getName() : origFile.getName(), fileBody);
            } catch (IllegalArgumentException e) {
                String ext = Helper.getFileExtension(context, Uri.fromFile(file != null ? file : origFile));
                if (ext != null)
                    part = MultipartBody.Part.createFormData("file", UUID.randomUUID().toString() + "." + ext, fileBody);
                else
                    part = MultipartBody.Part.createFormData("file", UUID.randomUUID().toString(), fileBody);
                Helper.logException(e);
            }


            // Cipher uploads ask for CREATE_CIPHER_FILE and all others for CREATE_FILE_NEW.
            JSONObject jsonObject = Helper.createRequestJSON(cipherTarget ? "CREATE_CIPHER_FILE" : "CREATE_FILE_NEW", hashMap);
            // Copies for the anonymous callback: file is assigned more than once in this method,
            // so it is not effectively final and cannot be captured directly; origFile is copied
            // the same way.
            File finalFile = file;
            File finalOrigFile = origFile;

            Call<String> call = apiClientFactory.createService().uploadFile(jsonObject.toString(), part);
            // Stored so the cancel receiver can cancel it; the next startFileUpload call replaces
            // it.
            currentCall = call;
            currentCall.enqueue(new Callback<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    try {
                        // A null or non-JSON body throws inside this try; the catch frees the item.
                        JSONObject mainObject = new JSONObject(response.body());
                        // optInt returns 0 when Status is missing or not a number, so such a reply
                        // takes the payload branch. Positive values are errors; zero or negative
                        // values are treated as success.
                        int Status = mainObject.optInt("Status");
                        if (Status > 0) {
                            // The item moves from the queue to infectedFileList and the queue goes
                            // on with the next pending item. When none is left, the queue is
                            // cleared and the service stops.
                            if (Status == 709) {

                                // remove returns the item with its flags still set, so they are
                                // cleared before it is moved to the other list.
                                SelectedMediaFromGalleryModel selectedMediaFromGalleryModel = ShowGalleryItemListActivity.selectedMediaFromGalleryModels.remove(position);
                                selectedMediaFromGalleryModel.setUploadingRunning(false);
                                selectedMediaFromGalleryModel.setProgress(0);
                                selectedMediaFromGalleryModel.setRemoveMediaFromPhone(false);
                                ShowGalleryItemListActivity.infectedFileList.add(selectedMediaFromGalleryModel);

                                boolean canUpload = Helper.isUploadAllowed(context);
                                if (canUpload) {
                                    currentUploadIndex = findNextPendingIndex();
                                    if (currentUploadIndex != -1) {
                                        if (!ShowGalleryItemListActivity.selectedMediaFromGalleryModels.isEmpty()) {
                                            startFileUpload(ShowGalleryItemListActivity.selectedMediaFromGalleryModels.get(currentUploadIndex).getMediaName(), ShowGalleryItemListActivity.selectedMediaFromGalleryModels.get(currentUploadIndex).getMediaDescription(), ShowGalleryItemListActivity.selectedMediaFromGalleryModels.get(currentUploadIndex).getMediaBitmapPath(),
                                                    ShowGalleryItemListActivity.selectedMediaFromGalleryModels.get(currentUploadIndex).getCompressMediaPath(), ShowGalleryItemListActivity.selectedMediaFromGalleryModels.get(currentUploadIndex).getFileType(), ShowGalleryItemListActivity.selectedMediaFromGalleryModels.get(currentUploadIndex).getChannelId(), ShowGalleryItemListActivity.selectedMediaFromGalleryModels.get(currentUploadIndex).getParentId(), currentUploadIndex);
                                        }
                                    } else {
                                        ShowGalleryItemListActivity.selectedMediaFromGalleryModels.clear();
                                        stopSelf();
                                    }
                                }

                                Intent broadcast = new Intent("message_upload_media_service");
                                LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
                            } else if (Status == 710 || Status == 714) {
                                // The local text for the status is preferred; when DataHelper
                                // returns none or an empty string, the server's Message field is
                                // shown instead.
                                String message = DataHelper.getErrorMessage(context, String.valueOf(Status), Helper.languageCode);
                                message = message == null || message.isEmpty() ? mainObject.optString("Message") : message;
                                Helper.showMessageDialog(context, message);
                                for (SelectedMediaFromGalleryModel queuedItem : ShowGalleryItemListActivity.selectedMediaFromGalleryModels) {
                                    if (queuedItem.isUploadingRunning()) {
                                        queuedItem.setUploadingRunning(false);
                                        queuedItem.setProgress(0);
                                    } else {
                                        continue;
                                    }
                                }
                                Intent broadcast = new Intent("message_upload_media_service");
                                LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
                            } else if (Status == 21131 || Status == 602) {
                                String message = DataHelper.getErrorMessage(context, String.valueOf(Status), Helper.languageCode);
                                message = message == null || message.isEmpty() ? mainObject.optString("Message") : message;
                                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                                ShowGalleryItemListActivity.selectedMediaFromGalleryModels.clear();
                                stopSelf();
                                Intent broadcast = new Intent("message_upload_media_service");
                                LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
                            } else {
                                // Any other positive status keeps the item in the queue but stops
                                // it, and no next item is started. removeMediaFromPhone is
                                // cleared, so a later successful upload of this item does not
                                // delete the original from the device.
                                SelectedMediaFromGalleryModel selectedMediaFromGalleryModel = ShowGalleryItemListActivity.selectedMediaFromGalleryModels.get(position);
                                selectedMediaFromGalleryModel.setUploadingRunning(false);
                                selectedMediaFromGalleryModel.setProgress(0);
                                selectedMediaFromGalleryModel.setRemoveMediaFromPhone(false);
                                ShowGalleryItemListActivity.selectedMediaFromGalleryModels.set(position, selectedMediaFromGalleryModel);
                                String message = DataHelper.getErrorMessage(context, String.valueOf(Status), Helper.languageCode);
                                message = message == null || message.isEmpty() ? mainObject.optString("Message") : message;
                                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();

                                Intent broadcast = new Intent("message_upload_media_service");
                                LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);

                            }

                        } else {

                            // getJSONObject throws when Payload is missing or not an object, and
                            // the catch below then treats the reply as invalid.
                            JSONObject payload = mainObject.getJSONObject("Payload");

                            ArrayList<Channel> channels = new ArrayList<>();
                            JSONArray channelsArray = payload.optJSONArray("Channels");
                            // syncType 1 inserts, 2 updates and 3 deletes a channel; any other
                            // value changes nothing. Each channel's user is processed too, and a
                            // null user throws there, landing in the catch below.
                            Channel.parseChannels(channelsArray, channels);
                            for (Channel channel : channels) {
                                switch (channel.syncType) {
                                    case 1:
                                        channel.insertIntoDatabase(context);
                                        break;
                                    case 2:
                                        channel.updateInDatabase(context);
                                        break;
                                    case 3:
                                        channel.deleteFromDatabase(context);
                                        break;
                                }
                                processUserStatus(channel.user);
                            }
                            JSONArray ChannelFilesArray;
                            ArrayList<ChannelFiles> channelFiles;
                            // ChannelFiles and Media are optional; a missing or null key skips
                            // that part. For channel files, syncType 1 and 2 both call
                            // insertIntoDatabase.
                            if (payload.has("ChannelFiles") && !payload.isNull("ChannelFiles")) {
                                ChannelFilesArray = payload.optJSONArray("ChannelFiles");
                                channelFiles = new ArrayList<>();
                                ChannelFiles.parseChannelFiles(ChannelFilesArray, channelFiles);
                                for (ChannelFiles channelFile : channelFiles) {
                                    switch (channelFile.syncType) {
                                        case 1:
                                            channelFile.insertIntoDatabase(context);
                                            break;
                                        case 2:
                                            channelFile.insertIntoDatabase(context);
                                            break;
                                        case 3:
                                            channelFile.deleteFromDatabase(context);
                                            break;
                                    }
                                }
                            }

                            JSONArray mediaFileArray;
                            ArrayList<Media> mediaFiles;
                            if (payload.has("Media") && !payload.isNull("Media")) {
                                mediaFileArray = payload.optJSONArray("Media");
                                mediaFiles = new ArrayList<>();
                                Media.parseMedia(mediaFileArray, mediaFiles);
                                for (Media mediaFile : mediaFiles) {
                                    switch (mediaFile.syncType) {
                                        case 1:
                                            mediaFile.insertIntoDatabase(context);
                                            break;
                                        case 2:
                                            mediaFile.updateInDatabase(context);
                                            break;
                                        case 3:
                                            mediaFile.deleteFromDatabase(context);
                                            break;
                                    }
                                    // Users are processed for every media entry except those whose
                                    // mime type is folder.
                                    if (!mediaFile.mimeType.equals("folder")) {
                                        processUserStatus(mediaFile.user);
                                    }
                                }
                            }

                            // TotalSpaceUsed, when present and not null, replaces the stored usage
                            // figure.
                            if (payload.has("TotalSpaceUsed") && !payload.isNull("TotalSpaceUsed")) {
                                PreferenceHelper.setTotalSpaceUsed(context, payload.optLong("TotalSpaceUsed"));
                            }

                            // The size check keeps get(position) inside the list if it shrank
                            // meanwhile. The original is deleted from disk and MediaStore only
                            // when the item asked for it, while the compressed copy is deleted
                            // whenever it exists.
                            if (ShowGalleryItemListActivity.selectedMediaFromGalleryModels.size() > position) {
                                if (ShowGalleryItemListActivity.selectedMediaFromGalleryModels.get(position).isRemoveMediaFromPhone() && finalOrigFile != null && finalOrigFile.exists()) {
                                    finalOrigFile.delete();
                                    Helper.deleteFromMediaStore(UploadService.this.getContentResolver(), finalOrigFile);
                                }

                                if (finalFile != null && finalFile.exists()) {
                                    finalFile.delete();
                                }
                                // The cached copy is removed while the item still sits at
                                // position; after remove that index holds the next item.
                                Helper.removeCachedFile(ShowGalleryItemListActivity.selectedMediaFromGalleryModels.get(position).getMediaBitmapPath());
                                ShowGalleryItemListActivity.selectedMediaFromGalleryModels.remove(position);
                            }
                            // Counts finished items on the activity's static counter, which is
                            // separate from this service's own currentUploadIndex field.
                            ShowGalleryItemListActivity.currentUploadIndex++;
                            boolean canUpload = Helper.isUploadAllowed(context);
                            if (canUpload) {
                                currentUploadIndex = findNextPendingIndex();
                                if (currentUploadIndex != -1) {
                                    if (!ShowGalleryItemListActivity.selectedMediaFromGalleryModels.isEmpty()) {
                                        startFileUpload(ShowGalleryItemListActivity.selectedMediaFromGalleryModels.get(currentUploadIndex).getMediaName(), ShowGalleryItemListActivity.selectedMediaFromGalleryModels.get(currentUploadIndex).getMediaDescription(), ShowGalleryItemListActivity.selectedMediaFromGalleryModels.get(currentUploadIndex).getMediaBitmapPath(),
                                                ShowGalleryItemListActivity.selectedMediaFromGalleryModels.get(currentUploadIndex).getCompressMediaPath(), ShowGalleryItemListActivity.selectedMediaFromGalleryModels.get(currentUploadIndex).getFileType(), ShowGalleryItemListActivity.selectedMediaFromGalleryModels.get(currentUploadIndex).getChannelId(), ShowGalleryItemListActivity.selectedMediaFromGalleryModels.get(currentUploadIndex).getParentId(), currentUploadIndex);
                                    } else {
                                        // The saved pending-upload data is cleared whenever
                                        // nothing is left to start; when no pending index exists
                                        // the queue is also emptied and the service stops.
                                        PreferenceHelper.setPendingUploadData(context, "");
                                    }
                                } else {
                                    PreferenceHelper.setPendingUploadData(context, "");
                                    ShowGalleryItemListActivity.selectedMediaFromGalleryModels.clear();
                                    UploadService.this.stopSelf();
                                }
                            }
                            // Only this success broadcast carries parent_id and channel_id, naming
                            // the parent and channel the file was uploaded to.
                            Intent broadcast = new Intent("message_upload_media_service");
                            broadcast.putExtra("parent_id", parentId);
                            broadcast.putExtra("channel_id", channel_id);
                            LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
                        }
                    } catch (Exception e) {
                        Helper.logException(e);
                        // A null or non-JSON body is an invalid answer: the item stops running, so
                        // a later start can send it again.
                        Helper.showMessage(context, getString(R.string.msg_invalid_response_from_server));
                        for (SelectedMediaFromGalleryModel queuedItem : ShowGalleryItemListActivity.selectedMediaFromGalleryModels) {
                            if (queuedItem.isUploadingRunning()) {
                                queuedItem.setUploadingRunning(false);
                                queuedItem.setProgress(0);
                            } else {
                                continue;
                            }
                        }
                        Intent broadcast = new Intent("message_upload_media_service");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
                    } finally {
                        // Runs after every outcome and sets progress to 0 on whatever item sits at
                        // position at that moment; after a removal, that is the item that
                        // followed.
                        if (ShowGalleryItemListActivity.selectedMediaFromGalleryModels != null && !ShowGalleryItemListActivity.selectedMediaFromGalleryModels.isEmpty() && position < ShowGalleryItemListActivity.selectedMediaFromGalleryModels.size()) {
                            SelectedMediaFromGalleryModel selectedMediaFromGalleryModel = ShowGalleryItemListActivity.selectedMediaFromGalleryModels.get(position);
                            selectedMediaFromGalleryModel.setProgress(0);
                            ShowGalleryItemListActivity.selectedMediaFromGalleryModels.set(position, selectedMediaFromGalleryModel);
                        }
                    }
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    String message = "onFailure while uploading: " + t.getMessage();
                    Helper.logMessage(message);
                    // A cancelled call leaves the queue as it is; any other failure resets every
                    // running item and tells the UI, so the next start can send the item again.
                    if (!call.isCanceled()) {
                        for (SelectedMediaFromGalleryModel queuedItem : ShowGalleryItemListActivity.selectedMediaFromGalleryModels) {
                            if (queuedItem.isUploadingRunning()) {
                                queuedItem.setUploadingRunning(false);
                                queuedItem.setProgress(0);
                            } else {
                                continue;
                            }
                        }

                        Intent broadcast = new Intent("message_upload_media_service");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
                    }
                }
            });
        } catch (Exception e) {
            Helper.logException(e);
        }
    }


    /**
     * Uploads an item in pieces of chunkSize bytes. Callers use it when isCipherTarget is
     * false. The metadata list on the model outlives this call. The first call builds one entry
     * per chunk under a new upload id. Later calls reuse that list, skip chunks already completed,
     * and resume under the same id. After all chunks are accepted, mergeChunks and then
     * uploadFileFast create the media entry.
     */
    public void startChunkedUpload(SelectedMediaFromGalleryModel model, int position) {
        // Paths come from the passed model while the flags are set on the list entry at position;
        // every shown caller passes that same entry as the model.
        String tempMediaPath = model.getMediaBitmapPath();
        String tempCompressMediaPath = model.getCompressMediaPath();

        SelectedMediaFromGalleryModel selectedMediaFromGalleryModel = ShowGalleryItemListActivity.selectedMediaFromGalleryModels.get(position);
        // Marking the item running first blocks a second start through hasUploadInProgress while
        // its chunks are in flight.
        selectedMediaFromGalleryModel.setUploadingRunning(true);
        ShowGalleryItemListActivity.selectedMediaFromGalleryModels.set(position, selectedMediaFromGalleryModel);
        Intent message = new Intent("message_upload_media_service");
        LocalBroadcastManager.getInstance(context).sendBroadcast(message);


        // Same compression rule as startFileUpload, but when compression fails or throws,
        // tempCompressMediaPath simply keeps its earlier value.
        if (selectedMediaFromGalleryModel.isCompressMedia() && (selectedMediaFromGalleryModel.getCompressMediaPath() == null || selectedMediaFromGalleryModel.getCompressMediaPath().isEmpty())) {
            try {
                File file = Helper.createCompressedFile(selectedMediaFromGalleryModel.getMediaBitmapPath(), selectedMediaFromGalleryModel.getMediaName());
                String compressedPath = file.getAbsolutePath();
                boolean isCompressed = Helper.compressImage(selectedMediaFromGalleryModel.getMediaBitmapPath(), compressedPath, false);
                if (isCompressed) {
                    selectedMediaFromGalleryModel.setCompressMediaPath(compressedPath);
                    tempCompressMediaPath = compressedPath;
                }
            } catch (Exception e) {
                Helper.logException(e);
            }
        }

        ShowGalleryItemListActivity.selectedMediaFromGalleryModels.set(position, selectedMediaFromGalleryModel);


        // Single-element arrays hold the files; file[0] stays null when there is no compressed
        // path, and then the original is uploaded.
        final File[] file = {null};
        if (tempCompressMediaPath != null && !tempCompressMediaPath.isEmpty()) {
            file[0] = new File(tempCompressMediaPath);
        }

        final File finalFile = file[0];
        File[] origFile = {new File(tempMediaPath)};


        // A fresh id is made on every call but used only when new chunk metadata is built; a
        // resumed upload keeps the id stored in its metadata.
        UUID file_identifier = UUID.randomUUID();

        File uploadFile = (finalFile == null) ? origFile[0] : finalFile;

        // Nothing is sent unless the chosen file exists.
        if (uploadFile != null && uploadFile.exists()) {
            try {
                // The list of active calls is reset for each item, so a cancel reaches only the
                // chunks of this upload.
                if (activeCalls == null)
                    activeCalls = new ArrayList<>();
                else activeCalls.clear();
                int totalChunks;
                FileInputStream fileInputStream = new FileInputStream(uploadFile);
                // The stream's available byte count drives the chunk count: integer division gives
                // the whole chunks and any remainder adds one more. 100,000,000 bytes give exactly
                // 2 chunks, 100,000,001 give 3. An empty file gives 0 chunks, and when no metadata
                // was stored, reading the first metadata entry below throws, which the catch only
                // logs.
                long size = fileInputStream.available() / chunkSize;

                if ((fileInputStream.available() % chunkSize) != 0) {
                    totalChunks = (int) ++size;
                } else {
                    totalChunks = (int) size;
                }
                // A new per-chunk byte array is made on every call, so progress restarts at zero
                // and completed chunks are credited again in the loop below.
                model.setUploadedByteChunks(new long[totalChunks]);

                // Stored metadata marks a resumed upload and is reused as it is.
                boolean hasChunkMetaData = false;
                if (model.getChunkMetaDataList() != null && !model.getChunkMetaDataList().isEmpty()) {
                    hasChunkMetaData = true;
                }

                for (int i = 0; i < totalChunks; i++) {
                    // start is the byte offset of chunk i: chunk 2 starts at 100,000,000. The last
                    // chunk's size is what remains, for example 120,000,000 - 100,000,000 =
                    // 20,000,000.
                    long start = chunkSize * i;

                    int currentChunkSize = (int) (Math.min(uploadFile.length() - start, chunkSize));

                    // With stored metadata, each completed chunk's bytes are skipped in the stream
                    // and credited to progress. Unfinished chunks are left for the loop below;
                    // uploadChunk reads each from its own offset.
                    if (hasChunkMetaData) {
                        boolean isUploaded = isChunkUploaded(i, model.getChunkMetaDataList());
                        if (isUploaded) {
                            // Chunk already uploaded: skip its bytes and count it as transferred
                            long skipChunkSize = currentChunkSize;
                            fileInputStream.skip(skipChunkSize);
                            onProgress(position, i, skipChunkSize);
                        }
                    } else {
                        // Fresh metadata for chunk i, neither running nor completed. The
                        // organization id preference must be numeric, or Long.parseLong throws and
                        // the outer catch only logs it.
                        ChunkMetaData data = new ChunkMetaData();
                        data.uploadUid = file_identifier.toString();
                        data.fileName = uploadFile.getName();
                        data.chunkIndex = i;
                        data.totalChunks = totalChunks;
                        data.totalFileSize = uploadFile.length();
                        data.contentType = "application/unknown";
                        data.isCompleted = false;
                        data.isRunning = false;

                        // Every entry but the last holds chunkSize; uploadChunk uses entry 0's
                        // size as the stride between chunk offsets.
                        data.chunkSize = currentChunkSize;

                        data.orgId = Long.parseLong(PreferenceHelper.getOrganizationId(context));

                        if (model.getChunkMetaDataList() == null)
                            model.setChunkMetaDataList(new ArrayList<ChunkMetaData>());
                        model.getChunkMetaDataList().add(data);

                    }
                }

                // Counts the chains started. Once two run, the loop stops, and each chain moves on
                // to further chunks from its own success callback. With 5 pending chunks, chunks 0
                // and 1 start here and chunks 2 to 4 follow as earlier ones finish.
                int runningCount = 0;

                // Start at most two chunk uploads in parallel
                for (int i = 0; i < totalChunks; i++) {
                    if (runningCount < 2) {
                        // Chunks are started in index order; each uploadChunk call reads its
                        // own part of the shared stream.
                        if (model.getChunkMetaDataList().size() > i) {
                            boolean isUploaded = isChunkUploaded(i, model.getChunkMetaDataList());
                            if (!isUploaded) {
                                // The flag is set before the call so a chain looking for its next
                                // chunk skips this one.
                                model.getChunkMetaDataList().get(i).isRunning = true;
                                uploadChunk(model, model.getChunkMetaDataList().get(i), uploadFile, fileInputStream, position, 0);
                                runningCount++;
                            }

                        }
                    } else {
                        break;
                    }
                }

                // No chunk started means every chunk was already completed: the merge is sent if
                // it has not succeeded yet, otherwise the media entry is created at once. Both
                // reuse the upload id stored with chunk 0.
                if (runningCount == 0) {
                    if (!model.isMergeCallCompleted()) {
                        mergeChunks(model, 0, totalChunks, uploadFile, model.getChunkMetaDataList().get(0).uploadUid, position);
                    } else {
                        uploadFileFast(model, uploadFile, model.getChunkMetaDataList().get(0).uploadUid, position);
                    }
                }

            } catch (Exception e) {
                // Exceptions, such as I/O errors from the stream or a non-numeric organization id,
                // are only logged.
                Helper.logException(e);
            }
        } else {
            // A missing file clears the running flag and shows a message; the item stays in the
            // list, and findNextPendingIndex skips it because its file does not exist.
            selectedMediaFromGalleryModel.setUploadingRunning(false);
            Helper.showMessage(context, getString(R.string.message_file_does_not_exist));
        }


    }

    /**
     * Reads this chunk's bytes from the shared stream and posts them, with the chunk metadata as
     * JSON, to the chunk endpoint. The stream is read now, before the request is queued, from the
     * chunk's own offset, so chunks already stored may lie between the ones handed over. On
     * success the callback starts the next chunk that is neither running nor completed, so each
     * call begun by startChunkedUpload becomes one chain of sequential chunk requests.
     */
    public void uploadChunk(final SelectedMediaFromGalleryModel model, final ChunkMetaData chunkMetaData, File uploadFile, final InputStream fileInputStream, final int position, int mergeLastIndex) {
        try {
            // The model's metadata list is shared by every chain of this upload; the running and
            // completed flags on its entries are how the chains coordinate.
            final ArrayList<ChunkMetaData> finalChunkMetaDataList = model.getChunkMetaDataList();

            // The buffer is allocated at the chunk's full size, up to 50,000,000 bytes, so two
            // running chains can hold about 100,000,000 bytes at once.
            int currentChunkSize = (int) chunkMetaData.chunkSize;
            byte[] rawChunkData = new byte[currentChunkSize];

            // Every chunk but the last has the first chunk's size, so this chunk starts at its
            // index times that size, whatever chunks were read or skipped before it.
            ((FileInputStream) fileInputStream).getChannel().position(chunkMetaData.chunkIndex * finalChunkMetaDataList.get(0).chunkSize);
            // Fills the buffer from the offset set above, so the chunk is read now rather than
            // when the request is sent.
            fileInputStream.read(rawChunkData, 0, currentChunkSize);

            // Passing the chunk index lets onProgress credit the bytes to this chunk's slot in the
            // per-chunk array.
            ProgressRequestBody fileBody = new ProgressRequestBody("", uploadFile, rawChunkData, position, chunkMetaData.chunkIndex, UploadService.this);

            MultipartBody.Part part;

            // Each chunk goes in a form field named files with a random UUID as its file name;
            // which chunk it is travels in the metadata JSON.
            part = MultipartBody.Part.createFormData("files", UUID.randomUUID().toString(), fileBody);

            ApiClientFactory apiClientFactory = new ApiClientFactory(context);
            Gson gson = new Gson();
            // Gson serialises the metadata's fields, the running and completed flags among them,
            // as the first request argument.
            String chunkMetaJSONGson = gson.toJson(chunkMetaData);
            final Call<String> call = apiClientFactory.createService().uploadFast(chunkMetaJSONGson, part);
            call.enqueue(new Callback<String>() {
                @Override
                public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {

                    if (response.body() != null) {
                        try {
                            JSONObject object = new JSONObject(response.body());
                            int Status = object.optInt("Status");
                            // Only status 0 counts as a stored chunk.
                            if (Status == 0) {


                                chunkMetaData.isCompleted = true;
                                chunkMetaData.isRunning = false;
                                // Removed from activeCalls so a later cancel reaches only calls
                                // still in flight.
                                activeCalls.remove(call);
                                ChunkMetaData nextChunk = null;
                                // The next chunk is the first entry in index order that is neither
                                // running nor completed.
                                for (ChunkMetaData cm : finalChunkMetaDataList) {
                                    boolean isTaken = cm.isRunning || cm.isCompleted;
                                    if (!isTaken) {
                                        nextChunk = cm;
                                        break;
                                    }

                                }

                                if (nextChunk != null) {
                                    nextChunk.isRunning = true;
                                    // The same stream and mergeLastIndex are passed on, so the
                                    // chain keeps reading one stream and, during a retry, the
                                    // merge keeps its index.
                                    uploadChunk(model, nextChunk, uploadFile, fileInputStream, position, mergeLastIndex);
                                } else {
                                    // The merge waits until no entry is running but not completed.
                                    // With two chains over 3 chunks: chain A finishes 0 and takes
                                    // 2; chain B finishes 1, finds nothing free and sees 2
                                    // running, so it stops; A then finishes 2 and merges.
                                    boolean isComplete = true;
                                    for (ChunkMetaData cm : finalChunkMetaDataList) {
                                        if (cm.isRunning && !cm.isCompleted) {
                                            isComplete = false;
                                            break;
                                        }
                                    }

                                    if (isComplete) {

                                        try {
                                            // Always close files.
                                            if (fileInputStream != null)
                                                fileInputStream.close();
                                        } catch (IOException ioe) {
                                            Helper.logException(ioe);
                                        }
                                        // mergeLastIndex is 0 for a normal upload and the re-sent
                                        // chunk's index after a 206 retry; it becomes the merge
                                        // request's chunkIndex.
                                        mergeChunks(model, mergeLastIndex, chunkMetaData.totalChunks, uploadFile, chunkMetaData.uploadUid, position);
                                    }
                                }
                            } else {
                                // Any error status, 710 and 714 among them, resets running items.
                                String message = DataHelper.getErrorMessage(context, String.valueOf(Status), Helper.languageCode);
                                message = message == null || message.isEmpty() ? object.optString("Message") : message;
                                Helper.showMessageDialog(context, message);
                                for (SelectedMediaFromGalleryModel queuedItem : ShowGalleryItemListActivity.selectedMediaFromGalleryModels) {
                                    if (queuedItem.isUploadingRunning()) {
                                        queuedItem.setUploadingRunning(false);
                                        queuedItem.setProgress(0);
                                    } else {
                                        continue;
                                    }
                                }
                                Intent broadcast = new Intent("message_upload_media_service");
                                LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
                            }

                        } catch (Exception ex) {
                            // The exception's message is shown only when it has one; the exception
                            // is logged in both cases.
                            if (ex.getMessage() != null)
                                Helper.showMessage(context, ex.getMessage());
                            Helper.logException(ex);
                            for (SelectedMediaFromGalleryModel queuedItem : ShowGalleryItemListActivity.selectedMediaFromGalleryModels) {
                                if (queuedItem.isUploadingRunning()) {
                                    queuedItem.setUploadingRunning(false);
                                    queuedItem.setProgress(0);
                                } else {
                                    continue;
                                }
                            }
                            Intent broadcast = new Intent("message_upload_media_service");
                            LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
                        }
                    } else {
                        // A null body, which Retrofit gives for a non-2xx HTTP answer, counts as
                        // invalid; the chunk metadata is logged as JSON along with the error.
                        Helper.showMessage(context, getString(R.string.msg_invalid_response_from_server));
                        for (SelectedMediaFromGalleryModel queuedItem : ShowGalleryItemListActivity.selectedMediaFromGalleryModels) {
                            if (queuedItem.isUploadingRunning()) {
                                queuedItem.setUploadingRunning(false);
                                queuedItem.setProgress(0);
                            } else {
                                continue;
                            }
                        }
                        Intent broadcast = new Intent("message_upload_media_service");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
                        Helper.logError("NULL response from upload media => chunk upload service call\n" + (chunkMetaData != null ? new Gson().toJson(chunkMetaData) : ""));
                    }
                }

                @Override
                public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                    String message = "onFailure while uploading: " + t.getMessage();
                    Helper.logMessage(message);
                    try {
                        // Always close files.
                        if (fileInputStream != null)
                            fileInputStream.close();
                    } catch (IOException ignored) {

                    }
                    // A cancelled call stops after the stream is closed. Both chains share that
                    // stream, so a chain that repositions it afterwards throws and resets running
                    // items through the outer catch.
                    if (!call.isCanceled()) {
                        for (SelectedMediaFromGalleryModel queuedItem : ShowGalleryItemListActivity.selectedMediaFromGalleryModels) {
                            if (queuedItem.isUploadingRunning()) {
                                queuedItem.setUploadingRunning(false);
                                queuedItem.setProgress(0);
                            } else {
                                continue;
                            }
                        }

                        Intent broadcast = new Intent("message_upload_media_service");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
                    }
                }
            });
            // Added right after enqueue; the status-0 handler removes it again, so the list holds
            // the calls still in flight.
            activeCalls.add(call);
        } catch (Exception ex) {
            // Exceptions here, such as I/O errors while positioning or reading, reset every
            // running item without sending anything.
            for (SelectedMediaFromGalleryModel queuedItem : ShowGalleryItemListActivity.selectedMediaFromGalleryModels) {
                if (queuedItem.isUploadingRunning()) {
                    queuedItem.setUploadingRunning(false);
                    queuedItem.setProgress(0);
                } else {
                    continue;
                }
            }

            Intent broadcast = new Intent("message_upload_media_service");
            LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
            // The cause is checked for OutOfMemoryError to choose the specific out-of-memory
            // message over the general one.
            if (ex.getCause() != null && ex.getCause() instanceof OutOfMemoryError) {
                Helper.showMessage(context, getString(R.string.message_out_of_memory));
            } else {
                Helper.showMessage(context, getString(R.string.msg_please_try_again));
            }
            Helper.logException(ex);
        }
    }


    /**
     * Sends the chunk endpoint a metadata-only request (no file part) with isCompleted set, for
     * all chunks stored under uploadUid. Status 0 marks the merge done on the model and creates
     * the media entry through uploadFileFast. Status 206 re-sends the single chunk whose index
     * comes back in "Message". Any other status, or an answer that cannot be read, is shown and
     * resets running items.
     */
    public void mergeChunks(final SelectedMediaFromGalleryModel model, int chunkIndex, int totalChunks, final File uploadFile, String uploadUid, final int position) {
        try {

            // The merge request carries only metadata: isCompleted is true, chunkIndex is 0 or the
            // retried index, and chunkSize is the shared constant rather than any one chunk's
            // size.
            final ChunkMetaData chunkMetaData = new ChunkMetaData();
            chunkMetaData.uploadUid = uploadUid;
            chunkMetaData.fileName = uploadFile.getName();
            chunkMetaData.chunkIndex = chunkIndex;
            chunkMetaData.totalChunks = totalChunks;
            chunkMetaData.totalFileSize = uploadFile.length();
            chunkMetaData.contentType = "application/unknown";
            chunkMetaData.isCompleted = true;
            chunkMetaData.chunkSize = chunkSize;
            chunkMetaData.orgId = Long.parseLong(PreferenceHelper.getOrganizationId(context));
            ApiClientFactory apiClientFactory = new ApiClientFactory(context);
            Gson gson = new Gson();
            String chunkMetaDataJSONGson = gson.toJson(chunkMetaData);
            // A null part means the request carries only the metadata JSON.
            Call<String> call = apiClientFactory.createService().uploadFast(chunkMetaDataJSONGson, null);
            call.enqueue(new Callback<String>() {
                @Override
                public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                    // The raw body is logged before any parsing.
                    Helper.logMessage(response.body());
                    if (response.body() != null) {
                        try {
                            JSONObject object = new JSONObject(response.body());
                            int Status = object.optInt("Status");
                            if (Status == 0) {

                                // The merge flag is stored on the model before the create call, so
                                // a later restart skips straight to uploadFileFast.
                                model.setMergeCallCompleted(true);
                                uploadFileFast(model, uploadFile, chunkMetaData.uploadUid, position);

                            } else if (Status == 206) {
                                // The server reports the index of a missing chunk in "Message"
                                if (object.has("Message") && !object.isNull("Message")) {
                                    // optInt reads Message as a number; a non-numeric Message
                                    // yields 0, so chunk 0 is the one sent again.
                                    final int mergeLastChunkIndex = object.optInt("Message");

                                    // An index outside the stored list leaves everything as it is:
                                    // nothing is sent and no flag is reset.
                                    if (model != null && model.getChunkMetaDataList() != null && model.getChunkMetaDataList().size() > mergeLastChunkIndex) {
                                        // A fresh stream is opened and the preceding chunks
                                        // skipped, for index 2 that is 50,000,000 + 50,000,000
                                        // bytes; uploadChunk then sets the position from the index
                                        // anyway.
                                        FileInputStream fileInputStream = new FileInputStream(uploadFile);
                                        for (int i = 0; i < mergeLastChunkIndex; i++) {
                                            fileInputStream.skip(model.getChunkMetaDataList().get(i).chunkSize);
                                        }
                                        ChunkMetaData missingChunk = model.getChunkMetaDataList().get(mergeLastChunkIndex);
                                        // Marked running and not completed, so when it succeeds
                                        // its chain finds no free chunk, sees nothing else running
                                        // and merges again with this index.
                                        missingChunk.isRunning = true;
                                        missingChunk.isCompleted = false;
                                        uploadChunk(model, missingChunk, uploadFile, fileInputStream, position, mergeLastChunkIndex);
                                    }
                                }
                            } else {
                                // Any other status is an error: it is shown and running items are
                                // reset, so a later start can send the item again.
                                String message = DataHelper.getErrorMessage(context, String.valueOf(Status), Helper.languageCode);
                                Helper.showMessage(context, message == null || message.isEmpty() ? object.optString("Message") : message);
                                for (SelectedMediaFromGalleryModel queuedItem : ShowGalleryItemListActivity.selectedMediaFromGalleryModels) {
                                    if (queuedItem.isUploadingRunning()) {
                                        queuedItem.setUploadingRunning(false);
                                        queuedItem.setProgress(0);
                                    } else {
                                        continue;
                                    }
                                }
                                Intent broadcast = new Intent("message_upload_media_service");
                                LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
                            }
                        } catch (Exception ex) {
                            // A reply that cannot be parsed shares the invalid-answer handling
                            // with a null body.
                            Helper.logException(ex);
                            Helper.showMessage(context, getString(R.string.msg_invalid_response_from_server));
                            for (SelectedMediaFromGalleryModel queuedItem : ShowGalleryItemListActivity.selectedMediaFromGalleryModels) {
                                if (queuedItem.isUploadingRunning()) {
                                    queuedItem.setUploadingRunning(false);
                                    queuedItem.setProgress(0);
                                } else {
                                    continue;
                                }
                            }
                            Intent broadcast = new Intent("message_upload_media_service");
                            LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
                        }


                    } else {
                        Helper.showMessage(context, getString(R.string.msg_invalid_response_from_server));
                        for (SelectedMediaFromGalleryModel queuedItem : ShowGalleryItemListActivity.selectedMediaFromGalleryModels) {
                            if (queuedItem.isUploadingRunning()) {
                                queuedItem.setUploadingRunning(false);
                                queuedItem.setProgress(0);
                            } else {
                                continue;
                            }
                        }
                        Intent broadcast = new Intent("message_upload_media_service");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
                        // The merge metadata is logged as JSON along with the error.
                        Helper.logError("NULL response from upload media => merge service call\n" + new Gson().toJson(chunkMetaData));
                    }

                }

                @Override
                public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                    String message = "onFailure while uploading: " + t.getMessage();
                    Helper.logMessage(message);
                    if (!call.isCanceled()) {
                        for (SelectedMediaFromGalleryModel queuedItem : ShowGalleryItemListActivity.selectedMediaFromGalleryModels) {
                            if (queuedItem.isUploadingRunning()) {
                                queuedItem.setUploadingRunning(false);
                                queuedItem.setProgress(0);
                            } else {
                                continue;
                            }
                        }

                        Intent broadcast = new Intent("message_upload_media_service");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
                    }
                }
            });

        } catch (Exception ex) {
            // An exception before enqueue, such as a non-numeric organization id, resets running
            // items and tells the UI.
            for (SelectedMediaFromGalleryModel queuedItem : ShowGalleryItemListActivity.selectedMediaFromGalleryModels) {
                if (queuedItem.isUploadingRunning()) {
                    queuedItem.setUploadingRunning(false);
                    queuedItem.setProgress(0);
                } else {
                    continue;
                }
            }
            Intent message = new Intent("message_upload_media_service");
            LocalBroadcastManager.getInstance(context).sendBroadcast(message);
            Helper.logException(ex);
        }

    }

    /**
     * Creates the media entry for a file whose bytes are already stored by chunks. It sends
     * FileUID and FileSize instead of a file part. Responses are handled like those in
     * startFileUpload, with these differences: 404 removes the item and its local files as if it
     * were done but does not count it; any other error status drops the item and moves on to the
     * next; after a success, the next item takes the single or chunked path according to
     * isCipherTarget.
     */
    private void uploadFileFast(SelectedMediaFromGalleryModel model, File file, String uploadUid, int position) {
        // The fields match startFileUpload's request, except that Name is the uploaded file's
        // name, possibly the compressed copy's, and FileSize and FileUID stand in for a file part.
        ApiClientFactory apiClientFactory = new ApiClientFactory(context);
        HashMap hashMap = new HashMap();
        hashMap.put("Name", file.getName());
        hashMap.put("UserId", String.valueOf(PreferenceHelper.getUserId(context)));
        hashMap.put("Org_Id", PreferenceHelper.getOrganizationId(context));
        hashMap.put("ChannelId", String.valueOf(model.getChannelId()));
        hashMap.put("ParentId", String.valueOf(model.getParentId()));
        hashMap.put("Description", model.getMediaDescription());
        hashMap.put("Attachable", "0");
        // FileSize is the length of the file the chunks were cut from; for the example file it is
        // 120000000.
        hashMap.put("FileSize", String.valueOf(file.length()));
        hashMap.put("FileUID", uploadUid);
        hashMap.put("MimeType", model.getFileType());
        hashMap.put("CurrentVersionId", "-1");
        hashMap.put("MediaIdFile", String.valueOf(0));

        JSONObject jsonObject = Helper.createRequestJSON("CREATE_FILE_NEW_FAST", hashMap);
        // A null part means the request carries only the JSON.
        Call<String> call = apiClientFactory.createService().uploadFile(jsonObject.toString(), null);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                try {
                    // A null body makes the JSONObject constructor throw, and the catch then logs
                    // the request fields.
                    JSONObject mainObject = new JSONObject(response.body());
                    int Status = mainObject.optInt("Status");
                    if (Status > 0) {
                        if (Status == 709) {

                            // As in startFileUpload, the item leaves the queue for
                            // infectedFileList and the chain goes on through startFileUpload with
                            // the next pending item.
                            SelectedMediaFromGalleryModel selectedMediaFromGalleryModel = ShowGalleryItemListActivity.selectedMediaFromGalleryModels.remove(position);
                            selectedMediaFromGalleryModel.setUploadingRunning(false);
                            selectedMediaFromGalleryModel.setProgress(0);
                            selectedMediaFromGalleryModel.setRemoveMediaFromPhone(false);
                            ShowGalleryItemListActivity.infectedFileList.add(selectedMediaFromGalleryModel);

                            boolean canUpload = Helper.isUploadAllowed(context);
                            if (canUpload) {
                                currentUploadIndex = findNextPendingIndex();
                                if (currentUploadIndex != -1) {
                                    if (!ShowGalleryItemListActivity.selectedMediaFromGalleryModels.isEmpty()) {
                                        startFileUpload(ShowGalleryItemListActivity.selectedMediaFromGalleryModels.get(currentUploadIndex).getMediaName(), ShowGalleryItemListActivity.selectedMediaFromGalleryModels.get(currentUploadIndex).getMediaDescription(), ShowGalleryItemListActivity.selectedMediaFromGalleryModels.get(currentUploadIndex).getMediaBitmapPath(),
                                                ShowGalleryItemListActivity.selectedMediaFromGalleryModels.get(currentUploadIndex).getCompressMediaPath(), ShowGalleryItemListActivity.selectedMediaFromGalleryModels.get(currentUploadIndex).getFileType(), ShowGalleryItemListActivity.selectedMediaFromGalleryModels.get(currentUploadIndex).getChannelId(), ShowGalleryItemListActivity.selectedMediaFromGalleryModels.get(currentUploadIndex).getParentId(), currentUploadIndex);
                                    }
                                } else {
                                    ShowGalleryItemListActivity.selectedMediaFromGalleryModels.clear();
                                    stopSelf();
                                }
                            }

                            Intent broadcast = new Intent("message_upload_media_service");
                            LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
                        } else if (Status == 710 || Status == 714) {
                            String message = DataHelper.getErrorMessage(context, String.valueOf(Status), Helper.languageCode);
                            message = message == null || message.isEmpty() ? mainObject.optString("Message") : message;
                            Helper.showMessageDialog(context, message);
                            for (SelectedMediaFromGalleryModel queuedItem : ShowGalleryItemListActivity.selectedMediaFromGalleryModels) {
                                if (queuedItem.isUploadingRunning()) {
                                    queuedItem.setUploadingRunning(false);
                                    queuedItem.setProgress(0);
                                } else {
                                    continue;
                                }
                            }
                            Intent broadcast = new Intent("message_upload_media_service");
                            LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
                        } else if (Status == 404) {
                            // The original is deleted only when the item asked for it; the
                            // compressed copy is deleted whenever a path for it is set and the
                            // file exists.
                            if (ShowGalleryItemListActivity.selectedMediaFromGalleryModels.get(position).isRemoveMediaFromPhone()) {
                                File file = new File(model.getMediaBitmapPath());
                                if (file.exists()) {
                                    file.delete();
                                    Helper.deleteFromMediaStore(UploadService.this.getContentResolver(), file);
                                }
                            }
                            if (model.getCompressMediaPath() != null) {
                                File file = new File(model.getCompressMediaPath());
                                if (file.exists()) {
                                    file.delete();
                                }
                            }

                            ShowGalleryItemListActivity.selectedMediaFromGalleryModels.remove(position);
                            boolean canUpload = Helper.isUploadAllowed(context);
                            if (canUpload) {
                                currentUploadIndex = findNextPendingIndex();
                                if (currentUploadIndex != -1) {
                                    if (!ShowGalleryItemListActivity.selectedMediaFromGalleryModels.isEmpty()) {
                                        startFileUpload(ShowGalleryItemListActivity.selectedMediaFromGalleryModels.get(currentUploadIndex).getMediaName(), ShowGalleryItemListActivity.selectedMediaFromGalleryModels.get(currentUploadIndex).getMediaDescription(), ShowGalleryItemListActivity.selectedMediaFromGalleryModels.get(currentUploadIndex).getMediaBitmapPath(),
                                                ShowGalleryItemListActivity.selectedMediaFromGalleryModels.get(currentUploadIndex).getCompressMediaPath(), ShowGalleryItemListActivity.selectedMediaFromGalleryModels.get(currentUploadIndex).getFileType(), ShowGalleryItemListActivity.selectedMediaFromGalleryModels.get(currentUploadIndex).getChannelId(), ShowGalleryItemListActivity.selectedMediaFromGalleryModels.get(currentUploadIndex).getParentId(), currentUploadIndex);
                                    }
                                } else {
                                    ShowGalleryItemListActivity.selectedMediaFromGalleryModels.clear();
                                    stopSelf();
                                }
                            }

                            Intent broadcast = new Intent("message_upload_media_service");
                            LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
                        } else {
                            // Any other error status removes the item after a toast, unlike
                            // startFileUpload, which keeps it queued for another try.
                            String message = DataHelper.getErrorMessage(context, String.valueOf(Status), Helper.languageCode);
                            message = message == null || message.isEmpty() ? mainObject.optString("Message") : message;
                            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                            ShowGalleryItemListActivity.selectedMediaFromGalleryModels.remove(position);
                            boolean canUpload = Helper.isUploadAllowed(context);
                            if (canUpload) {
                                currentUploadIndex = findNextPendingIndex();
                                if (currentUploadIndex != -1) {
                                    if (!ShowGalleryItemListActivity.selectedMediaFromGalleryModels.isEmpty()) {
                                        startFileUpload(ShowGalleryItemListActivity.selectedMediaFromGalleryModels.get(currentUploadIndex).getMediaName(), ShowGalleryItemListActivity.selectedMediaFromGalleryModels.get(currentUploadIndex).getMediaDescription(), ShowGalleryItemListActivity.selectedMediaFromGalleryModels.get(currentUploadIndex).getMediaBitmapPath(),
                                                ShowGalleryItemListActivity.selectedMediaFromGalleryModels.get(currentUploadIndex).getCompressMediaPath(), ShowGalleryItemListActivity.selectedMediaFromGalleryModels.get(currentUploadIndex).getFileType(), ShowGalleryItemListActivity.selectedMediaFromGalleryModels.get(currentUploadIndex).getChannelId(), ShowGalleryItemListActivity.selectedMediaFromGalleryModels.get(currentUploadIndex).getParentId(), currentUploadIndex);
                                    }
                                } else {
                                    ShowGalleryItemListActivity.selectedMediaFromGalleryModels.clear();
                                    stopSelf();
                                }
                            }

                            Intent broadcast = new Intent("message_upload_media_service");
                            LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);

                        }

                    } else {

                        // From here the success handling matches startFileUpload's, but local
                        // files are found through the model's own paths.
                        JSONObject payload = mainObject.getJSONObject("Payload");

                        ArrayList<Channel> channels = new ArrayList<>();
                        JSONArray channelsArray = payload.optJSONArray("Channels");
                        Channel.parseChannels(channelsArray, channels);
                        for (Channel channel : channels) {
                            switch (channel.syncType) {
                                case 1:
                                    channel.insertIntoDatabase(context);
                                    break;
                                case 2:
                                    channel.updateInDatabase(context);
                                    break;
                                case 3:
                                    channel.deleteFromDatabase(context);
                                    break;
                            }
                            processUserStatus(channel.user);
                        }
                        JSONArray ChannelFilesArray;
                        ArrayList<ChannelFiles> channelFiles;
                        if (payload.has("ChannelFiles") && !payload.isNull("ChannelFiles")) {
                            ChannelFilesArray = payload.optJSONArray("ChannelFiles");
                            channelFiles = new ArrayList<>();
                            ChannelFiles.parseChannelFiles(ChannelFilesArray, channelFiles);
                            for (ChannelFiles channelFile : channelFiles) {
                                switch (channelFile.syncType) {
                                    case 1:
                                        channelFile.insertIntoDatabase(context);
                                        break;
                                    case 2:
                                        channelFile.insertIntoDatabase(context);
                                        break;
                                    case 3:
                                        channelFile.deleteFromDatabase(context);
                                        break;
                                }
                            }
                        }

                        JSONArray mediaFileArray;
                        ArrayList<Media> mediaFiles;
                        if (payload.has("Media") && !payload.isNull("Media")) {
                            mediaFileArray = payload.optJSONArray("Media");
                            mediaFiles = new ArrayList<>();
                            Media.parseMedia(mediaFileArray, mediaFiles);
                            for (Media mediaFile : mediaFiles) {
                                switch (mediaFile.syncType) {
                                    case 1:
                                        mediaFile.insertIntoDatabase(context);
                                        break;
                                    case 2:
                                        mediaFile.updateInDatabase(context);
                                        break;
                                    case 3:
                                        mediaFile.deleteFromDatabase(context);
                                        break;
                                }
                                if (!mediaFile.mimeType.equals("folder")) {
                                    processUserStatus(mediaFile.user);
                                }
                            }
                        }

                        if (payload.has("TotalSpaceUsed") && !payload.isNull("TotalSpaceUsed")) {
                            PreferenceHelper.setTotalSpaceUsed(context, payload.optLong("TotalSpaceUsed"));
                        }

                        // The local files are deleted and the item leaves the list only when the
                        // list still reaches position.
                        if (ShowGalleryItemListActivity.selectedMediaFromGalleryModels.size() > position) {
                            if (ShowGalleryItemListActivity.selectedMediaFromGalleryModels.get(position).isRemoveMediaFromPhone()) {
                                File file = new File(model.getMediaBitmapPath());
                                if (file.exists()) {
                                    file.delete();
                                    Helper.deleteFromMediaStore(UploadService.this.getContentResolver(), file);
                                }
                            }
                            if (model.getCompressMediaPath() != null) {
                                File file = new File(model.getCompressMediaPath());
                                if (file.exists()) {
                                    file.delete();
                                }
                            }
                            Helper.removeCachedFile(ShowGalleryItemListActivity.selectedMediaFromGalleryModels.get(position).getMediaBitmapPath());
                            ShowGalleryItemListActivity.selectedMediaFromGalleryModels.remove(position);
                        }
                        // Counts the finished item on the activity's counter, as the whole-file
                        // path does.
                        ShowGalleryItemListActivity.currentUploadIndex++;

                        boolean canUpload = Helper.isUploadAllowed(context);
                        if (canUpload) {
                            currentUploadIndex = findNextPendingIndex();
                            if (currentUploadIndex != -1) {
                                if (!ShowGalleryItemListActivity.selectedMediaFromGalleryModels.isEmpty()) {

                                    // The next item's channel picks the path again, so a cipher
                                    // item after a chunked one goes through startFileUpload.
                                    boolean cipherTarget = isCipherTarget(ShowGalleryItemListActivity.selectedMediaFromGalleryModels.get(currentUploadIndex));

                                    if (cipherTarget) {
                                        startFileUpload(ShowGalleryItemListActivity.selectedMediaFromGalleryModels.get(currentUploadIndex).getMediaName(), ShowGalleryItemListActivity.selectedMediaFromGalleryModels.get(currentUploadIndex).getMediaDescription(), ShowGalleryItemListActivity.selectedMediaFromGalleryModels.get(currentUploadIndex).getMediaBitmapPath(),
                                                ShowGalleryItemListActivity.selectedMediaFromGalleryModels.get(currentUploadIndex).getCompressMediaPath(), ShowGalleryItemListActivity.selectedMediaFromGalleryModels.get(currentUploadIndex).getFileType(), ShowGalleryItemListActivity.selectedMediaFromGalleryModels.get(currentUploadIndex).getChannelId(), ShowGalleryItemListActivity.selectedMediaFromGalleryModels.get(currentUploadIndex).getParentId(), currentUploadIndex);
                                    } else {
                                        startChunkedUpload(ShowGalleryItemListActivity.selectedMediaFromGalleryModels.get(currentUploadIndex), currentUploadIndex);
                                    }
                                } else {
                                    PreferenceHelper.setPendingUploadData(context, "");
                                }
                            } else {
                                PreferenceHelper.setPendingUploadData(context, "");
                                ShowGalleryItemListActivity.selectedMediaFromGalleryModels.clear();
                                stopSelf();
                            }
                        }

                        // parent_id and channel_id come from the model and name where the new
                        // entry was created.
                        Intent broadcast = new Intent("message_upload_media_service");
                        broadcast.putExtra("parent_id", model.getParentId());
                        broadcast.putExtra("channel_id", model.getChannelId());
                        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
                    }
                } catch (Exception e) {
                    // Any exception shows the invalid-answer message; with a null body the request
                    // fields are logged as JSON, otherwise the exception is logged. Running flags
                    // of other items are not reset here; the finally block below clears this item.
                    Helper.showMessage(context, getString(R.string.msg_invalid_response_from_server));
                    if (response.body() == null) {
                        Helper.logError("NULL response from upload media => CREATE_FILE_NEW_FAST service call\n" + (hashMap != null ? new Gson().toJson(hashMap) : ""));
                    } else {
                        Helper.logException(e);
                    }
                } finally {
                    // Runs for every outcome, including parse failures. It clears progress and
                    // flags on this item while it still sits at position and tells the UI; once it
                    // is removed, the item now at position is the next one, already started.
                    if (ShowGalleryItemListActivity.selectedMediaFromGalleryModels != null && !ShowGalleryItemListActivity.selectedMediaFromGalleryModels.isEmpty() && position < ShowGalleryItemListActivity.selectedMediaFromGalleryModels.size() && ShowGalleryItemListActivity.selectedMediaFromGalleryModels.get(position) == model) {
                        SelectedMediaFromGalleryModel selectedMediaFromGalleryModel = ShowGalleryItemListActivity.selectedMediaFromGalleryModels.get(position);
                        selectedMediaFromGalleryModel.setProgress(0);
                        selectedMediaFromGalleryModel.setUploadingRunning(false);
                        selectedMediaFromGalleryModel.setRemoveMediaFromPhone(false);
                        ShowGalleryItemListActivity.selectedMediaFromGalleryModels.set(position, selectedMediaFromGalleryModel);
                        Intent message = new Intent("message_upload_media_service");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(message);
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                String message = "onFailure while uploading: " + t.getMessage();
                Helper.logMessage(message);

                if (!call.isCanceled()) {
                    for (SelectedMediaFromGalleryModel queuedItem : ShowGalleryItemListActivity.selectedMediaFromGalleryModels) {
                        if (queuedItem.isUploadingRunning()) {
                            queuedItem.setUploadingRunning(false);
                            queuedItem.setProgress(0);
                        } else {
                            continue;
                        }
                    }

                    Intent broadcast = new Intent("message_upload_media_service");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
                }
            }
        });
    }

    /**
     * Chooses encryption by channel: with parent id -1 the item's own channel id is checked, and
     * any other parent id is first mapped to its channel through DataHelper.getChannelIdOfMedia.
     */
    public boolean isCipherTarget(SelectedMediaFromGalleryModel item) {
        boolean canCipher = false;
        if (item.getParentId() != -1) {
            canCipher = DataHelper.isCipherChannel(context, DataHelper.getChannelIdOfMedia(context, item.getParentId()));
        } else {
            canCipher = DataHelper.isCipherChannel(context, item.getChannelId());
        }
        return canCipher;
    }

    /**
     * True only when an entry with this index is completed and not running, so an entry being
     * re-sent after a 206 answer counts as not uploaded. An index with no entry returns false.
     */
    public boolean isChunkUploaded(int index, ArrayList<ChunkMetaData> chunkMetaDataList) {
        boolean isUploaded = false;
        for (ChunkMetaData cmd : chunkMetaDataList) {
            if (cmd.chunkIndex == index && !cmd.isRunning && cmd.isCompleted) {
                isUploaded = true;
                break;
            }
        }
        return isUploaded;
    }

    /**
     * Receives the item's position and either a chunk index or -1 for a whole-file upload. For -1
     * the transferred value is stored as the progress directly; for a chunk it fills that chunk's
     * slot and turns the sum of all slots into a percentage of the total size.
     */
    @Override
    public void onProgress(int position, int index, long transferred) {

        ArrayList<SelectedMediaFromGalleryModel> selectedMediaFromGalleryModels = ShowGalleryItemListActivity.selectedMediaFromGalleryModels;

        // Calls for a position past the end of the list are ignored.
        if (selectedMediaFromGalleryModels != null && !selectedMediaFromGalleryModels.isEmpty() && position < ShowGalleryItemListActivity.selectedMediaFromGalleryModels.size()) {

            SelectedMediaFromGalleryModel selectedMediaFromGalleryModel = ShowGalleryItemListActivity.selectedMediaFromGalleryModels.get(position);
            if (index == -1) {
                selectedMediaFromGalleryModel.setProgress((int) (transferred));
            } else {
                selectedMediaFromGalleryModel.getUploadedByteChunks()[index] = transferred;
                long downloadedByteChunks = 0;
                for (int y = 0; y < selectedMediaFromGalleryModel.getUploadedByteChunks().length; y++) {
                    downloadedByteChunks = downloadedByteChunks + selectedMediaFromGalleryModel.getUploadedByteChunks()[y];
                }
                // The sum is multiplied by 100 before it is divided by the total size from chunk
                // 0's metadata, giving a whole percent in long arithmetic: 50,000,000 and
                // 10,000,000 sent of 120,000,000 gives (60,000,000 × 100) / 120,000,000 = 50.
                selectedMediaFromGalleryModel.setProgress((int) ((downloadedByteChunks * 100) / selectedMediaFromGalleryModel.getChunkMetaDataList().get(0).totalFileSize));
            }

            // Each progress call sets the running flag again, then sends the progress broadcast,
            // which differs from the list-change broadcast, so the UI can redraw the bars.
            selectedMediaFromGalleryModel.setUploadingRunning(true);
            ShowGalleryItemListActivity.selectedMediaFromGalleryModels.set(position, selectedMediaFromGalleryModel);
            Intent message = new Intent("message_upload_media_progress_update");
            LocalBroadcastManager.getInstance(context).sendBroadcast(message);
        }
    }


    /**
     * syncType 0 and 2 update, 1 inserts and 3 deletes the user row; other values do nothing. A
     * null user throws NullPointerException at the switch, which in the response handlers lands in
     * their catch blocks.
     */
    protected void processUserStatus(User user) {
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
     * Applies a media version's sync type the same way, 0 and 2 updating, 1 inserting and 3
     * deleting, and in each of those cases also processes the version's user; a null version is
     * skipped.
     */
    protected void processMediaVersion(MediaVersion mediaVersion) {
        if (mediaVersion != null) {
            switch (mediaVersion.syncType) {
                case 0:
                    mediaVersion.updateInDatabase(context);
                    processUserStatus(mediaVersion.user);
                    break;
                case 1:
                    mediaVersion.insertIntoDatabase(context);
                    processUserStatus(mediaVersion.user);
                    break;
                case 2:
                    mediaVersion.updateInDatabase(context);
                    processUserStatus(mediaVersion.user);
                    break;
                case 3:
                    mediaVersion.deleteFromDatabase(context);
                    processUserStatus(mediaVersion.user);
                    break;
            }
        }
    }
}
