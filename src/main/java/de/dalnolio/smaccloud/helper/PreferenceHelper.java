/*
 * Wraps one private SharedPreferences file with typed getters and setters for session, rights,
 * theme, version, plan and crypto state, upload queue and backup settings. Most methods are static
 * and take a Context on every call. The rights checks, the like flag, the version code, the
 * custom-theme test and clearSession are instance methods that use the Context given to the
 * constructor. Every write goes through the put helpers, which each open their own editor and
 * apply it. The login screen stores the session and the rights JSON, hasRight parses that JSON
 * anew on every check, and clearSession wipes everything except the device id and the language.
 */
package de.dalnolio.smaccloud.helper;

import android.content.Context;
import android.content.SharedPreferences;

import de.dalnolio.smaccloud.R;

import java.util.UUID;

import org.json.JSONArray;

/**
 * The app's stored settings and session, all in one SharedPreferences file. A user id of -1 means
 * nobody is logged in. Colours are "#RRGGBB" strings. The rights checks read the rights ids of the
 * logged-in user, stored as a JSON array (the ids CreateUserActivity assigns per role).
 */
public class PreferenceHelper {
    /**
     * This is the name of the file on the device. Changing it starts from an empty store, because
     * values written earlier stay in the old file.
     */
    public static final String PREFS_NAME = "smaccloud";

    /**
     * These key strings are the names saved on the device, so they must stay exactly as written.
     * If one is renamed, previously saved values become unreachable and the getter falls back to
     * its default.
     */
    private static final String KEY_USER_ID = "UserId";
    private static final String KEY_ACCESS_TOKEN = "AccessToken";
    private static final String KEY_ORG_ID = "Org_Id";
    private static final String KEY_ORG_TYPE = "OrgType";
    private static final String KEY_DEVICE_ID = "DeviceId";
    private static final String KEY_USER_RIGHTS = "UserRights";
    private static final String KEY_ENCRYPTION_KEY = "EncryptionKey";
    private static final String KEY_LOGO_URL = "LogoUrl";
    private static final String KEY_THEME_COLOR = "ThemeColor";
    private static final String KEY_ACCENT_COLOR = "AccentColor";
    private static final String KEY_LANGUAGE = "Language";
    private static final String KEY_LIKE_DISABLED = "LikeDisabled";
    private static final String KEY_LATEST_VERSION_CODE = "LatestVersionCode";
    private static final String KEY_LAST_USED_TIME = "LastUsedTime";
    private static final String KEY_SHOW_FAB_MENU = "ShowFabMenu";

    private static final String KEY_ASSOCIATED_PLAN = "Asscociated_Plan";
    private static final String KEY_CRYPTO_ENABLED = "IsEnableCrypto";
    private static final String KEY_CRYPTO_ENABLE_FROM = "CtrptoEnableFrom";
    private static final String KEY_CRYPTO_EXPIRE_DATE = "CtrptoExpireDate";
    private static final String KEY_LAST_CRYPTO_DATE = "LastCtrptoDate";
    private static final String KEY_PLAN_EXPIRED = "PlanExpireOrNot";
    private static final String KEY_CRYPTO_EXPIRED = "CryptoExpireOrNot";
    private static final String KEY_CRYPTO_LAST_DATE_EXPIRED = "CryptoLastDateExpireOrNot";
    private static final String KEY_FILE_SIZE = "Filesize";
    private static final String KEY_TOTAL_FILE_SIZE = "TotalFilesize";
    private static final String KEY_TOTAL_SPACE_USED = "TotalSpaceUsed";

    private static final String KEY_UPLOAD_MEDIA_COUNT = "UploadMediaCount";
    private static final String KEY_PENDING_UPLOAD_DATA = "PendingUploadData";
    private static final String KEY_UPLOAD_REMINDER_COUNT = "UploadReminderCount";

    /**
     * All backup flags read as false until the user turns one on.
     */
    private static final String KEY_WHATSAPP_IMAGES = "WhatsAppImagesBackup";
    private static final String KEY_WHATSAPP_AUDIO = "WhatsAppAudioBackup";
    private static final String KEY_WHATSAPP_VIDEOS = "WhatsAppVideosBackup";
    private static final String KEY_WHATSAPP_DOCUMENTS = "WhatsAppDocumentsBackup";
    private static final String KEY_FACEBOOK_IMAGES = "FacebookImagesBackup";
    private static final String KEY_SOCIAL_SETTINGS_CHANGED = "SocialMediaSettingsChanged";
    private static final String KEY_SOCIAL_DELETE_FROM_PHONE = "SocialMediaDeleteMediaFromPhone";
    private static final String KEY_SOCIAL_BACKUP_TO_CLOUD = "SocialMediaBackUpToCloud";
    private static final String KEY_SOCIAL_WIFI_ONLY = "SocialMediaUploadWifiOnly";
    private static final String KEY_SOCIAL_COMPRESS_IMAGES = "SocialMediaCompressImages";
    private static final String KEY_LAST_BACKUP_TIME = "LastBackupTime";
    private static final String KEY_BACKUP_PENDING = "BackupPending";

    // Rights ids, as CreateUserActivity grants them per role (viewer 2, 31, 41; standard adds the
    // channel and media rights; admin adds the user rights 44-48).
    private static final int RIGHT_CREATE_CHANNEL = 1;
    private static final int RIGHT_EDIT_CHANNEL = 3;
    private static final int RIGHT_DELETE_CHANNEL = 4;
    private static final int RIGHT_DELETE_MEDIA = 33;
    private static final int RIGHT_CREATE_USER = 44;
    private static final int RIGHT_EDIT_USER = 45;
    private static final int RIGHT_DELETE_USER = 46;
    private static final int RIGHT_MANAGE_USERS = 47;
    private static final int RIGHT_ASSIGN_USERS = 48;

    /**
     * These are the defaults returned by getThemeColor and getAccentColor while no colour is
     * stored.
     */
    private static final String DEFAULT_THEME_COLOR = "#1565C0";
    private static final String DEFAULT_ACCENT_COLOR = "#FF9800";

    /**
     * The instance methods read and write through this Context. The static methods ignore it and
     * use the Context passed to them.
     */
    private final Context context;

    public PreferenceHelper(Context context) {
        this.context = context;
    }

    /**
     * MODE_PRIVATE limits the file to this app. Android caches the SharedPreferences object per
     * name within the process, so repeated lookups share the same in-memory values.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * apply updates the in-memory values at once and writes to disk in the background, so a
     * following read already sees the new value. Two separate puts are two separate commits, not
     * one atomic change.
     */
    private static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    private static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    private static void putLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    private static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    // Session, stored by the login screen

    public static int getUserId(Context context) {
        // The default of -1 is the logged-out marker, so a real user id of -1 would be
        // indistinguishable from no session.
        return prefs(context).getInt(KEY_USER_ID, -1);
    }

    public static void setUserId(Context context, int userId) {
        putInt(context, KEY_USER_ID, userId);
    }

    public static boolean isUserLoggedIn(Context context) {
        // This turns true once setUserId stores anything other than -1. It turns false again after
        // clearSession, because clearSession removes the key.
        return getUserId(context) != -1;
    }

    public static String getAccessToken(Context context) {
        // Returns "" when no token is stored; an empty string and an absent token read the same.
        return prefs(context).getString(KEY_ACCESS_TOKEN, "");
    }

    public static void setAccessToken(Context context, String token) {
        putString(context, KEY_ACCESS_TOKEN, token);
    }

    public static String getOrganizationId(Context context) {
        return prefs(context).getString(KEY_ORG_ID, "");
    }

    public static void setOrganizationId(Context context, String orgId) {
        putString(context, KEY_ORG_ID, orgId);
    }

    public static String getOrgType(Context context) {
        return prefs(context).getString(KEY_ORG_TYPE, "");
    }

    public static void setOrgType(Context context, String orgType) {
        putString(context, KEY_ORG_TYPE, orgType);
    }

    /** The user's rights ids as a JSON array, e.g. "[2,31,41]". */
    public static void setUserRights(Context context, String rightsJson) {
        putString(context, KEY_USER_RIGHTS, rightsJson);
    }

    /** The key the crypto channels' files are encrypted with; Helper derives the AES key from it. */
    public static String getEncryptionKey(Context context) {
        return prefs(context).getString(KEY_ENCRYPTION_KEY, "");
    }

    public static void setEncryptionKey(Context context, String key) {
        putString(context, KEY_ENCRYPTION_KEY, key);
    }

    public static String getLogoUrl(Context context) {
        return prefs(context).getString(KEY_LOGO_URL, "");
    }

    public static void setLogoUrl(Context context, String url) {
        putString(context, KEY_LOGO_URL, url);
    }

    /** Made once per installation and kept across logouts. */
    public static String getDeviceId(Context context) {
        // The id is created lazily: the first call stores a random UUID string, and every later
        // call returns that same string. If the key is ever removed, the next call makes and
        // stores a new id.
        String deviceId = prefs(context).getString(KEY_DEVICE_ID, "");
        if (deviceId.isEmpty()) {
            deviceId = UUID.randomUUID().toString();
            putString(context, KEY_DEVICE_ID, deviceId);
        }
        return deviceId;
    }

    /** Logout: everything goes except the device id and the language. */
    public void clearSession() {
        // Both values are read before the clear wipes them. getDeviceId may create the id right
        // here if none existed yet, so an id exists after logout even if it was never requested
        // before.
        String deviceId = getDeviceId(context);
        String language = getLanguage(context);
        // SharedPreferences.Editor performs clear before the puts in the same editor, whatever the
        // call order, so the two kept values survive. A language of "" is stored as "" and still
        // reads as never chosen.
        prefs(context).edit().clear().putString(KEY_DEVICE_ID, deviceId).putString(KEY_LANGUAGE, language).apply();
    }

    // Rights

    private boolean hasRight(int rightId) {
        // The stored JSON is parsed on every check. Nothing stored means "[]", an empty array,
        // which gives false. For example, "[2,31,41]" with rightId 31 matches at i = 1 and returns
        // true, while rightId 33 runs through all three entries and returns false.
        try {
            JSONArray rights = new JSONArray(prefs(context).getString(KEY_USER_RIGHTS, "[]"));
            for (int i = 0; i < rights.length(); i++) {
                // optInt gives 0 for an entry that is not a number and turns numeric strings into
                // ints, so "33" counts as 33. None of the rights ids above is 0, so an odd entry
                // never grants a right.
                if (rights.optInt(i) == rightId) return true;
            }
        } catch (Exception e) {
            // unreadable rights grant nothing
        }
        return false;
    }

    public boolean canCreateChannel() {
        return hasRight(RIGHT_CREATE_CHANNEL);
    }

    public boolean canEditChannel() {
        return hasRight(RIGHT_EDIT_CHANNEL);
    }

    public boolean canDeleteChannel() {
        return hasRight(RIGHT_DELETE_CHANNEL);
    }

    /** Deleting media. */
    public boolean hasDeletePermission() {
        return hasRight(RIGHT_DELETE_MEDIA);
    }

    public boolean canCreateUser() {
        return hasRight(RIGHT_CREATE_USER);
    }

    public boolean canEditUser() {
        return hasRight(RIGHT_EDIT_USER);
    }

    public boolean canDeleteUser() {
        return hasRight(RIGHT_DELETE_USER);
    }

    public boolean canManageUsers() {
        return hasRight(RIGHT_MANAGE_USERS);
    }

    /** Assigning users to a channel. */
    public boolean canAssignUsers() {
        return hasRight(RIGHT_ASSIGN_USERS);
    }

    public boolean isLikeDisabled() {
        // Reads false until something stores the key, so likes count as enabled by default.
        return prefs(context).getBoolean(KEY_LIKE_DISABLED, false);
    }

    // Theme and language

    public static String getThemeColor(Context context) {
        return prefs(context).getString(KEY_THEME_COLOR, DEFAULT_THEME_COLOR);
    }

    public static void setThemeColor(Context context, String color) {
        putString(context, KEY_THEME_COLOR, color);
    }

    /** Text and icons on the theme colour, and highlights. */
    public static String getAccentColor(Context context) {
        return prefs(context).getString(KEY_ACCENT_COLOR, DEFAULT_ACCENT_COLOR);
    }

    public static void setAccentColor(Context context, String color) {
        putString(context, KEY_ACCENT_COLOR, color);
    }

    /** The organisation's own colours were stored. */
    public boolean isCustomTheme() {
        // This tests only whether the key exists. A stored colour equal to DEFAULT_THEME_COLOR
        // still counts as custom, and clearSession makes it false again.
        return prefs(context).contains(KEY_THEME_COLOR);
    }

    /** "en", "de", or "" when never chosen. */
    public static String getLanguage(Context context) {
        return prefs(context).getString(KEY_LANGUAGE, "");
    }

    public static void setLanguage(Context context, String language) {
        putString(context, KEY_LANGUAGE, language);
    }

    public int getLatestVersionCode() {
        // Returns 0 when no version code has been stored.
        return prefs(context).getInt(KEY_LATEST_VERSION_CODE, 0);
    }

    public void setLatestVersionCode(int versionCode) {
        putInt(context, KEY_LATEST_VERSION_CODE, versionCode);
    }

    public static long getLastUsedTime(Context context) {
        // Returns 0 until a time has been set.
        return prefs(context).getLong(KEY_LAST_USED_TIME, 0);
    }

    public static void setLastUsedTime(Context context, long time) {
        putLong(context, KEY_LAST_USED_TIME, time);
    }

    /** True until the channels screen has opened its FAB menu once. */
    public static boolean isShowFabMenu(Context context) {
        // Defaults to true, so the menu counts as not yet shown until something stores false.
        return prefs(context).getBoolean(KEY_SHOW_FAB_MENU, true);
    }

    public static void setShowFabMenu(Context context, boolean show) {
        putBoolean(context, KEY_SHOW_FAB_MENU, show);
    }

    // Plan and crypto state, as the server's plan answers give it

    public static String getAssociatedPlan(Context context) {
        return prefs(context).getString(KEY_ASSOCIATED_PLAN, "");
    }

    public static void setAssociatedPlan(Context context, String plan) {
        putString(context, KEY_ASSOCIATED_PLAN, plan);
    }

    public static boolean hasPlan(Context context) {
        // Any non-empty stored plan string counts as having a plan; its content is not checked.
        return !getAssociatedPlan(context).isEmpty();
    }

    public static boolean isPlanExpired(Context context) {
        // The stored flag is returned as saved and is not recomputed from any date.
        return prefs(context).getBoolean(KEY_PLAN_EXPIRED, false);
    }

    public static void setPlanExpired(Context context, boolean expired) {
        putBoolean(context, KEY_PLAN_EXPIRED, expired);
    }

    public static boolean isCryptoEnabled(Context context) {
        return prefs(context).getBoolean(KEY_CRYPTO_ENABLED, false);
    }

    public static void setCryptoEnabled(Context context, boolean enabled) {
        putBoolean(context, KEY_CRYPTO_ENABLED, enabled);
    }

    public static void setCryptoEnableFrom(Context context, String date) {
        putString(context, KEY_CRYPTO_ENABLE_FROM, date);
    }

    public static void setCryptoExpireDate(Context context, String date) {
        putString(context, KEY_CRYPTO_EXPIRE_DATE, date);
    }

    /** The last day of the crypto channels' trial; "" when there is none. */
    public static String getLastCryptoDate(Context context) {
        return prefs(context).getString(KEY_LAST_CRYPTO_DATE, "");
    }

    /** null removes the date. */
    public static void setLastCryptoDate(Context context, String date) {
        // Removing the key makes getLastCryptoDate return "" again, the same as when no date was
        // ever stored.
        if (date == null) prefs(context).edit().remove(KEY_LAST_CRYPTO_DATE).apply();
        else putString(context, KEY_LAST_CRYPTO_DATE, date);
    }

    public static boolean isCryptoExpired(Context context) {
        return prefs(context).getBoolean(KEY_CRYPTO_EXPIRED, false);
    }

    public static void setCryptoExpired(Context context, boolean expired) {
        putBoolean(context, KEY_CRYPTO_EXPIRED, expired);
    }

    public static boolean isCryptoLastDateExpired(Context context) {
        return prefs(context).getBoolean(KEY_CRYPTO_LAST_DATE_EXPIRED, false);
    }

    public static void setCryptoLastDateExpired(Context context, boolean expired) {
        putBoolean(context, KEY_CRYPTO_LAST_DATE_EXPIRED, expired);
    }

    /** The plan's limit for one file, in bytes; no limit until the server has named one. */
    public static long getMaxFileSize(Context context) {
        // Long.MAX_VALUE is the default, so before the server names a limit every file length is
        // at or below it.
        return prefs(context).getLong(KEY_FILE_SIZE, Long.MAX_VALUE);
    }

    public static void setFileSize(Context context, long size) {
        putLong(context, KEY_FILE_SIZE, size);
    }

    public static void setTotalFileSize(Context context, long size) {
        putLong(context, KEY_TOTAL_FILE_SIZE, size);
    }

    public static void setTotalSpaceUsed(Context context, long size) {
        putLong(context, KEY_TOTAL_SPACE_USED, size);
    }

    // Uploads from the gallery

    public static int getUploadMediaCount(Context context) {
        return prefs(context).getInt(KEY_UPLOAD_MEDIA_COUNT, 0);
    }

    public static void setUploadMediaCount(Context context, int count) {
        putInt(context, KEY_UPLOAD_MEDIA_COUNT, count);
    }

    public static void resetUploadCount(Context context) {
        // This has the same effect as setUploadMediaCount(context, 0).
        putInt(context, KEY_UPLOAD_MEDIA_COUNT, 0);
    }

    /** The queue of uploads not yet done, as Gson JSON; "" when there is none. */
    public static String getPendingUploadData(Context context) {
        // An empty string means the queue is empty or was never saved. clearSession also removes
        // the queue.
        return prefs(context).getString(KEY_PENDING_UPLOAD_DATA, "");
    }

    public static void setPendingUploadData(Context context, String json) {
        putString(context, KEY_PENDING_UPLOAD_DATA, json);
    }

    public static int getUploadReminderCount(Context context) {
        // Returns 0 until a count has been stored.
        return prefs(context).getInt(KEY_UPLOAD_REMINDER_COUNT, 0);
    }

    public static void setUploadReminderCount(Context context, int count) {
        putInt(context, KEY_UPLOAD_REMINDER_COUNT, count);
    }

    // Social media backup

    public static boolean isWhatsAppImagesBackup(Context context) {
        return prefs(context).getBoolean(KEY_WHATSAPP_IMAGES, false);
    }

    public static void setWhatsAppImagesBackup(Context context, boolean enabled) {
        putBoolean(context, KEY_WHATSAPP_IMAGES, enabled);
    }

    public static boolean isWhatsAppAudioBackup(Context context) {
        return prefs(context).getBoolean(KEY_WHATSAPP_AUDIO, false);
    }

    public static void setWhatsAppAudioBackup(Context context, boolean enabled) {
        putBoolean(context, KEY_WHATSAPP_AUDIO, enabled);
    }

    public static boolean isWhatsAppVideosBackup(Context context) {
        return prefs(context).getBoolean(KEY_WHATSAPP_VIDEOS, false);
    }

    public static void setWhatsAppVideosBackup(Context context, boolean enabled) {
        putBoolean(context, KEY_WHATSAPP_VIDEOS, enabled);
    }

    public static boolean isWhatsAppDocumentsBackup(Context context) {
        return prefs(context).getBoolean(KEY_WHATSAPP_DOCUMENTS, false);
    }

    public static void setWhatsAppDocumentsBackup(Context context, boolean enabled) {
        putBoolean(context, KEY_WHATSAPP_DOCUMENTS, enabled);
    }

    public static boolean isFacebookImagesBackup(Context context) {
        return prefs(context).getBoolean(KEY_FACEBOOK_IMAGES, false);
    }

    public static void setFacebookImagesBackup(Context context, boolean enabled) {
        putBoolean(context, KEY_FACEBOOK_IMAGES, enabled);
    }

    public static void setSocialMediaSettingsChanged(Context context, boolean changed) {
        putBoolean(context, KEY_SOCIAL_SETTINGS_CHANGED, changed);
    }

    /** The chosen value of the delete-from-phone list; "never" until chosen. */
    public static String getSocialMediaDeleteMediaFromPhone(Context context) {
        // The default is resolved from a string resource through the passed Context on each read
        // while nothing is stored. It therefore follows the app's current resources rather than a
        // fixed literal.
        return prefs(context).getString(KEY_SOCIAL_DELETE_FROM_PHONE, context.getString(R.string.delete_media_from_phone_option_value_never));
    }

    public static void setSocialMediaDeleteMediaFromPhone(Context context, String option) {
        putString(context, KEY_SOCIAL_DELETE_FROM_PHONE, option);
    }

    /** The chosen backup frequency value; daily until chosen. */
    public static String getSocialMediaBackUpToCloud(Context context) {
        // Same pattern as getSocialMediaDeleteMediaFromPhone: the daily value comes from a string
        // resource whenever no choice is stored.
        return prefs(context).getString(KEY_SOCIAL_BACKUP_TO_CLOUD, context.getString(R.string.back_up_to_smac_cloud_option_value_daily));
    }

    public static void setSocialMediaBackUpToCloud(Context context, String option) {
        putString(context, KEY_SOCIAL_BACKUP_TO_CLOUD, option);
    }

    public static boolean isWifiOnly(Context context) {
        // Returns false until set.
        return prefs(context).getBoolean(KEY_SOCIAL_WIFI_ONLY, false);
    }

    public static void setSocialMediaUploadWifiOnly(Context context, boolean wifiOnly) {
        putBoolean(context, KEY_SOCIAL_WIFI_ONLY, wifiOnly);
    }

    public static boolean isCompressImagesEnabled(Context context) {
        // Returns false until set.
        return prefs(context).getBoolean(KEY_SOCIAL_COMPRESS_IMAGES, false);
    }

    public static void setSocialMediaCompressImages(Context context, boolean compress) {
        putBoolean(context, KEY_SOCIAL_COMPRESS_IMAGES, compress);
    }

    /** Epoch milliseconds as a string, "" when no backup has run. */
    public static String getLastBackupTime(Context context) {
        // The time is stored as a string, not a long, so callers must parse it. An empty string
        // means no backup has run.
        return prefs(context).getString(KEY_LAST_BACKUP_TIME, "");
    }

    public static void setLastBackupTime(Context context, String time) {
        putString(context, KEY_LAST_BACKUP_TIME, time);
    }

    public static boolean isBackupPending(Context context) {
        // Returns false until set. clearSession resets it together with every other key.
        return prefs(context).getBoolean(KEY_BACKUP_PENDING, false);
    }

    public static void setBackupPending(Context context, boolean pending) {
        putBoolean(context, KEY_BACKUP_PENDING, pending);
    }
}
