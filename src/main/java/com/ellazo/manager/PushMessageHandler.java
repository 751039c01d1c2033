/*
 * Turns one incoming message into a stored chat message. It finds the default account and skips a
 * message id already in the store. It then gets or creates the chat session for the sender under
 * that account, saves the message against that session's id and, only when the message is not yet
 * read, shows a notification.
 */
package com.ellazo.manager;

import android.content.Context;
import android.text.TextUtils;

import com.ellazo.database.ChatStore;
import com.openvox.voxcon.R;

import java.util.Arrays;

import app.contact2.ContactType;
import app.contact2.NotificationHelper;
import app.contact2.SipAccount;
import app.util2.SipUriUtils;

/**
 * Stores a message that reached this side, by SIP or by push, in the chat of its sender for the
 * default account, and shows the message notification.
 */
public class PushMessageHandler {
    private final Context context;

    public PushMessageHandler(Context context) {
        this.context = context;
    }

    /**
     * The first nine arguments are those of an out-of-dialog message; messageId keys the stored
     * message, so a message whose id is already stored is dropped. A message that is read
     * already is stored as read and not notified. Without a default account nothing is stored.
     */
    public void handlePushMessage(String fromDisplayName, String from, String toDisplayName, String to,
                                  String mimeType, String subMimeType, byte[] data, int dataLength,
                                  String sipMessage, long messageId, long receivedTimeMillis, boolean read) {
        SipAccount account = AccountManager.getDefaultAccount(context);
        if (account == null || ChatStore.hasMessage(context, messageId)) {
            return;
        }
        ChatSession session = ChatStore.getOrCreateSession(context, account.getRowId(), from, fromDisplayName,
                0, ContactType.NONE);
        if (session == null) {
            return;
        }
        // The MIME type is joined from its two halves, "text" and "plain" giving "text/plain". The
        // body keeps only the first dataLength bytes, so a 10-byte buffer with dataLength 4 stores
        // 4 bytes, and a null buffer stores an empty body.
        ChatMessage message = new ChatMessage(session.getId(), messageId, mimeType + "/" + subMimeType,
                data == null ? new byte[0] : Arrays.copyOf(data, dataLength), false, receivedTimeMillis);
        message.unread = !read;
        ChatStore.saveMessage(context, message);
        if (!read) {
            // The notification title falls back to the URI taken from the sender when the display
            // name is null or empty.
            String title = TextUtils.isEmpty(fromDisplayName) ? SipUriUtils.extractUri(from) : fromDisplayName;
            NotificationHelper.getInstance(context).showMessageNotification(context, R.drawable.ic_notification,
                    title, message.getText(context));
        }
    }
}
