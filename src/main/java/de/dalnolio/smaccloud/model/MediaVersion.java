/*
 * Holds one version of a media file. parseJson fills it from the object nested in a media item,
 * and insertIntoDatabase and deleteFromDatabase write the MediaVersion table through DataHelper,
 * keyed by id alone.
 */
package de.dalnolio.smaccloud.model;

import android.content.ContentValues;
import android.content.Context;

import org.json.JSONObject;

import de.dalnolio.smaccloud.data.DataHelper;

/**
 * One version of a media file, stored in the MediaVersion table. It arrives nested under
 * "Version" in a media item.
 */
public class MediaVersion {

    public int id;
    public int mediaId;
    // 1 adds, 0 and 2 update, 3 deletes; -1 when the media item carried no Version object.
    public int syncType;
    // Who uploaded this version; never null on parsed versions.
    public User user;

    public MediaVersion() {
    }

    /**
     * Keys: Id, MediaId, SyncType, User (object, see User.parseJson).
     */
    public static void parseJson(JSONObject object, MediaVersion version) {
        // Every key is optional: optInt gives 0 and nestedIn gives an empty user, so an empty
        // object yields id 0, mediaId 0, syncType 0 and a user with syncType -1.
        version.id = object.optInt("Id");
        version.mediaId = object.optInt("MediaId");
        version.syncType = object.optInt("SyncType");
        version.user = User.nestedIn(object);
    }

    /**
     * Stores the version, replacing a stored version with the same id.
     */
    public void insertIntoDatabase(Context context) {
        ContentValues values = new ContentValues();
        values.put("Id", id);
        values.put("MediaId", mediaId);
        // Only the uploader's id is stored. A version that was never parsed has a null user and
        // stores UserId 0, as does a parsed one whose User object was missing, since that empty
        // user's id is 0.
        values.put("UserId", user != null ? user.id : 0);
        DataHelper.saveRow(context, "MediaVersion", values, "Id = ?", String.valueOf(id));
    }

    /**
     * Same as insertIntoDatabase: an update for a version this device has not stored yet adds it.
     */
    public void updateInDatabase(Context context) {
        insertIntoDatabase(context);
    }

    public void deleteFromDatabase(Context context) {
        DataHelper.deleteRows(context, "MediaVersion", "Id = ?", String.valueOf(id));
    }
}
