/*
 * Wraps common cursor calls so a null cursor from a failed query can be passed straight in. The
 * moves then return false, the closes do nothing, and query returns null instead of throwing a
 * runtime exception. The helpers can be chained as query, hasData, moveToNext and close with no
 * null checks between them.
 */
package app.contact2;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

/**
 * Cursor helpers that accept a null cursor: a failed query or an empty loader.
 */
public class CursorUtils {
    public static Cursor query(ContentResolver resolver, Uri uri, String[] projection, String selection,
                               String[] selectionArgs, String sortOrder) {
        try {
            // Runtime exceptions from the provider, such as a SecurityException, become a null
            // cursor.
            return resolver.query(uri, projection, selection, selectionArgs, sortOrder);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static boolean moveToFirst(Cursor cursor) {
        return cursor != null && cursor.moveToFirst();
    }

    public static boolean moveToNext(Cursor cursor) {
        return cursor != null && cursor.moveToNext();
    }

    public static void close(Cursor cursor) {
        // The isClosed check lets the same cursor be passed here more than once.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    /**
     * Like close, but a failure while closing is ignored.
     */
    public static void closeQuietly(Cursor cursor) {
        try {
            close(cursor);
        } catch (RuntimeException e) {
            // nothing left to release
        }
    }

    /**
     * True when the cursor has a row; it is then on the first one.
     */
    public static boolean hasData(Cursor cursor) {
        // This moves the cursor, so calling it after rows have been read starts over at the first
        // row.
        return cursor != null && cursor.moveToFirst();
    }

    /**
     * True when the cursor is open and has a row; it is then on the first one.
     */
    public static boolean isUsable(Cursor cursor) {
        return cursor != null && !cursor.isClosed() && cursor.moveToFirst();
    }
}
