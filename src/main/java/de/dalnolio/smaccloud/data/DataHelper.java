/*
 * Keeps one SQLite database ready for the whole app and wraps the reads and writes the rest of the
 * code needs. Every access goes through open(), which runs the table statements and the text fill
 * once per database object, so callers never prepare the database themselves. Reads use query() or
 * the queryInt/queryString helpers, which close their cursors and give a default when no row comes
 * back. List loaders turn rows into models through each model's populateFromCursor. Writes either
 * save whole rows through saveRow (update, else insert) or touch only chosen columns, as
 * updateMedia does for the download state.
 */
package de.dalnolio.smaccloud.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;

import de.dalnolio.smaccloud.R;
import de.dalnolio.smaccloud.base.Helper;
import de.dalnolio.smaccloud.model.Announcement;
import de.dalnolio.smaccloud.model.Channel;
import de.dalnolio.smaccloud.model.Media;
import de.dalnolio.smaccloud.model.MediaAllDownload;
import de.dalnolio.smaccloud.model.RecentItem;
import de.dalnolio.smaccloud.model.User;

/**
 * The app's local store in Common.sqlite: the schema, the queries of the screens and services,
 * and the row helpers the models save themselves with. CommonDatabaseHelper creates the two
 * message tables; the data tables below are created on the first open of each database.
 * Dates are stored as text in Helper.getDateFormat(). List loaders clear the list, then fill it.
 */
public class DataHelper {

    /**
     * Every statement uses IF NOT EXISTS, so running the whole list again on a database that
     * already has the tables leaves their rows alone.
     */
    private static final String[] DATA_TABLES = {
            "CREATE TABLE IF NOT EXISTS Channel (Id INTEGER PRIMARY KEY, Name TEXT, ImageUrl TEXT, ThumbnailUrl TEXT, IsCipher INTEGER DEFAULT 0, CreatedOn TEXT)",
            // The first twelve columns come from the server; the last five are the local download
            // state, which only updateMedia writes.
            "CREATE TABLE IF NOT EXISTS Media (Id INTEGER PRIMARY KEY, ChannelId INTEGER, ParentId INTEGER DEFAULT -1, Name TEXT, MimeType TEXT, Size INTEGER DEFAULT 0, Url TEXT, ThumbnailUrl TEXT, IsCipher INTEGER DEFAULT 0, VersionId INTEGER DEFAULT 0, CreatedDate TEXT, UpdatedDate TEXT,"
                    + " IsDownloaded INTEGER DEFAULT 0, IsDownloading INTEGER DEFAULT 0, Progress INTEGER DEFAULT 0, IsCorrupted INTEGER DEFAULT 0, DownloadQueued INTEGER DEFAULT 0)",
            "CREATE TABLE IF NOT EXISTS MediaVersion (Id INTEGER PRIMARY KEY, MediaId INTEGER, UserId INTEGER)",
            "CREATE TABLE IF NOT EXISTS User (Id INTEGER PRIMARY KEY, Name TEXT, Email TEXT, MobileNumber TEXT, Address TEXT, CompanyName TEXT, Organization TEXT, Designation TEXT, DisplayPicture TEXT, RoleId INTEGER DEFAULT 0, RoleName TEXT)",
            "CREATE TABLE IF NOT EXISTS ChannelUser (ChannelId INTEGER, UserId INTEGER, PRIMARY KEY (ChannelId, UserId))",
            "CREATE TABLE IF NOT EXISTS ChannelFiles (ChannelId INTEGER, MediaId INTEGER, PRIMARY KEY (ChannelId, MediaId))",
            // Column names as RecentItem.populateFromCursor reads them.
            "CREATE TABLE IF NOT EXISTS RecentItem (Id INTEGER PRIMARY KEY, Visit INTEGER DEFAULT 0, VisitTimeStamp TEXT, UserId INTEGER, InsertDate TEXT, UpdateDate TEXT, DeleteDate TEXT)",
            "CREATE TABLE IF NOT EXISTS UserLike (MediaId INTEGER, UserId INTEGER, Id INTEGER DEFAULT 0, IsLiked INTEGER DEFAULT 0, InsertDate TEXT, PRIMARY KEY (MediaId, UserId))",
            // Likes and comments with Id 0 were made offline and wait for the next sync.
            "CREATE TABLE IF NOT EXISTS UserComment (LocalId INTEGER PRIMARY KEY AUTOINCREMENT, Id INTEGER DEFAULT 0, MediaId INTEGER, UserId INTEGER, Comment TEXT, InsertDate TEXT)",
            "CREATE TABLE IF NOT EXISTS Announcement (Id INTEGER PRIMARY KEY AUTOINCREMENT, Type TEXT, AssociatedId INTEGER, UserId INTEGER, Value TEXT, IsRead INTEGER DEFAULT 0)",
            "CREATE TABLE IF NOT EXISTS UserPreference (UserId INTEGER PRIMARY KEY, CcEmails TEXT, BccEmails TEXT)",
            // Files already uploaded that are to be deleted from the phone once old enough.
            "CREATE TABLE IF NOT EXISTS LocalMedia (Id INTEGER PRIMARY KEY AUTOINCREMENT, Path TEXT, Time INTEGER)"
    };

    /**
     * The database object open() last prepared. It is compared by identity, so any other object
     * that openWritable returns gets the table statements and the text fill again.
     */
    private static SQLiteDatabase preparedDatabase;

    /**
     * Error messages by status code and language.
     */
    public static String createErrorMessageTableSql() {
        // The key on (Code, Language) is what lets fillCommonTexts use INSERT OR REPLACE, keeping
        // one message per code and language.
        return "CREATE TABLE IF NOT EXISTS ErrorMessage (Code TEXT, Language TEXT, Message TEXT, PRIMARY KEY (Code, Language))";
    }

    /**
     * Localised texts and lists: one row per text, grouped by type and language, in row order.
     */
    public static String createLocalizedTextTableSql() {
        // There is no key here, so the same text can be stored twice; fillCommonTexts avoids that
        // by running only while ErrorMessage is empty.
        return "CREATE TABLE IF NOT EXISTS LocalizedText (Type TEXT, Language TEXT, Code TEXT, Text TEXT)";
    }

    /**
     * Synchronized so that two threads opening at once cannot both run the preparation; saveRow
     * holds the same class lock.
     */
    private static synchronized SQLiteDatabase open(Context context) {
        SQLiteDatabase db = CommonDatabaseHelper.openWritable(context);
        if (db != preparedDatabase) {
            for (String sql : DATA_TABLES) {
                db.execSQL(sql);
            }
            fillCommonTexts(context, db);
            preparedDatabase = db;
        }
        return db;
    }

    /**
     * The caller owns the returned cursor and must close it, as every reader in this class does in
     * a finally block.
     */
    public static Cursor query(Context context, String sql, String... args) {
        return open(context).rawQuery(sql, args);
    }

    /**
     * Updates the rows that match where, or inserts values when none does.
     */
    public static synchronized void saveRow(Context context, String table, ContentValues values, String where, String... whereArgs) {
        SQLiteDatabase db = open(context);
        // update returns the number of matched rows, and only 0 leads to the insert. The inserted
        // row holds only the columns in values, so a column named in where but missing from values
        // stays unset on it.
        if (db.update(table, values, where, whereArgs) == 0) {
            db.insert(table, null, values);
        }
    }

    public static void deleteRows(Context context, String table, String where, String... whereArgs) {
        open(context).delete(table, where, whereArgs);
    }

    private static int queryInt(Context context, int fallback, String sql, String... args) {
        Cursor cursor = query(context, sql, args);
        try {
            // The fallback covers both no row and a NULL first column. For example,
            // getParentFolderId gives -1 both for an unknown id and for a top-level item whose
            // ParentId is -1.
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getInt(0) : fallback;
        } finally {
            cursor.close();
        }
    }

    private static String queryString(Context context, String sql, String... args) {
        Cursor cursor = query(context, sql, args);
        try {
            // Gives null when there is no row; a stored NULL also comes back as null from
            // getString.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * The value of key, or null when the key is absent or JSON null (optString gives "null").
     */
    public static String optString(JSONObject object, String key) {
        return object.isNull(key) ? null : object.optString(key);
    }

    public static Date parseDate(String text) throws ParseException {
        // Null and empty text both give null rather than a ParseException, so missing dates stay
        // null on the models.
        return text == null || text.isEmpty() ? null : Helper.getDateFormat().parse(text);
    }

    public static String formatDate(Date date) {
        return date == null ? null : Helper.getDateFormat().format(date);
    }

    // Messages, shipped in res/raw/common_texts.json. A code without a stored text gives "", and
    // the callers then show the server's own Message.

    /**
     * Fills the two message tables when they are empty: the texts of the server's status codes by
     * language (as error messages and as status texts) and the localised lists.
     */
    private static void fillCommonTexts(Context context, SQLiteDatabase db) {
        // A non-empty ErrorMessage table means the fill already ran, so it is done once per
        // install. If it fails part way, the rows already written stay, and later opens see a
        // non-empty table and skip it.
        if (DatabaseUtils.queryNumEntries(db, "ErrorMessage") > 0) return;
        try (InputStream in = context.getResources().openRawResource(R.raw.common_texts)) {
            JSONObject texts = new JSONObject(IOUtils.toString(in, "UTF-8"));
            JSONObject messages = texts.getJSONObject("ErrorMessage");
            for (Iterator<String> languages = messages.keys(); languages.hasNext(); ) {
                String language = languages.next();
                JSONObject byCode = messages.getJSONObject(language);
                for (Iterator<String> codes = byCode.keys(); codes.hasNext(); ) {
                    String code = codes.next();
                    // Each status text is stored twice: once by code for getErrorMessage, and once
                    // as a status-message LocalizedText row for getLocalizedText.
                    db.execSQL("INSERT OR REPLACE INTO ErrorMessage (Code, Language, Message) VALUES (?, ?, ?)", new Object[]{code, language, byCode.getString(code)});
                    db.execSQL("INSERT INTO LocalizedText (Type, Language, Code, Text) VALUES (?, ?, ?, ?)", new Object[]{Helper.TYPE_STATUS_MESSAGE, language, code, byCode.getString(code)});
                }
            }
            JSONObject reasons = texts.getJSONObject(Helper.TYPE_DELETE_REASON);
            for (Iterator<String> languages = reasons.keys(); languages.hasNext(); ) {
                String language = languages.next();
                JSONArray list = reasons.getJSONArray(language);
                for (int i = 0; i < list.length(); i++) {
                    // Reason codes are 1-based positions in the JSON array: the element at index 0
                    // is stored under code "1", index 1 under "2", and so on.
                    db.execSQL("INSERT INTO LocalizedText (Type, Language, Code, Text) VALUES (?, ?, ?, ?)", new Object[]{Helper.TYPE_DELETE_REASON, language, String.valueOf(i + 1), list.getString(i)});
                }
            }
        } catch (Exception e) {
            Helper.logException(e);
        }
    }

    public static String getErrorMessage(Context context, String code, String language) {
        // String.valueOf binds a null language as the text "null" instead of a null argument; that
        // matches no row, and the method then returns "".
        String message = queryString(context, "SELECT Message FROM ErrorMessage WHERE Code = ? AND Language = ?", code, String.valueOf(language));
        return message != null ? message : "";
    }

    /** The text of the code in the app's language, else in another one. */
    public static String getLocalizedText(Context context, String code, String type) {
        // Language = ? gives 1 for the app's language and 0 for any other, so DESC puts that
        // language first. With "de" as the app language and rows in "en" and "de", the "de" text
        // is returned.
        String text = queryString(context, "SELECT Text FROM LocalizedText WHERE Code = ? AND Type = ? ORDER BY Language = ? DESC", code, String.valueOf(type), Helper.languageCode);
        return text != null ? text : "";
    }

    public static ArrayList<String> getLocalizedList(Context context, String language, String type) {
        ArrayList<String> texts = new ArrayList<>();
        // rowid follows insert order, so the list comes back in the JSON array's order, matching
        // codes 1, 2, 3 from fillCommonTexts.
        Cursor cursor = query(context, "SELECT Text FROM LocalizedText WHERE Language = ? AND Type = ? ORDER BY rowid", language, String.valueOf(type));
        try {
            while (cursor.moveToNext()) {
                texts.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return texts;
    }

    // Channels

    public static void getChannels(Context context, ArrayList<Channel> channels) throws ParseException {
        channels.clear();
        // COLLATE NOCASE sorts "alpha" and "Beta" by letter, not by putting upper case first.
        Cursor cursor = query(context, "SELECT * FROM Channel ORDER BY Name COLLATE NOCASE");
        try {
            while (cursor.moveToNext()) {
                Channel channel = new Channel();
                Channel.populateFromCursor(cursor, channel);
                channels.add(channel);
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Fills the channel with the stored row of its id; an unknown id leaves it as it is.
     */
    public static void loadChannel(Context context, Channel channel) throws ParseException {
        // Only the first row is read; Id is the primary key, so there is at most one.
        Cursor cursor = query(context, "SELECT * FROM Channel WHERE Id = ?", String.valueOf(channel.id));
        try {
            if (cursor.moveToFirst()) {
                Channel.populateFromCursor(cursor, channel);
            }
        } finally {
            cursor.close();
        }
    }

    public static ArrayList<String> getChannelNames(Context context) {
        ArrayList<String> names = new ArrayList<>();
        Cursor cursor = query(context, "SELECT Name FROM Channel ORDER BY Name COLLATE NOCASE");
        try {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return names;
    }

    /**
     * The channel of a media item or folder, at any depth; -1 when the media is unknown.
     */
    public static int getChannelIdOfMedia(Context context, int mediaId) {
        // Every Media row stores its ChannelId directly, so one lookup answers for items at any
        // folder depth.
        return queryInt(context, -1, "SELECT ChannelId FROM Media WHERE Id = ?", String.valueOf(mediaId));
    }

    public static boolean isCipherChannel(Context context, int channelId) {
        // An unknown channel gives the fallback 0 and so counts as not cipher.
        return queryInt(context, 0, "SELECT IsCipher FROM Channel WHERE Id = ?", String.valueOf(channelId)) == 1;
    }

    /**
     * The id of the channel with this name, or -1.
     */
    public static int getFolderId(Context context, String channelName) {
        // The name must match exactly, case included. If several channels share the name, the
        // first row the query returns is taken.
        return queryInt(context, -1, "SELECT Id FROM Channel WHERE Name = ?", channelName);
    }

    /**
     * The id of the folder with this name at the top of the channel, or -1.
     */
    public static int getSubFolderId(Context context, int channelId, String folderName) {
        // Only top-level folders are searched, because ParentId = -1 is required; a folder of that
        // name deeper in the channel is not found.
        return queryInt(context, -1, "SELECT Id FROM Media WHERE ChannelId = ? AND ParentId = -1 AND Name = ? AND MimeType = ?",
                String.valueOf(channelId), folderName, "folder");
    }

    /**
     * The number of files in the channel, folders not counted.
     */
    public static int getMediaCount(Context context, int channelId) {
        // Rows whose MimeType is NULL are not counted either, because a comparison with NULL is
        // never true in SQL.
        return queryInt(context, 0, "SELECT COUNT(*) FROM Media WHERE ChannelId = ? AND MimeType <> ?", String.valueOf(channelId), "folder");
    }

    // Media

    private static void loadMediaRows(Context context, ArrayList<Media> mediaList, String sql, String... args) throws ParseException {
        // The list is cleared before the query runs, so a ParseException part way leaves only the
        // rows read before the failure.
        mediaList.clear();
        Cursor cursor = query(context, sql, args);
        try {
            while (cursor.moveToNext()) {
                Media media = new Media();
                Media.populateFromCursor(cursor, media);
                mediaList.add(media);
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Fills the media with the stored row of its id; an unknown id sets id to -1.
     */
    public static void loadMedia(Context context, Media media) throws ParseException {
        Cursor cursor = query(context, "SELECT * FROM Media WHERE Id = ?", String.valueOf(media.id));
        try {
            // A missing row passes null instead of the cursor, and populateFromCursor handles that
            // case itself.
            Media.populateFromCursor(cursor.moveToFirst() ? cursor : null, media);
        } finally {
            cursor.close();
        }
    }

    public static void getAllMedia(Context context, ArrayList<Media> mediaList) throws ParseException {
        loadMediaRows(context, mediaList, "SELECT * FROM Media");
    }

    /**
     * The files and folders at the top of the channel.
     */
    public static void getChannelMedia(Context context, int channelId, ArrayList<Media> mediaList) throws ParseException {
        // ParentId -1 marks an item at the top of a channel, which is why this query and the
        // folder lookups test for it.
        loadMediaRows(context, mediaList, "SELECT * FROM Media WHERE ChannelId = ? AND ParentId = -1", String.valueOf(channelId));
    }

    /**
     * The files and folders directly inside the folder.
     */
    public static void loadMediaList(Context context, int parentId, ArrayList<Media> mediaList) throws ParseException {
        // This does not filter by channel. Parent -1 therefore returns the top level of every
        // channel, and MediaFragment removes the other channels' rows.
        loadMediaRows(context, mediaList, "SELECT * FROM Media WHERE ParentId = ?", String.valueOf(parentId));
    }

    /**
     * Stores the media's local download state; the server's fields stay as they are.
     */
    public static void updateMedia(Context context, Media media) {
        // Only the five local download columns are written, and only through update, so a media id
        // with no stored row is not added.
        ContentValues values = new ContentValues();
        values.put("IsDownloaded", media.isDownloaded);
        values.put("IsDownloading", media.isDownloading);
        values.put("Progress", media.progress);
        values.put("IsCorrupted", media.isCorrupted);
        values.put("DownloadQueued", media.downloadQueued);
        open(context).update("Media", values, "Id = ?", new String[]{String.valueOf(media.id)});
    }

    public static boolean mediaExists(Context context, int mediaId) {
        return queryInt(context, 0, "SELECT COUNT(*) FROM Media WHERE Id = ?", String.valueOf(mediaId)) > 0;
    }

    /**
     * The folder holding the media; -1 at the top of a channel or for an unknown media.
     */
    public static int getParentFolderId(Context context, int mediaId) {
        return queryInt(context, -1, "SELECT ParentId FROM Media WHERE Id = ?", String.valueOf(mediaId));
    }

    /**
     * Downloads that failed the hash check. The dates were written by this class, so a
     * ParseException is only logged.
     */
    public static void getInfectedDownloads(Context context, ArrayList<Media> mediaList) {
        try {
            // The caught ParseException leaves the list holding whatever rows were read before the
            // failure.
            loadMediaRows(context, mediaList, "SELECT * FROM Media WHERE IsCorrupted = 1");
        } catch (ParseException e) {
            Helper.logException(e);
        }
    }

    public static int getInfectedDownloadCount(Context context) {
        return queryInt(context, 0, "SELECT COUNT(*) FROM Media WHERE IsCorrupted = 1");
    }

    /**
     * Media still queued or downloading, as download-all items.
     */
    public static void loadDownloadList(Context context, ArrayList<MediaAllDownload> downloads) {
        downloads.clear();
        // downloadStatus takes the IsDownloading value, so a queued item that is not running yet
        // gets 0 and a running one gets 1.
        Cursor cursor = query(context, "SELECT Id, ChannelId, VersionId, IsDownloading FROM Media WHERE IsDownloading = 1 OR DownloadQueued = 1");
        try {
            while (cursor.moveToNext()) {
                MediaAllDownload download = new MediaAllDownload();
                download.mediaId = cursor.getInt(0);
                download.channelId = cursor.getInt(1);
                download.versionId = cursor.getInt(2);
                download.downloadStatus = cursor.getInt(3);
                downloads.add(download);
            }
        } finally {
            cursor.close();
        }
    }

    // Users. User rows hold no dates; getUsers declares ParseException like the other list
    // loaders.

    public static void getUsers(Context context, ArrayList<User> users) throws ParseException {
        // Sorted by name ignoring case, like the channel list.
        users.clear();
        Cursor cursor = query(context, "SELECT * FROM User ORDER BY Name COLLATE NOCASE");
        try {
            while (cursor.moveToNext()) {
                User user = new User();
                User.populateFromCursor(cursor, user);
                users.add(user);
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Fills the user with the stored row of its id; an unknown id leaves it as it is.
     */
    public static void loadUser(Context context, User user) {
        // Only the first row is read; Id is the primary key.
        Cursor cursor = query(context, "SELECT * FROM User WHERE Id = ?", String.valueOf(user.id));
        try {
            if (cursor.moveToFirst()) {
                User.populateFromCursor(cursor, user);
            }
        } finally {
            cursor.close();
        }
    }

    public static boolean isMediaLiked(Context context, int mediaId, int userId) {
        // With no UserLike row the fallback 0 applies, so the media counts as not liked.
        return queryInt(context, 0, "SELECT IsLiked FROM UserLike WHERE MediaId = ? AND UserId = ?", String.valueOf(mediaId), String.valueOf(userId)) == 1;
    }

    // Recent and most visited media; items whose media is gone are left out.

    private static void loadRecentItems(Context context, ArrayList<RecentItem> items, String order) throws ParseException {
        items.clear();
        // RecentItem.Id holds the media id, so the subquery drops items whose media row was
        // deleted. order is added to the SQL as text and comes only from the two constants below.
        Cursor cursor = query(context, "SELECT * FROM RecentItem WHERE Id IN (SELECT Id FROM Media) ORDER BY " + order);
        try {
            while (cursor.moveToNext()) {
                RecentItem item = new RecentItem();
                RecentItem.populateFromCursor(cursor, item);
                items.add(item);
            }
        } finally {
            cursor.close();
        }
    }

    public static void getRecentItems(Context context, ArrayList<RecentItem> items) throws ParseException {
        // VisitTimeStamp is stored as text, and the cast makes the sort numeric. As text "999"
        // would sort above "1000"; as integers it sorts below.
        loadRecentItems(context, items, "CAST(VisitTimeStamp AS INTEGER) DESC");
    }

    public static void getMostVisitedItems(Context context, ArrayList<RecentItem> items) throws ParseException {
        loadRecentItems(context, items, "Visit DESC");
    }

    /**
     * Counts a visit of the media by the user and stamps it now (epoch milliseconds).
     */
    public static void saveVisit(Context context, int mediaId, int userId) {
        SQLiteDatabase db = open(context);
        db.execSQL("INSERT OR IGNORE INTO RecentItem (Id, UserId) VALUES (?, ?)", new Object[]{mediaId, userId});
        // The insert runs only on the first visit and leaves Visit at its default 0, so the update
        // then makes it 1. Later visits skip the insert and add 1. Because Id is the key, all
        // users share one row per media, and UserId stays as the first visitor's.
        db.execSQL("UPDATE RecentItem SET Visit = Visit + 1, VisitTimeStamp = ? WHERE Id = ?", new Object[]{String.valueOf(System.currentTimeMillis()), mediaId});
    }

    // Announcements

    /**
     * Stores the announcement; a new one (id 0, from a push) is added.
     */
    public static void updateAnnouncement(Context context, Announcement announcement) {
        ContentValues values = new ContentValues();
        values.put("Type", announcement.type);
        values.put("AssociatedId", announcement.associatedId);
        values.put("UserId", announcement.userId);
        values.put("Value", announcement.value);
        values.put("IsRead", announcement.read ? 1 : 0);
        // New announcements have id 0, which matches no AUTOINCREMENT row, so saveRow inserts
        // them. Since values carries no Id, the inserted row gets the next AUTOINCREMENT id,
        // including when a non-zero id matches no stored row.
        saveRow(context, "Announcement", values, "Id = ?", String.valueOf(announcement.id));
    }

    public static int getUnreadNotificationCount(Context context) {
        return queryInt(context, 0, "SELECT COUNT(*) FROM Announcement WHERE IsRead = 0");
    }

    /**
     * Likes and comments made offline, which have no server id yet.
     */
    public static int getPendingSyncCount(Context context) {
        // The two counts are added in one query. For example, two unsynced likes and one unsynced
        // comment give 3.
        return queryInt(context, 0, "SELECT (SELECT COUNT(*) FROM UserLike WHERE Id = 0) + (SELECT COUNT(*) FROM UserComment WHERE Id = 0)");
    }

    // Uploaded files awaiting deletion from the phone

    public static void markMediaDeleted(Context context, String path, long time) {
        ContentValues values = new ContentValues();
        values.put("Path", path);
        values.put("Time", time);
        // The path is always inserted, so the same path can be stored more than once, each row
        // with its own Id. Time is stored as the caller passes it.
        open(context).insert("LocalMedia", null, values);
    }

    public static LinkedHashMap<Integer, String> getLocalMediaPaths(Context context) {
        LinkedHashMap<Integer, String> paths = new LinkedHashMap<>();
        // ORDER BY Id together with LinkedHashMap keeps the order in which the paths were stored,
        // oldest first.
        Cursor cursor = query(context, "SELECT Id, Path FROM LocalMedia ORDER BY Id");
        try {
            while (cursor.moveToNext()) {
                paths.put(cursor.getInt(0), cursor.getString(1));
            }
        } finally {
            cursor.close();
        }
        return paths;
    }

    public static void removeLocalMedia(Context context, Integer id) {
        // String.valueOf turns a null id into "null", which matches no row, so nothing is deleted.
        deleteRows(context, "LocalMedia", "Id = ?", String.valueOf(id));
    }
}
