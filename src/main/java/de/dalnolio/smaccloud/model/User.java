/*
 * Carries one user between server JSON, the User table and, through Gson, an intent extra.
 * parseJson fills an existing object and keeps its id when the item has none. nestedIn wraps
 * parseJson for items that embed a user and marks a missing one with syncType -1.
 * populateFromCursor and insertIntoDatabase use column names that partly differ from the JSON
 * keys, and syncType is never stored.
 */
package de.dalnolio.smaccloud.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import org.json.JSONObject;

import de.dalnolio.smaccloud.data.DataHelper;

/**
 * A user of the organisation, stored in the User table. Gson turns it into the EXISTING_USER
 * extra and back, so every field is a plain value.
 */
public class User {

    public int id;
    public String name;
    public String email;
    public String mobileNumber;
    public String address;
    public String companyName;
    public String organization;
    public String designation;
    public String displayPicture;
    public int roleId;
    public String roleName;
    // 1 adds, 0 and 2 update, 3 deletes; -1 marks a user the answer did not carry.
    public int syncType;

    public User() {
    }

    /**
     * Fills the user from one server item. Keys: Id (kept when absent), Name, Email,
     * UserMobileNo, Address, companyName, Organization, Designation, DisplayPicture, RoleId,
     * RoleName, SyncType (0 when absent).
     */
    public static void parseJson(JSONObject object, User user) {
        // Example: a user with id 7 parsed from {"Name":"x"} keeps id 7. Every other field is
        // overwritten even when its key is missing, so roleId and syncType become 0.
        user.id = object.optInt("Id", user.id);
        user.name = DataHelper.optString(object, "Name");
        user.email = DataHelper.optString(object, "Email");
        // The JSON keys UserMobileNo and companyName map to the columns MobileNumber and
        // CompanyName; a rename on one side must be matched on the other.
        user.mobileNumber = DataHelper.optString(object, "UserMobileNo");
        user.address = DataHelper.optString(object, "Address");
        user.companyName = DataHelper.optString(object, "companyName");
        user.organization = DataHelper.optString(object, "Organization");
        user.designation = DataHelper.optString(object, "Designation");
        user.displayPicture = DataHelper.optString(object, "DisplayPicture");
        user.roleId = object.optInt("RoleId");
        user.roleName = DataHelper.optString(object, "RoleName");
        user.syncType = object.optInt("SyncType");
    }

    /**
     * The user nested under "User" in a channel, media, version, like or comment item. A missing
     * object gives an empty user with syncType -1, which the sync switches skip.
     */
    static User nestedIn(JSONObject parent) {
        User user = new User();
        JSONObject object = parent.optJSONObject("User");
        if (object != null) {
            parseJson(object, user);
        } else {
            user.syncType = -1;
        }
        return user;
    }

    /**
     * Reads the cursor's current row and leaves syncType untouched, so a fresh User loaded here
     * keeps syncType 0.
     */
    public static void populateFromCursor(Cursor cursor, User user) {
        user.id = cursor.getInt(cursor.getColumnIndexOrThrow("Id"));
        user.name = cursor.getString(cursor.getColumnIndexOrThrow("Name"));
        user.email = cursor.getString(cursor.getColumnIndexOrThrow("Email"));
        user.mobileNumber = cursor.getString(cursor.getColumnIndexOrThrow("MobileNumber"));
        user.address = cursor.getString(cursor.getColumnIndexOrThrow("Address"));
        user.companyName = cursor.getString(cursor.getColumnIndexOrThrow("CompanyName"));
        user.organization = cursor.getString(cursor.getColumnIndexOrThrow("Organization"));
        user.designation = cursor.getString(cursor.getColumnIndexOrThrow("Designation"));
        user.displayPicture = cursor.getString(cursor.getColumnIndexOrThrow("DisplayPicture"));
        user.roleId = cursor.getInt(cursor.getColumnIndexOrThrow("RoleId"));
        user.roleName = cursor.getString(cursor.getColumnIndexOrThrow("RoleName"));
    }

    /**
     * Stores the user, replacing the fields of a stored user with the same id.
     */
    public void insertIntoDatabase(Context context) {
        ContentValues values = new ContentValues();
        values.put("Id", id);
        values.put("Name", name);
        values.put("Email", email);
        values.put("MobileNumber", mobileNumber);
        values.put("Address", address);
        values.put("CompanyName", companyName);
        values.put("Organization", organization);
        values.put("Designation", designation);
        values.put("DisplayPicture", displayPicture);
        values.put("RoleId", roleId);
        values.put("RoleName", roleName);
        // syncType is not a column, so it is lost once the user is stored.
        DataHelper.saveRow(context, "User", values, "Id = ?", String.valueOf(id));
    }

    /**
     * Same as insertIntoDatabase: an update for a user this device has not stored yet adds it.
     */
    public void updateInDatabase(Context context) {
        insertIntoDatabase(context);
    }

    public void deleteFromDatabase(Context context) {
        // Only the User row is removed; ChannelUser and MediaVersion rows that name this user are
        // left alone.
        DataHelper.deleteRows(context, "User", "Id = ?", String.valueOf(id));
    }
}
