/*
 * Mostly stateless, except for a few static fields the whole app reads and writes. showLoader
 * steers the loader in Activity.executeRequest, languageCode follows setLocale, and the search
 * filter lists and cancelledMedia connect the screens with the download tasks. Methods without a
 * context argument get one from SMACCloudApplication.getInstance. Theme colours are read again
 * from PreferenceHelper on every call, so a changed colour shows on the next screen that is set
 * up. The request helpers build the envelope and the Authorization value that network code sends,
 * and the crypto helpers fix the block layout of encrypted files.
 */
package de.dalnolio.smaccloud.base;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.widget.CompoundButtonCompat;
import androidx.exifinterface.media.ExifInterface;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.api.client.auth.oauth2.Credential;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import de.dalnolio.smaccloud.R;
import de.dalnolio.smaccloud.activity.DemoActivity;
import de.dalnolio.smaccloud.activity.DocumentViewerActivity;
import de.dalnolio.smaccloud.activity.ImagePagerViewerActivity;
import de.dalnolio.smaccloud.activity.ShareAttachmentActivity;
import de.dalnolio.smaccloud.data.DataHelper;
import de.dalnolio.smaccloud.helper.ApiClientFactory;
import de.dalnolio.smaccloud.helper.PreferenceHelper;
import de.dalnolio.smaccloud.model.Channel;
import de.dalnolio.smaccloud.model.ChipInputHolder;
import de.dalnolio.smaccloud.model.ContactDetails;
import de.dalnolio.smaccloud.model.Media;
import de.dalnolio.smaccloud.model.UserComment;
import de.dalnolio.smaccloud.model.UserLike;
import de.dalnolio.smaccloud.service.SMACCloudApplication;
import de.dalnolio.smaccloud.service.UserFileUploadReminderService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Static helpers shared by the screens, adapters and services: logging, connectivity and
 * permission checks, dates and sizes, files and images, theme colours, dialogs, opening and
 * sharing media, logout, plans, the request envelope and authorization, and the crypto of the
 * crypto channels.
 */
public class Helper {
    private static final String TAG = "SMACCloud";

    /** A plain block of a crypto file; each one is encrypted on its own into 4096 + 16 bytes. */
    private static final int CRYPTO_BLOCK_SIZE = 4096;

    public static final int REQUEST_CAMERA = 1888;
    public static final int REQUEST_GALLERY = 1889;
    /**
     * Permission request codes; the asking screen gets them back in onRequestPermissionsResult.
     */
    private static final int REQUEST_PERMISSIONS = 123;
    private static final int REQUEST_CONTACTS = 125;

    /** Type of DataHelper.getLocalizedText: the texts of the server's status codes. */
    public static final String TYPE_STATUS_MESSAGE = "StatusMessage";
    /** The list of reasons offered when an account is removed. */
    public static final String TYPE_DELETE_REASON = "DeleteReason";

    /** Length of the crypto channels' free trial, in days. */
    public static final int trialDays = 30;

    /**
     * Whether the next request shows the global loader. Screens clear it just before a request
     * that should run quietly; it is set again when the answer arrives.
     */
    public static boolean showLoader = true;
    /** Language of the server's error texts (DataHelper.getErrorMessage); setLocale sets it. */
    public static String languageCode = "en-en";
    /** Which source (camera or gallery label) the last channel image came from. */
    public static String imageSource;
    /** The search filter: channel names and file type positions. */
    public static List<String> selectedChannels = new ArrayList<>();
    public static List<Integer> selectedFileTypes = new ArrayList<>();
    /** The media whose running download should stop; the download tasks poll it. */
    public static volatile Media cancelledMedia;
    public static Typeface defaultTypeface = Typeface.DEFAULT;

    public interface BooleanCallback {
        void onResult(boolean result);
    }

    public interface StringCallback {
        void onResult(String result);
    }

    public interface DeleteMediaListener {
        void onResult(boolean isDeleted);
    }

    /** Answers whether the app's process is in the foreground. */
    public static class ForegroundCheckTask extends AsyncTask<Context, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Context... contexts) {
            Context context = contexts[0].getApplicationContext();
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // getRunningAppProcesses may return null, and the answer is then false.
            List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
            if (processes != null) {
                for (ActivityManager.RunningAppProcessInfo process : processes) {
                    // Only the process named after the app's package counts, and only while it is
                    // in the foreground importance class.
                    if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                            && process.processName.equals(context.getPackageName())) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    // Logging

    public static void logMessage(String message) {
        // String.valueOf turns a null message into "null", because Log throws on a null message.
        Log.d(TAG, String.valueOf(message));
    }

    public static void logError(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    public static void logException(Throwable throwable) {
        // getMessage may be null; the stack trace is logged with it either way.
        Log.e(TAG, String.valueOf(throwable.getMessage()), throwable);
    }

    /** Logs the exception and reports it to Crashlytics as a non-fatal error. */
    public static void handleException(Exception exception) {
        logException(exception);
        try {
            FirebaseCrashlytics.getInstance().recordException(exception);
        } catch (Exception e) {
            // Firebase is not set up (tests, or no google-services values)
            logError(e.getMessage());
        }
    }

    // Connectivity, services and settings

    public static boolean isNetworkAvailable(Context context) {
        // A missing ConnectivityManager or no active network counts as offline, and so does a
        // network that exists but is not connected.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isOnWifi(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // Connected networks of other types, such as mobile data, give false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    @SuppressWarnings("deprecation")
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Compares class names of the running services. From Android 8 on, the system lists only
        // this app's own services, which is all this check needs.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /** Uploads run only for a logged-in user with a plan in force, while online. */
    public static boolean isUploadAllowed(Context context) {
        return PreferenceHelper.isUserLoggedIn(context) && !PreferenceHelper.isPlanExpired(context)
                && isNetworkAvailable(context);
    }

    /** The social-media backup runs when at least one source is switched on. */
    public static boolean isAutoBackupEnabled(Context context) {
        return PreferenceHelper.isWhatsAppImagesBackup(context) || PreferenceHelper.isWhatsAppAudioBackup(context)
                || PreferenceHelper.isWhatsAppVideosBackup(context) || PreferenceHelper.isWhatsAppDocumentsBackup(context)
                || PreferenceHelper.isFacebookImagesBackup(context);
    }

    /**
     * Arms (or cancels) the daily alarm of UserFileUploadReminderService. Arming starts the
     * reminders over, since the user has just used the app.
     */
    public static void setFileUploadReminder(Context context, boolean enabled) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Android 12 and later refuse a PendingIntent without a mutability flag. FLAG_IMMUTABLE
        // exists from Android 6 on, so older versions pass none.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        // The same code 1002 and the same intent give the same PendingIntent on every call, which
        // cancel needs in order to match the alarm armed before.
        PendingIntent reminder = PendingIntent.getBroadcast(context, 1002, new Intent(context, UserFileUploadReminderService.class), flags);
        // Cancelling first makes disabling work and lets enabling restart the schedule from now.
        alarmManager.cancel(reminder);
        if (enabled) {
            PreferenceHelper.setUploadReminderCount(context, 0);
            // The first reminder comes a day from now and then about daily. RTC does not wake the
            // device, so a reminder may wait until the device is awake.
            alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + AlarmManager.INTERVAL_DAY,
                    AlarmManager.INTERVAL_DAY, reminder);
        }
    }

    // Permissions

    private static boolean isGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isCameraPermissionGranted(Context context) {
        return isGranted(context, Manifest.permission.CAMERA);
    }

    /** From Android 10 on, the app writes only to its own folders, which need no permission. */
    public static boolean hasWriteStoragePermission(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || isGranted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** From Android 13 on, picked files come through the system picker, which needs no permission. */
    public static boolean hasReadStoragePermission(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU || isGranted(context, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** Camera and storage; whatever is missing is requested with code 123. */
    public static boolean checkAndRequestPermissions(android.app.Activity activity) {
        List<String> missing = new ArrayList<>();
        // Only missing permissions are collected; on newer Android the storage checks already
        // pass, so those permissions are not requested.
        if (!isCameraPermissionGranted(activity)) missing.add(Manifest.permission.CAMERA);
        if (!hasWriteStoragePermission(activity)) missing.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (!hasReadStoragePermission(activity)) missing.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        if (missing.isEmpty()) {
            return true;
        }
        // false means the answer comes later, in the screen's onRequestPermissionsResult with code
        // 123.
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_PERMISSIONS);
        return false;
    }

    public static boolean hasContactsPermission(Context context) {
        return isGranted(context, Manifest.permission.READ_CONTACTS);
    }

    public static void requestContactsPermission(android.app.Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_CONTACTS}, REQUEST_CONTACTS);
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            // Any package the PackageManager does not report counts as not installed.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    // Requests to the server

    /**
     * The part of the Authorization value after token, length of the id and id: the UTC time of
     * the request as yyyyMMddHHmmss.
     */
    public static String getSignatureSuffix() {
        // A new formatter is made per call, because SimpleDateFormat instances cannot be shared
        // between threads. Locale.US keeps the digits ASCII, and UTC makes the value independent
        // of the device's zone. The result has 14 digits; for example, a request at 09:05:03 UTC
        // ends in 090503.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /** Authorization = access token + number of digits of the user id + user id + suffix. */
    public static BasicNameValuePair getAuthorizationHeader(Context context) {
        int userId = PreferenceHelper.getUserId(context);
        // The id's digit count tells the server where the id ends: token T, user id 42 and suffix
        // S give T + "2" + "42" + S.
        return new BasicNameValuePair(NetworkService.authHeaderName,
                PreferenceHelper.getAccessToken(context) + String.valueOf(userId).length() + userId + getSignatureSuffix());
    }

    /** The request envelope {"Action":action,"Payload":{key:value...}}. */
    public static JSONObject createRequestJSON(String action, Map<String, String> payload) {
        JSONObject request = new JSONObject();
        try {
            request.put("Action", action);
            // new JSONObject(Map) copies the string pairs; callers add values that are not strings
            // to Payload afterwards, as shareMedia does.
            request.put("Payload", new JSONObject(payload));
        } catch (JSONException e) {
            logException(e);
        }
        return request;
    }

    // Crypto: AES-256 (key = SHA-256 of the user's key), CBC, PKCS5 padding, zero IV

    private static Cipher createCipher(String key, int mode) throws GeneralSecurityException {
        // SHA-256 turns key text of any length into the 32 bytes AES-256 needs, and the same text
        // always gives the same key.
        byte[] aesKey = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // Every block is set up with the same fixed IV, so each block decrypts with the key alone,
        // in any order.
        cipher.init(mode, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(new byte[16]));
        return cipher;
    }

    /**
     * Encrypts every 4096 plain bytes on their own and joins the results: a full block gives 4112
     * bytes, the last one its padded length. Each block decrypts alone through transform.
     */
    public static byte[] encryptBytes(String key, byte[] data) throws GeneralSecurityException {
        // One cipher serves all blocks: doFinal resets it to its initialised state, so each block
        // is encrypted as if it stood alone.
        Cipher cipher = createCipher(key, Cipher.ENCRYPT_MODE);
        // Capacity estimate: the input plus up to 16 padding bytes per block.
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length + (data.length / CRYPTO_BLOCK_SIZE + 1) * 16);
        // Example: 10000 bytes give blocks of 4096, 4096 and 1808. 1808 is a multiple of 16, so
        // padding adds a whole 16 bytes, and the output is 4112 + 4112 + 1824 = 10048 bytes. Empty
        // input gives empty output.
        for (int offset = 0; offset < data.length; offset += CRYPTO_BLOCK_SIZE) {
            byte[] block = cipher.doFinal(data, offset, Math.min(CRYPTO_BLOCK_SIZE, data.length - offset));
            out.write(block, 0, block.length);
        }
        return out.toByteArray();
    }

    /** Decrypts all that encryptBytes made, block by block through transform; null when a block does not decrypt. */
    public static byte[] decryptBytes(String key, byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
        // Steps by 4112 bytes, the size of an encrypted full block, and the last piece is whatever
        // remains; for example, 10048 bytes split into 4112, 4112 and 1824.
        for (int offset = 0; offset < data.length; offset += CRYPTO_BLOCK_SIZE + 16) {
            byte[] block = transform(key, Arrays.copyOfRange(data, offset, Math.min(data.length, offset + CRYPTO_BLOCK_SIZE + 16)));
            // One bad block makes the whole result null; no partial data is returned.
            if (block == null)
                return null;
            out.write(block, 0, block.length);
        }
        return out.toByteArray();
    }

    /** Decrypts one block made by encryptBytes; null when it does not decrypt with this key. */
    public static byte[] transform(String key, byte[] block) {
        try {
            // A fresh cipher per block. A wrong key or a damaged block usually fails the padding
            // check, which is a GeneralSecurityException and gives null.
            return createCipher(key, Cipher.DECRYPT_MODE).doFinal(block);
        } catch (GeneralSecurityException e) {
            logError(e.getMessage());
            return null;
        }
    }

    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Writes the high nibble of each byte, then the low one, and the mask drops the sign
            // bits. For example, byte 0xAF (-81) gives "a" then "f"; forDigit gives lowercase
            // letters.
            hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return hex.toString();
    }

    /** Lowercase hex SHA-256 of the bytes (callers append the timestamp's bytes first). */
    public static String computeHash(byte[] data) {
        return toHex(sha256().digest(data));
    }

    /** The same hash over the stream's bytes followed by the extra bytes. */
    public static String computeHash(InputStream input, byte[] extra) throws IOException {
        MessageDigest digest = sha256();
        byte[] buffer = new byte[8192];
        int read;
        // The stream is read to its end in 8 KB pieces and is not closed here; the caller owns it.
        while ((read = input.read(buffer)) != -1) {
            digest.update(buffer, 0, read);
        }
        // extra is hashed after the stream's bytes, so the result equals the hash of the joined
        // bytes.
        digest.update(extra);
        return toHex(digest.digest());
    }

    // Files

    private static Context appContext() {
        // Lets methods without a context argument reach the app's folders.
        return SMACCloudApplication.getInstance();
    }

    /** The local copy of a downloaded media: filesDir/<id>. */
    public static File getMediaFile(Context context, String mediaId) {
        return new File(context.getFilesDir(), mediaId);
    }

    /** A file in the given folder, or in the app's files folder when the folder is null. */
    public static File createFile(File directory, String name) {
        File folder = directory != null ? directory : appContext().getFilesDir();
        if (!folder.exists()) folder.mkdirs();
        return new File(folder, name);
    }

    private static File imagesFolder(Context context) {
        File folder = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // getExternalFilesDir gives null when shared storage is unavailable; the pictures then go
        // to files/images.
        if (folder == null) folder = new File(context.getFilesDir(), "images");
        if (!folder.exists()) folder.mkdirs();
        return folder;
    }

    /** A new, empty JPEG file for a camera capture or a compressed picture. */
    public static File createImageFile() throws IOException {
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        // createTempFile adds random digits before .jpg and creates the empty file, so two
        // captures in the same second get different names.
        return File.createTempFile("IMG_" + stamp + "_", ".jpg", imagesFolder(appContext()));
    }

    /** Where the compressed copy of an upload goes: cache/compressed/<name>. */
    public static File createCompressedFile(String sourcePath, String name) {
        File folder = new File(appContext().getCacheDir(), "compressed");
        if (!folder.exists()) folder.mkdirs();
        // An empty name falls back to the source file's own name.
        return new File(folder, TextUtils.isEmpty(name) ? new File(sourcePath).getName() : name);
    }

    /**
     * Writes the picture at sourcePath as a JPEG to destinationPath (both may be the same),
     * turned upright. scaleDown also shrinks it to at most 1024 pixels on its longer side.
     */
    public static boolean compressImage(String sourcePath, String destinationPath, boolean scaleDown) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the size, without allocating pixels. A file that is not a
            // picture gives no size, and the method returns false.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(sourcePath, options);
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                return false;
            }
            int maxSide = 1024;
            options.inSampleSize = 1;
            // Halves while the longer side would still be at least 1024 after halving. Example
            // 4000 x 3000: 4000 / 2 = 2000 keeps going and 4000 / 4 = 1000 stops, so the sample
            // size is 2 and the decode is about 2000 x 1500. Without scaleDown the sample size
            // stays 1.
            while (scaleDown && Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= maxSide) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            Bitmap bitmap = BitmapFactory.decodeFile(sourcePath, options);
            if (bitmap == null) {
                return false;
            }
            Matrix matrix = new Matrix();
            // Sampling only halves, so a final scale brings the longer side to exactly 1024: a
            // factor of 1024 / 2000 = 0.512 turns 2000 x 1500 into 1024 x 768.
            if (scaleDown && Math.max(bitmap.getWidth(), bitmap.getHeight()) > maxSide) {
                float scale = (float) maxSide / Math.max(bitmap.getWidth(), bitmap.getHeight());
                matrix.postScale(scale, scale);
            }
            int orientation = readOrientation(sourcePath);
            // Rotation is applied after scaling; other EXIF orientations leave the picture as
            // decoded.
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) matrix.postRotate(90);
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) matrix.postRotate(180);
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) matrix.postRotate(270);
            // filter set to true smooths the scaled pixels.
            Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            // The source is fully decoded before this opens the destination, which is why both
            // paths may name the same file.
            FileOutputStream out = new FileOutputStream(destinationPath);
            try {
                // JPEG at quality 80; whatever compress returns is the method's result.
                return result.compress(Bitmap.CompressFormat.JPEG, 80, out);
            } finally {
                out.close();
            }
        } catch (IOException | OutOfMemoryError e) {
            logError(e.getMessage());
            return false;
        }
    }

    private static int readOrientation(String path) {
        try {
            // A missing tag reads as normal orientation.
            return new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            // no EXIF data (PNG and the like)
            return ExifInterface.ORIENTATION_NORMAL;
        }
    }

    public static void writeToFile(byte[] data, File file) throws IOException {
        // Overwrites the file, and the stream is closed even when writing fails.
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    public static void deleteFile(String path) {
        if (path != null) {
            File file = new File(path);
            // A file that cannot be deleted is only logged.
            if (file.exists() && !file.delete()) {
                logError("Could not delete " + path);
            }
        }
    }

    /** Deletes the file only when it is one of the app's cached copies; other files stay. */
    public static void removeCachedFile(String path) {
        if (path == null) return;
        File file = new File(path);
        Context context = appContext();
        for (File folder : new File[]{context.getCacheDir(), context.getExternalCacheDir()}) {
            // The separator makes the match a real folder prefix, so a file in cache2 does not
            // match cache. getExternalCacheDir may be null, and that folder is then skipped.
            if (folder != null && file.getAbsolutePath().startsWith(folder.getAbsolutePath() + File.separator)) {
                deleteFile(path);
                return;
            }
        }
    }

    /** Removes a deleted file's row from the MediaStore, so the gallery no longer lists it. */
    public static void deleteFromMediaStore(ContentResolver resolver, File file) {
        try {
            String path = file.getAbsolutePath();
            // Matches the row by its stored path in the DATA column; errors are only logged.
            resolver.delete(MediaStore.Files.getContentUri("external"), MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        } catch (Exception e) {
            logException(e);
        }
    }

    /** Saves a drawable as a PNG under the given name in the app's pictures folder. */
    public static File saveDrawableToFile(Context context, int drawableId, String fileName) {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), drawableId);
        return saveBitmapToFile(context, bitmap, fileName);
    }

    /** Saves a bitmap under the given name in the app's pictures folder (JPEG unless *.png). */
    public static File saveBitmapToFile(Context context, Bitmap bitmap, String fileName) {
        // An existing file of that name is overwritten.
        File file = new File(imagesFolder(context), fileName);
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                boolean png = fileName.toLowerCase(Locale.US).endsWith(".png");
                // The extension chooses the format: PNG for .png, else JPEG at quality 90.
                bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, png ? 100 : 90, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            logException(e);
        }
        // The file is returned even when writing failed, after the error is logged.
        return file;
    }

    public static InputStream openInputStream(Context context, Uri uri) throws FileNotFoundException {
        // The caller closes the stream.
        return context.getContentResolver().openInputStream(uri);
    }

    private static String extensionOf(String path) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        // Only the file name is searched, so a dot in a folder name does not count: "/a.b/file"
        // gives "". The extension is lowercased.
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
    }

    /** The MIME type by the file's extension, or null when the extension is unknown. */
    public static String getMimeType(String path) {
        // An empty or unknown extension gives null.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extensionOf(path));
    }

    /** The extension of a content uri's type, or of a file uri's name; null when there is none. */
    public static String getFileExtension(Context context, Uri uri) {
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            // For content uris, the type the provider reports decides the extension.
            return MimeTypeMap.getSingleton().getExtensionFromMimeType(context.getContentResolver().getType(uri));
        }
        // File and other uris use the last dot of the path's name; a name without one gives null.
        String extension = uri.getPath() == null ? "" : extensionOf(uri.getPath());
        return extension.isEmpty() ? null : extension;
    }

    /**
     * The encoded last path segment of a URL, without query and fragment, e.g. "my logo.png" for
     * ".../my logo.png?v=2" gives "my%20logo.png", which MimeTypeMap reads the extension from.
     */
    public static String getFileNameFromUrl(String url) {
        String path = url;
        int end = path.indexOf('?');
        if (end >= 0) path = path.substring(0, end);
        end = path.indexOf('#');
        if (end >= 0) path = path.substring(0, end);
        // Without a slash, lastIndexOf gives -1, so the whole remaining string is encoded.
        return Uri.encode(path.substring(path.lastIndexOf('/') + 1));
    }

    /** 0 B, 512 B, 1.5 KB, 20 MB, 1.2 GB (decimal separator of the device's language). */
    public static String formatFileSize(long size) {
        // Below 1024, the exact count in bytes is shown.
        if (size < 1024) {
            return size + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = size / 1024.0;
        int unit = 0;
        // Divides by 1024 until the value is below 1024 or the unit is TB. Example 5,000,000:
        // 4882.8 KB, then 4.77 MB, shown as "4.8 MB". Beyond 1024 TB the value stays in TB.
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        // At most one decimal, with grouping and separators as the device's language uses them.
        return new DecimalFormat("#,##0.#").format(value) + " " + units[unit];
    }

    /** A small preview of a picture or video file; null for other files. */
    @SuppressWarnings("deprecation")
    public static Bitmap getFileThumbnail(Context context, String path) {
        if (path == null) return null;
        String mimeType = getMimeType(path);
        if (mimeType != null && mimeType.startsWith("video")) {
            // Videos get a frame as their preview; this call may give null.
            return ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        options.inSampleSize = 1;
        // Halves while the shorter side stays at least 256 after halving. Example 4000 x 3000:
        // 1500, 750 and 375 pass but 187 does not, so sample size 8 decodes 500 x 375.
        // extractThumbnail then crops that to 256 x 256 from the centre.
        while (Math.min(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= 256) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        return bitmap == null ? null : ThumbnailUtils.extractThumbnail(bitmap, 256, 256);
    }

    public static Bundle toBundle(PersistableBundle bundle) {
        // A null bundle gives an empty one, so callers need no null check.
        return bundle == null ? new Bundle() : new Bundle(bundle);
    }

    /**
     * The phone's contacts: one entry per e-mail address with emailOnly, else one per contact
     * that has an e-mail address or a phone number (first of each).
     */
    public static List<ContactDetails> getPhoneContacts(Context context, boolean emailOnly) {
        List<ContactDetails> contacts = new ArrayList<>();
        ContentResolver resolver = context.getContentResolver();
        // Keyed by contact id. Insertion order keeps the name order of the e-mail query, with
        // phone-only contacts after them. Each value holds name, photo, e-mail and phone.
        LinkedHashMap<String, String[]> people = new LinkedHashMap<>();
        Cursor emails = resolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Email.CONTACT_ID, ContactsContract.Contacts.DISPLAY_NAME,
                        ContactsContract.Contacts.PHOTO_THUMBNAIL_URI, ContactsContract.CommonDataKinds.Email.ADDRESS},
                null, null, ContactsContract.Contacts.DISPLAY_NAME + " ASC");
        if (emails != null) {
            try {
                while (emails.moveToNext()) {
                    String id = emails.getString(0);
                    if (emailOnly) {
                        // With emailOnly, a contact with two addresses appears twice, once per
                        // address.
                        contacts.add(new ContactDetails(id, emails.getString(1), emails.getString(2), emails.getString(3)));
                    } else if (!people.containsKey(id)) {
                        // Only a contact's first address is kept; the phone slot is filled below.
                        people.put(id, new String[]{emails.getString(1), emails.getString(2), emails.getString(3), ""});
                    }
                }
            } finally {
                emails.close();
            }
        }
        if (emailOnly) {
            // The phone query is skipped when only e-mail addresses are wanted.
            return contacts;
        }
        Cursor phones = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.Contacts.DISPLAY_NAME,
                        ContactsContract.Contacts.PHOTO_THUMBNAIL_URI, ContactsContract.CommonDataKinds.Phone.NUMBER},
                null, null, ContactsContract.Contacts.DISPLAY_NAME + " ASC");
        if (phones != null) {
            try {
                while (phones.moveToNext()) {
                    String[] person = people.get(phones.getString(0));
                    if (person == null) {
                        // A contact with a number but no address is added with an empty e-mail.
                        people.put(phones.getString(0), new String[]{phones.getString(1), phones.getString(2), "", phones.getString(3)});
                    } else if (person[3].isEmpty()) {
                        // The first number fills a contact's empty phone slot; later numbers are
                        // ignored.
                        person[3] = phones.getString(3);
                    }
                }
            } finally {
                phones.close();
            }
        }
        for (Map.Entry<String, String[]> person : people.entrySet()) {
            String[] values = person.getValue();
            // Every merged contact has an e-mail, a phone or both.
            contacts.add(new ContactDetails(person.getKey(), values[0], values[1], values[2], values[3]));
        }
        return contacts;
    }

    // Dates

    /** The stored and exchanged date format, e.g. 2024-03-05 14:07:09. */
    public static SimpleDateFormat getDateFormat() {
        // A new formatter per call, as SimpleDateFormat instances cannot be shared between
        // threads; Locale.US keeps the digits ASCII.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    }

    /** Date and time as shown with a comment, e.g. 05 Mar 2024, 14:07. */
    public static SimpleDateFormat getDateTimeFormat() {
        // Month names follow the device's language.
        return new SimpleDateFormat("dd MMM yyyy, HH:mm", Locale.getDefault());
    }

    /** The day heading of the comments, e.g. 05 Mar 2024. */
    public static SimpleDateFormat getDateLabelFormat() {
        return new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
    }

    public static String formatDate(String pattern, Date date) {
        // US locale: digits and month names do not follow the device's language.
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    /** The purchase time as a date of the device's calendar. */
    public static Date convertToLocalDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.getTime();
    }

    // Screen

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static boolean isTablet(Context context) {
        return context.getResources().getBoolean(R.bool.isTablet);
    }

    /** Screens under 720 pixels wide get the smaller picture cells. */
    public static boolean isSmallScreen(Context context) {
        // Measured in raw pixels, not dp.
        return getScreenWidth(context) < 720;
    }

    /** dp to pixels. */
    public static float convertDimension(float dp) {
        // Uses the system's display density, so no context is needed; for example, 16 dp at
        // density 2.0 gives 32 pixels.
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    /** The height the upload sheet takes at the bottom of the dashboard. */
    public static int getBottomSheetHeight(Context context) {
        return (int) context.getResources().getDimension(R.dimen.sixty_five_dp);
    }

    // Theme colours (PreferenceHelper keeps them as "#RRGGBB")

    /** Status bar in the theme colour, and the theme applied to the content. */
    public static void setupActivity(android.app.Activity activity) {
        activity.getWindow().setStatusBarColor(Color.parseColor(PreferenceHelper.getThemeColor(activity)));
        // Starts at the content root, so every themed widget in the layout is reached.
        applyThemeToViews(activity.findViewById(android.R.id.content));
    }

    /**
     * Gives check boxes, radio buttons, switches, progress bars and text fields under the view
     * the theme colour.
     */
    public static void applyThemeToViews(View view) {
        if (view == null) return;
        int themeColor = Color.parseColor(PreferenceHelper.getThemeColor(view.getContext()));
        // Leaf widgets are tinted, and only other ViewGroups are walked into; an
        // AutoCompleteTextView counts as a text field.
        if (view instanceof CompoundButton) {
            applyCheckBoxTheme(view.getContext(), (CompoundButton) view);
        } else if (view instanceof ProgressBar) {
            setProgressBarColor(view.getContext(), (ProgressBar) view, themeColor);
        } else if (view instanceof EditText) {
            ViewCompat.setBackgroundTintList(view, ColorStateList.valueOf(themeColor));
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyThemeToViews(group.getChildAt(i));
            }
        }
    }

    public static void applyCheckBoxTheme(Context context, CompoundButton checkBox) {
        // Tints the button part (the box or circle), not the text.
        CompoundButtonCompat.setButtonTintList(checkBox, ColorStateList.valueOf(Color.parseColor(PreferenceHelper.getThemeColor(context))));
    }

    public static void setProgressBarColor(Context context, ProgressBar progressBar, int color) {
        ColorStateList tint = ColorStateList.valueOf(color);
        // Both the spinner style and the bar style get the colour.
        progressBar.setIndeterminateTintList(tint);
        progressBar.setProgressTintList(tint);
    }

    /**
     * Touching anything under view but a text field hides the keyboard and moves the focus to
     * focusView.
     */
    public static void setupKeyboardHiding(final android.app.Activity activity, View view, final View focusView) {
        if (view == null) return;
        // Text fields keep their own touch handling, so tapping one still opens the keyboard.
        if (!(view instanceof EditText)) {
            view.setOnTouchListener((v, event) -> {
                hideKeyboard(activity.getWindow().getDecorView());
                if (focusView != null) {
                    focusView.setFocusableInTouchMode(true);
                    focusView.requestFocus();
                }
                // Returning false lets the touch go on to the view's own handling, so buttons
                // still react.
                return false;
            });
        }
        // Children of groups are set up too, each with the same focusView.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setupKeyboardHiding(activity, group.getChildAt(i), focusView);
            }
        }
    }

    public static void hideKeyboard(View view) {
        InputMethodManager manager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            // Any view of the window works, since only its window token is used.
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /** Sets the app's language ("en" or "de") on the given context's resources, and languageCode. */
    @SuppressWarnings("deprecation")
    public static void setLocale(Context context, String language) {
        Locale locale = new Locale(language);
        // Locale.setDefault also changes formatters that use the default locale, such as
        // getDateTimeFormat.
        Locale.setDefault(locale);
        // For example, "de" gives "de-de".
        languageCode = language + "-" + language;
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(locale);
        // Only the given context's resources change; other contexts keep their configuration.
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    // Icons and drawables

    /** The list icon of a media by its MIME type ("folder" for folders). */
    public static int getIconForMimeType(String mimeType) {
        if (mimeType == null) return R.drawable.ic_unknown_file_svg;
        // Only folders and pictures have their own icon; every other type, and null, shows the
        // unknown-file icon.
        if (mimeType.equals("folder")) return R.drawable.ic_folder1;
        if (mimeType.startsWith("image")) return R.drawable.ic_image_svg;
        return R.drawable.ic_unknown_file_svg;
    }

    /** A drawable of the app by its name, or the default icon when there is none. */
    public static int getDrawableId(String iconName) {
        try {
            // Looks the name up as a field of R.drawable by reflection; a name without such a
            // field, or null, ends in the default icon.
            return R.drawable.class.getField(iconName).getInt(null);
        } catch (Exception e) {
            return R.drawable.icon_default;
        }
    }

    /** Up to two initials of the name, white on a colour chosen by the name. */
    public static Bitmap getNameInitialBitmap(String name) {
        String initials = "";
        if (name != null) {
            // Takes the first letter of each of the first two words, so "team alpha beta" gives
            // "TA". Null, empty or blank names give "?".
            for (String word : name.trim().split("\\s+")) {
                if (!word.isEmpty() && initials.length() < 2) initials += word.substring(0, 1).toUpperCase(Locale.getDefault());
            }
        }
        if (initials.isEmpty()) initials = "?";
        int size = 120;
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The hue is the name's hash mod 360, made positive, so a name always gets the same
        // colour; a null name uses "null".
        paint.setColor(Color.HSVToColor(new float[]{Math.abs(String.valueOf(name).hashCode() % 360), 0.5f, 0.75f}));
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setColor(Color.WHITE);
        paint.setTextSize(size * 0.4f);
        paint.setTextAlign(Paint.Align.CENTER);
        // ascent is negative, so subtracting half of descent + ascent moves the baseline down and
        // centres the letters vertically.
        canvas.drawText(initials, size / 2f, size / 2f - (paint.descent() + paint.ascent()) / 2, paint);
        return bitmap;
    }

    public static Drawable getNameInitialDrawable(String name) {
        // Uses system resources, so the density is the system's.
        return new BitmapDrawable(Resources.getSystem(), getNameInitialBitmap(name));
    }

    /** The bitmap cut to a circle on a background colour, with a thin border. */
    public static Bitmap getCircularBitmap(Bitmap bitmap, int borderColor, int backgroundColor) {
        // A square of the shorter side, with the shader shifted to crop the centre. Example 200 x
        // 100: size 100, shifted left by 50.
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        float radius = size / 2f;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(backgroundColor);
        canvas.drawCircle(radius, radius, radius, paint);
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        matrix.setTranslate(-(bitmap.getWidth() - size) / 2f, -(bitmap.getHeight() - size) / 2f);
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);
        // The picture stops 2 pixels inside the edge, where the 2-pixel border drawn at radius - 1
        // covers radius - 2 to radius.
        canvas.drawCircle(radius, radius, radius - 2, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        paint.setColor(borderColor);
        canvas.drawCircle(radius, radius, radius - 1, paint);
        return output;
    }

    /** The text drawn as a (menu) icon. */
    public static Drawable createTextDrawable(Context context, String text, int color) {
        return new TextDrawable(context, text, color);
    }

    /** The icon with a red badge of the count in its top right corner; the plain icon for 0. */
    public static Drawable buildCounterDrawable(Context context, int count, Drawable icon) {
        if (count <= 0) return icon;
        // The badge drawable covers the whole icon and draws in its top right corner.
        return new LayerDrawable(new Drawable[]{icon, new BadgeDrawable(context, count > 99 ? "99+" : String.valueOf(count))});
    }

    private static class TextDrawable extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final String text;
        private final int width, height;

        TextDrawable(Context context, String text, int color) {
            this.text = text;
            paint.setColor(color);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, context.getResources().getDisplayMetrics()));
            paint.setTextAlign(Paint.Align.CENTER);
            // The intrinsic size is the measured text width and a height of 24 dp, so menus size
            // the icon to the text.
            width = (int) paint.measureText(text);
            height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, context.getResources().getDisplayMetrics());
        }

        @Override
        public void draw(@NonNull Canvas canvas) {
            Rect bounds = getBounds();
            // Centres the text in the bounds; the baseline correction is the same one
            // getNameInitialBitmap uses.
            canvas.drawText(text, bounds.exactCenterX(), bounds.exactCenterY() - (paint.descent() + paint.ascent()) / 2, paint);
        }

        @Override
        public int getIntrinsicWidth() {
            return width;
        }

        @Override
        public int getIntrinsicHeight() {
            return height;
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    private static class BadgeDrawable extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final String count;

        BadgeDrawable(Context context, String count) {
            this.count = count;
            paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 9, context.getResources().getDisplayMetrics()));
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setTextAlign(Paint.Align.CENTER);
        }

        @Override
        public void draw(@NonNull Canvas canvas) {
            Rect bounds = getBounds();
            // The radius is a quarter of the shorter side, and the circle touches the top and
            // right edges: a 48-pixel icon gets a 12-pixel badge centred 12 pixels from both
            // edges.
            float radius = Math.min(bounds.width(), bounds.height()) / 4f;
            float x = bounds.right - radius, y = bounds.top + radius;
            paint.setColor(Color.RED);
            canvas.drawCircle(x, y, radius, paint);
            paint.setColor(Color.WHITE);
            canvas.drawText(count, x, y - (paint.descent() + paint.ascent()) / 2, paint);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    // Small view effects

    public static void animateView(final View view) {
        // Shrinks to 80% in 100 ms, then grows back to full size in 100 ms.
        view.animate().scaleX(0.8f).scaleY(0.8f).setDuration(100)
                .withEndAction(() -> view.animate().scaleX(1f).scaleY(1f).setDuration(100));
    }

    /** The view takes no second tap for a second. */
    public static void preventDoubleClick(final View view) {
        view.setEnabled(false);
        // Re-enabled after 1000 ms through the view's own message queue.
        view.postDelayed(() -> view.setEnabled(true), 1000);
    }

    // Messages and dialogs

    /** A short message, from any thread. */
    public static void showMessage(final Context context, final String message) {
        // The toast is made on the main thread, so background threads may call this.
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, message, Toast.LENGTH_SHORT).show());
    }

    /** The message in a dialog on a screen; a short message elsewhere (services). */
    public static void showMessageDialog(final Context context, final String message) {
        // A dialog needs a live screen; a finishing screen or a context that is not a screen gets
        // a toast instead.
        if (context instanceof android.app.Activity && !((android.app.Activity) context).isFinishing()) {
            new Handler(Looper.getMainLooper()).post(() -> new AlertDialog.Builder(context)
                    .setMessage(message)
                    .setPositiveButton(R.string.ok, null)
                    .show());
        } else {
            showMessage(context, message);
        }
    }

    public static void showNoPermissionMessage(Context context) {
        showMessageDialog(context, context.getString(R.string.msg_no_permission));
    }

    /** A purchase that Google Play does not confirm is not reported to the server. */
    public static void handleInvalidPurchase(Context context) {
        showMessageDialog(context, context.getString(R.string.msg_invalid_purchase));
    }

    /** The installed version is no longer supported: the only way on is the store. */
    public static void showForceUpdateDialog(final android.app.Activity activity) {
        // Not cancelable, so back does not close it; the only button opens the store.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.label_update_app)
                .setMessage(R.string.msg_force_update)
                .setCancelable(false)
                .setPositiveButton(R.string.label_update_app, (dialog, which) -> openPlayStore(activity, activity.getPackageName()))
                .show();
    }

    public static void openPlayStore(Context context, String packageName) {
        try {
            // Opens the store app; when no app handles that link, the store's web page opens
            // instead.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always installed, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    public static String getInstalledVersionName(Context context) {
        return packageInfo(context).versionName;
    }

    @SuppressWarnings("deprecation")
    public static int getInstalledVersionCode(Context context) {
        return packageInfo(context).versionCode;
    }

    // E-mail rows of the CC and BCC screens

    public static boolean isValidEmail(CharSequence email) {
        // TextUtils.isEmpty handles null and "" before the pattern is applied.
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean areValidEmails(List<String> emails) {
        for (String email : emails) {
            // An empty list counts as valid.
            if (!isValidEmail(email)) return false;
        }
        return true;
    }

    /**
     * Appends one row (address field with the hint, add and remove buttons) to the container and
     * its holder to rows. Add appends the next row; remove drops this one, and the last row keeps
     * the add button. The contacts adapter, when given, suggests addresses.
     */
    public static void addEmailRow(final android.app.Activity activity, final ArrayList<ChipInputHolder> rows, final LinearLayout container,
                                   final ArrayAdapter<?> contactsAdapter, boolean requestFocus, final String hint, String email) {
        final ChipInputHolder holder = new ChipInputHolder();
        final LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        holder.emailInput = new AutoCompleteTextView(activity);
        holder.emailInput.setHint(hint);
        holder.emailInput.setSingleLine(true);
        // Suggestions appear after the first letter.
        holder.emailInput.setThreshold(1);
        holder.emailInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        if (contactsAdapter != null) holder.emailInput.setAdapter((ArrayAdapter) contactsAdapter);
        if (email != null) holder.emailInput.setText(email);
        // Width 0 with weight 1 lets the field take all the space the buttons leave.
        row.addView(holder.emailInput, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        int themeColor = Color.parseColor(PreferenceHelper.getThemeColor(activity));
        ImageView addButton = new ImageView(activity);
        addButton.setImageResource(android.R.drawable.ic_input_add);
        addButton.setColorFilter(themeColor);
        ImageView removeButton = new ImageView(activity);
        removeButton.setImageResource(android.R.drawable.ic_menu_delete);
        removeButton.setColorFilter(themeColor);
        // A new row shows add and hides remove, so only the last row offers add.
        removeButton.setVisibility(View.GONE);
        holder.addButton = addButton;
        holder.removeButton = removeButton;
        row.addView(addButton);
        row.addView(removeButton);
        addButton.setOnClickListener(v -> {
            // The tapped row becomes removable, and the new row reuses its adapter.
            holder.addButton.setVisibility(View.GONE);
            holder.removeButton.setVisibility(View.VISIBLE);
            addEmailRow(activity, rows, container, (ArrayAdapter<?>) holder.emailInput.getAdapter(), true, hint, null);
        });
        removeButton.setOnClickListener(v -> {
            container.removeView(row);
            rows.remove(holder);
            // Removing the only row puts a fresh empty one in its place, so there is always at
            // least one row.
            if (rows.isEmpty()) {
                addEmailRow(activity, rows, container, (ArrayAdapter<?>) holder.emailInput.getAdapter(), true, hint, null);
            } else {
                // The row that is now last gets add back and loses remove, like a new row.
                rows.get(rows.size() - 1).addButton.setVisibility(View.VISIBLE);
                rows.get(rows.size() - 1).removeButton.setVisibility(View.GONE);
            }
        });
        container.addView(row);
        // rows stays in the container's order, and callers read the addresses from it.
        rows.add(holder);
        if (requestFocus) holder.emailInput.requestFocus();
    }

    // Media

    /**
     * Opens a media: pictures in the picture pager (over the pictures of mediaList, when given),
     * everything else in the document viewer. viewOnly hides like, comment and the other actions.
     * Each opening counts as a visit for the recent and most visited lists.
     */
    public static void openMedia(Context context, Media media, ArrayList<Media> mediaList, boolean viewOnly) {
        // The visit is stored before the viewer opens, whichever viewer it is.
        DataHelper.saveVisit(context, media.id, PreferenceHelper.getUserId(context));
        Intent intent;
        if (media.mimeType != null && media.mimeType.startsWith("image")) {
            ArrayList<Media> pictures = new ArrayList<>();
            // Without a list, the pager gets just this picture; items in the list that are not
            // pictures are left out.
            for (Media item : mediaList != null ? mediaList : Arrays.asList(media)) {
                if (item.mimeType != null && item.mimeType.startsWith("image")) pictures.add(item);
            }
            intent = new Intent(context, ImagePagerViewerActivity.class);
            intent.putParcelableArrayListExtra("extraMediaList", pictures);
        } else {
            intent = new Intent(context, DocumentViewerActivity.class);
        }
        intent.putExtra("extraMedia", media);
        intent.putExtra("extraIsForViewOnly", viewOnly);
        // Starting a screen from a context that is not a screen needs NEW_TASK.
        if (!(context instanceof android.app.Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Asks the server for a link to the chosen media of the channel (CREATE_FOLDER_SHARE, answer
     * Payload.Url = the link) and offers it to the apps that share text.
     */
    public static void shareMedia(final android.app.Activity activity, int channelId, JSONArray mediaIds) {
        LinkedHashMap<String, String> payload = new LinkedHashMap<>();
        payload.put("UserId", String.valueOf(PreferenceHelper.getUserId(activity)));
        payload.put("Org_Id", PreferenceHelper.getOrganizationId(activity));
        payload.put("ChannelId", String.valueOf(channelId));
        JSONObject request = createRequestJSON("CREATE_FOLDER_SHARE", payload);
        try {
            // Medias is a JSON array, which the string map of createRequestJSON cannot hold, so it
            // is added afterwards.
            request.getJSONObject("Payload").put("Medias", mediaIds);
        } catch (JSONException e) {
            logException(e);
        }
        // Runs asynchronously, and Retrofit brings the callbacks back on the main thread, where
        // the chooser can start.
        new ApiClientFactory(activity).createService().postFileRequest(request.toString()).enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                try {
                    // A missing body makes the JSONObject constructor throw, which ends in the
                    // invalid-response message below.
                    JSONObject answer = new JSONObject(response.body());
                    String link = answer.optJSONObject("Payload") != null ? answer.getJSONObject("Payload").optString("Url") : "";
                    // A positive Status or an empty link shows the server's Message, or the
                    // try-again text when there is none.
                    if (answer.optInt("Status") > 0 || link.isEmpty()) {
                        showMessage(activity, answer.optString("Message", activity.getString(R.string.msg_please_try_again_later)));
                        return;
                    }
                    Intent send = new Intent(Intent.ACTION_SEND);
                    send.setType("text/plain");
                    send.putExtra(Intent.EXTRA_TEXT, link);
                    activity.startActivity(Intent.createChooser(send, activity.getString(R.string.label_share_with)));
                } catch (Exception e) {
                    logException(e);
                    showMessage(activity, activity.getString(R.string.msg_invalid_response_from_server));
                }
            }

            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                logException(t);
                // A failed call is reported as a connection problem.
                showMessage(activity, activity.getString(R.string.msg_please_check_your_connection));
            }
        });
    }

    /** Starts attaching the media: the attachment screen opens at the media's folder. */
    public static void attachMedia(android.app.Activity activity, Channel channel, Media media, int parentId) {
        Intent intent = new Intent(activity, ShareAttachmentActivity.class);
        intent.putExtra("extra_channel", channel);
        intent.putExtra("extra_media", media);
        // extra_parent is the folder the attachment screen opens at.
        intent.putExtra("extra_parent", parentId);
        activity.startActivity(intent);
    }

    /** After a yes, the downloaded copy of the media is deleted and the media marked so. */
    public static void confirmDeleteMedia(final Context context, final Media media, final DeleteMediaListener listener) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.label_media_delete)
                .setMessage(R.string.message_media_delete)
                .setPositiveButton(R.string.yes, (dialog, which) -> {
                    File file = getMediaFile(context, String.valueOf(media.id));
                    // The local copy is found by the media id, the same way getMediaFile names it.
                    if (file.exists()) file.delete();
                    // All download state is reset and stored, so lists show the media as not
                    // downloaded.
                    media.isDownloaded = 0;
                    media.isDownloading = 0;
                    media.progress = 0;
                    DataHelper.updateMedia(context, media);
                    listener.onResult(true);
                })
                .setNegativeButton(R.string.no, (dialog, which) -> listener.onResult(false))
                .show();
    }

    /** A like made offline; it has no server id yet, so the next sync sends it. */
    public static void saveOfflineLike(android.app.Activity activity, Media media) {
        UserLike like = new UserLike();
        like.mediaId = media.id;
        like.userId = PreferenceHelper.getUserId(activity);
        // Stored as liked, with the current time.
        like.isLiked = 1;
        like.insertDate = new Date();
        like.save(activity);
    }

    /** A comment made offline; it has no server id yet, so the next sync sends it. */
    public static void saveOfflineComment(android.app.Activity activity, Media media, String text) {
        UserComment comment = new UserComment();
        comment.mediaId = media.id;
        comment.userId = PreferenceHelper.getUserId(activity);
        comment.text = text;
        comment.insertDate = new Date();
        comment.save(activity);
    }

    // Session

    /** Clears the user and returns to the entry screen. */
    public static void logout(android.app.Activity activity, PreferenceHelper preferences) {
        preferences.clearSession();
        Intent intent = new Intent(activity, DemoActivity.class);
        // NEW_TASK together with CLEAR_TASK removes every screen of the app, so back does not
        // return into the session.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        // finish also ends the calling screen at once.
        activity.finish();
    }

    public static void signOutGoogle(GoogleApiClient client) {
        if (client != null && client.isConnected()) {
            // Signing out needs a connected client; otherwise nothing happens.
            Auth.GoogleSignInApi.signOut(client);
        }
    }

    /**
     * The Play Developer API credential for checking purchases. The app ships no service account,
     * so there is none, and purchases are not confirmed.
     */
    public static Credential getCredential(Context context) {
        return null;
    }

    // Plans and ads

    /** 0: free and crypto, 1: standard, 2: any other (paid) plan. */
    private static int planTier(Context context, String planId) {
        String name = getPlanName(context, planId);
        // Tiers compare shown names, so free and crypto rank together at 0.
        if (name.equals(context.getString(R.string.label_free)) || name.equals(context.getString(R.string.label_plan_crypto))) return 0;
        if (name.equals(context.getString(R.string.label_plan_standard))) return 1;
        return 2;
    }

    /**
     * The shown name of a plan by its product id (the stored plan when the id is empty): ids with
     * "free", "crypto" or "standard" in them, else the id itself.
     */
    public static String getPlanName(Context context, String planId) {
        String plan = TextUtils.isEmpty(planId) ? PreferenceHelper.getAssociatedPlan(context) : planId;
        // Matched case-insensitively; a null or empty plan counts as free.
        String id = plan == null ? "" : plan.toLowerCase(Locale.US);
        // Order matters: "free" is tested first, so an id like "crypto_free" counts as Free.
        if (id.isEmpty() || id.contains("free")) return context.getString(R.string.label_free);
        if (id.contains("crypto")) return context.getString(R.string.label_plan_crypto);
        if (id.contains("standard")) return context.getString(R.string.label_plan_standard);
        // Any other id is shown unchanged, in its original case.
        return plan;
    }

    /** A plan's features; a plan above the current one starts with "Everything in <current>, plus:". */
    public static List<String> getPlanFeatures(Context context, String planId, String currentPlanId) {
        List<String> features = new ArrayList<>();
        int tier = planTier(context, planId);
        // Example: standard (tier 1) over free (tier 0) starts with the "Everything in Free" line;
        // crypto over free does not, since both are tier 0.
        if (tier > planTier(context, currentPlanId)) {
            features.add(context.getString(R.string.plan_feature_everything_in, getPlanName(context, currentPlanId)));
        }
        String name = getPlanName(context, planId);
        // The crypto plan lists its own seven lines instead of a tier's array.
        if (name.equals(context.getString(R.string.label_plan_crypto))) {
            for (int line : new int[]{R.string.crypto_feature_line1, R.string.crypto_feature_line2, R.string.crypto_feature_line3,
                    R.string.crypto_feature_line4, R.string.crypto_feature_line5, R.string.crypto_feature_line6, R.string.crypto_feature_line7}) {
                features.add(context.getString(line));
            }
        } else {
            // Tier 0 takes the free list; tiers 1 and 2 both take the standard list.
            features.addAll(Arrays.asList(context.getResources().getStringArray(tier == 0 ? R.array.plan_features_free : R.array.plan_features_standard)));
        }
        return features;
    }

    /** Ads show on the free plan and once a plan has expired. */
    public static boolean shouldShowAds(Context context) {
        String plan = PreferenceHelper.getAssociatedPlan(context);
        // An expired plan shows ads whatever the plan is.
        return plan.isEmpty() || plan.toLowerCase(Locale.US).contains("free") || PreferenceHelper.isPlanExpired(context);
    }

    /** Whole days left until the last day of the crypto channels (0 once it has passed). */
    public static int getRemainingTrialDays(Context context) {
        String lastDate = PreferenceHelper.getLastCryptoDate(context);
        if (TextUtils.isEmpty(lastDate)) return 0;
        try {
            // A date without a time counts from the start of that day
            Date last = lastDate.length() > 10 ? getDateFormat().parse(lastDate) : new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(lastDate);
            long left = last.getTime() - System.currentTimeMillis();
            // Rounds up to whole days of 86,400,000 ms: 1 ms left gives 1, exactly two days gives
            // 2, and two days plus 1 ms gives 3.
            return left <= 0 ? 0 : (int) ((left + AlarmManager.INTERVAL_DAY - 1) / AlarmManager.INTERVAL_DAY);
        } catch (ParseException e) {
            // An unreadable date counts as no days left.
            logError(e.getMessage());
            return 0;
        }
    }
}
