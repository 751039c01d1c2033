/*
 * Base for per-contact extension records. It holds the row id, the owning contact's id and type, a
 * sub id and the extension kind, and leaves serialization to subclasses through toContentValues.
 * The getters for the two enum fields return defaults when nothing was set.
 */
package app.contact;

import android.content.ContentValues;

import app.contact2.ContactType;

public abstract class ContactExtension {
    private int id;
    private int contactId;
    private ContactType contactType;
    private int extensionSubId;
    private ExtensionType extensionType;

    public int getContactId() {
        return contactId;
    }

    public ContactType getContactType() {
        // An unset type reads as CONTACT_TYPE_LOCAL, so subclasses can call ordinal() on the
        // result without a null check.
        return contactType == null ? ContactType.CONTACT_TYPE_LOCAL : contactType;
    }

    public abstract ContentValues toContentValues();

    public int getExtensionSubId() {
        return extensionSubId;
    }

    public ExtensionType getExtensionType() {
        return this.extensionType == null ? ExtensionType.CONTACT : this.extensionType;
    }

    public int getId() {
        return id;
    }

    public void setContactId(int contactId) {
        this.contactId = contactId;
    }

    public void setContactType(ContactType contactType) {
        this.contactType = contactType;
    }

    public void setExtensionSubId(int extensionSubId) {
        this.extensionSubId = extensionSubId;
    }

    public void setExtensionType(ExtensionType extensionType) {
        this.extensionType = extensionType;
    }

    public void setId(int id) {
        this.id = id;
    }

    public enum ExtensionType {
        CONTACT, GUARD;

        public static ExtensionType fromOrdinal(int ordinal) {
            // Out-of-range ordinals map to CONTACT rather than throwing. With two constants,
            // fromOrdinal(2) and fromOrdinal(-1) both give CONTACT.
            if (ordinal < 0 || values().length <= ordinal) {
                return CONTACT;
            }
            return values()[ordinal];
        }
    }
}
