/*
 * Models a user's membership of a channel. parseChannelUsers builds objects from server items, and
 * insertIntoDatabase saves each one as a ChannelUser row keyed by the channel id and user id
 * together. Unlike the other model types it carries no syncType and has no delete method.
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
 * A user assigned to a channel (table ChannelUser).
 */
public class ChannelUser {

    public int channelId;
    public int userId;

    public ChannelUser() {
    }

    /**
     * Adds one entry per item of a server "ChannelUsers" array; a null array adds nothing. Keys:
     * ChannelId, UserId.
     */
    public static void parseChannelUsers(JSONArray array, ArrayList<ChannelUser> channelUsers) throws JSONException {
        if (array == null) {
            return;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            ChannelUser channelUser = new ChannelUser();
            // A missing key becomes 0 through optInt rather than throwing.
            channelUser.channelId = object.optInt("ChannelId");
            channelUser.userId = object.optInt("UserId");
            channelUsers.add(channelUser);
        }
    }

    public void insertIntoDatabase(Context context) {
        ContentValues values = new ContentValues();
        values.put("ChannelId", channelId);
        values.put("UserId", userId);
        // Because the selection uses both ids, saving the same pair twice keeps a single row.
        DataHelper.saveRow(context, "ChannelUser", values, "ChannelId = ? AND UserId = ?", String.valueOf(channelId), String.valueOf(userId));
    }
}
