/*
 * Holds the content URI of phone rows, built by appending "phones" to
 * AndroidContacts.DataQueryUris.uri; the class is never instantiated.
 */
package com.ellazo.androidcontacts;

import android.net.Uri;

/**
 * Phone rows of the local contacts provider, the counterpart of Phone.CONTENT_URI: _id, data1
 * (number), data2 (type), data3 (label), raw_contact_id, contact_id.
 */
public final class PhoneUris {
    public static final Uri contentUri = Uri.withAppendedPath(AndroidContacts.DataQueryUris.uri, "phones");

    private PhoneUris() {
    }
}
