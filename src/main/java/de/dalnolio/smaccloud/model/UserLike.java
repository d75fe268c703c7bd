/*
 * Holds one user's like of a media item. fromJson fills it from a server answer, and save stores
 * it in the UserLike table through DataHelper.saveRow. Rows are matched by media and user rather
 * than by the like's own id.
 */
package de.dalnolio.smaccloud.model;

import android.content.ContentValues;
import android.content.Context;

import org.json.JSONObject;

import java.text.ParseException;
import java.util.Date;

import de.dalnolio.smaccloud.data.DataHelper;

/**
 * A user's like of a media item (table UserLike, one row per media and user).
 */
public class UserLike {

    // The server's like id; 0 for a like made offline.
    public int id;
    public int mediaId;
    public int userId;
    public int isLiked;
    public Date insertDate;
    public User user;

    public UserLike() {
    }

    /**
     * Fills the like from a MEDIA_LIKE answer's Payload. Keys: Id, MediaId, UserId, IsLiked (1
     * when absent), InsertDate (Helper.getDateFormat()), User (object).
     */
    public static void fromJson(JSONObject object, UserLike like) throws ParseException {
        like.id = object.optInt("Id");
        like.mediaId = object.optInt("MediaId");
        like.userId = object.optInt("UserId");
        like.isLiked = object.optInt("IsLiked", 1);
        like.insertDate = DataHelper.parseDate(DataHelper.optString(object, "InsertDate"));
        like.user = User.nestedIn(object);
    }

    /**
     * Writes every field except the nested user, which fromJson reads but this table does not
     * hold.
     */
    public void save(Context context) {
        ContentValues values = new ContentValues();
        values.put("Id", id);
        values.put("MediaId", mediaId);
        values.put("UserId", userId);
        values.put("IsLiked", isLiked);
        values.put("InsertDate", DataHelper.formatDate(insertDate));
        // Matching on media and user makes an offline like (id 0) and a later server answer for
        // media 12 and user 3 both match the same row for media 12 and user 3, whatever their ids.
        DataHelper.saveRow(context, "UserLike", values, "MediaId = ? AND UserId = ?", String.valueOf(mediaId), String.valueOf(userId));
    }
}
