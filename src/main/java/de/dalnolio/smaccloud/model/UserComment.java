/*
 * Holds one comment on a media item on its way between a server answer and the local UserComment
 * table. fromJson fills the fields from the answer's Payload, reading InsertDate through
 * DataHelper.parseDate, and save writes them back through DataHelper.formatDate and
 * DataHelper.saveRow. The nested user is read by fromJson but save never writes it.
 */
package de.dalnolio.smaccloud.model;

import android.content.ContentValues;
import android.content.Context;

import org.json.JSONObject;

import java.text.ParseException;
import java.util.Date;

import de.dalnolio.smaccloud.data.DataHelper;

/**
 * A comment on a media item (table UserComment).
 */
public class UserComment {

    // The server's comment id; 0 for a comment made offline.
    public int commentId;
    public int mediaId;
    public int userId;
    public String text;
    public Date insertDate;
    public User user;

    public UserComment() {
    }

    /**
     * Fills the comment from a comment answer's Payload. Keys: Id, MediaId, UserId, Comment,
     * InsertDate (Helper.getDateFormat()), User (object).
     */
    public static void fromJson(JSONObject object, UserComment comment) throws ParseException {
        // optInt gives 0 when Id is missing or not a number, so such an answer yields the same
        // commentId 0 that marks an offline comment.
        comment.commentId = object.optInt("Id");
        comment.mediaId = object.optInt("MediaId");
        comment.userId = object.optInt("UserId");
        comment.text = DataHelper.optString(object, "Comment");
        comment.insertDate = DataHelper.parseDate(DataHelper.optString(object, "InsertDate"));
        comment.user = User.nestedIn(object);
    }

    /**
     * A comment without a server id (commentId 0, made offline) is always added as a new row.
     */
    public void save(Context context) {
        ContentValues values = new ContentValues();
        values.put("Id", commentId);
        values.put("MediaId", mediaId);
        values.put("UserId", userId);
        values.put("Comment", text);
        values.put("InsertDate", DataHelper.formatDate(insertDate));
        // With commentId 7 the clause matches the stored row whose Id is 7. With commentId 0 the
        // "Id > 0" part means it can match no row at all.
        DataHelper.saveRow(context, "UserComment", values, "Id = ? AND Id > 0", String.valueOf(commentId));
    }
}
