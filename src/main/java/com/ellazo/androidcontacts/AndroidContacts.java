/*
 * Holds the content URIs of the app's local contacts provider: its authority and one URI per
 * table, shaped like the system contact tables so the same query code can target either store.
 */
package com.ellazo.androidcontacts;

import android.net.Uri;

/**
 * Contract of the app's local contacts provider. Its tables mirror ContactsContract (contacts,
 * raw_contacts, data) with the same column names, so the same queries and batches work on both.
 */
public final class AndroidContacts {
    /**
     * Must equal the authority the provider is registered under, since the provider builds its
     * path matcher and database name from that registration.
     */
    private static final String AUTHORITY = "com.openvox.app.contacts";
    private static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

    /**
     * Constants only; no instances.
     */
    private AndroidContacts() {
    }

    /**
     * One row per contact: _id, display_name, sort_key, sort_key_alt, starred, photo_id. Paths
     * contacts/<id>, contacts/<id>/data and contacts/<id>/photo work as in ContactsContract.
     */
    public static final class ContactQueryUris {
        public static final Uri uri = Uri.withAppendedPath(AUTHORITY_URI, "contacts");
    }

    /**
     * One row per raw contact: _id, contact_id, account_type, account_name, aggregation_mode.
     */
    public static final class RawContactQueryUris {
        public static final Uri uri = Uri.withAppendedPath(AUTHORITY_URI, "raw_contacts");
    }

    /**
     * One row per detail: _id, raw_contact_id, contact_id, mimetype, data1..data15.
     */
    public static final class DataQueryUris {
        public static final Uri uri = Uri.withAppendedPath(AUTHORITY_URI, "data");
    }
}
