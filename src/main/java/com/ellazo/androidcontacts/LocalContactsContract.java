/*
 * Gives the detail screen names for two of the local provider's tables: the contacts URI taken
 * from AndroidContacts and a status updates URI.
 */
package com.ellazo.androidcontacts;

import android.net.Uri;

/**
 * The local contacts provider's tables under the names the detail screen reads them by. Columns
 * carry the ContactsContract names.
 */
public final class LocalContactsContract {
    private LocalContactsContract() {
    }

    /**
     * The contacts table of AndroidContacts: _id, display_name, starred, photo_id.
     */
    public static final class ContactsTable {
        public static final Uri CONTENT_URI = AndroidContacts.ContactQueryUris.uri;
    }

    /**
     * Presence rows keyed by the IM data row: presence_data_id, status, status_ts, mode,
     * status_label, status_icon.
     */
    public static final class StatusUpdatesTable {
        /**
         * Its authority must stay the same as AndroidContacts' for presence rows to come from the
         * same provider as the contacts.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://com.openvox.app.contacts/status_updates");
    }
}
