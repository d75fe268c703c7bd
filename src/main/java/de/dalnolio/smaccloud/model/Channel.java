/*
 * Converts channels between items of a server JSON answer, rows of the Channel table and Parcels
 * passed between screens. parseChannels builds new objects from JSON, including syncType and the
 * nested creator. populateFromCursor refills an existing object from the cursor's current row, and
 * insertIntoDatabase and deleteFromDatabase write through DataHelper. The database and parcel
 * forms both leave out syncType and user, so a fresh channel read back from either has syncType 0
 * and a null user unless the caller sets them.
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
 * A channel, stored in the Channel table and passed between screens as a Parcelable.
 */
public class Channel implements Parcelable {

    public int id;
    public String name;
    public String imageUrl;
    public String thumbnailUrl;
    // 1 for a crypto channel, whose files are encrypted before upload.
    public int isCipher;
    public Date createdOn;
    // 1 adds, 2 updates, 3 deletes; set only on channels parsed from a server answer.
    public int syncType;
    // The channel's creator, only on parsed channels; never null there.
    public User user;

    public Channel() {
    }

    /**
     * Adds one channel per item of a server "Channels" array; a null array adds nothing. Keys:
     * Id, Name, ImageUrl, ThumbnailUrl, IsCipher (0/1), CreatedOn (Helper.getDateFormat()),
     * SyncType, User (object, see User.parseJson).
     */
    public static void parseChannels(JSONArray array, ArrayList<Channel> channels) throws JSONException, ParseException {
        if (array == null) {
            return;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            Channel channel = new Channel();
            // optInt gives 0 for a missing or non-numeric key, so an item without Id becomes
            // channel 0 instead of failing; only an array item that is not an object throws, from
            // getJSONObject.
            channel.id = object.optInt("Id");
            channel.name = DataHelper.optString(object, "Name");
            channel.imageUrl = DataHelper.optString(object, "ImageUrl");
            channel.thumbnailUrl = DataHelper.optString(object, "ThumbnailUrl");
            channel.isCipher = object.optInt("IsCipher");
            channel.createdOn = DataHelper.parseDate(DataHelper.optString(object, "CreatedOn"));
            channel.syncType = object.optInt("SyncType");
            // Without a User object nestedIn still returns a user: an empty one marked with
            // syncType -1.
            channel.user = User.nestedIn(object);
            channels.add(channel);
        }
    }

    /**
     * Reads the row the cursor currently points at, so the caller must have moved it onto a row
     * first; getColumnIndexOrThrow throws IllegalArgumentException when the query did not select a
     * column. syncType and user keep the values they had before the call.
     */
    public static void populateFromCursor(Cursor cursor, Channel channel) throws ParseException {
        channel.id = cursor.getInt(cursor.getColumnIndexOrThrow("Id"));
        channel.name = cursor.getString(cursor.getColumnIndexOrThrow("Name"));
        channel.imageUrl = cursor.getString(cursor.getColumnIndexOrThrow("ImageUrl"));
        channel.thumbnailUrl = cursor.getString(cursor.getColumnIndexOrThrow("ThumbnailUrl"));
        channel.isCipher = cursor.getInt(cursor.getColumnIndexOrThrow("IsCipher"));
        channel.createdOn = DataHelper.parseDate(cursor.getString(cursor.getColumnIndexOrThrow("CreatedOn")));
    }

    /**
     * Stores the channel, replacing the fields of a stored channel with the same id.
     */
    public void insertIntoDatabase(Context context) {
        ContentValues values = new ContentValues();
        values.put("Id", id);
        values.put("Name", name);
        values.put("ImageUrl", imageUrl);
        values.put("ThumbnailUrl", thumbnailUrl);
        values.put("IsCipher", isCipher);
        values.put("CreatedOn", DataHelper.formatDate(createdOn));
        // Only the columns put above are written, so syncType and user are never stored; the row
        // is matched on Id alone.
        DataHelper.saveRow(context, "Channel", values, "Id = ?", String.valueOf(id));
    }

    /**
     * Same as insertIntoDatabase: an update for a channel this device has not stored yet adds it.
     */
    public void updateInDatabase(Context context) {
        insertIntoDatabase(context);
    }

    /**
     * Removes the channel row with the media at every depth of it (callers delete the top-level
     * media themselves too).
     */
    public void deleteFromDatabase(Context context) {
        // Media rows go first and are matched by ChannelId alone, so nested folders and their
        // contents are removed along with the top level; the channel row follows.
        DataHelper.deleteRows(context, "Media", "ChannelId = ?", String.valueOf(id));
        DataHelper.deleteRows(context, "Channel", "Id = ?", String.valueOf(id));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * syncType and user are not parcelled. The write order must match the read order below.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(id);
        parcel.writeString(name);
        parcel.writeString(imageUrl);
        parcel.writeString(thumbnailUrl);
        parcel.writeInt(isCipher);
        // -1 marks a missing date.
        parcel.writeLong(createdOn != null ? createdOn.getTime() : -1);
    }

    protected Channel(Parcel parcel) {
        id = parcel.readInt();
        name = parcel.readString();
        imageUrl = parcel.readString();
        thumbnailUrl = parcel.readString();
        isCipher = parcel.readInt();
        // The date is always read as a long so the stream stays in step with writeToParcel.
        // Example: a date 1000 ms after the epoch is written as 1000 and read back as new
        // Date(1000), while -1 turns back into null.
        long created = parcel.readLong();
        createdOn = created == -1 ? null : new Date(created);
    }

    /**
     * Android looks up this static CREATOR field by name to rebuild channels from a Parcel;
     * newArray supplies typed arrays of them.
     */
    public static final Creator<Channel> CREATOR = new Creator<Channel>() {
        @Override
        public Channel createFromParcel(Parcel parcel) {
            return new Channel(parcel);
        }

        @Override
        public Channel[] newArray(int size) {
            return new Channel[size];
        }
    };
}
