/*
 * Models one chat message as it moves between the SIP engine, the message table and the chat
 * lists. A new message is built with the constructor, or a stored row is rebuilt with fromCursor.
 * Before a new message is saved, prepare must run so that messageType, plainContent and
 * description are filled, because toContentValues writes those fields as they stand. A message's
 * kind is always taken from its mime type through typeOf, which decides both the stored type and
 * the text a list shows.
 */
package com.ellazo.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.openvox.voxcon.R;

import java.nio.charset.Charset;
import java.util.Locale;

/**
 * One chat message.
 */
public class ChatMessage {
    /**
     * Send state; its ordinal is stored in message.mStatus, so the order stays fixed.
     */
    public enum MessageStatus {
        /**
         * Stored ordinals are PROCESSING 0, SUCCESS 1 and Failed 2, so adding a constant anywhere
         * but the end would change what old rows mean.
         */
        PROCESSING, SUCCESS, Failed
    }

    /**
     * Shared by prepare and getPlainContent, so a text message decodes the same way whichever path
     * fills plainContent.
     */
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /** Row _id; 0 until the message has been read back from the store. */
    long id;
    int sessionId;
    /** The messgeid column: the id the SIP engine or the push gave the message. */
    long messageId;
    long time;
    /**
     * Byte count of content: 0 when a new message has no content, otherwise whatever the
     * messagelen column holds.
     */
    int length;
    /** True for a message this side sent, false for one it received. */
    boolean sendOut;
    /** Stored in the seen column, which is non-zero while a message is still unread. */
    boolean unread;
    MessageStatus status;
    /** Content type such as "text/plain" or "audio/amr". */
    String mime;
    /** The top-level part of mime ("text", "audio", ...); prepare derives it. */
    String messageType;
    /** Preview line; the store copies it into the session's status. */
    String description;
    /**
     * Raw payload; for a text message it holds UTF-8 bytes that plainContent caches as a string.
     */
    byte[] content;
    String plainContent;

    /**
     * A new message of the session. A sent one starts PROCESSING and read; a received one has
     * arrived, so it is SUCCESS and unread. A null or empty mime means "text/plain".
     */
    public ChatMessage(int sessionId, long messageId, String mime, byte[] content, boolean sendOut, long time) {
        this.sessionId = sessionId;
        this.messageId = messageId;
        this.mime = TextUtils.isEmpty(mime) ? "text/plain" : mime;
        this.content = content;
        // A null payload stores length 0 and not a null column.
        this.length = content == null ? 0 : content.length;
        this.sendOut = sendOut;
        this.unread = !sendOut;
        this.status = sendOut ? MessageStatus.PROCESSING : MessageStatus.SUCCESS;
        this.time = time;
    }

    /**
     * Used only by fromCursor, which assigns every field except plainContent when the cursor lacks
     * that column.
     */
    private ChatMessage() {
    }

    /**
     * Builds a message from the cursor's current row of the message table. plainContent is read
     * only when the cursor has that column. A stored status outside the enum reads as Failed.
     */
    public static ChatMessage fromCursor(Cursor cursor) {
        ChatMessage m = new ChatMessage();
        m.id = cursor.getLong(cursor.getColumnIndex("_id"));
        m.sessionId = cursor.getInt(cursor.getColumnIndex("session_id"));
        m.messageId = cursor.getLong(cursor.getColumnIndex("messgeid"));
        m.time = cursor.getLong(cursor.getColumnIndex("messagetime"));
        m.length = cursor.getInt(cursor.getColumnIndex("messagelen"));
        // Any positive stored value reads as true, and 0 reads as false; the same holds for seen
        // below.
        m.sendOut = cursor.getInt(cursor.getColumnIndex("sendout")) > 0;
        m.unread = cursor.getInt(cursor.getColumnIndex("seen")) > 0;
        int st = cursor.getInt(cursor.getColumnIndex("mStatus"));
        MessageStatus[] all = MessageStatus.values();
        // values() has three entries here, so a stored 3 or -1 reads as Failed and not as an index
        // error.
        m.status = st >= 0 && st < all.length ? all[st] : MessageStatus.Failed;
        m.mime = cursor.getString(cursor.getColumnIndex("mime"));
        m.messageType = cursor.getString(cursor.getColumnIndex("messagetype"));
        m.description = cursor.getString(cursor.getColumnIndex("description"));
        m.content = cursor.getBlob(cursor.getColumnIndex("content"));
        // getColumnIndex returns -1 for a column the query did not select, so a message read
        // without it decodes lazily in getPlainContent.
        int plainIndex = cursor.getColumnIndex("plainContent");
        if (plainIndex >= 0) {
            m.plainContent = cursor.getString(plainIndex);
        }
        return m;
    }

    /**
     * Fills the derived fields before the message is stored: the message type from the mime
     * type, so that a voice message is "audio" in both columns; the plain text of a text
     * message (null for any other type); and the preview line.
     */
    public void prepare(Context context) {
        messageType = typeOf(mime);
        // typeOf lowercases, so "Text/HTML" also counts as text; a text message with null content
        // keeps plainContent null.
        plainContent = "text".equals(messageType) && content != null ? new String(content, UTF8) : null;
        // Runs after plainContent is set, so for a text message getText returns the text just
        // decoded without decoding it again.
        description = getText(context);
    }

    /**
     * Every column except _id and plainContent, which the store adds itself.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("session_id", sessionId);
        values.put("messgeid", messageId);
        values.put("messagetime", time);
        values.put("messagelen", length);
        values.put("sendout", sendOut ? 1 : 0);
        // seen holds 1 for a message that is still unread.
        values.put("seen", unread ? 1 : 0);
        // status is non-null on both construction paths, so ordinal always has a value to give.
        values.put("mStatus", status.ordinal());
        values.put("mime", mime);
        // messageType and description stay null unless prepare ran first.
        values.put("messagetype", messageType);
        values.put("description", description);
        values.put("content", content);
        return values;
    }

    /**
     * The text of a text message: the stored plain text, else the content decoded as UTF-8. Null
     * for any other type.
     */
    public String getPlainContent() {
        // Decodes once and caches the result in plainContent; for a non-text mime it stays null
        // every time.
        if (plainContent == null && "text".equals(typeOf(mime)) && content != null) {
            plainContent = new String(content, UTF8);
        }
        return plainContent;
    }

    /**
     * What a list shows for the message: the text of a text message, otherwise a label for its
     * type (voice, picture, video or file).
     */
    public String getText(Context context) {
        String type = typeOf(mime);
        if ("text".equals(type)) {
            // May return null when a text message has no content.
            return getPlainContent();
        } else if ("audio".equals(type)) {
            return context.getString(R.string.chat_message_voice);
        } else if ("image".equals(type)) {
            return context.getString(R.string.chat_message_image);
        } else if ("video".equals(type)) {
            return context.getString(R.string.chat_message_video);
        }
        // Every other top-level type, such as "application", falls through to the file label.
        return context.getString(R.string.chat_message_file);
    }

    public long getId() {
        return id;
    }

    public int getSessionId() {
        return sessionId;
    }

    public long getMessageId() {
        return messageId;
    }

    public long getTime() {
        return time;
    }

    public boolean isSendOut() {
        return sendOut;
    }

    public MessageStatus getStatus() {
        return status;
    }

    public String getMime() {
        return mime;
    }

    public byte[] getContent() {
        return content;
    }

    /**
     * The part of a mime type before "/", in lower case; "text" for a null or empty one.
     */
    private static String typeOf(String mime) {
        if (TextUtils.isEmpty(mime)) {
            return "text";
        }
        int slash = mime.indexOf('/');
        // "Audio/AMR" gives "audio", and "image" with no slash gives "image"; Locale.US keeps
        // lowercasing the same whatever the device locale is.
        return (slash < 0 ? mime : mime.substring(0, slash)).trim().toLowerCase(Locale.US);
    }
}
