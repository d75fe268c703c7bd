/*
 * Fetches one encrypted media file from a URL carried in a JSON token, then checks and decrypts it
 * before keeping it. doInBackground parses the token fields into instance fields, downloads into
 * filesDir under the media id with an authentication header, and reports progress. onPostExecute
 * then reads those fields and that file back on the main thread. It hashes the bytes plus the
 * timestamp and writes the decrypted bytes to the media file only when the hash matches.
 * Cancellation goes through the static Helper.cancelledMedia, which the read loop polls, and every
 * outcome ends with the media row saved and, when a position is set, the callbacks.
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
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONObject;

public class DownloadEncryptedFile extends AsyncTask<String, String, String> {
    /**
     * Called without a null check whenever position is non-empty, so a task given a position needs
     * a listener.
     */
    public DownloadCallback interfaceResponse = null;
    private static final int TIMEOUT = 30000;
    Context context;
    Media media;
    /**
     * Set in doInBackground and read in onPostExecute, which can still turn it false when the hash
     * or decryption check fails.
     */
    Boolean isSuccess = false;
    /**
     * These three come from the JSON token in doInBackground and stay null when their key is
     * absent; timeStamp and hashKey feed the check in onPostExecute.
     */
    String tokenCipher;
    String timeStamp, hashKey;
    /**
     * Decimal list index, passed to the callbacks through Integer.parseInt; null or empty means no
     * callbacks are made.
     */
    String position;

    public DownloadEncryptedFile(Context applicationContext, Media file, String position, DownloadCallback listener) {
        this.context = applicationContext;
        this.media = file;
        this.interfaceResponse = listener;
        this.position = position;
    }

    /**
     * Joins the pairs as name=value separated by "&", with each side URL-encoded as UTF-8; an
     * empty list gives "", and the pair ("a b", "1") gives "a+b=1".
     */
    private String getQuery(List<NameValuePair> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (NameValuePair pair : params) {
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
     * Marks the media in the static Helper.cancelledMedia; the read loop in doInBackground
     * compares ids on each buffer, so the stop takes effect at the next read.
     */
    public void cancelDownload(Media file, String chunkNumber) {
        Helper.cancelledMedia = file;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }


    @Override
    protected String doInBackground(String... TokenCipher) {
        int count;
        String Authentication;

        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection;

        try {

            JSONObject token_resp;
            int lenghtOfFile = 0;
            // The single argument is a JSON object: TokenCipher holds the download URL, while
            // timestamp and Hash hold the values checked after the download.
            token_resp = new JSONObject(TokenCipher[0]);
            if (token_resp.has("TokenCipher")) {
                tokenCipher = token_resp.getString("TokenCipher");
            }
            if (token_resp.has("timestamp")) {
                timeStamp = token_resp.getString("timestamp");
            }
            if (token_resp.has("Hash")) {
                hashKey = token_resp.getString("Hash");
            }
            // Without a URL nothing is fetched; isSuccess stays false, so onPostExecute resets the
            // media flags.
            if (tokenCipher == null) return null;
            URL url = new URL(tokenCipher);
            connection = (HttpURLConnection) url.openConnection();
            connection.setReadTimeout(TIMEOUT);
            connection.setConnectTimeout(TIMEOUT);
            connection.setRequestMethod("GET");
            int sessionID = PreferenceHelper.getUserId(context);
            Calendar cal = Calendar.getInstance();
            cal.setTimeZone( TimeZone .getTimeZone( "UTC" ) );
            // The header is the token, the digit count of the session id, the id itself, then the
            // suffix; session id 4711 contributes "44711".
            Authentication = PreferenceHelper.getAccessToken(context)+String.valueOf(String.valueOf(sessionID).length()) + String.valueOf(sessionID) + Helper.getSignatureSuffix();
            // The header name comes from NetworkService.authHeaderName.
            connection.addRequestProperty(NetworkService.authHeaderName, Authentication);
            connection.connect();

            lenghtOfFile = connection.getContentLength();

            // download the file

            input = new BufferedInputStream(connection.getInputStream());
            File folder = new File(context.getFilesDir() + "");
            if (!folder.exists()) {
                folder.mkdirs();
            }
            // The raw, still encrypted bytes go to filesDir/<media id>, replacing any file of that
            // name.
            output = new FileOutputStream(context.getFilesDir() + File.separator + media.id);
            byte data[] = new byte[1024];
            long total = 0;
            while ((count = input.read(data)) != -1) {
                // A matching cancel is cleared so it does not stop a later download, and setting
                // isDownloading to 0 makes the check after the loop skip the success branch.
                if (Helper.cancelledMedia != null && Helper.cancelledMedia.id == media.id) {
                    Helper.cancelledMedia = null;
                    media.isDownloading = 0;
                    break;
                } else {
                    total += count;
                    // Percent of the reported content length: 512 of 2048 bytes gives 25.
                    int progress = (int) (total * 100 / lenghtOfFile);
                    output.write(data, 0, count);
                    media.progress = progress;
                    media.isDownloading = 1;
                    // statusOfDownload runs here on the worker thread, not the main thread.
                    if (position != null && !position.isEmpty())
                    interfaceResponse.statusOfDownload(media, Integer.parseInt(position));

                }
            }
            // Reached with isDownloading 1 after a loop that wrote data and was not cancelled.
            if (media.isDownloading == 1) {
                isSuccess = true;
                media.isDownloading = 0;
                media.isDownloaded = 1;
                if (position != null && !position.isEmpty())
                    interfaceResponse.statusOfDownload(media, Integer.parseInt(position));
            }
        } catch (Exception e) {
            // These flags are overwritten by the reset block in onPostExecute, since isSuccess is
            // false.
            media.isDownloading = 0;
            media.isDownloaded = 1;
            media.progress=0;
            DataHelper.updateMedia(context,media);
            Helper.logError(e.getMessage());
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
        byte[] fileInBytes = null;
        FileInputStream fis = null;
        try {
            if (isSuccess) {
                try {
                    fis = new FileInputStream(context.getFilesDir() + File.separator + media.id);
                    // The whole file is read into one array sized from available().
                    fileInBytes = new byte[fis.available()];
                    fis.read(fileInBytes);
                } catch (Exception e) {
                    // a failed read is handled by the checks below
                } finally {
                    if (fis != null) fis.close();
                }
                if (fileInBytes != null) {
                    byte[] ft_bytes = timeStamp.getBytes("UTF-8");
                    // The capacity equals the exact total, so buffer(), which returns the backing
                    // array, holds no trailing unused bytes; a 3-byte file with timestamp "12345"
                    // hashes 8 bytes.
                    ByteArrayBuffer buf = new ByteArrayBuffer(fileInBytes.length + ft_bytes.length);
                    buf.append(fileInBytes, 0, fileInBytes.length);
                    buf.append(ft_bytes, 0, ft_bytes.length);
                    byte[] data = buf.buffer();
                    String hash = Helper.computeHash(data);
                    byte[] plain;
                    // Decryption of the downloaded bytes is tried only after the hash matches,
                    // because && stops at the first false operand.
                    if (hash.equals(hashKey) && (plain = Helper.decryptBytes(PreferenceHelper.getEncryptionKey(context), fileInBytes)) != null) {
                        media.isDownloaded = 1;
                        media.isDownloading = 0;
                        media.progress = 100;
                        media.isCorrupted = 0;
                        // Only a verified file is kept, stored decrypted under the media file
                        // path.
                        Helper.writeToFile(plain, Helper.getMediaFile(context, String.valueOf(media.id)));
                    } else {
                        // On a hash mismatch, or a block that does not decrypt, any stored media
                        // file is removed, and the reset block below runs.
                        media.isCorrupted = 1;
                        File file = Helper.getMediaFile(context, String.valueOf(media.id));
                        if (file != null && file.exists()) {
                            file.delete();
                        }
                        isSuccess = false;
                    }
                }
            }
            // Reached for a failed or cancelled download, a missing token URL, or a failed check,
            // and leaves the media marked as not downloaded.
            if (!isSuccess) {
                media.isDownloaded = 0;
                media.isDownloading = 0;
                media.progress = 0;
            }


        } catch (Exception e) {
            Helper.logError(e.getMessage());

        } finally {
            // Runs on every path, so the stored media row always takes the final flags.
            DataHelper.updateMedia(context, media);
            if (position != null && !position.isEmpty())
                interfaceResponse.processFinish("fail", media, Integer.parseInt(position));
            if (position != null && !position.isEmpty())
                interfaceResponse.statusOfDownload(media, Integer.parseInt(position));
        }
    }


    /**
     * statusOfDownload is called from the worker thread during the download and from the main
     * thread at the end; processFinish is called only from the main thread.
     */
    public interface DownloadCallback {
        public void processFinish(String output, Media file, int pos);
        void statusOfDownload(Media file, int position);
    }
}
