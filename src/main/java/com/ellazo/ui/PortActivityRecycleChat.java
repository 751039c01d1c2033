package com.ellazo.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.ellazo.database.ChatStore;
import com.ellazo.manager.AccountManager;
import com.ellazo.manager.ChatMessage;
import com.ellazo.manager.ChatSession;
import com.openvox.voxcon.R;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import app.contact2.ContactType;
import app.contact2.SipAccount;
import app.util2.SipUriUtils;

/**
 * The conversation with one remote party: opens its chat session (made on first use) and sends
 * what the user types as a text message.
 */
public class PortActivityRecycleChat extends EllaZoBaseActivity implements View.OnClickListener {
    static final String EXTRA_REMOTE = "chat_remote";
    static final String EXTRA_CONTACT_ID = "chat_contact_id";
    static final String EXTRA_CONTACT_TYPE = "chat_contact_type";
    static final String EXTRA_NAME = "chat_name";
    ChatSession session;
    String remoteUri;
    final ArrayList<String> sent = new ArrayList<>();
    ArrayAdapter<String> sentAdapter;

    /**
     * Opens the chat with the remote (a number, user name or SIP address) on behalf of a contact.
     */
    public static void startChatWithRemote(Context context, String remote, int contactId, ContactType type, String displayName) {
        Intent intent = new Intent(context, PortActivityRecycleChat.class);
        intent.putExtra(EXTRA_REMOTE, remote);
        intent.putExtra(EXTRA_CONTACT_ID, contactId);
        intent.putExtra(EXTRA_CONTACT_TYPE, type.ordinal());
        intent.putExtra(EXTRA_NAME, displayName);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Opens the chat of a stored session (the history detail's message button). The session's
     * remote party and contact open it as startChatWithRemote does; messageId is -1 when no
     * message is to be shown first.
     */
    public static void startChatWithSession(Context context, int sessionId, long messageId) {
        ChatSession session = ChatStore.getSessionById(context, sessionId);
        if (session != null) {
            startChatWithRemote(context, session.getRemoteUri(), session.getRcontactId(),
                    session.getContactType(), session.getRemoteDisplayName());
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
        setupToolbar(TextUtils.isEmpty(name) ? remoteUri : name);
        sentAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, sent);
        ((ListView) findViewById(R.id.chat_messages)).setAdapter(sentAdapter);
        findViewById(R.id.chat_send).setOnClickListener(this);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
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
            sent.add(text);
            sentAdapter.notifyDataSetChanged();
            input.setText("");
        }
    }
}
