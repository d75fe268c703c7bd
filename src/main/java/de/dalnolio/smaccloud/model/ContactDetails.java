/*
 * Holds one contact as immutable values. Only name, email and phone have getters; id and image are
 * set but not exposed.
 */
package de.dalnolio.smaccloud.model;

/**
 * A contact offered by the address autocompletes, from the phone book or the Google contacts
 * feed.
 */
public class ContactDetails {

    private final String id;
    private final String name;
    private final String image;
    private final String email;
    private final String phone;

    /**
     * The four-argument form sets phone to an empty string, so getPhone returns "" rather than
     * null for contacts made without a phone number.
     */
    public ContactDetails(String id, String name, String image, String email) {
        this(id, name, image, email, "");
    }

    public ContactDetails(String id, String name, String image, String email, String phone) {
        this.id = id;
        this.name = name;
        this.image = image;
        this.email = email;
        this.phone = phone;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }
}
