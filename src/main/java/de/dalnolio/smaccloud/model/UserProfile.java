/*
 * Gson fills id, name and role from the keys Id, Name and RoleId. selected has no SerializedName,
 * so the assign-users list sets it through setSelected.
 */
package de.dalnolio.smaccloud.model;

import com.google.gson.annotations.SerializedName;

/**
 * One user of a GET_USERS or GET_CHANNEL_USERS answer, read by Gson, with the selection state of
 * the assign-users list.
 */
public class UserProfile {

    @SerializedName("Id")
    private int id;
    @SerializedName("Name")
    private String name;
    @SerializedName("RoleId")
    private int role;
    private boolean selected;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getRole() {
        return role;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
