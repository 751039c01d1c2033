/*
 * Looks up one account row by user name and domain through the content resolver, returns the first
 * match as a SipAccount, and closes the cursor before returning.
 */
package com.ellazo.manager;

import android.content.Context;
import android.database.Cursor;

import com.ellazo.database.PortDatabase;

import app.contact2.CursorUtils;
import app.contact2.SipAccount;

/**
 * Looks up the stored SIP accounts (table account) by the parts of a local address.
 */
public class AccountStore {

    /**
     * The account whose user name is user and whose domain is domain, or null when none is. A
     * local address user@domain names such an account (SipAccount.getUri); the domain is a host
     * name, so its case is ignored.
     */
    public static SipAccount findAccount(Context context, String user, String domain) {
        // user and domain are bound as arguments, not spliced into the SQL; the COLLATE clause
        // applies to the domain comparison, so "PBX.example" matches "pbx.example".
        Cursor cursor = CursorUtils.query(context.getContentResolver(), PortDatabase.AccountColumns.contentUri,
                null, "name=? AND domain=? COLLATE NOCASE", new String[] {
                    user, domain
                }, null);
        // When several rows match, the first one the provider returns is taken.
        SipAccount account = CursorUtils.moveToFirst(cursor) ? SipAccount.fromCursor(cursor) : null;
        CursorUtils.close(cursor);
        return account;
    }
}
