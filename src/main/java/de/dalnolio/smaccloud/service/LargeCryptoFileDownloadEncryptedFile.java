/*
 * Downloads one media item's encrypted file on a background thread, checks it against an expected
 * hash, then decrypts it block by block into the app's files directory under the media id. The
 * task's input is a JSON string giving the download URL, a timestamp and the expected hash.
 * doInBackground streams the body into an "encrypt_" file and reports progress through
 * DownloadCallback. onPostExecute verifies and decrypts that file, then saves the media record.
 * Fields set in doInBackground (tokenCipher, timeStamp, hashKey, isSuccess) carry state to
 * onPostExecute, and cancellation works through the shared Helper.cancelledMedia marker that
 * cancelDownload sets and the read loop clears.
 */
package de.dalnolio.smaccloud.service;

import android.content.Context;
import android.os.AsyncTask;

import de.dalnolio.smaccloud.base.Helper;
import de.dalnolio.smaccloud.base.NetworkService;
import de.dalnolio.smaccloud.data.DataHelper;
import de.dalnolio.smaccloud.helper.PreferenceHelper;
import de.dalnolio.smaccloud.model.Media;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class LargeCryptoFileDownloadEncryptedFile extends AsyncTask<String, String, String> {
    Media media;
    /**
     * Set true only when the read loop ends without cancellation; onPostExecute can set it back to
     * false, and a false value clears the media's download state before saving.
     */
    Boolean isSuccess=false;
    Context context;
    /**
     * Read from the JSON input; timeStamp is fed to the checksum and hashKey is the value that
     * checksum must equal.
     */
    String tokenCipher, timeStamp, hashKey;
    /**
     * Adapter position as a string; when null or empty no callback is made, otherwise it is parsed
     * with Integer.parseInt before each callback.
     */
    String position;
    public DownloadCallback interfaceResponse = null;
    public LargeCryptoFileDownloadEncryptedFile(Context context1,Media media,String position, DownloadCallback downloadCallback){
        context=context1;
        this.media=media;
        interfaceResponse=downloadCallback;
        this.position=position;
    }



    /**
     * Joins the pairs as name=value with & between them, each side URL-encoded as UTF-8; for (a,
     * 1) and (b, x y) it gives a=1&b=x+y, and an empty list gives an empty string.
     */
    private String getQuery(List<NameValuePair> params) throws UnsupportedEncodingException
    {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (NameValuePair pair : params)
        {
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
        }

        return result.toString();
    }

    /**
     * Only stores the media in the shared marker; the running loop sees it on its next read of up
     * to 1024 bytes, and a second call replaces the first, so one media can be marked at a time.
     */
    public void cancelDownload(Media media,String position) {
        Helper.cancelledMedia = media;
    }

    /**
     * Used for both the read and the connect timeout, in milliseconds.
     */
    private static final int TIMEOUT = 30000;


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... f_url) {
        InputStream inputStream = null;
        OutputStream os          = null;
        String nomefile=null;
        HttpURLConnection urlConnection = null;
        try {
            JSONObject jsonObject= new JSONObject(f_url[0]);
            if(jsonObject.has("TokenCipher"))
                tokenCipher=jsonObject.getString("TokenCipher");
            if(jsonObject.has("timestamp"))
                timeStamp=jsonObject.getString("timestamp");
            if(jsonObject.has("Hash"))
                hashKey=jsonObject.getString("Hash");

            // Without a TokenCipher the task returns null, so onPostExecute skips verification and
            // resets the media as not downloaded.
            if(tokenCipher==null)
                return null;
            URL url = new URL(tokenCipher);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setReadTimeout(TIMEOUT);
            urlConnection.setConnectTimeout(TIMEOUT);
            urlConnection.setRequestMethod("GET");


            //HEADER
            int nonce= PreferenceHelper.getUserId(context);
            TimeZone tz = TimeZone.getTimeZone("UTC");
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeZone(tz);

            // Concatenates the access token, the digit count of the user id, the user id itself
            // and the signature suffix; for user id 4521 the middle part reads 44521.
            String rawAuth = PreferenceHelper.getAccessToken(context)
                    + String.valueOf(nonce).length()
                    + nonce
                    + Helper.getSignatureSuffix();
            urlConnection.addRequestProperty(NetworkService.authHeaderName, rawAuth);
            urlConnection.connect();
            int fileLength = urlConnection.getContentLength();

             // InputStream
            inputStream = new BufferedInputStream(urlConnection.getInputStream());

            // Output stream
            File outputFileFolder = new File(context.getFilesDir()+"");
            if (!outputFileFolder.exists())
                outputFileFolder.mkdirs();
            // The returned path is both written here and read back by onPostExecute as the
            // encrypted input.
            File outputFile = Helper.createFile(null, "encrypt_" + media.id);
            byte data[] = new byte[1024];
            nomefile=outputFile.getAbsolutePath();
            os = new FileOutputStream(nomefile);

            long total = 0;
            int count;
            while ((count = inputStream.read(data)) != -1) {
                // Clearing the shared marker keeps a later download of the same id from being
                // cancelled. isDownloading 0 is what tells the check after the loop that the download was
                // cancelled.
                if(Helper.cancelledMedia!=null&&Helper.cancelledMedia.id==media.id){
                    Helper.cancelledMedia=null;
                    media.isDownloading=0;
                    break;
                }

                total += count;
                // Computed in long before the cast so large byte counts do not overflow; 512000
                // bytes of 2048000 gives 25.
                int progress = (int) ((total * 100) / fileLength);
                os.write(data, 0, count);
                media.progress=progress;
                // Setting 1 on every chunk is what the check after the loop relies on to tell a
                // finished download from a cancelled one.
                media.isDownloading= 1;
                if(position!=null&&!position.isEmpty()) {
                    interfaceResponse.statusOfDownload(media, Integer.parseInt(position));
                }
            }
            os.flush();
            // isDownloading is still 1 only when the download was not cancelled
            if(media.isDownloading==1){
                isSuccess=true;
                media.isDownloading = 0;
                media.isDownloaded = 1;
                if(position!=null&&!position.isEmpty())
                    interfaceResponse.statusOfDownload(media,Integer.parseInt(position));
            }

        } catch (Exception e) {
            // This update is followed by onPostExecute, which resets isDownloaded to 0 because isSuccess
            // is false.
            media.isDownloading = 0;
            media.isDownloaded = 1;
            media.progress = 0;
            DataHelper.updateMedia(context, media);

            Helper.logError(e.getMessage());
            isSuccess=false;
        } finally {
            try {
                if (os != null)
                    os.close();
            } catch (IOException e) {
                Helper.logError(e.getMessage());
            }

            try {
                if (inputStream != null)
                    inputStream.close();
            } catch (IOException e) {
                Helper.logError(e.getMessage());
            }
        }
        // Returns the path whenever the file was opened, even after cancellation or failure;
        // isSuccess decides whether onPostExecute uses it.
        return nomefile;
    }

    @Override
    protected void onPostExecute(String path) {
        super.onPostExecute(path);
        if(isSuccess&&path!=null) {
            if(new File(path).exists()){

                FileInputStream istream = null;
                String checksum = null;
                try {
                    istream = new FileInputStream(path);
                    // Any exception here leaves checksum null, which the comparison below treats
                    // as a mismatch.
                    checksum = Helper.computeHash(istream,timeStamp.getBytes("UTF-8"));
                } catch (Exception e) {
                } finally {
                    try {
                        if (istream != null) {
                            istream.close();
                        }
                    } catch (IOException e) {
                        Helper.logError(e.getMessage());
                    }
                }

                if(checksum!=null&&checksum.equals(hashKey)){
                    InputStream is=null;
                    FileOutputStream fos=null;
                    // State is set to downloaded before decryption; if decryption then fails,
                    // isSuccess false makes the block after this branch reset it.
                    media.isDownloaded=1;
                    media.isDownloading=0;
                    media.progress=100;
                    media.isCorrupted=0;
                    try {
                        is = new FileInputStream(path);
                        // The decrypted file is named by the media id alone, next to the encrypted
                        // file's folder.
                        fos = new FileOutputStream(context.getFilesDir() + File.separator + media.id);
                        // Each pass hands the bytes read, 4112 or fewer for the last block, to
                        // transform as one block.
                        byte[] buffer = new byte[4096 + 16];
                        int read;

                        // decrypt the downloaded file block by block into the media file
                        while (-1 != (read = is.read(buffer))) {
                            byte[] decoded = Helper.transform(PreferenceHelper.getEncryptionKey(context),Arrays.copyOf(buffer, read));
                            if(decoded==null)
                                throw new IOException("A block does not decrypt");
                            fos.write(decoded);
                        }
                        fos.flush();
                    } catch ( Exception e) {
                        // A block that does not decrypt or a failed write fails the download below.
                        Helper.logError(e.getMessage());
                        isSuccess=false;
                    } finally {
                        try {
                            if (fos != null)
                                fos.close();
                        }catch (IOException e) {Helper.logError(e.getMessage());}
                        try {
                            if (is != null)
                                is.close();
                        }catch (IOException e) {Helper.logError(e.getMessage());}
                    }

                    try{
                        // The encrypted file is removed whether or not decryption succeeded.
                        new File(path).delete();
                    }catch (Exception e){}
                }else{
                    // On a mismatch the media is flagged corrupted and any existing decrypted file
                    // for this id is deleted.
                    media.isCorrupted=1;
                    File deleteFile=Helper.getMediaFile(context,String.valueOf(media.id));
                    if(deleteFile!=null&&deleteFile.exists())
                        deleteFile.delete();
                    isSuccess=false;
                }
            }
        }

        // Cancellation, a missing TokenCipher, a network error, a hash mismatch and a decryption
        // failure all end here with cleared download state before the record is saved.
        if(!isSuccess){
            media.isDownloaded=0;
            media.isDownloading=0;
            media.progress=0;
        }
        DataHelper.updateMedia(context, media);
        // The result string is always "fail". Receivers read the real outcome from
        // media.isDownloaded and media.isCorrupted.
        if(position!=null&&!position.isEmpty())
            interfaceResponse.processFinish("fail", media, Integer.parseInt(position));
        if(position!=null&&!position.isEmpty())
            interfaceResponse.statusOfDownload(media,Integer.parseInt(position));
    }

    /**
     * Implemented by the caller and called only when a position is given; the per-chunk
     * statusOfDownload calls come from the background thread, while the final processFinish and
     * statusOfDownload calls come from the main thread.
     */
    public interface DownloadCallback
    {
        void processFinish(String result, Media media,int position);
        void statusOfDownload(Media result,int position);
    }
}
