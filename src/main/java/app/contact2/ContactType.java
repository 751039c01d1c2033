/*
 * Names the sources a contact can come from and turns a stored ordinal back into one of them.
 */
package app.contact2;

/**
 * Where a contact comes from. The ordinal is stored in the database and passed in intents, so the
 * order stays fixed; ordinal 0 is a local contact.
 */
public enum ContactType {
    CONTACT_TYPE_LOCAL, CONTACT_TYPE_SYSTEM, CONTACT_TYPE_NETWORK, CONTACT_TYPE_EXTENSION, NONE;

    /**
     * The type stored as that ordinal, or NONE for any other value.
     */
    public static ContactType fromOrdinal(int ordinal) {
        // Example: 3 gives CONTACT_TYPE_EXTENSION, while -1 or 7 gives NONE, so a bad stored value
        // never throws.
        ContactType[] types = values();
        return ordinal >= 0 && ordinal < types.length ? types[ordinal] : NONE;
    }
}
