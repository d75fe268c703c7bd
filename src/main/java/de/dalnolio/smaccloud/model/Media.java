/*
 * Converts files and folders between server JSON items, Media table rows and Parcels. parseMedia
 * builds fresh objects, each with a nested MediaVersion and an uploader User, and tags them with
 * the server's syncType. populateFromCursor refills an object from a row and rebuilds only a bare
 * version. insertIntoDatabase writes the columns that come from the server and leaves the local
 * download columns alone. The parcel form carries the download state but drops syncType, user and
 * version, and identity is the id alone, through equals and hashCode.
 */
package de.dalnolio.smaccloud.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import de.dalnolio.smaccloud.data.DataHelper;

/**
 * A file or folder of a channel, stored in the Media table and passed between screens as a
 * Parcelable. A downloaded file lives at filesDir/&lt;id&gt;.
 */
public class Media implements Parcelable {

    public int id;
    public int channelId;
    // -1 for an item at the top of its channel, else the id of its folder.
    public int parentId;
    public String name;
    // A MIME type such as "image/jpeg", or "folder".
    public String mimeType;
    public long size;
    public String url;
    public String thumbnailUrl;
    public String iconName;
    public int isCipher;
    public Date createdDate;
    public Date updatedDate;

    // Local download state (1 = yes), kept by updateMedia and never overwritten by a sync.
    public int isDownloaded;
    public int isDownloading;
    public int progress;
    // 1 when the downloaded bytes failed the hash check.
    public int isCorrupted;
    public int downloadQueued;

    // 1 adds, 2 updates, 3 deletes; set only on media parsed from a server answer.
    public int syncType;
    // The uploader and the current version; never null on parsed media.
    public User user;
    public MediaVersion version;

    public Media() {
    }

    /**
     * Adds one media per item of a server "Media" array; a null array adds nothing. Keys: Id,
     * ChannelId, ParentId (-1 when absent), Name, MimeType, Size, Url, ThumbnailUrl, IconName,
     * IsCipher (0/1), CurrentVersionId, CreatedDate and UpdatedDate (Helper.getDateFormat()),
     * SyncType, User (object) and Version (object, see MediaVersion.parseJson).
     */
    public static void parseMedia(JSONArray array, ArrayList<Media> mediaList) throws JSONException, ParseException {
        if (array == null) {
            return;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            Media media = new Media();
            media.id = object.optInt("Id");
            media.channelId = object.optInt("ChannelId");
            // ParentId defaults to -1 here rather than 0, so an item that lacks it is placed at
            // the top of its channel.
            media.parentId = object.optInt("ParentId", -1);
            media.name = DataHelper.optString(object, "Name");
            media.mimeType = DataHelper.optString(object, "MimeType");
            media.size = object.optLong("Size");
            media.url = DataHelper.optString(object, "Url");
            media.thumbnailUrl = DataHelper.optString(object, "ThumbnailUrl");
            media.iconName = DataHelper.optString(object, "IconName");
            media.isCipher = object.optInt("IsCipher");
            media.createdDate = DataHelper.parseDate(DataHelper.optString(object, "CreatedDate"));
            media.updatedDate = DataHelper.parseDate(DataHelper.optString(object, "UpdatedDate"));
            media.syncType = object.optInt("SyncType");
            media.user = User.nestedIn(object);
            // Without a Version object the version is only the current version's id.
            JSONObject version = object.optJSONObject("Version");
            media.version = new MediaVersion();
            // parseJson is always given an object. When Version is missing, an empty JSONObject is
            // passed, which yields id, mediaId and syncType 0 and an empty user with syncType -1.
            MediaVersion.parseJson(version != null ? version : new JSONObject(), media.version);
            // Example: an item {"Id":5,"CurrentVersionId":9} with no Version gets version id 9 and
            // syncType -1, mediaId 5 from the next step, and parentId -1.
            if (version == null) {
                media.version.id = object.optInt("CurrentVersionId");
                media.version.syncType = -1;
            }
            // This is set last so it overrides any MediaId the Version object carried; the version
            // always points at the media it was parsed with.
            media.version.mediaId = media.id;
            mediaList.add(media);
        }
    }

    /**
     * Fills the media from the cursor's current row. With a null cursor only id is set, to -1,
     * which callers read as "not on this device".
     */
    public static void populateFromCursor(Cursor cursor, Media media) throws ParseException {
        if (cursor == null) {
            // Every other field keeps what the object held before, so pass a fresh Media when the
            // cursor may be null.
            media.id = -1;
            return;
        }
        media.id = cursor.getInt(cursor.getColumnIndexOrThrow("Id"));
        media.channelId = cursor.getInt(cursor.getColumnIndexOrThrow("ChannelId"));
        media.parentId = cursor.getInt(cursor.getColumnIndexOrThrow("ParentId"));
        media.name = cursor.getString(cursor.getColumnIndexOrThrow("Name"));
        media.mimeType = cursor.getString(cursor.getColumnIndexOrThrow("MimeType"));
        media.size = cursor.getLong(cursor.getColumnIndexOrThrow("Size"));
        media.url = cursor.getString(cursor.getColumnIndexOrThrow("Url"));
        media.thumbnailUrl = cursor.getString(cursor.getColumnIndexOrThrow("ThumbnailUrl"));
        media.isCipher = cursor.getInt(cursor.getColumnIndexOrThrow("IsCipher"));
        media.createdDate = DataHelper.parseDate(cursor.getString(cursor.getColumnIndexOrThrow("CreatedDate")));
        media.updatedDate = DataHelper.parseDate(cursor.getString(cursor.getColumnIndexOrThrow("UpdatedDate")));
        media.isDownloaded = cursor.getInt(cursor.getColumnIndexOrThrow("IsDownloaded"));
        media.isDownloading = cursor.getInt(cursor.getColumnIndexOrThrow("IsDownloading"));
        media.progress = cursor.getInt(cursor.getColumnIndexOrThrow("Progress"));
        media.isCorrupted = cursor.getInt(cursor.getColumnIndexOrThrow("IsCorrupted"));
        media.downloadQueued = cursor.getInt(cursor.getColumnIndexOrThrow("DownloadQueued"));
        // The rebuilt version holds only its id and the media's id; its syncType stays 0 and its
        // user null. The media's own iconName, user and syncType are not read here and keep their
        // previous values.
        media.version = new MediaVersion();
        media.version.id = cursor.getInt(cursor.getColumnIndexOrThrow("VersionId"));
        media.version.mediaId = media.id;
    }

    /**
     * Stores the server's fields of the media. A stored media keeps its download state.
     */
    public void insertIntoDatabase(Context context) {
        ContentValues values = new ContentValues();
        values.put("Id", id);
        values.put("ChannelId", channelId);
        values.put("ParentId", parentId);
        values.put("Name", name);
        values.put("MimeType", mimeType);
        values.put("Size", size);
        values.put("Url", url);
        values.put("ThumbnailUrl", thumbnailUrl);
        values.put("IsCipher", isCipher);
        // A media built with the no-argument constructor has no version and stores VersionId 0;
        // media from parseMedia always have one.
        values.put("VersionId", version != null ? version.id : 0);
        values.put("CreatedDate", DataHelper.formatDate(createdDate));
        values.put("UpdatedDate", DataHelper.formatDate(updatedDate));
        // IconName and syncType are not among the values either, so they are never written to the
        // table.
        DataHelper.saveRow(context, "Media", values, "Id = ?", String.valueOf(id));
    }

    /**
     * Same as insertIntoDatabase: an update for media this device has not stored yet adds it.
     */
    public void updateInDatabase(Context context) {
        insertIntoDatabase(context);
    }

    public void deleteFromDatabase(Context context) {
        // Only the Media row with this id is removed; child items, MediaVersion rows and a
        // downloaded file at filesDir/<id> are left alone by this call.
        DataHelper.deleteRows(context, "Media", "Id = ?", String.valueOf(id));
    }

    /**
     * Media are equal when their ids are, so a copy loaded again is found in a list.
     */
    @Override
    public boolean equals(Object other) {
        // Only id is compared, so an old and a new copy of the same media are equal even when
        // their names or download state differ.
        return other instanceof Media && ((Media) other).id == id;
    }

    @Override
    public int hashCode() {
        // This matches equals because equal ids give equal hashes; for example, media 42 hashes to
        // 42.
        return id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * syncType, user and version are not parcelled. The write order must match the read order
     * below; -1 marks a missing date.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(id);
        parcel.writeInt(channelId);
        parcel.writeInt(parentId);
        parcel.writeString(name);
        parcel.writeString(mimeType);
        parcel.writeLong(size);
        parcel.writeString(url);
        parcel.writeString(thumbnailUrl);
        parcel.writeString(iconName);
        parcel.writeInt(isCipher);
        parcel.writeLong(createdDate != null ? createdDate.getTime() : -1);
        parcel.writeLong(updatedDate != null ? updatedDate.getTime() : -1);
        // The local download state is parcelled, unlike in insertIntoDatabase, so the receiving
        // screen sees the progress and flags the sender had.
        parcel.writeInt(isDownloaded);
        parcel.writeInt(isDownloading);
        parcel.writeInt(progress);
        parcel.writeInt(isCorrupted);
        parcel.writeInt(downloadQueued);
    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them; adding a field on one side
     * only would shift every later value.
     */
    protected Media(Parcel parcel) {
        id = parcel.readInt();
        channelId = parcel.readInt();
        parentId = parcel.readInt();
        name = parcel.readString();
        mimeType = parcel.readString();
        size = parcel.readLong();
        url = parcel.readString();
        thumbnailUrl = parcel.readString();
        iconName = parcel.readString();
        isCipher = parcel.readInt();
        long created = parcel.readLong();
        createdDate = created == -1 ? null : new Date(created);
        long updated = parcel.readLong();
        updatedDate = updated == -1 ? null : new Date(updated);
        isDownloaded = parcel.readInt();
        isDownloading = parcel.readInt();
        progress = parcel.readInt();
        isCorrupted = parcel.readInt();
        downloadQueued = parcel.readInt();
    }

    /**
     * Android looks up this static CREATOR field by name to rebuild media from a Parcel.
     */
    public static final Creator<Media> CREATOR = new Creator<Media>() {
        @Override
        public Media createFromParcel(Parcel parcel) {
            return new Media(parcel);
        }

        @Override
        public Media[] newArray(int size) {
            return new Media[size];
        }
    };
}
