/*
 * Exposes only getters for a display name and a linked Contact, with no setters declared.
 */
package app.contact;

import app.contact2.Contact;

public class ContactRef {
    private String displayName;
    private Contact contact;

    public String getDisplayName() {
        return displayName;
    }

    public Contact getContact() {
        return contact;
    }
}
