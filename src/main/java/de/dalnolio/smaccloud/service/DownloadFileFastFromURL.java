/*
 * Downloads one byte range of a media as part of a split download, writing it to its own chunk
 * file. Every task of a media shares the MultiDownloadService.fileDetails entry under the media
 * id, and that entry must exist before any task runs. doInBackground adds to its downloadedBytes
 * for a combined progress figure, and onPostExecute counts finished and failed tasks there. The
 * last task to finish, if it and all others succeeded, appends the chunks in thread-number order
 * into one file and reports the result. A cancel set through Helper.cancelledMedia stops each task
 * at its next read.
 */
package de.dalnolio.smaccloud.service;

import android.content.Context;
import android.os.AsyncTask;

import de.dalnolio.smaccloud.base.Helper;
import de.dalnolio.smaccloud.data.DataHelper;
import de.dalnolio.smaccloud.model.Media;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One of totalThread tasks for a media. Each fetches a byte range into
 * chunk_files/<threadNumber>_<name>, and the last task to finish, when none failed, joins the
 * chunks into filesDir/<name>.
 */
public class DownloadFileFastFromURL extends AsyncTask<String, String, String> {
    private static final int TIMEOUT = 30000;
    Context context;
    Media media;
    String position;
    Boolean isSuccess = false;
    int threadNumber;
    /**
     * start and end are inclusive byte offsets for the Range header; the last thread uses
     * totalFileSize - 1 in place of end.
     */
    long maxSize, totalThread, totalFileSize, start, end;
    String originalFileName;
    DownloadCallback progressUpdateListener;

    public DownloadFileFastFromURL(Context context, Media media, String position, int threadNumber, long maxSize, long totalThread,
                                   long totalFileSize, long start, long end, String originalFileName, DownloadCallback interfaceResponse) {
        this.context = context;
        this.media = media;
        this.position = position;
        this.threadNumber = threadNumber;
        this.maxSize = maxSize;
        this.totalThread = totalThread;
        this.totalFileSize = totalFileSize;
        this.start = start;
        this.end = end;
        this.originalFileName = originalFileName;
        this.progressUpdateListener = interfaceResponse;
        // Creating a task clears any pending cancel for any media, so a cancel only holds if it is
        // set after all tasks of a download are built.
        Helper.cancelledMedia = null;
    }

    /**
     * Only sets the static marker; tasks compare its id with their own media's id before and
     * during reading.
     */
    public void cancelDownload(Media file, String chunkNumber) {
        Helper.cancelledMedia = file;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... urls) {
        int count;

        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection;
        // A task cancelled before starting returns at once with isSuccess false, so onPostExecute
        // counts it as failed.
        if (Helper.cancelledMedia != null && Helper.cancelledMedia.id == media.id){
            return null;
        }
        try {
            URL url = new URL(urls[0]);
            connection = (HttpURLConnection) url.openConnection();
            connection.setReadTimeout(TIMEOUT);
            connection.setConnectTimeout(TIMEOUT);
            connection.setRequestMethod("GET");
            // The last task reads up to the final byte, so it takes any remainder: with
            // totalFileSize 10000 its range ends at 9999 whatever end holds.
            if(threadNumber != totalThread -1)
                connection.addRequestProperty("Range", "bytes=" + (start) + "-" + end);
            else
                connection.addRequestProperty("Range", "bytes=" + (start) + "-" + String.valueOf(totalFileSize - 1));
            // Asks the server to close the connection after this response.
            connection.addRequestProperty("Connection","close");
            connection.connect();

            input = new BufferedInputStream(connection.getInputStream());
            // All chunk files of every media share this one folder and are told apart by the
            // thread-number prefix and the file name.
            File folder = new File(context.getFilesDir() + File.separator + "chunk_files" + File.separator );
            if (!folder.exists()) {
                folder.mkdirs();
            }
            // A chunk file left by an earlier run is replaced, not extended.
            output = new FileOutputStream(context.getFilesDir() + File.separator + "chunk_files" + File.separator + String.valueOf(threadNumber) +"_"+ originalFileName);
            byte data[] = new byte[1024];
            boolean hasData = false;
            while ((count = input.read(data)) != -1) {
                // On a cancel the partial chunk stays on disk, and the loop exits with count other
                // than -1, so isSuccess becomes false.
                if(Helper.cancelledMedia != null && Helper.cancelledMedia.id == media.id){
                    media.isDownloading = 0;
                    break;
                } else {
                    // progress is shared by all chunk threads of this media
                    int progress = (int) ((MultiDownloadService.fileDetails.get(media.id).downloadedBytes += count) * 100 / totalFileSize);
                    output.write(data, 0, count);
                    hasData = true;
                    // Progress takes the combined figure: 4000 bytes counted before plus 1024 now,
                    // out of 10000, gives 50.
                    media.progress = progress;
                    media.isDownloading = 1;
                    // The listener is called here on the worker thread, once per buffer written.
                    if (progressUpdateListener != null)
                        progressUpdateListener.statusOfDownload(media, Integer.parseInt(position));

                }
            }
            // Counts as success only if this task wrote data and read its range to the end,
            // uncancelled; the media's flags are shared by all chunk tasks.
            isSuccess = hasData && count == -1;
        } catch (Exception e) {
            // When the media row still exists, these flags are reset again in the failure branch
            // of onPostExecute.
            media.isDownloading = 0;
            media.isDownloaded = 1;
            media.progress = 0;
            DataHelper.updateMedia(context, media);
            Helper.logException(e);
            isSuccess = false;
        } finally {

            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    Helper.logError(e.getMessage());
                }
            }
            if (output != null) {
                try {
                    output.flush();
                } catch (IOException e) {
                    Helper.logError(e.getMessage());
                }
                try {
                    output.close();
                } catch (IOException e) {
                    Helper.logError(e.getMessage());
                }
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(String file_url) {
            super.onPostExecute(file_url);
        // onPostExecute runs on the main thread, so these counts are not raced by other chunk
        // tasks. Failed and cancelled tasks are counted too, and apart as failed.
        long completedThreads = ++MultiDownloadService.fileDetails.get(media.id).finishedThreads;
        if(!isSuccess) MultiDownloadService.fileDetails.get(media.id).failedThreads++;
        // Once every task has reported, the cancel marker is cleared so it does not stop a later
        // download.
        if(completedThreads == totalThread)        Helper.cancelledMedia = null;
        if(isSuccess){
            // Chunks are merged only when the last task to finish succeeded itself and no other task
            // failed; a failed task has reported the failure already.
            if(completedThreads == totalThread && MultiDownloadService.fileDetails.get(media.id).failedThreads == 0){
                InputStream input = null;
                OutputStream output = null;
                File file;
                // The chunks are appended to the final file, so an older file of that name goes
                // first.
                new File(context.getFilesDir(), originalFileName).delete();
                // merge all chunk files into the final file
                for(int i=0; i<totalThread;i++){
                     // Chunk i is appended in turn, so the file is correct only if task i was
                     // given the i-th range; a chunk file that does not exist is skipped.
                     file = new File(context.getFilesDir() + File.separator + "chunk_files" + File.separator + String.valueOf(i) +"_"+ originalFileName);
                    if (file.exists()) {
                        try{
                            input = new FileInputStream(file);
                            // Append mode places each chunk after the ones copied before it.
                            output = new FileOutputStream(context.getFilesDir() + File.separator + originalFileName, true);
                            byte buffer[] = new byte[4096];
                            int length;
                            while ((length = input.read(buffer)) != -1){
                                output.write(buffer, 0, length);
                            }
                            output.flush();
                            // A chunk file is removed only after all its bytes were copied.
                            file.delete();
                        } catch (Exception e) {
                            // a chunk that cannot be merged fails the download
                            Helper.logException(e);
                            // The loop still goes on with the later chunks, but the download is
                            // then reported as failed.
                            isSuccess = false;
                        } finally {
                            if (input != null)
                                try {
                                    input.close();
                                } catch (IOException e) {
                                    Helper.logError(e.getMessage());
                                }
                            if (output != null) {
                                try {
                                    output.close();
                                } catch (IOException e) {
                                    Helper.logError(e.getMessage());
                                }
                            }
                        }
                    }
                }
                media.isDownloaded = isSuccess ? 1 : 0;
                media.isDownloading = 0;
                media.progress = isSuccess ? 100 : 0;
                DataHelper.updateMedia(context, media);
                if (position != null && !position.isEmpty())
                    progressUpdateListener.processFinish(isSuccess ? file_url : "fail", media, Integer.parseInt(position));
                if (position != null && !position.isEmpty())
                    progressUpdateListener.statusOfDownload(media, Integer.parseInt(position));

            }
        } else {
            // Each failing task reports "fail" on its own, so several failed chunks give several
            // callbacks; nothing is reported if the media row was removed.
            if(DataHelper.mediaExists(context,media.id)){
                media.isDownloaded = 0;
                media.isDownloading = 0;
                media.progress = 0;
                DataHelper.updateMedia(context, media);
                if(position != null && !position.isEmpty())
                    progressUpdateListener.processFinish("fail", media,Integer.parseInt(position));
            }
        }
    }


    /**
     * statusOfDownload is called from worker threads while reading and from the main thread after
     * the merge; processFinish is called only from the main thread.
     */
    public interface DownloadCallback {
        public void processFinish(String output, Media file,int pos);
        public void statusOfDownload(Media file, int position);
    }
}
