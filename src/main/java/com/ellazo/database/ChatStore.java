/*
 * Static helpers that read and write chat sessions, messages and contact extension rows through
 * the app's ContentResolver, using the content URIs from PortDatabase. A session is found by
 * account id plus the remote URI as normalized by SipUriUtils.extractSipUri. Creating a session
 * first creates or updates a remote row through RemoteRecord and stores that row's id in the
 * session. A message is addressed either by its row _id, through the item URI, or by its messgeid
 * column, and each method picks one of the two. Removing a session only sets a flag, while
 * messages are really deleted. Enum values are stored as their ordinals, so the declaration order
 * of those enums is part of the stored data.
 */
package com.ellazo.database;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.ellazo.PortApplication;
import com.ellazo.manager.AccountStore;
import com.ellazo.manager.ChatMessage;
import com.ellazo.manager.ChatSession;

import app.contact.ContactExtension;
import app.contact.ContactExtensionGuard;
import app.contact2.ContactType;
import app.contact2.CursorUtils;
import app.contact2.SipAccount;

import app.util2.SipUriUtils;
import app.util2.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class ChatStore {

    /**
     * Overwrites the unread counter of the session row whose _id is sessionId; the count is
     * written as given, with no clamping.
     */
    public static void setUnreadCount(Context ctx, int count, long sessionId) {
        ContentValues cv = new ContentValues();
        cv.put("unread_count", count);
        ContentResolver cr = ctx.getContentResolver();
        cr.update(PortDatabase.SessionColumns.contentUri, cv, "_id=?", new String[] {
            "" + sessionId
        });
    }

    /**
     * Deletes by row _id through the item URI, not by the messgeid column.
     */
    public static void deleteMessage(Context context, long messageId) {
        Uri u = ContentUris.withAppendedId(PortDatabase.MessageColumns.contentUri, messageId);
        ContentResolver cr = context.getContentResolver();
        cr.delete(u, null, null);
    }

    /**
     * Builds one IN clause so that several rows go in a single delete: ids {3, 7, 9} give the
     * selection "_id IN (3,7,9)". A single id goes through deleteMessage instead, and null or
     * empty input does nothing.
     */
    public static void deleteMessages(Context context, Long[] ids) {
        if (ids == null || ids.length < 1) return;
        if (ids.length == 1) {
            ChatStore.deleteMessage(context, ids[0]);
        } else {
            StringBuilder b = new StringBuilder().append(" IN (").append(ids[0]);
            for (int i = 1; i < ids.length; i++) {
                b.append(",").append(ids[i]);
            }
            // Concatenating the builder calls its toString, so where holds the full clause; the
            // ids are numbers, so no selection arguments are needed.
            String where = "_id" + b.append(")");
            PortApplication.getLogger().log("deleteMessages", where);

            ContentResolver cr = context.getContentResolver();
            cr.delete(PortDatabase.MessageColumns.contentUri, where, null);
        }
    }

    /**
     * Soft removal: the session row stays, flagged removed with its unread count reset, so
     * getOrCreateSession can bring it back later.
     */
    public static void removeSession(Context context, long sessionId) {
        ChatStore.setSessionRemoved(context, sessionId,true);
    }

    /**
     * Issues one update per id; null or empty input does nothing.
     */
    public static void removeSessions(Context context, Long[] ids) {
        if (ids == null || ids.length < 1) return;
        for (Long id : ids) {
            ChatStore.removeSession(context, id);
        }
    }

    /**
     * remote must already be in the form stored in remote_uri, which is why the getOrCreate
     * methods pass the output of extractSipUri. Returns the first matching row of the session
     * view, or null.
     */
    public static ChatSession getSessionByRemoteUri(Context ctx, int accId, String remote) {
        ChatSession session = null;
        ContentResolver cr = ctx.getContentResolver();
        Cursor cs = CursorUtils.query(cr, PortDatabase.ViewSessionColumns.contentUri, null, "remote_uri=? AND account_id=?",
                   new String[] {
                       remote, "" + accId
                   }, null);
        if (CursorUtils.moveToFirst(cs)) {
           session = ChatSession.fromCursor(cs);
        }

        CursorUtils.close(cs);

        return session;
    }

    /**
     * Resolves the local account from to: its user part and host are extracted and looked up with
     * AccountStore.findAccount. If either part is empty or no account matches, null is returned
     * without querying sessions; remote is compared against remote_uri unchanged.
     */
    public static ChatSession getSessionByUri(Context ctx, String to, String remote) {
        ChatSession session = null;
        final String no = SipUriUtils.extractUri(to);
        final String domain = SipUriUtils.extractHost(to);
        if (!StringUtils.isEmpty(no) && !StringUtils.isEmpty(domain)) {
            SipAccount ca = AccountStore.findAccount(ctx, no, domain);
            if (ca != null) {
                ContentResolver cr = ctx.getContentResolver();
                Cursor cs = CursorUtils.query(cr, PortDatabase.ViewSessionColumns.contentUri, null, "remote_uri=? AND account_id=?",
                           new String[] {
                               remote, "" + ca.getRowId()
                           }, null);
                if (CursorUtils.moveToFirst(cs)) {
                   session = ChatSession.fromCursor(cs);
                }

                CursorUtils.close(cs);
            }
        }

        return session;
    }

    /**
     * Reads one row of the session view by _id, or returns null.
     */
    public static ChatSession getSessionById(Context ctx, long sessionId) {
        ChatSession session = null;
        ContentResolver cr = ctx.getContentResolver();
        Cursor cs = CursorUtils.query(cr, ContentUris.withAppendedId(PortDatabase.ViewSessionColumns.contentUri, sessionId), null, null, null, null);
        if (CursorUtils.moveToFirst(cs)) {
            session = ChatSession.fromCursor(cs);
        }

        CursorUtils.close(cs);

        return session;
    }

    /**
     * Matches the messgeid column, not the row _id; when several rows share it, the earliest by
     * messagetime is returned.
     */
    public static ChatMessage getMessageByMessageId(Context ctx, long messageId) {
        ChatMessage message = null;

        ContentResolver cr = ctx.getContentResolver();
        Cursor cs = CursorUtils.query(cr, PortDatabase.MessageColumns.contentUri, null, "messgeid=?",
                   new String[] {
                       "" + messageId
                   }, "messagetime ASC");

        if (CursorUtils.moveToFirst(cs)) {
            message = ChatMessage.fromCursor(cs);
            CursorUtils.close(cs);

            return message;
        }

        CursorUtils.close(cs);

        return null;
    }

    /**
     * Looks the message up by row _id through the item URI.
     */
    public static ChatMessage getMessageById(Context ctx, long id) {
        ChatMessage message = null;

        ContentResolver cr = ctx.getContentResolver();
        Uri uri = ContentUris.withAppendedId(PortDatabase.MessageColumns.contentUri, id);
        Cursor cs = CursorUtils.query(cr, uri, null, null, null, null);

        if (CursorUtils.moveToFirst(cs)) {
            message = ChatMessage.fromCursor(cs);
            CursorUtils.close(cs);

            return message;
        }

        CursorUtils.close(cs);

        return null;
    }

    /**
     * The four selection arguments follow the column order: contact id, contact type ordinal,
     * extension type ordinal, then sub id. Only the first matching row is read.
     */
    public static ContactExtension getContactExtension(Context ctx, int contactId, ContactType ctype, int subId, ContactExtension.ExtensionType stype) {
        ContentResolver cr = ctx.getContentResolver();
        ContactExtension ce = null;
        Cursor cs = CursorUtils.query(cr, PortDatabase.CextensionColumns.contentUri, null,
                                  "contactId=? AND contactType=? AND extensionSubType=? AND extensionSubId=?",
                                  new String[] {
                                      ""+contactId, ""+ctype.ordinal(), ""+stype.ordinal(), ""+subId
                                  }, null);
        if (CursorUtils.moveToFirst(cs)) {
             ce = ContactExtensionGuard.fromCursor(cs);
        }
        CursorUtils.close(cs);
        return ce;

    }

    /**
     * Works like getOrCreateSession, but a new session is inserted with removed set to 1, and an
     * existing session keeps its removed flag as it is. The lookup uses the URI normalized by
     * extractSipUri, while the returned object carries the raw remote. For an existing session,
     * the remote row is updated, and only a non-empty name and a positive contact id are copied
     * onto the returned object.
     */
    public static ChatSession getOrCreateCallSession(Context context, int accId, String remote, String displayName, ContactType ctype, int contactId) {

        ChatSession cst = null;
        PortApplication.getLogger().log("getCallSession", "remoteUri=" + remote + "disName"+displayName);
        ContentResolver cr = context.getContentResolver();
        String remoteMatch = SipUriUtils.extractSipUri(remote);
        cst = getSessionByRemoteUri(context, accId, remoteMatch);
        cr = context.getContentResolver();
        if (cst == null) {
            RemoteRecord rm = RemoteRecord.upsertByUri(cr, remoteMatch, displayName, contactId, ctype);
            if (rm != null) {
                ContentValues values = new ContentValues();
                values.put("account_id", accId);
                values.put("remote_id", rm.getRowId());
                values.put("removed", 1);
                // The new row id comes from the URI that insert returns; only a positive id yields
                // a session object, otherwise null is returned.
                int sid = (int) ContentUris.parseId(cr.insert(PortDatabase.SessionColumns.contentUri, values));
                if (sid > 0) {
                    cst = new ChatSession(sid);
                    cst.setRemoteId((int)rm.getRowId());
                    cst.setRemoteUri(remote);
                    cst.setAccountId(accId);
                    cst.setRemoteDisplayName(rm.remoteDisplayName);
                }
            }

        } else {
            // Writes changes to the remote row first, so the database and the returned object
            // agree.
            RemoteRecord.updateRecord(cr, cst.getRemoteId(), displayName, contactId, ctype);
            if (!TextUtils.isEmpty(displayName)) {
                cst.setRemoteDisplayName(displayName);
            }
            if (contactId > 0) {
                cst.setRcontactId(contactId);
                cst.setContactType(ctype);
            }
        }

        return cst;
    }

    /**
     * Returns the session for this account and remote, creating the remote row and the session row
     * when they are missing. An existing session flagged removed is unflagged here, so a removed
     * conversation comes back. Returns null when the remote row or session insert yields no usable
     * id.
     */
    public static ChatSession getOrCreateSession(Context context, int accId, String remote, String displayName, int contactId, ContactType ctype) {

        ChatSession cst = null;
        ContentResolver cr = context.getContentResolver();
        String remoteMatch = SipUriUtils.extractSipUri(remote);
        cst = getSessionByRemoteUri(context, accId, remoteMatch);
        if (cst == null) {

           RemoteRecord rm = RemoteRecord.upsertByUri(context.getContentResolver(), remoteMatch, displayName, contactId, ctype);

           if (rm != null) {
               ContentValues values = new ContentValues();
               values.put("account_id", accId);
               values.put("remote_id", rm.getRowId());
               int sid = (int) ContentUris.parseId(cr.insert(PortDatabase.SessionColumns.contentUri, values));
               if (sid > 0) {
                   cst = new ChatSession(sid);
                   cst.setRemoteId((int)rm.getRowId());
                   cst.setRemoteUri(remote);
                   cst.setAccountId(accId);
               }
           }
        } else {
            RemoteRecord.updateRecord(context.getContentResolver(), cst.getRemoteId(), displayName, contactId, ctype);
            // Only the database row is unflagged; the removed flag on the returned object stays as
            // it was read.
            if (cst.isRemoved()) {
                ChatStore.setSessionRemoved(context, cst.getId(), false);
            }
            if (!TextUtils.isEmpty(displayName)) {
                cst.setRemoteDisplayName(displayName);
            }
            if (contactId > 0) {
                cst.setRcontactId(contactId);
                cst.setContactType(ctype);
            }
        }

        return cst;
    }

    /**
     * Returns the session's earliest row with sendout 0 and a mime type starting with "audio/"
     * whose messagetime is greater than msgId, or null.
     */
    public static ChatMessage getNextUnsentAudioMessage(Context ctx, long sessionId, long msgId) {
        ChatMessage message = null;

        ContentResolver cr = ctx.getContentResolver();
        Cursor cs = CursorUtils.query(cr, PortDatabase.MessageColumns.contentUri, null,
                                   "session_id=? AND messagetime >? AND sendout=? AND mime like ?",
                                   new String[] {
                                       ""+sessionId, ""+msgId, "0", "audio/%"
                                   }, "messagetime ASC");

        if (CursorUtils.moveToFirst(cs)) {
            message = ChatMessage.fromCursor(cs);
        }

        CursorUtils.close(cs);

        return message;
    }


    /**
     * The account's text messages that contain the text and are not removed, newest first.
     */
    public static List<ChatMessage> searchMessages(Context ctx, int accId, String text) {
        List<ChatMessage> found = new ArrayList<>();
        ContentResolver cr = ctx.getContentResolver();
        // The text is wrapped in % on both sides, so an empty string matches every text message,
        // and a % or _ inside it acts as a LIKE wildcard. The subquery limits results to sessions
        // owned by accId.
        Cursor cs = CursorUtils.query(cr, PortDatabase.MessageColumns.contentUri, null,
                "messagetype=? AND removed=0 AND plainContent LIKE ? AND session_id IN (SELECT _id FROM session WHERE account_id=?)",
                new String[] {
                    "text", "%" + text + "%", "" + accId
                }, "messagetime DESC");
        while (CursorUtils.moveToNext(cs)) {
            found.add(ChatMessage.fromCursor(cs));
        }
        CursorUtils.close(cs);
        return found;
    }

    /**
     * Stores the extension under its contact id, contact type, extension type and sub id, and
     * returns its row id. Rows matching those keys are deleted first. The follow-up query then
     * decides: a row it finds is updated by _id, otherwise the values are inserted and the id is
     * parsed from the returned URI.
     */
    public static long upsertContact(Context ctx, ContactExtension ce) {
        ContentResolver cr = ctx.getContentResolver();
        cr.delete(PortDatabase.CextensionColumns.contentUri,
                  "contactId=? AND contactType=? AND extensionSubType=? AND extensionSubId=?",
                  new String[] {
                      ""+ce.getContactId(), ""+ce.getContactType().ordinal(), ""+ce.getExtensionType().ordinal(), ""+ce.getExtensionSubId()
                  } );

        long cid = -1;
        ContentValues cv = ce.toContentValues();
        Cursor cs = CursorUtils.query(cr, PortDatabase.CextensionColumns.contentUri, null,
                               "contactId=? AND contactType=? AND extensionSubType=? AND extensionSubId=?",
                               new String[] {
                                   ""+ce.getContactId(), ""+ce.getContactType().ordinal(), ""+ce.getExtensionType().ordinal(), ""+ce.getExtensionSubId()
                               }, null);

        if (CursorUtils.moveToFirst(cs)) {
            ContactExtension rce = ContactExtensionGuard.fromCursor(cs);
            CursorUtils.close(cs);
            cid = rce.getId();
            Uri contactUri = ContentUris.withAppendedId(PortDatabase.CextensionColumns.contentUri, rce.getId());
            cr.update(contactUri, cv, null, null);
        } else {
            CursorUtils.close(cs);
            cid = ContentUris.parseId(cr.insert(PortDatabase.CextensionColumns.contentUri, cv));
        }

        return cid;
    }

    /**
     * prepare runs before toContentValues, so the values reflect it. plainContent is added
     * separately because searchMessages matches on that column. A null message is skipped.
     */
    public static int saveMessage(Context context, ChatMessage message) {
        if (message != null) {
            message.prepare(context);
            ContentValues values = message.toContentValues();
            values.put("plainContent", message.getPlainContent());
            ContentResolver cr = context.getContentResolver();
            cr.insert(PortDatabase.MessageColumns.contentUri, values);
        }

        return -1;
    }

    /**
     * Returns the messgeid of the session's newest message that was either received or sent
     * successfully. Returns -1 when no session or no such message is found.
     */
    public static long getLastMessageId(Context context, String remoteUri, String to) {
        ChatMessage msg =null;
        ChatSession ct = ChatStore.getSessionByUri(context, to, remoteUri);

        long lastMessageId = -1;
        if (ct != null) {
            ContentResolver cr = context.getContentResolver();
            // AND binds tighter than OR, so the filter reads session_id=? AND ((sendout=1 AND
            // mStatus=SUCCESS) OR sendout=0). LIMIT 1 is carried in the sort order argument.
            Cursor cs = CursorUtils.query(cr, PortDatabase.MessageColumns.contentUri, null,
                                      "session_id=? AND (sendout=? AND mStatus=? OR sendout=?)",
                                      new String[] {
                                          "" + ct.getId(), "1", "" + ChatMessage.MessageStatus.SUCCESS.ordinal(), "0"
                                      }, "messagetime DESC LIMIT 1");

            if (CursorUtils.moveToFirst(cs)) {
                msg = ChatMessage.fromCursor(cs);
            }

            CursorUtils.close(cs);
        }

        if (msg != null) {
            lastMessageId = msg.getMessageId();
        }

        return lastMessageId;
    }

    /**
     * True when at least one row has this messgeid.
     */
    public static boolean hasMessage(Context ctx, long messageId) {
        ContentResolver cr = ctx.getContentResolver();
        Cursor cs = CursorUtils.query(cr, PortDatabase.MessageColumns.contentUri, null, "messgeid=?",
                   new String[] {
                       "" + messageId
                   }, "messagetime ASC");

        if (CursorUtils.moveToFirst(cs)) {
            CursorUtils.close(cs);

            return true;
        }

        CursorUtils.close(cs);

        return false;
    }

    /**
     * Updates by row _id with whatever columns the caller supplies.
     */
    public static void updateMessage(Context ctx, long messageId, ContentValues values) {
        Uri uri = ContentUris.withAppendedId(PortDatabase.MessageColumns.contentUri, messageId);
        ContentResolver cr = ctx.getContentResolver();
        cr.update(uri, values, null, null);
    }

    /**
     * Targets rows by messgeid and does nothing when none exists; the check and the update are
     * separate calls. The status is stored as its ordinal, and the content as a blob next to its
     * length.
     */
    public static void updateMessageContent(Context ctx, long messageId, int length, ChatMessage.MessageStatus sst, byte[] msg) {
        if (hasMessage(ctx, messageId)) {
             ContentResolver cr = ctx.getContentResolver();
             ContentValues values = new ContentValues();
             values.put("mStatus", sst.ordinal());
             values.put("messagelen", length);
             values.put("content", msg);
             cr.update(PortDatabase.MessageColumns.contentUri, values, "messgeid=" + messageId, null);
        }
    }

    /**
     * Rewrites the messgeid of every row that holds oldId to messageId, and sets the status
     * ordinal on those rows.
     */
    public static void updateMessageIdAndStatus(Context ctx, long oldId, long messageId, ChatMessage.MessageStatus sst) {
        ContentResolver cr = ctx.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("mStatus", sst.ordinal());
        values.put("messgeid", messageId);
        cr.update(PortDatabase.MessageColumns.contentUri, values, "messgeid=" + oldId, null);
    }

    /**
     * Addresses the row by its _id (id) and assigns it messageId. updateMessageIdAndStatus, by
     * contrast, matches on the old messgeid.
     */
    public static void updateMessageRow(Context ctx, long messageId, long id, ChatMessage.MessageStatus sst) {
        Uri uri = ContentUris.withAppendedId(PortDatabase.MessageColumns.contentUri, id);
        ContentResolver cr = ctx.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("messgeid", messageId);
        values.put("mStatus", sst.ordinal());
        cr.update(uri, values, null, null);
    }

    /**
     * Every row with this messgeid gets the status ordinal.
     */
    public static void updateMessageStatus(Context ctx, long messageId, ChatMessage.MessageStatus sst) {
        ContentResolver cr = ctx.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("mStatus", sst.ordinal());
        cr.update(PortDatabase.MessageColumns.contentUri, values, "messgeid=" + messageId, null);
    }

    /**
     * Marks every PROCESSING message in all sessions as Failed, so none is left in progress;
     * statuses are matched by ordinal.
     */
    public static void failProcessingMessages(Context ctx) {
        ContentResolver cr = ctx.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("mStatus", ChatMessage.MessageStatus.Failed.ordinal());
        cr.update(PortDatabase.MessageColumns.contentUri, values, "mStatus=" + ChatMessage.MessageStatus.PROCESSING.ordinal(), null);
    }

    /**
     * mid is matched against messgeid, not the row _id.
     */
    public static void setMessageSeen(Context ctx, boolean seen, long mid) {
        ContentValues cv = new ContentValues();
        // the seen column is non-zero while a message is still unread
        cv.put("seen", seen ? 0 : 1);
        ContentResolver cr = ctx.getContentResolver();
        cr.update(PortDatabase.MessageColumns.contentUri, cv,
                "messgeid=?",
                   new String[] {
                       ""+mid
                   });
    }

    /**
     * Sets the flag on the session row by _id; un-removing leaves unread_count untouched.
     */
    public static void setSessionRemoved(Context ctx, long sid, boolean removed) {
        Uri uri = ContentUris.withAppendedId(PortDatabase.SessionColumns.contentUri, sid);
        ContentValues cv = new ContentValues();
        cv.put("removed", removed ? 1 : 0);
        // when removing session, reset unread count also
        if (removed) {
            cv.put("unread_count", 0);
        }
        ContentResolver cr = ctx.getContentResolver();
        cr.update(uri, cv, null, null);
    }

    /**
     * Sets seen to 0, which by the convention in setMessageSeen means read. This applies to every
     * unread message of the session whose messagetype is not like "audio", so audio messages keep
     * their unread state.
     */
    public static void markSessionSeen(Context ctx, long sessionId) {
        ContentValues cv = new ContentValues();
        cv.put("seen", 0);
        ContentResolver cr = ctx.getContentResolver();

        cr.update(PortDatabase.MessageColumns.contentUri, cv,
                "messagetype not like ? AND session_id=? AND seen>0",
                   new String[] {
                       "audio", ""+sessionId
                   });
    }

}
