/*
 * Wraps either an in-memory byte array or a file as an OkHttp request body and streams it to the
 * sink in 2048-byte reads. Before each chunk is written, it posts a progress update to the main
 * thread. The constructor opens the source stream once, so writeTo consumes that stream and closes
 * it in its finally block; a second write finds the stream at its end or closed. Progress goes to
 * a ProgressListener as a percentage when the chunk index is -1, and as a raw byte count
 * otherwise.
 */
package de.dalnolio.smaccloud.base;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;

public class ProgressRequestBody extends RequestBody {



    private File mFile;
    private String mFileType;
    private int mItemIndex;
    private int mChunkIndex;
    private ProgressListener mListener;
    private ByteArrayInputStream bis;
    private FileInputStream fileInputStream;
    private boolean isCipher;
    private long contentLength;
    private String mPath;


    /**
     * Non-null cipherData selects the byte-array source and fixes the length from the array. With
     * null, the file is opened instead, and a failure to open it is swallowed, leaving
     * fileInputStream null.
     */
    public ProgressRequestBody(String fileType, File file, byte[] cipherData, int itemIndex, int chunkIndex, ProgressListener listener) {
        this.mFile = file;
        this.mFileType = fileType;
        this.mItemIndex = itemIndex;
        this.mChunkIndex = chunkIndex;
        this.mListener = listener;
        this.isCipher = (cipherData != null);
        this.contentLength = (isCipher ? cipherData.length : 0);
        try {
            if (isCipher)
                bis = new ByteArrayInputStream(cipherData);
            else
                fileInputStream = new FileInputStream(file);
        } catch(Exception e) {}
    }



    @Override
    public MediaType contentType() {
        try {
            return MediaType.parse(mFileType);
        } catch (Exception e) {
            return MediaType.parse("");
        }
    }

    /**
     * For a file, the length is the stream's available() count, taken before anything has been
     * read. When neither source exists or the call throws, 0 is returned.
     */
    @Override
    public long contentLength() throws IOException {
        try {
            if(isCipher)
                return contentLength;
            else if(fileInputStream != null)
                return fileInputStream.available();
        } catch(Exception e) { }
        return 0;
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
        int count;
        long recentWriteLength = 0;
        try {
            Handler handler = new Handler(Looper.getMainLooper());
            if(isCipher) {
                while ((count = bis.read(buffer)) != -1) {
                    // The posted value is the byte count before this chunk is written. So a
                    // 5000-byte array reports 0, 2048 and 4096, and never the final 5000.
                    handler.post(new ProgressRunnable(recentWriteLength, contentLength));
                    recentWriteLength += count;
                    sink.write(buffer, 0, count);
                }
            } else {
                // A file the constructor could not open is opened again here, so that the failure
                // is thrown as an IOException.
                if (fileInputStream == null)
                    fileInputStream = new FileInputStream(mFile);
                while ((count = fileInputStream.read(buffer)) != -1) {
                    handler.post(new ProgressRunnable(recentWriteLength, mFile.length()));
                    recentWriteLength += count;
                    sink.write(buffer, 0, count);
                }
            }
        } finally {
            if(bis != null)
                bis.close();
            if(fileInputStream != null)
                fileInputStream.close();
        }
    }


    private class ProgressRunnable implements Runnable {

        private long mUploaded;
        private long mTotal;

        public ProgressRunnable(long uploaded, long total) {
            mUploaded = uploaded;
            mTotal = total;
        }

        @Override
        public void run() {
            if (mListener != null) {
                try {
                    // With chunk index -1 the progress is a percentage; for example, 4096 of 8192
                    // bytes gives 50. A total of 0 throws ArithmeticException, which the empty
                    // catch drops. Any other chunk index receives the raw byte count.
                    if(mChunkIndex == -1)
                        mListener.onProgress(mItemIndex, mChunkIndex, (int) (100 * mUploaded / mTotal));
                    else
                        mListener.onProgress(mItemIndex, mChunkIndex, mUploaded);
                } catch (Exception e) { }
            }
        }
    }

    public interface ProgressListener {
        void onProgress(int itemIndex, int chunkIndex, long progress);
    }



    private static final int DEFAULT_BUFFER_SIZE = 2048;

}
