/*
 * Holds one chat session as read from the session view: its id, local and remote URIs, display
 * name, status, unread count, last connection time, linked contact and account. fromCursor turns
 * one row into an object, and loadSession fetches a session by id and brings back a session
 * flagged as removed by clearing that flag in storage.
 */
package com.ellazo.manager;

import android.content.Context;
import android.database.Cursor;

import app.contact2.ContactType;
import app.contact2.CursorUtils;

import com.ellazo.PortApplication;
import com.ellazo.database.ChatStore;
import com.ellazo.database.PortDatabase;

public class ChatSession {
    /**
     * Stays 0 unless the constructor sets it; fromCursor passes the row's _id.
     */
    int sessionId = 0;

    String remoteDisplayName;

    public int getRemoteId() {
        return remoteId;
    }

    public String getRemoteUri() {
        return remoteUri;
    }

    String remoteUri;

    String localUri;

    public final String getStatus() {
        return status;
    }

    String status;

    int unreadCount = 0;

    public boolean isRemoved() {
        return removed;
    }

    boolean removed;

    int rcontactId;
    int remoteId;

    long lastTime;

    public ContactType getContactType() {
        return contactType;
    }

    ContactType contactType;

    int accountId = 0;

    /**
     * Reads each column without checking getColumnIndex for -1, so unlike CallRecord's readers the
     * cursor must carry every one of these columns.
     */
    static public  ChatSession fromCursor (Cursor cursor) {
        int sessionId = cursor.getInt (cursor.getColumnIndex ("_id"));
        String localUri = cursor.getString (cursor.getColumnIndex ("local_uri"));
        String status = cursor.getString (cursor.getColumnIndex ("status"));
        int unreadCount = cursor.getInt (cursor.getColumnIndex ("unread_count"));
        int accountId = cursor.getInt (cursor.getColumnIndex ("account_id"));
        PortApplication.getInstance ().log ("ChatSession", "SESSION_LOCAL_URI = " + localUri + " SESSION_LOCAL=" + accountId);
        long lastTime = cursor.getLong (cursor.getColumnIndex ("last_time_connect"));
        String remoteUri = cursor.getString (cursor.getColumnIndex ("remote_uri"));
        String remoteDisplayName = cursor.getString (cursor.getColumnIndex ("remote_display_name"));
        int rcontactId = cursor.getInt (cursor.getColumnIndex ("rcontact_id"));
        // The contact type is stored as an ordinal and turned back into a ContactType through
        // fromOrdinal.
        int rcontactType = cursor.getInt (cursor.getColumnIndex ("rcontact_type"));
        int remoteId = cursor.getInt (cursor.getColumnIndex ("remote_id"));
        int removed = cursor.getInt (cursor.getColumnIndex ("removed"));

        ChatSession chat = new ChatSession (sessionId);
        chat.localUri = localUri;
        chat.remoteUri = remoteUri;
        chat.status = status;
        chat.unreadCount = unreadCount;
        chat.remoteDisplayName = remoteDisplayName;
        chat.lastTime = lastTime;
        chat.remoteId = remoteId;
        chat.rcontactId = rcontactId;
        chat.setContactType (ContactType.fromOrdinal (rcontactType));
        chat.accountId = accountId;
        // Any positive value in the removed column counts as removed.
        chat.removed = removed > 0;
        return chat;
    }

    /**
     * Returns null when no session row has this id.
     */
    static public ChatSession loadSession (Context context, long sessionId) {
        ChatSession session = null;
        // The id is bound as a selection argument instead of being concatenated into the
        // selection.
        Cursor cursor = CursorUtils.query (context.getContentResolver (), PortDatabase.ViewSessionColumns.contentUri,null,"_id=?", new String[]{sessionId + ""}, null);
        if (CursorUtils.moveToFirst (cursor))
            session = fromCursor (cursor);
        CursorUtils.close (cursor);

        if (session == null || !session.isRemoved ()) {
            return session;
        }
        // Opening a removed session clears its removed flag in storage, but the returned object
        // was read before that and still reports isRemoved as true.
        ChatStore.setSessionRemoved (context, sessionId, false);
        return session;
    }

    /**
     * Stores the value as given, null included, unlike CallRecord.setContactType.
     */
    public ContactType setContactType (ContactType contactType) {
        this.contactType = contactType;
        return this.contactType;
    }

    public int getId () {
        return sessionId;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public int getRcontactId() {
        return rcontactId;
    }

    public long getLastTime () {
        return lastTime;
    }

    public String getRemoteDisplayName() {
        return remoteDisplayName;
    }

    public ChatSession (int sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Returns the stored id so the caller can use it in the same expression.
     */
    public int setRcontactId (int rcontactId) {
        this.rcontactId = rcontactId;
        return rcontactId;
    }

    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }

    public void setRemoteDisplayName (String remoteDisplayName) {
        this.remoteDisplayName = remoteDisplayName;
    }

    public void setRemoteId (int remoteId) {
        this.remoteId = remoteId;
    }

    public void setRemoteUri (String remoteUri) {
        this.remoteUri = remoteUri;
    }
}
