/*
 * Models a link between a channel and a file. parseChannelFiles turns server items into objects
 * that carry a syncType. insertIntoDatabase and deleteFromDatabase add or remove the matching
 * ChannelFiles row, keyed by the pair of ids rather than by a single id.
 */
package de.dalnolio.smaccloud.model;

import android.content.ContentValues;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import de.dalnolio.smaccloud.data.DataHelper;

/**
 * Links a file to its channel (table ChannelFiles), as the server's answers list them.
 */
public class ChannelFiles {

    public int channelId;
    public int mediaId;
    // 1 adds, 2 updates, 3 deletes.
    public int syncType;

    public ChannelFiles() {
    }

    /**
     * Adds one link per item of a server "ChannelFiles" array; a null array adds nothing. Keys:
     * ChannelId, MediaId, SyncType.
     */
    public static void parseChannelFiles(JSONArray array, ArrayList<ChannelFiles> channelFiles) throws JSONException {
        if (array == null) {
            return;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            ChannelFiles link = new ChannelFiles();
            // optInt gives 0 for a missing key, so a link without ChannelId or MediaId gets id 0
            // instead of failing the parse.
            link.channelId = object.optInt("ChannelId");
            link.mediaId = object.optInt("MediaId");
            link.syncType = object.optInt("SyncType");
            channelFiles.add(link);
        }
    }

    public void insertIntoDatabase(Context context) {
        ContentValues values = new ContentValues();
        values.put("ChannelId", channelId);
        values.put("MediaId", mediaId);
        // The pair of ids is the key, so saving the same link twice leaves one row; syncType is
        // not stored.
        DataHelper.saveRow(context, "ChannelFiles", values, "ChannelId = ? AND MediaId = ?", String.valueOf(channelId), String.valueOf(mediaId));
    }

    public void deleteFromDatabase(Context context) {
        // Only the link row is removed; the Media row and its MediaVersion rows stay.
        DataHelper.deleteRows(context, "ChannelFiles", "ChannelId = ? AND MediaId = ?", String.valueOf(channelId), String.valueOf(mediaId));
    }
}
