/*
 * Maps rows of the remote table, each holding a remote URI with its display name and linked
 * contact, and creates or updates them through a ContentResolver. ChatStore calls upsertByUri when
 * it creates a session and updateRecord when it reuses one, and it reads the package-private
 * fields directly. Lookups read the first matching row through fromCursor, and updates write only
 * the columns whose values changed. The contact type is stored as its ordinal.
 */
package com.ellazo.database;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.ellazo.PortApplication;

import app.contact2.ContactType;
import app.contact2.CursorUtils;

import app.util2.SipUriUtils;

public class RemoteRecord {
    long rowId;
    String remoteUri;
    String remoteDisplayName;
    long contactId;
    ContactType contactType;

    /**
     * A fresh record has no linked contact: id 0 and type NONE.
     */
    public RemoteRecord() {
        contactType = ContactType.NONE;
        contactId = 0;
    }

    public long getContactId() {
        return contactId;
    }

    public long getRowId() {
        return rowId;
    }

    /**
     * Loads the row by id and writes only what changed. Contact id and type are written together,
     * either when contactId is positive and differs, or when contactType is not NONE and differs,
     * so a call with 0 and NONE never clears a stored contact. A non-empty name replaces a
     * different stored name. Returns the record as read before the update, or null when no row has
     * this id.
     */
    public static RemoteRecord updateRecord(ContentResolver cr, int remoteId, String remoteDspName, int contactId, ContactType contactType) {

        RemoteRecord record = null;

        Uri updateUri = ContentUris.withAppendedId(PortDatabase.RemoteColumns.contentUri, remoteId);

        Cursor cursor = CursorUtils.query(cr, updateUri, null, null, null, null);

        if (CursorUtils.moveToFirst(cursor)) {
            record = fromCursor(cursor);

            ContentValues values = new ContentValues();

            if ((contactId > 0 && (record.contactId != contactId)) || (contactType != ContactType.NONE &&
                                                                       (record.contactType != contactType))) {
               values.put("rcontact_id", contactId);
               values.put("rcontact_type", contactType.ordinal());
            }

            if (!TextUtils.isEmpty(remoteDspName) && !remoteDspName.equals(record.remoteDisplayName)) {
               values.put("remote_display_name", remoteDspName);
            }

            if (values.size() > 0) {
               cr.update(updateUri, values, null, null);
            }
        }

        CursorUtils.close(cursor);

        return record;
    }

    public static RemoteRecord getRecord(ContentResolver cr, int remoteId) {
        RemoteRecord r = null;
        Cursor cursor = CursorUtils.query(cr, ContentUris.withAppendedId(PortDatabase.RemoteColumns.contentUri, remoteId),
                   null, null, null, null);

        if (CursorUtils.moveToFirst(cursor)) {
            r = fromCursor(cursor);
        }

        CursorUtils.close(cursor);

        return r;
    }

    /**
     * Finds the row whose remote_uri equals remote, or inserts one with no contact. The user part
     * of the URI serves as display name when none is given. An existing row is returned unchanged.
     */
    public static RemoteRecord findOrCreateByUri(ContentResolver cr, String remote, String displayName)
    {
        RemoteRecord record = null;

        Uri base = PortDatabase.RemoteColumns.contentUri;
        Cursor cs = CursorUtils.query(cr, base, null, "remote_uri=?", new String[] {
            remote
        }, null);

        if (CursorUtils.moveToFirst(cs)) {
            record = fromCursor(cs);
        } else {
            if (TextUtils.isEmpty(displayName)) {
                displayName = SipUriUtils.extractUri(remote);
            }
            ContentValues values = new ContentValues();
            values.put("remote_uri", remote);
            values.put("remote_display_name", displayName);

            long rid = ContentUris.parseId(cr.insert(base, values));
            record = new RemoteRecord();
            record.remoteDisplayName = displayName;
            record.remoteUri = remote;
            record.rowId = rid;
            record.contactId = 0;
            record.contactType = ContactType.NONE;
        }

        CursorUtils.close(cs);

        return record;
    }

    /**
     * Like findOrCreateByUri, but also keeps the contact link in step. Unlike updateRecord, the
     * contact columns are written whenever contactId differs, so 0 clears a stored id: stored 5
     * with input 0 and NONE writes rcontact_id 0 and NONE's ordinal. A found record is returned
     * with its values from before the update, and an insert giving a non-positive id returns null.
     */
    public static RemoteRecord upsertByUri(ContentResolver cr, String remoteUri, String remoteDisName, int contactId, ContactType ctype) {
        PortApplication.getLogger().log("getRemoteRecord", "remoteUri=" + remoteUri + " remoteDisName="+remoteDisName);

        RemoteRecord record = null;

        Uri base = PortDatabase.RemoteColumns.contentUri;
        Cursor cs = CursorUtils.query(cr, base, null, "remote_uri=?", new String[] {
            remoteUri
        }, null);

        if (CursorUtils.moveToFirst(cs)) {
            record = fromCursor(cs);

            ContentValues values = new ContentValues();

            if ((record.contactId != contactId) || ((record.contactType != ctype) && (ctype != ContactType.NONE))) {
               values.put("rcontact_id", contactId);
               values.put("rcontact_type", ctype.ordinal());
            }

            if (!TextUtils.isEmpty(remoteDisName) && !remoteDisName.equals(record.remoteDisplayName)) {
               values.put("remote_display_name", remoteDisName);
            }

            if (values.size() > 0) {
               cr.update(ContentUris.withAppendedId(base, record.getRowId()), values, null, null);
            }


        } else {

            if (TextUtils.isEmpty(remoteDisName)) {
                remoteDisName = SipUriUtils.extractUri(remoteUri);
            }

            ContentValues values = new ContentValues();
            values.put("remote_uri", remoteUri);
            values.put("remote_display_name", remoteDisName);
            values.put("rcontact_id", contactId);
            values.put("rcontact_type", ctype.ordinal());

            long rid = ContentUris.parseId(cr.insert(base, values));
            if (rid > 0) {
                record = new RemoteRecord();
                record.contactId = contactId;
                record.contactType = ctype;
                record.remoteUri = remoteUri;
                record.remoteDisplayName = remoteDisName;
                record.rowId = rid;
            }
        }

        CursorUtils.close(cs);

        return record;
    }

    /**
     * Reads columns by name, so the cursor must include all five of them; the stored type ordinal
     * is mapped back through ContactType.fromOrdinal.
     */
    public static RemoteRecord fromCursor(Cursor cs) {
        RemoteRecord rm = new RemoteRecord();

        int contactIdIndex = cs.getColumnIndex("rcontact_id");
        int uriIndex = cs.getColumnIndex("remote_uri");
        int contactTypeIndex = cs.getColumnIndex("rcontact_type");
        int displayNameIndex = cs.getColumnIndex("remote_display_name");
        rm.rowId = cs.getInt(cs.getColumnIndex("_id"));
        rm.contactId = cs.getInt(contactIdIndex);
        int typeOrdinal = cs.getInt(contactTypeIndex);
        rm.remoteDisplayName = cs.getString(displayNameIndex);
        rm.remoteUri = cs.getString(uriIndex);
        rm.contactType = ContactType.fromOrdinal(typeOrdinal);

        return rm;
    }
}
