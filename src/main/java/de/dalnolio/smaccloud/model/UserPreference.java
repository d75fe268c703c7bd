/*
 * Loads and saves one user's default CC and BCC lists as raw JSON text, keyed by userId. userId
 * must be set before either call.
 */
package de.dalnolio.smaccloud.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import de.dalnolio.smaccloud.data.DataHelper;

/**
 * Per-user settings kept on the device (table UserPreference): the default CC and BCC addresses,
 * each a JSON array of strings, or null when never saved.
 */
public class UserPreference {

    public int userId;
    public String ccEmails;
    public String bccEmails;

    public UserPreference() {
    }

    /**
     * Reads the stored values of userId; without a stored row the fields stay as they are.
     */
    public void load(Context context) {
        // The cursor is closed in finally, so it is released even when getColumnIndexOrThrow
        // throws because a column is missing.
        Cursor cursor = DataHelper.query(context, "SELECT * FROM UserPreference WHERE UserId = ?", String.valueOf(userId));
        try {
            // Only the first row is read. save matches on UserId, so each user has a single row.
            if (cursor.moveToFirst()) {
                ccEmails = cursor.getString(cursor.getColumnIndexOrThrow("CcEmails"));
                bccEmails = cursor.getString(cursor.getColumnIndexOrThrow("BccEmails"));
            }
        } finally {
            cursor.close();
        }
    }

    public void save(Context context) {
        ContentValues values = new ContentValues();
        values.put("UserId", userId);
        // Null fields are written as null, so saving an instance whose load found no row stores
        // nulls for lists that were never set.
        values.put("CcEmails", ccEmails);
        values.put("BccEmails", bccEmails);
        DataHelper.saveRow(context, "UserPreference", values, "UserId = ?", String.valueOf(userId));
    }
}
