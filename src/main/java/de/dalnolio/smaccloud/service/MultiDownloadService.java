/*
 * Keeps single-media downloads apart by media id. runningDownloads holds the ids in flight, so a
 * second start for the same media is ignored. The service stops itself whenever that set becomes
 * empty. Each start runs PrepareDownload on the thread pool, which picks the ranged or the crypto
 * path. The tasks then report back through statusOfDownload and processFinish, which turn their
 * reports into broadcasts. fileDetails is static and public and holds a fresh MediaFastDownload
 * for each ranged download.
 */
package de.dalnolio.smaccloud.service;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.dalnolio.smaccloud.base.Helper;
import de.dalnolio.smaccloud.data.DataHelper;
import de.dalnolio.smaccloud.helper.ApiClientFactory;
import de.dalnolio.smaccloud.helper.PreferenceHelper;
import de.dalnolio.smaccloud.model.Media;
import de.dalnolio.smaccloud.model.MediaFastDownload;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Downloads one media at a time on request. Action "start_download" takes the extras
 * "media_object" (Media), "position" (a number as text, handed back to the screen) and "url";
 * "stop_download" takes "media_object". Plain media are fetched from the url in THREAD_COUNT byte
 * ranges by DownloadFileFastFromURL, which joins them into filesDir/<id>. Crypto media
 * (isCipher 1) are fetched through their GET_CHANNEL_MEDIA_CONTENT_CIPHER link, timestamp and hash
 * by LargeCryptoFileDownloadEncryptedFile, which checks and decrypts them into the same file.
 * Screens hear the local broadcasts "message_progress" and "message_fail" (extras
 * "media_from_service" and "position") and, once a media is stored, the global broadcast
 * BROADCAST_MEDIA_DOWNLOAD_COMPLETE with extra "MEDIA".
 */
public class MultiDownloadService extends Service implements DownloadFileFastFromURL.DownloadCallback,
        LargeCryptoFileDownloadEncryptedFile.DownloadCallback {
    private static final int THREAD_COUNT = 4;
    /**
     * Milliseconds, used as both the connect and the read timeout of the HEAD request, that is 30
     * seconds each.
     */
    private static final int TIMEOUT = 30000;
    /** The bytes and finished range tasks of each ranged download, by media id. */
    public static final Map<Integer, MediaFastDownload> fileDetails = new ConcurrentHashMap<>();
    /**
     * Ids whose download is being prepared or is running. It is backed by a ConcurrentHashMap, so
     * concurrent checks and changes do not throw.
     */
    private final Set<Integer> runningDownloads = Collections.newSetFromMap(new ConcurrentHashMap<Integer, Boolean>());
    /**
     * The last percentage reported for each media, so repeats can be dropped. It is cleared on
     * every start, so a restarted download reports again from its first value.
     */
    private final Map<Integer, Integer> sentProgress = new ConcurrentHashMap<>();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An intent without media_object is ignored, but it still reaches the stop check at the
        // end of the method.
        if (intent != null && intent.hasExtra("media_object")) {
            Media media = intent.getParcelableExtra("media_object");
            if ("start_download".equals(intent.getAction())) {
                // A duplicate start for a media already in flight is dropped, together with its
                // position and url.
                if (!runningDownloads.contains(media.id)) {
                    runningDownloads.add(media.id);
                    sentProgress.remove(media.id);
                    // position stays text here. It is parsed with Integer.parseInt only when
                    // preparation fails, so it must hold a number such as "3".
                    new PrepareDownload(media, intent.getStringExtra("position"), intent.getStringExtra("url"))
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            } else if ("stop_download".equals(intent.getAction())) {
                // The running tasks stop at their next read and report the failure themselves.
                Helper.cancelledMedia = media;
                // Removing the id at once lets a new start for the same media begin even before
                // the old tasks have ended.
                runningDownloads.remove(media.id);
            }
        }
        // Runs after every command. Passing startId stops the service only if this is the latest
        // start command.
        if (runningDownloads.isEmpty())
            stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Finds the size of a plain media, or the crypto link of a crypto media, then starts the tasks. */
    private class PrepareDownload extends AsyncTask<Void, Void, String> {
        Media media;
        String position, url;
        long size;

        PrepareDownload(Media media, String position, String url) {
            this.media = media;
            this.position = position;
            this.url = url;
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                // Crypto media skip the HEAD request. Their result is the cipher JSON text, not a
                // url.
                if (media.isCipher == 1)
                    return getCipherLink(media);
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("HEAD");
                connection.setConnectTimeout(TIMEOUT);
                connection.setReadTimeout(TIMEOUT);
                // The size comes from Content-Length only on a 200 answer, so "1048576" gives
                // 1048576 bytes. Any other status, or a missing header, gives size 0.
                String length = connection.getResponseCode() == HttpURLConnection.HTTP_OK ? connection.getHeaderField("Content-Length") : null;
                connection.disconnect();
                size = length == null ? 0 : Long.parseLong(length);
                // A size of 0 returns null, which onPostExecute treats as a failure, so an empty
                // file is never fetched.
                return size > 0 ? url : null;
            } catch (Exception e) {
                Helper.logException(e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(String link) {
            // Also covers a stop that arrives during preparation, which has already removed the
            // id. cancelledMedia is cleared for this media because no task was started that would
            // see it.
            if (link == null || !runningDownloads.contains(media.id)) {
                // No size or link, or stopped meanwhile: nothing was fetched.
                if (Helper.cancelledMedia != null && Helper.cancelledMedia.id == media.id)
                    Helper.cancelledMedia = null;
                // The flags are reset and stored so the list no longer shows the media as
                // downloading.
                media.isDownloading = 0;
                media.progress = 0;
                DataHelper.updateMedia(MultiDownloadService.this, media);
                // processFinish decides by media.isDownloaded, removes the id and may stop the
                // service.
                processFinish("fail", media, Integer.parseInt(position));
            } else if (media.isCipher == 1) {
                // Here link is the cipher JSON text from getCipherLink, handed to the task as its
                // argument.
                new LargeCryptoFileDownloadEncryptedFile(MultiDownloadService.this, media, position, MultiDownloadService.this)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, link);
            } else {
                startRanges(media, position, link, size);
            }
        }
    }

    /** The payload of GET_CHANNEL_MEDIA_CONTENT_CIPHER as JSON text: TokenCipher (the link), timestamp and Hash. */
    private String getCipherLink(Media media) throws Exception {
        HashMap<String, String> payload = new HashMap<>();
        payload.put("MediaId", String.valueOf(media.id));
        payload.put("UserId", String.valueOf(PreferenceHelper.getUserId(this)));
        payload.put("Org_Id", PreferenceHelper.getOrganizationId(this));
        String request = Helper.createRequestJSON("GET_CHANNEL_MEDIA_CONTENT_CIPHER", payload).toString();
        // execute() blocks, which is allowed because this runs from doInBackground. Any exception,
        // from the network or from parsing, reaches its catch and becomes null.
        JSONObject answer = new JSONObject(new ApiClientFactory(this).createService().postFileRequest(request).execute().body());
        // A Status above 0 marks an error answer. Its Message is logged and null returned, which
        // counts as a failed preparation.
        if (answer.optInt("Status") > 0) {
            Helper.logError(answer.optString("Message"));
            return null;
        }
        // The payload is an object, or the text of one.
        return new JSONObject(answer.optString("Payload")).toString();
    }

    /** One task per range; the last range runs to the end of the file. */
    private void startRanges(Media media, String position, String link, long size) {
        String name = String.valueOf(media.id);
        // Files under 4 bytes get a single range so that no range is empty. A size of 3 gives 1
        // task with part 3.
        int threads = size < THREAD_COUNT ? 1 : THREAD_COUNT;
        // Integer division: a size of 10 over 4 tasks gives part 2, and the computed starts and
        // ends are 0-1, 2-3, 4-5 and 6-7. The left-over bytes 8-9 fall outside these computed
        // ends.
        long part = size / threads;
        // Leftovers of a stopped run go first.
        new File(getFilesDir(), name).delete();
        // Chunk names are "<index>_<id>" in filesDir/chunk_files, such as "2_57". Deleting a file
        // that does not exist just returns false.
        for (int i = 0; i < threads; i++)
            new File(getFilesDir() + File.separator + "chunk_files", i + "_" + name).delete();
        // A fresh entry replaces any entry left from an earlier run of the same media.
        fileDetails.put(media.id, new MediaFastDownload());
        for (int i = 0; i < threads; i++) {
            new DownloadFileFastFromURL(this, media, position, i, part, threads, size, i * part, (i + 1) * part - 1, name, this)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, link);
        }
    }

    @Override
    public void statusOfDownload(Media media, int position) {
        // The tasks report every kilobyte; a screen hears each new percentage once.
        Integer last = sentProgress.put(media.id, media.progress);
        // put has already stored the value even when nothing is sent. For example, reports of 41,
        // 41 and 42 produce broadcasts for 41 and 42 only.
        if (media.isDownloading == 1 && (last == null || last != media.progress))
            send("message_progress", media, position);
    }

    @Override
    public void processFinish(String output, Media media, int position) {
        // The media's flags tell the outcome: the crypto task reports "fail" either way.
        if (media.isDownloaded == 1) {
            // The final progress broadcast lets screens listening locally see the finished state
            // before the global one goes out.
            send("message_progress", media, position);
            // Unlike the progress and failure messages, this broadcast goes out through
            // Context.sendBroadcast rather than LocalBroadcastManager.
            Intent complete = new Intent("BROADCAST_MEDIA_DOWNLOAD_COMPLETE");
            complete.putExtra("MEDIA", media);
            sendBroadcast(complete);
        } else {
            send("message_fail", media, position);
        }
        // The service stops only once no other media is still in flight. stopSelf() without an id
        // stops it regardless of pending start ids.
        runningDownloads.remove(media.id);
        if (runningDownloads.isEmpty())
            stopSelf();
    }

    /**
     * Every local message carries the whole media and its list position.
     */
    private void send(String action, Media media, int position) {
        Intent intent = new Intent(action);
        intent.putExtra("media_from_service", media);
        intent.putExtra("position", position);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
