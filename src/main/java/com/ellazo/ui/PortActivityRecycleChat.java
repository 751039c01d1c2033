package com.ellazo.ui;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ellazo.database.ChatStore;
import com.ellazo.database.PortDatabase;
import com.ellazo.manager.AccountManager;
import com.ellazo.manager.ChatMessage;
import com.ellazo.manager.ChatSession;
import com.openvox.voxcon.R;

import java.nio.charset.StandardCharsets;
import java.util.Date;

import app.contact2.ContactType;
import app.contact2.LoaderHelper;
import app.contact2.SipAccount;
import app.util2.DateFormatter;
import app.util2.SipUriUtils;
import text.TextFormatter;

/**
 * The conversation with one remote party: opens its chat session (made on first use), lists the
 * session's stored messages, sent and received, in time order, and sends what the user types as
 * a text message. The list follows the store, so a message that arrives while the screen is open
 * shows; opening it marks the session seen, and a long press deletes a message.
 */
public class PortActivityRecycleChat extends EllaZoBaseActivity implements View.OnClickListener,
        LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemLongClickListener {
    static final String EXTRA_REMOTE = "chat_remote";
    static final String EXTRA_CONTACT_ID = "chat_contact_id";
    static final String EXTRA_CONTACT_TYPE = "chat_contact_type";
    static final String EXTRA_NAME = "chat_name";
    static final String EXTRA_MESSAGE_ID = "chat_message_id";
    final int messagesLoaderId = 2712;
    ChatSession session;
    String remoteUri;
    ListView listView;
    MessageRowAdapter adapter;
    /** Row id of the message to show first, -1 when none is left to show. */
    long showMessageId;

    /**
     * Opens the chat with the remote (a number, user name or SIP address) on behalf of a contact.
     */
    public static void startChatWithRemote(Context context, String remote, int contactId, ContactType type, String displayName) {
        startChat(context, remote, contactId, type, displayName, -1);
    }

    static void startChat(Context context, String remote, int contactId, ContactType type, String displayName, long messageId) {
        Intent intent = new Intent(context, PortActivityRecycleChat.class);
        intent.putExtra(EXTRA_REMOTE, remote);
        intent.putExtra(EXTRA_CONTACT_ID, contactId);
        intent.putExtra(EXTRA_CONTACT_TYPE, type.ordinal());
        intent.putExtra(EXTRA_NAME, displayName);
        intent.putExtra(EXTRA_MESSAGE_ID, messageId);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Opens the chat of a stored session (the history detail's message button, the messages
     * page). The session's remote party and contact open it as startChatWithRemote does;
     * messageId is the row id of the message shown first, -1 for none.
     */
    public static void startChatWithSession(Context context, int sessionId, long messageId) {
        ChatSession session = ChatStore.getSessionById(context, sessionId);
        if (session != null) {
            startChat(context, session.getRemoteUri(), session.getRcontactId(),
                    session.getContactType(), session.getRemoteDisplayName(), messageId);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recycle_chat);
        SipAccount account = AccountManager.getDefaultAccount(this);
        String name = getIntent().getStringExtra(EXTRA_NAME);
        remoteUri = SipUriUtils.formatUriForMessage(getIntent().getStringExtra(EXTRA_REMOTE),
                account != null ? account.getDomain() : null);
        if (account != null && remoteUri != null) {
            session = ChatStore.getOrCreateSession(this, account.getRowId(), remoteUri, name,
                    getIntent().getIntExtra(EXTRA_CONTACT_ID, -1),
                    ContactType.fromOrdinal(getIntent().getIntExtra(EXTRA_CONTACT_TYPE, ContactType.NONE.ordinal())));
        }
        showMessageId = getIntent().getLongExtra(EXTRA_MESSAGE_ID, -1);
        setupToolbar(TextUtils.isEmpty(name) ? remoteUri : name);
        adapter = new MessageRowAdapter(this);
        listView = findViewById(R.id.chat_messages);
        listView.setAdapter(adapter);
        listView.setOnItemLongClickListener(this);
        findViewById(R.id.chat_send).setOnClickListener(this);
        if (session != null) {
            LoaderHelper.initLoaderSafely(this, getLoaderManager(), messagesLoaderId, null, this);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * The session's messages that are not removed, oldest first.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(this, PortDatabase.MessageColumns.contentUri, null,
                "session_id=? AND removed=0", new String[]{"" + session.getId()}, "messagetime ASC");
    }

    /**
     * Shows the messages; what arrived unread is seen now, and the message asked for is shown
     * the first time it is there.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        adapter.swapCursor(cursor);
        ChatStore.markSessionSeen(this, session.getId());
        for (int position = 0; showMessageId != -1 && position < adapter.getCount(); position++) {
            if (adapter.getItemId(position) == showMessageId) {
                listView.setSelection(position);
                showMessageId = -1;
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        ChatStore.deleteMessage(this, id);
        return true;
    }

    /**
     * Sends the typed text; the field is cleared only when the engine took the message.
     */
    @Override
    public void onClick(View v) {
        EditText input = findViewById(R.id.chat_input);
        String text = input.getText().toString();
        if (TextUtils.isEmpty(text) || session == null) {
            return;
        }
        long messageId = userSession.sendMessage(remoteUri, text, true, session.getId());
        if (messageId > 0) {
            // stored as sending; the engine's answer marks it sent or failed
            ChatStore.saveMessage(this, new ChatMessage(session.getId(), messageId, "text/plain",
                    text.getBytes(StandardCharsets.UTF_8), true, System.currentTimeMillis()));
            input.setText("");
        }
    }

    /**
     * A row of the conversation: the message's text, its time, and for a sent message its send
     * state; sent messages stand on the right, received ones on the left.
     */
    static class MessageRowAdapter extends CursorAdapter {
        final String[] states;

        MessageRowAdapter(Context context) {
            super(context, null, 0);
            states = context.getResources().getStringArray(R.array.chat_message_states);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.chat_message_item, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ChatMessage message = ChatMessage.fromCursor(cursor);
            boolean sent = message.isSendOut();
            TextView text = view.findViewById(R.id.chat_message_text);
            text.setText(TextFormatter.getInstance().format(message.getText(context), text));
            text.setBackgroundResource(sent ? R.color.chat_sent_background : R.color.chat_received_background);
            ((TextView) view.findViewById(R.id.chat_message_time))
                    .setText(DateFormatter.formatSmartDateTime(new Date(message.getTime()), context));
            ((TextView) view.findViewById(R.id.chat_message_state))
                    .setText(sent ? states[message.getStatus().ordinal()] : "");
            ((LinearLayout) view).setGravity(sent ? Gravity.END : Gravity.START);
        }
    }
}
