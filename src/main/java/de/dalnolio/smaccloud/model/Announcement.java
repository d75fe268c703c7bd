/*
 * Holds one dashboard notification as plain public fields: its type, the media a like or comment
 * concerns, the user, the push data as JSON text, and a read flag.
 */
package de.dalnolio.smaccloud.model;

/**
 * A notification shown in the dashboard's popup (table Announcement). type is one of ADD_LIKE,
 * ADD_COMMENT, SYNC, FORCE_SYNC, THEME_CHANGE, CHANNEL_ASSIGNED, ACTION_TYPE_CHANNEL_UN_ASSIGNED,
 * ACTION_TYPE_CHANNEL_REMOVE or another type whose value carries a "body" text.
 */
public class Announcement {

    public int id;
    public String type;
    // The media a like or comment is about.
    public int associatedId;
    public int userId;
    // The push message's data as JSON text.
    public String value;
    public boolean read;

    public Announcement() {
    }
}
