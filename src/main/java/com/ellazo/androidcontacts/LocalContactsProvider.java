/*
 * Serves contacts, raw contacts, data rows and presence rows from a SQLite database. Each request
 * URI is matched to a code; query, update and delete pick a table from that code and prepend an
 * equality test on the path's id to the caller's selection. Every insert, update or delete of data
 * rows ends by calling refresh for each affected raw contact, which rewrites the contact's display
 * name, sort keys, index label and photo id. Each write runs in its own transaction and then
 * notifies the root URI, which every returned cursor watches; applyBatch wraps a whole batch in
 * one outer transaction.
 */
package com.ellazo.androidcontacts;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The app's own contacts store (authority com.openvox.app.contacts). It keeps the layout of the
 * system contacts provider: contacts, raw_contacts and data with the ContactsContract column names,
 * the paths contacts/<id>, contacts/<id>/data, contacts/<id>/photo, raw_contacts/<id>, data/<id>,
 * data/phones and status_updates, and back references in batches. Every raw contact has a contact
 * of its own, whose display name, sort keys and photo follow its data rows. It serves whatever
 * authority it is registered under, each in its own database.
 */
public class LocalContactsProvider extends ContentProvider {
    /**
     * Match codes for the paths registered in onCreate; in each operation the code picks the table
     * and the id filter.
     */
    static final int CONTACTS = 1;
    static final int CONTACT = 2;
    static final int CONTACT_DATA = 3;
    static final int CONTACT_PHOTO = 4;
    static final int RAW_CONTACTS = 5;
    static final int RAW_CONTACT = 6;
    static final int DATA = 7;
    static final int DATA_ROW = 8;
    static final int PHONES = 9;
    static final int STATUS_UPDATES = 10;

    /**
     * Mimetype values as stored in data rows; refresh and the photo and phone queries compare
     * against them.
     */
    static final String NAME = "vnd.android.cursor.item/name";
    static final String ORGANIZATION = "vnd.android.cursor.item/organization";
    static final String PHONE = "vnd.android.cursor.item/phone_v2";
    static final String SIP = "vnd.android.cursor.item/sip_address";
    static final String PHOTO = "vnd.android.cursor.item/photo";

    /**
     * Used when no registration is given; attachInfo replaces it before onCreate builds the
     * matcher and names the database.
     */
    private String authority = "com.openvox.app.contacts";
    private UriMatcher matcher;
    private SQLiteOpenHelper helper;

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        if (info != null && info.authority != null) {
            // A registration may list several authorities separated by semicolons; only the first
            // is served.
            authority = info.authority.split(";")[0];
        }
        // The superclass call runs onCreate, so the authority has to be set before it.
        super.attachInfo(context, info);
    }

    @Override
    public boolean onCreate() {
        matcher = new UriMatcher(UriMatcher.NO_MATCH);
        matcher.addURI(authority, "contacts", CONTACTS);
        matcher.addURI(authority, "contacts/#", CONTACT);
        matcher.addURI(authority, "contacts/#/data", CONTACT_DATA);
        matcher.addURI(authority, "contacts/#/photo", CONTACT_PHOTO);
        matcher.addURI(authority, "raw_contacts", RAW_CONTACTS);
        matcher.addURI(authority, "raw_contacts/#", RAW_CONTACT);
        matcher.addURI(authority, "data", DATA);
        matcher.addURI(authority, "data/phones", PHONES);
        // "#" matches only digits, so data/phones never reaches the row code.
        matcher.addURI(authority, "data/#", DATA_ROW);
        matcher.addURI(authority, "status_updates", STATUS_UPDATES);
        // The file is named after the authority, so each registration keeps its own database.
        helper = new Helper(getContext(), authority + ".db");
        return true;
    }

    static class Helper extends SQLiteOpenHelper {
        Helper(Context context, String name) {
            super(context, name, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // display_name, the sort keys, phonebook_label and photo_id are written by refresh;
            // name_raw_contact_id links back to the raw contact the contact was created with.
            db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, name_raw_contact_id INTEGER,"
                    + " display_name TEXT, sort_key TEXT, sort_key_alt TEXT, phonebook_label TEXT,"
                    + " starred INTEGER NOT NULL DEFAULT 0, photo_id INTEGER NOT NULL DEFAULT 0,"
                    + " last_time_contacted INTEGER NOT NULL DEFAULT 0)");
            db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                    + " account_type TEXT, account_name TEXT, aggregation_mode INTEGER NOT NULL DEFAULT 0)");
            // data1 to data14 have no declared type, so SQLite keeps each value as given; data15
            // holds photo bytes.
            db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL,"
                    + " mimetype TEXT NOT NULL, is_primary INTEGER NOT NULL DEFAULT 0,"
                    + " is_super_primary INTEGER NOT NULL DEFAULT 0, phonetic_name TEXT, data1, data2, data3, data4,"
                    + " data5, data6, data7, data8, data9, data10, data11, data12, data13, data14, data15 BLOB)");
            // Inner joins: a data row appears only while its raw contact and contact exist, and it
            // gains contact_id, display_name and starred for filtering by contact.
            db.execSQL("CREATE VIEW view_data AS SELECT data.*, raw_contacts.contact_id AS contact_id,"
                    + " contacts.display_name AS display_name, contacts.starred AS starred FROM data"
                    + " JOIN raw_contacts ON data.raw_contact_id = raw_contacts._id"
                    + " JOIN contacts ON raw_contacts.contact_id = contacts._id");
            // One row per IM data row; presence_data_id is the rowid, which insert replaces on
            // conflict.
            db.execSQL("CREATE TABLE status_updates (presence_data_id INTEGER PRIMARY KEY, mode INTEGER, status TEXT,"
                    + " status_ts INTEGER, status_label INTEGER, status_icon INTEGER, status_res_package TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /**
     * The caller's selection narrowed to rows whose column equals the value.
     */
    private static String where(String column, String selection) {
        // The caller's text is wrapped in brackets so an OR inside it stays bound: where("_id",
        // "starred=1") gives "_id=? AND (starred=1)". Nested, the photo case gives "contact_id=?
        // AND (mimetype=? AND (...))".
        return column + "=?" + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
    }

    private static String[] args(String value, String[] selectionArgs) {
        // The value goes first to fill the first "?", and null caller arguments give a one-element
        // array. Nested for the photo case, the result is [id, PHOTO, caller args...], the same
        // order as the placeholders.
        int n = selectionArgs == null ? 0 : selectionArgs.length;
        String[] all = new String[n + 1];
        all[0] = value;
        for (int i = 0; i < n; i++) {
            all[i + 1] = selectionArgs[i];
        }
        return all;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table;
        // The second path segment: "5" for contacts/5 and contacts/5/data, null for one-segment
        // paths; codes without an id ignore it.
        String id = uri.getPathSegments().size() > 1 ? uri.getPathSegments().get(1) : null;
        switch (match(uri)) {
            case CONTACTS:
                table = "contacts";
                break;
            case CONTACT:
                table = "contacts";
                selection = where("_id", selection);
                selectionArgs = args(id, selectionArgs);
                break;
            case CONTACT_DATA:
                table = "view_data";
                selection = where("contact_id", selection);
                selectionArgs = args(id, selectionArgs);
                break;
            case CONTACT_PHOTO:
                table = "view_data";
                selection = where("contact_id", where("mimetype", selection));
                selectionArgs = args(id, args(PHOTO, selectionArgs));
                // Replaces any caller order so the super-primary photo comes first, which is the
                // row openFile reads.
                sortOrder = "is_super_primary DESC";
                break;
            case RAW_CONTACTS:
                table = "raw_contacts";
                break;
            case RAW_CONTACT:
                table = "raw_contacts";
                selection = where("_id", selection);
                selectionArgs = args(id, selectionArgs);
                break;
            case DATA:
                table = "view_data";
                break;
            case DATA_ROW:
                table = "view_data";
                selection = where("_id", selection);
                selectionArgs = args(id, selectionArgs);
                break;
            case PHONES:
                table = "view_data";
                selection = where("mimetype", selection);
                selectionArgs = args(PHONE, selectionArgs);
                break;
            default:
                // Only STATUS_UPDATES reaches here, since match throws for unknown URIs.
                table = "status_updates";
                break;
        }
        Cursor cursor = helper.getReadableDatabase().query(table, projection, selection, selectionArgs, null, null, sortOrder);
        // Cursors watch the root URI, the one notifyChange signals, so every write notifies every
        // open cursor.
        cursor.setNotificationUri(getContext().getContentResolver(), Uri.parse("content://" + authority));
        return cursor;
    }

    private int match(Uri uri) {
        int code = matcher.match(uri);
        if (code == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return code;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        long id;
        db.beginTransaction();
        try {
            switch (match(uri)) {
                // The contact row is created first so its _id can go into the raw contact. putNull
                // gives the insert a column, because Android's insert cannot add a row from empty
                // values.
                case RAW_CONTACTS: {
                    ContentValues contact = new ContentValues();
                    contact.putNull("display_name");
                    long contactId = db.insert("contacts", null, contact);
                    // A copy, so the caller's values stay unchanged; any contact_id they held is
                    // replaced.
                    values = new ContentValues(values);
                    values.put("contact_id", contactId);
                    id = db.insert("raw_contacts", null, values);
                    contact.clear();
                    // Links the contact to its raw contact: contact 7 created for raw contact 12
                    // ends with name_raw_contact_id 12.
                    contact.put("name_raw_contact_id", id);
                    db.update("contacts", contact, "_id=?", new String[]{String.valueOf(contactId)});
                    break;
                }
                case DATA:
                    id = db.insert("data", null, values);
                    // The new row may change the contact's name or photo, so its raw contact is
                    // recomputed in the same transaction.
                    refresh(db, values.getAsLong("raw_contact_id"));
                    break;
                case STATUS_UPDATES:
                    // A row for the same presence_data_id is replaced rather than rejected.
                    id = db.replace("status_updates", null, values);
                    break;
                default:
                    throw new IllegalArgumentException("Cannot insert into " + uri);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Listeners are told only after the transaction ends.
        notifyChange();
        // A failed insert returns -1 and gives null; otherwise the id is appended, as in
        // raw_contacts/12. For status updates the id is the presence_data_id, the table's rowid.
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        String id = uri.getPathSegments().size() > 1 ? uri.getPathSegments().get(1) : null;
        int count = 0;
        db.beginTransaction();
        try {
            switch (match(uri)) {
                case CONTACT:
                    // No break: after the id test is added, each single-row code falls through to
                    // its table-wide case.
                    selection = where("_id", selection);
                    selectionArgs = args(id, selectionArgs);
                case CONTACTS:
                    count = db.update("contacts", values, selection, selectionArgs);
                    break;
                case RAW_CONTACT:
                    selection = where("_id", selection);
                    selectionArgs = args(id, selectionArgs);
                case RAW_CONTACTS:
                    count = db.update("raw_contacts", values, selection, selectionArgs);
                    break;
                case DATA_ROW:
                    selection = where("_id", selection);
                    selectionArgs = args(id, selectionArgs);
                case DATA: {
                    // The selection runs on view_data, so it may name contact_id; each match is
                    // then updated in data by its own _id. The set refreshes each raw contact
                    // once, after all rows have changed.
                    Set<Long> raws = new LinkedHashSet<>();
                    for (long[] row : dataRows(db, selection, selectionArgs)) {
                        count += db.update("data", values, "_id=?", new String[]{String.valueOf(row[0])});
                        raws.add(row[1]);
                    }
                    for (long raw : raws) {
                        refresh(db, raw);
                    }
                    break;
                }
                case STATUS_UPDATES:
                    count = db.update("status_updates", values, selection, selectionArgs);
                    break;
                default:
                    throw new IllegalArgumentException("Cannot update " + uri);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Sent even when no row changed.
        notifyChange();
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        String id = uri.getPathSegments().size() > 1 ? uri.getPathSegments().get(1) : null;
        int count = 0;
        db.beginTransaction();
        try {
            switch (match(uri)) {
                case CONTACT:
                    selection = where("_id", selection);
                    selectionArgs = args(id, selectionArgs);
                case CONTACTS:
                    // Each contact loses its raw contacts and their data first, then its own row;
                    // count holds the contacts removed.
                    for (long contactId : ids(db, "contacts", "_id", selection, selectionArgs)) {
                        for (long raw : ids(db, "raw_contacts", "_id", "contact_id=?", new String[]{String.valueOf(contactId)})) {
                            deleteRawContact(db, raw);
                        }
                        count += db.delete("contacts", "_id=?", new String[]{String.valueOf(contactId)});
                    }
                    break;
                case RAW_CONTACT:
                    selection = where("_id", selection);
                    selectionArgs = args(id, selectionArgs);
                case RAW_CONTACTS:
                    for (long raw : ids(db, "raw_contacts", "_id", selection, selectionArgs)) {
                        // Read before the raw row is gone, since that row holds the link.
                        long contactId = contactOf(db, raw);
                        // count holds raw contacts removed, not data rows.
                        count += deleteRawContact(db, raw);
                        // a contact goes with its last raw contact
                        if (ids(db, "raw_contacts", "_id", "contact_id=?", new String[]{String.valueOf(contactId)}).isEmpty()) {
                            db.delete("contacts", "_id=?", new String[]{String.valueOf(contactId)});
                        }
                    }
                    break;
                case DATA_ROW:
                    selection = where("_id", selection);
                    selectionArgs = args(id, selectionArgs);
                // Works as in update: deleting a contact's name row, for example, makes its
                // company, phone or SIP address the display name.
                case DATA: {
                    Set<Long> raws = new LinkedHashSet<>();
                    for (long[] row : dataRows(db, selection, selectionArgs)) {
                        count += db.delete("data", "_id=?", new String[]{String.valueOf(row[0])});
                        raws.add(row[1]);
                    }
                    for (long raw : raws) {
                        refresh(db, raw);
                    }
                    break;
                }
                case STATUS_UPDATES:
                    count = db.delete("status_updates", selection, selectionArgs);
                    break;
                default:
                    throw new IllegalArgumentException("Cannot delete " + uri);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        notifyChange();
        return count;
    }

    /**
     * A batch is one transaction: it is stored whole or not at all.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            // super applies each operation through this provider's insert, update and delete and
            // resolves back references; their own transactions nest inside this one.
            ContentProviderResult[] results = super.applyBatch(operations);
            // Reached only when no operation threw; otherwise endTransaction rolls the whole batch
            // back.
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The photo of contacts/<id>/photo as a stream, for image loaders.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (matcher.match(uri) != CONTACT_PHOTO) {
            throw new FileNotFoundException(uri.toString());
        }
        byte[] photo = null;
        // Reuses the photo query, so the first row is the super-primary photo.
        Cursor cursor = query(uri, new String[]{"data15"}, null, null, null);
        if (cursor.moveToFirst()) {
            photo = cursor.getBlob(0);
        }
        cursor.close();
        // No photo row, or one whose data15 is null, gives FileNotFoundException.
        if (photo == null) {
            throw new FileNotFoundException(uri.toString());
        }
        // One cache file per authority and contact id, overwritten on each open.
        File file = new File(getContext().getCacheDir(), authority + "-photo-" + uri.getPathSegments().get(1));
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(photo);
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * Deletes the raw contact's data rows, then the raw contact, and returns 1 or 0 raw rows
     * deleted. The contact row is left to the caller.
     */
    private int deleteRawContact(SQLiteDatabase db, long raw) {
        String[] arg = new String[]{String.valueOf(raw)};
        db.delete("data", "raw_contact_id=?", arg);
        return db.delete("raw_contacts", "_id=?", arg);
    }

    /**
     * Values of one column from every matching row, read as long.
     */
    private static ArrayList<Long> ids(SQLiteDatabase db, String table, String column, String selection, String[] selectionArgs) {
        ArrayList<Long> ids = new ArrayList<>();
        Cursor cursor = db.query(table, new String[]{column}, selection, selectionArgs, null, null, null);
        while (cursor.moveToNext()) {
            ids.add(cursor.getLong(0));
        }
        cursor.close();
        return ids;
    }

    /**
     * _id and raw_contact_id of the data rows the selection names (it may use contact_id too).
     */
    private static ArrayList<long[]> dataRows(SQLiteDatabase db, String selection, String[] selectionArgs) {
        ArrayList<long[]> rows = new ArrayList<>();
        // Read from view_data so the selection can use its joined columns; only the two ids are
        // kept.
        Cursor cursor = db.query("view_data", new String[]{"_id", "raw_contact_id"}, selection, selectionArgs, null, null, null);
        while (cursor.moveToNext()) {
            rows.add(new long[]{cursor.getLong(0), cursor.getLong(1)});
        }
        cursor.close();
        return rows;
    }

    private static long contactOf(SQLiteDatabase db, long raw) {
        ArrayList<Long> contact = ids(db, "raw_contacts", "contact_id", "_id=?", new String[]{String.valueOf(raw)});
        // -1 when the raw contact is missing; an update or delete by that id then matches no row.
        return contact.isEmpty() ? -1 : contact.get(0);
    }

    /**
     * Skips null and empty parts and trims the rest, joined by single spaces: "Dr.", null, " Ann
     * ", "Lee" gives "Dr. Ann Lee".
     */
    private static String join(String... parts) {
        StringBuilder text = new StringBuilder();
        for (String part : parts) {
            if (!TextUtils.isEmpty(part)) {
                if (text.length() > 0) {
                    text.append(' ');
                }
                text.append(part.trim());
            }
        }
        return text.toString();
    }

    /**
     * Brings the raw contact's derived values up to date: a name row's display text (data1) from
     * its parts, and the contact's display name (name, else company, phone or SIP address), sort
     * keys, index label and photo.
     */
    private void refresh(SQLiteDatabase db, long raw) {
        String name = null;
        String alternative = null;
        String company = null;
        String number = null;
        String address = null;
        long photoId = 0;
        // Column 0 is _id, 1 is mimetype, 2 to 7 are data1 to data6, and 8 is 1 when data15 holds
        // a value. Rows come in _id order, so the first non-empty row of each kind wins, except
        // for photos.
        Cursor cursor = db.query("data", new String[]{"_id", "mimetype", "data1", "data2", "data3", "data4", "data5",
                "data6", "data15 IS NOT NULL"}, "raw_contact_id=?", new String[]{String.valueOf(raw)}, null, null, "_id");
        while (cursor.moveToNext()) {
            String mimetype = cursor.getString(1);
            String data1 = cursor.getString(2);
            if (NAME.equals(mimetype)) {
                // Name parts in ContactsContract order: prefix (data4), given (data2), middle
                // (data5), family (data3), suffix (data6). Given "Ann", family "Lee" and prefix
                // "Dr." this gives "Dr. Ann Lee".
                String display = join(cursor.getString(5), cursor.getString(3), cursor.getString(6),
                        cursor.getString(4), cursor.getString(7));
                // data1 is rewritten only when the parts give different text; a name row with no
                // parts keeps the data1 it was given.
                if (!display.isEmpty() && !display.equals(data1)) {
                    ContentValues values = new ContentValues();
                    values.put("data1", display);
                    db.update("data", values, "_id=?", new String[]{cursor.getString(0)});
                    data1 = display;
                }
                if (name == null && !TextUtils.isEmpty(data1)) {
                    name = data1;
                    // Family name first: "Lee Ann" is the alternative sort key for the row above.
                    alternative = join(cursor.getString(4), cursor.getString(3));
                }
            } else if (ORGANIZATION.equals(mimetype) && company == null && !TextUtils.isEmpty(data1)) {
                company = data1;
            } else if (PHONE.equals(mimetype) && number == null && !TextUtils.isEmpty(data1)) {
                number = data1;
            } else if (SIP.equals(mimetype) && address == null && !TextUtils.isEmpty(data1)) {
                address = data1;
            } else if (PHOTO.equals(mimetype) && cursor.getInt(8) == 1) {
                // Each later photo row with bytes replaces the id, so the one with the highest _id
                // is used; with none, photo_id is 0.
                photoId = cursor.getLong(0);
            }
        }
        cursor.close();
        // Fallback order is name, company, phone, then SIP address; null when the raw contact has
        // none.
        String display = name != null ? name : company != null ? company : number != null ? number : address;
        ContentValues contact = new ContentValues();
        contact.put("display_name", display);
        contact.put("sort_key", display);
        contact.put("sort_key_alt", TextUtils.isEmpty(alternative) ? display : alternative);
        // The index label is the upper-cased first character if it is a letter, "#" otherwise, and
        // null without a name: "lee" gives "L", "+49 30" gives "#".
        contact.put("phonebook_label", TextUtils.isEmpty(display) ? null
                : Character.isLetter(display.charAt(0)) ? display.substring(0, 1).toUpperCase() : "#");
        contact.put("photo_id", photoId);
        db.update("contacts", contact, "_id=?", new String[]{String.valueOf(contactOf(db, raw))});
    }

    private void notifyChange() {
        getContext().getContentResolver().notifyChange(Uri.parse("content://" + authority), null);
    }

    @Override
    public void shutdown() {
        helper.close();
    }
}
