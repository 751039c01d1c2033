/*
 * Ties a chat session, a CursorLoader on the message table and a CursorAdapter together. onCreate
 * resolves the remote address and the session; the loader then delivers the session's rows, and
 * each reload scrolls the list and marks the rows seen. Sending always writes to ChatStore as
 * well, either after the engine accepts a text or before a file upload starts, so the list updates
 * through the loader rather than by hand. Tool screens and the picture picker report back through
 * onActivityResult. When no session could be made, the loader never starts, and sending, recording
 * and file results do nothing.
 */
package com.ellazo.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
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
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.donkingliang.imageselector.FileSelectorActivity;
import com.ellazo.database.ChatStore;
import com.ellazo.database.PortDatabase;
import com.ellazo.manager.AccountManager;
import com.ellazo.manager.ChatMessage;
import com.ellazo.manager.ChatSession;
import com.ellazo.manager.SipCallManager;
import com.ellazo.view.ChatToolBox;
import com.ellazo.view.VoiceInputFragment;
import com.ellazo.view.emotion.EmotionView;
import com.openvox.voxcon.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.contact2.ContactType;
import app.contact2.LoaderHelper;
import app.contact2.SipAccount;
import app.util.ImagePicker;
import app.util2.DateFormatter;
import app.util2.FileUtils;
import app.util2.HttpClient;
import app.util2.ServerApi;
import app.util2.SipUriUtils;
import emoticon.Emoticon;
import text.TextFormatter;

/**
 * The conversation with one remote party: opens its chat session (made on first use), lists the
 * session's stored messages, sent and received, in time order, and sends what the user types as
 * a text message. The list follows the store, so a message that arrives while the screen is open
 * shows; opening it marks the session seen, and a long press deletes a message.
 * Below the text field: the emoticon panel, the hold-to-talk button that sends voice messages,
 * and the tools that pick a picture, a photo or video from the camera, a recorded video or a file
 * to send. A tap on a file message opens it (a voice message plays).
 */
public class PortActivityRecycleChat extends EllaZoBaseActivity implements View.OnClickListener,
        LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener,
        EmotionView.OnEmoticonClickListener, VoiceInputFragment.VoiceInputListener {
    /**
     * Intent extras written by startChat and read once in onCreate.
     */
    static final String EXTRA_REMOTE = "chat_remote";
    static final String EXTRA_CONTACT_ID = "chat_contact_id";
    static final String EXTRA_CONTACT_TYPE = "chat_contact_type";
    static final String EXTRA_NAME = "chat_name";
    static final String EXTRA_MESSAGE_ID = "chat_message_id";
    /**
     * Request codes that also identify the four tools and are matched again in onActivityResult.
     */
    static final int REQUEST_PICTURE = 1;
    static final int REQUEST_CAMERA = 2;
    static final int REQUEST_VIDEO = 3;
    static final int REQUEST_FILE = 4;
    /**
     * Tag of the PickerHost fragment from which the picture picker is started.
     */
    static final String PICKER = "picker";
    /** Counts the files sent, so that each gets an id of its own until the engine gives one. */
    static int filesSent;
    /**
     * Id of the one loader this screen runs.
     */
    final int messagesLoaderId = 2712;
    /**
     * Null when there is no default account or the remote could not be formatted; every user of it
     * checks first.
     */
    ChatSession session;
    String remoteUri;
    ListView listView;
    MessageRowAdapter adapter;
    EditText input;
    View voicePanel;
    EmotionView emotionView;
    ChatToolBox toolBox;
    /**
     * Created on the first voice playback, reused for later ones and released in onDestroy.
     */
    MediaPlayer player;
    /** Row id of the message to show first, -1 when none is left to show. */
    long showMessageId;

    /**
     * Opens the chat with the remote (a number, user name or SIP address) on behalf of a contact.
     */
    public static void startChatWithRemote(Context context, String remote, int contactId, ContactType type, String displayName) {
        // -1 means there is no message to scroll to.
        startChat(context, remote, contactId, type, displayName, -1);
    }

    static void startChat(Context context, String remote, int contactId, ContactType type, String displayName, long messageId) {
        Intent intent = new Intent(context, PortActivityRecycleChat.class);
        intent.putExtra(EXTRA_REMOTE, remote);
        intent.putExtra(EXTRA_CONTACT_ID, contactId);
        // Passed as an ordinal and turned back by ContactType.fromOrdinal, with NONE used when the
        // extra is absent.
        intent.putExtra(EXTRA_CONTACT_TYPE, type.ordinal());
        intent.putExtra(EXTRA_NAME, displayName);
        intent.putExtra(EXTRA_MESSAGE_ID, messageId);
        // Starting an activity from a context that is not an activity needs a new task.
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
        // An unknown session id opens nothing.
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
        // The remote is put in message form against the default account's domain, or against null
        // when there is no account.
        remoteUri = SipUriUtils.formatUriForMessage(getIntent().getStringExtra(EXTRA_REMOTE),
                account != null ? account.getDomain() : null);
        if (account != null && remoteUri != null) {
            session = ChatStore.getOrCreateSession(this, account.getRowId(), remoteUri, name,
                    getIntent().getIntExtra(EXTRA_CONTACT_ID, -1),
                    ContactType.fromOrdinal(getIntent().getIntExtra(EXTRA_CONTACT_TYPE, ContactType.NONE.ordinal())));
        }
        showMessageId = getIntent().getLongExtra(EXTRA_MESSAGE_ID, -1);
        // With no display name, the formatted remote becomes the title.
        setupToolbar(TextUtils.isEmpty(name) ? remoteUri : name);
        adapter = new MessageRowAdapter(this);
        listView = findViewById(R.id.chat_messages);
        listView.setAdapter(adapter);
        listView.setOnItemLongClickListener(this);
        listView.setOnItemClickListener(this);
        input = findViewById(R.id.chat_input);
        voicePanel = findViewById(R.id.chat_voice_panel);
        emotionView = findViewById(R.id.chat_emoticons);
        emotionView.setListener(this);
        toolBox = findViewById(R.id.chat_tools);
        toolBox.setData(Arrays.<ChatToolBox.ToolBoxItem>asList(
                new Tool(REQUEST_PICTURE, R.drawable.chat_tool_picture, R.string.chat_tool_picture),
                new Tool(REQUEST_CAMERA, R.drawable.chat_tool_camera, R.string.chat_tool_camera),
                new Tool(REQUEST_VIDEO, R.drawable.chat_tool_video, R.string.chat_tool_video),
                new Tool(REQUEST_FILE, R.drawable.chat_tool_file, R.string.chat_tool_file)));
        // a screen made again (turned) gets its fragments back
        VoiceInputFragment voice = (VoiceInputFragment) getFragmentManager().findFragmentById(R.id.chat_voice_panel);
        if (voice == null) {
            voice = new VoiceInputFragment();
            // PickerHost is added in the same transaction as the voice fragment, so a restored
            // screen finds both or neither.
            getFragmentManager().beginTransaction().add(R.id.chat_voice_panel, voice).add(new PickerHost(), PICKER).commit();
        }
        // Set on both paths, so a fragment that is given back reports to this screen.
        voice.setVoiceListener(this);
        // All four buttons share onClick, where only chat_send falls to the default case.
        for (int button : new int[]{R.id.chat_send, R.id.chat_voice, R.id.chat_emoticon, R.id.chat_more}) {
            findViewById(button).setOnClickListener(this);
        }
        // Without a session no loader runs, and the list stays empty.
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
     * The session's messages that are not removed, oldest first (in the order stored when
     * stamped alike).
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Example: two messages with the same messagetime stay in _id order, the lower row id
        // first.
        return new CursorLoader(this, PortDatabase.MessageColumns.contentUri, null,
                "session_id=? AND removed=0", new String[]{"" + session.getId()}, "messagetime ASC, _id ASC");
    }

    /**
     * Shows the messages; what arrived unread is seen now. The newest message is shown at the
     * start and whenever one comes in or is sent, and the message asked for is shown the first
     * time it is there.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The count is taken before the swap, so only a larger count scrolls: 10 rows growing to
        // 11 scrolls to position 10, while a deletion from 11 to 10 leaves the scroll alone. The
        // first load starts from 0, so it ends at the newest message.
        int shown = adapter.getCount();
        adapter.swapCursor(cursor);
        // Runs on every load, so messages that arrive while the screen is open are marked seen
        // too.
        ChatStore.markSessionSeen(this, session.getId());
        if (adapter.getCount() > shown) {
            listView.setSelection(adapter.getCount() - 1);
        }
        // Runs after the scroll to the end, so the requested message wins. If the id is not in
        // this load, showMessageId stays set and the next load tries again; for example, id 42 at
        // position 5 selects 5 and sets -1, which stops the loop.
        for (int position = 0; showMessageId != -1 && position < adapter.getCount(); position++) {
            if (adapter.getItemId(position) == showMessageId) {
                listView.setSelection(position);
                showMessageId = -1;
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference to the cursor before the loader's data is closed.
        adapter.swapCursor(null);
    }

    @Override
    protected void onDestroy() {
        // Releases the voice player only if a voice message was ever played.
        if (player != null) {
            player.release();
        }
        super.onDestroy();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Deletes by the row id; returning true consumes the press, so no tap follows.
        ChatStore.deleteMessage(this, id);
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ChatMessage message = ChatStore.getMessageById(this, id);
        // Only messages with no plain content are opened; bindView uses the same test for file
        // rows.
        if (message != null && message.getPlainContent() == null) {
            open(message);
        }
    }

    /**
     * The voice, emoticon and tools buttons show their panel (alone) or hide it; Send sends.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.chat_voice:
                showPanel(voicePanel);
                break;
            case R.id.chat_emoticon:
                showPanel(emotionView);
                break;
            case R.id.chat_more:
                showPanel(toolBox);
                break;
            default:
                sendText();
        }
    }

    void showPanel(View panel) {
        // Read before every panel is hidden, because hiding first would make every panel look
        // closed. Example: with the emoticons open, a tap on the emoticon button hides all three.
        boolean show = panel.getVisibility() != View.VISIBLE;
        for (View each : new View[]{voicePanel, emotionView, toolBox}) {
            each.setVisibility(View.GONE);
        }
        panel.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * A tapped emoticon goes into the text field as its code, at the cursor.
     */
    @Override
    public void onEmoticonClick(Emoticon emoticon, View view, String packId) {
        // getSelectionStart is -1 when the field has no cursor, and the code then goes at the end.
        int at = input.getSelectionStart();
        input.getText().insert(at < 0 ? input.length() : at, emotionView.codeOf(emoticon));
    }

    @Override
    public void onGroupEmoticonClick(Emoticon groupEmoticon, View view, String packId) {
        // the app's emoticons have no group emoticon
    }

    /**
     * The recorder has closed the file before this is called; it is sent once the release is done.
     */
    @Override
    public void onVoiceRecorded(final String voicePath, final int duration, String callBack) {
        // Posting to the field's view queue runs the send after the current callback returns.
        input.post(new Runnable() {
            @Override
            public void run() {
                // Voice messages go out as audio/amr with the recorder's duration.
                sendFile(voicePath, "audio/amr", duration);
            }
        });
    }

    @Override
    public boolean canRecord() {
        // Recording is allowed only with a session, since sendFile drops files when there is none.
        return session != null;
    }

    /**
     * The tools' screens answer here: the camera screen with a path (and a video's length), the
     * video recorder with the file name alone in the app's folder, the picture and file pickers
     * with a list of paths.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or empty answers send nothing.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        if (requestCode == REQUEST_CAMERA || requestCode == REQUEST_VIDEO) {
            // Example: a video recorder answer of a.mp4 becomes the base folder plus /a.mp4, while
            // the camera's path is used as given. A missing duration counts as 0.
            String path = data.getStringExtra("fdsafasa");
            if (requestCode == REQUEST_VIDEO) {
                path = FileUtils.getBaseDir(this) + File.separator + path;
            }
            sendFile(path, typeOf(path), data.getIntExtra("durantion", 0));
        } else if (data.getStringArrayListExtra("select_result") != null) {
            for (String path : data.getStringArrayListExtra("select_result")) {
                // Files from the file picker go out as application/octet-stream whatever their
                // name, while pictures are typed by name. Each selected path is sent as a separate
                // message.
                sendFile(path, requestCode == REQUEST_FILE ? "application/octet-stream" : typeOf(path), 0);
            }
        }
    }

    static String typeOf(String path) {
        // Guessed from the name's extension: photo.png gives image/png, while an unknown extension
        // gives null and so application/octet-stream.
        String type = URLConnection.guessContentTypeFromName(path);
        return type == null ? "application/octet-stream" : type;
    }

    /**
     * Sends a file as a message of its type: stored as sending under an id of its own, uploaded
     * to the file server, then sent with what the receiver needs to fetch it (name, size,
     * duration and url), under the engine's id from then on. A failed upload or send marks the
     * message failed.
     */
    void sendFile(final String path, final String mime, int duration) {
        if (TextUtils.isEmpty(path) || session == null) {
            return;
        }
        // The callbacks use the application context and a copy of remoteUri, not this screen's
        // fields.
        final Context context = getApplicationContext();
        final String remote = remoteUri;
        // Shared with the upload callback, which changes it and stores it again.
        final Map<String, Object> info = new HashMap<>();
        info.put("name", new File(path).getName());
        info.put("size", new File(path).length());
        info.put("duration", duration);
        info.put("path", path);
        // Negative, so it cannot match an engine id, which is kept only when positive. The counter
        // adds 0 to 99: at 5000 ms with filesSent 7, the id is -(500000 + 7) = -500007. The %
        // binds before +, and the counter grows after use.
        final long localId = -(System.currentTimeMillis() * 100 + filesSent++ % 100);
        // Stored with the local path before the upload starts, so the row appears in the list
        // right away.
        ChatStore.saveMessage(context, new ChatMessage(session.getId(), localId, mime, content(info), true,
                System.currentTimeMillis()));
        HttpClient.Callback upload = new HttpClient.Callback() {
            @Override
            public void onProgress(HttpClient.ApiRequest apiRequest, String tag, long current, long total) {
            }

            @Override
            public void onFailure(HttpClient.ApiRequest apiRequest, okhttp3.Request request, String reason) {
                // A failed upload marks the row, still under its local id, as failed.
                ChatStore.updateMessageStatus(context, localId, ChatMessage.MessageStatus.Failed);
            }

            @Override
            public void onResponse(HttpClient.ApiRequest apiRequest, okhttp3.Request request, String url) {
                // The receiver gets the url instead of the local path. The path goes back in
                // before the content is stored, so this side still opens the file locally; the
                // stored content then holds name, size, duration, url and path.
                info.remove("path");
                info.put("url", url);
                long messageId = SipCallManager.getInstance().sendMessageWithType(remote, mime, true, content(info));
                info.put("path", path);
                byte[] stored = content(info);
                // The stored size is the new content's byte length.
                ChatStore.updateMessageContent(context, localId, stored.length, ChatMessage.MessageStatus.PROCESSING, stored);
                // A positive id means the engine took the message, and the row then moves from the
                // local id to the engine's id.
                if (messageId > 0) {
                    ChatStore.updateMessageIdAndStatus(context, localId, messageId, ChatMessage.MessageStatus.PROCESSING);
                } else {
                    ChatStore.updateMessageStatus(context, localId, ChatMessage.MessageStatus.Failed);
                }
            }
        };
        // A null from uploadFile means no upload started, so the message fails at once.
        if (ServerApi.uploadFile(context, localId, mime, path, upload) == null) {
            ChatStore.updateMessageStatus(context, localId, ChatMessage.MessageStatus.Failed);
        }
    }

    static byte[] content(Map<String, Object> info) {
        // Map keys become the JSON object's names, and the text is encoded as UTF-8.
        return new JSONObject(info).toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * What a file message's content tells of its file; empty for any other message.
     */
    static Map<String, Object> fileInfo(ChatMessage message) {
        Map<String, Object> info = new HashMap<>();
        try {
            // Content that is not a JSON object, such as plain text, throws and leaves the map
            // empty.
            JSONObject json = new JSONObject(new String(message.getContent(), StandardCharsets.UTF_8));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Values keep their JSON types, so size and duration come back as numbers, not
                // strings.
                info.put(key, json.get(key));
            }
        } catch (JSONException e) {
            // not a file message
        }
        return info;
    }

    /**
     * Opens a file message. A file that is not here yet (a received one) is fetched from the
     * file server into the received-files folder first, and its path kept with the message.
     */
    void open(final ChatMessage message) {
        final Map<String, Object> info = fileInfo(message);
        // A sent file, or a received one already fetched, has a path; when that file still exists
        // it opens without a download.
        if (info.get("path") != null && new File((String) info.get("path")).exists()) {
            show(message, (String) info.get("path"));
            return;
        }
        // The local file takes its name from the message content.
        final String target = FileUtils.getRecvFilesDir(this) + File.separator + info.get("name");
        ServerApi.downloadFile((String) info.get("url"), message.getMessageId(), message.getMime(), target,
                new HttpClient.Callback() {
                    @Override
                    public void onProgress(HttpClient.ApiRequest apiRequest, String tag, long current, long total) {
                    }

                    @Override
                    public void onFailure(HttpClient.ApiRequest apiRequest, okhttp3.Request request, String reason) {
                        // A failed download only shows a toast; the message is left unchanged.
                        Toast.makeText(PortActivityRecycleChat.this, R.string.chat_download_failed, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponse(HttpClient.ApiRequest apiRequest, okhttp3.Request request, String body) {
                        // Keeping the path means the next tap finds the file and skips the
                        // download.
                        info.put("path", target);
                        byte[] stored = content(info);
                        ChatStore.updateMessageContent(PortActivityRecycleChat.this, message.getMessageId(),
                                stored.length, message.getStatus(), stored);
                        show(message, target);
                    }
                });
    }

    /**
     * Plays a voice message; shows any other file in the app that the system picks for its type.
     */
    void show(ChatMessage message, String path) {
        if (message.getMime().startsWith("audio/")) {
            play(message, path);
        } else {
            // The viewer gets a content Uri from FileProvider under the authority package name
            // plus .files, with read permission granted for it.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".files", new File(path));
            startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, message.getMime())
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        }
    }

    /**
     * Plays a voice message and marks it seen; when it ends, the session's next received voice
     * message plays.
     */
    void play(final ChatMessage message, String path) {
        // One player serves all messages; reset returns a used player to idle so that a new source
        // can be set.
        if (player == null) {
            player = new MediaPlayer();
        } else {
            player.reset();
        }
        try {
            player.setDataSource(path);
            player.prepare();
        } catch (IOException e) {
            return;
        }
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // The next message comes from ChatStore.getNextUnsentAudioMessage for this session
                // after this message's time. Opening it may download it first and then plays it,
                // so voice messages chain one after another.
                ChatMessage next = ChatStore.getNextUnsentAudioMessage(PortActivityRecycleChat.this,
                        message.getSessionId(), message.getTime());
                if (next != null) {
                    open(next);
                }
            }
        });
        player.start();
        // The message is marked seen only once playback has started.
        ChatStore.setMessageSeen(this, true, message.getMessageId());
    }

    /**
     * Sends the typed text; the field is cleared only when the engine took the message.
     */
    void sendText() {
        String text = input.getText().toString();
        if (TextUtils.isEmpty(text) || session == null) {
            return;
        }
        // sipCallManager comes from the base screen, and a positive id means the engine accepted
        // the text. Otherwise nothing is stored and the text stays in the field to try again.
        long messageId = sipCallManager.sendMessage(remoteUri, text, true, session.getId());
        if (messageId > 0) {
            // stored as sending; the engine's answer marks it sent or failed
            ChatStore.saveMessage(this, new ChatMessage(session.getId(), messageId, "text/plain",
                    text.getBytes(StandardCharsets.UTF_8), true, System.currentTimeMillis()));
            input.setText("");
        }
    }

    /**
     * An entry of the tools grid: starts its screen for the file to send. The picture picker
     * answers a fragment, the picker host.
     */
    class Tool implements ChatToolBox.ToolBoxItem {
        /**
         * Also the request code with which the tool's screen answers.
         */
        final int requestCode;
        final int icon;
        final int name;

        Tool(int requestCode, int icon, int name) {
            this.requestCode = requestCode;
            this.icon = icon;
            this.name = name;
        }

        @Override
        public void execute() {
            if (requestCode == REQUEST_PICTURE) {
                // Started from the PickerHost fragment, so the answer arrives there and is
                // forwarded to onActivityResult.
                ImagePicker.builder().start(getFragmentManager().findFragmentByTag(PICKER), REQUEST_PICTURE);
                return;
            }
            // The camera tool opens RecordedActivity and the video tool opens
            // PortActivityVideoReorder; every other code, the file tool, opens
            // FileSelectorActivity.
            Class<?> screen = requestCode == REQUEST_CAMERA ? RecordedActivity.class
                    : requestCode == REQUEST_VIDEO ? PortActivityVideoReorder.class : FileSelectorActivity.class;
            startActivityForResult(new Intent(PortActivityRecycleChat.this, screen), requestCode);
        }

        @Override
        public int getIcon() {
            return icon;
        }

        @Override
        public String getName() {
            // Resolved from the string resource on each call.
            return getString(name);
        }
    }

    /**
     * Hands the picture picker's answer to the screen.
     */
    public static class PickerHost extends Fragment {
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            ((PortActivityRecycleChat) getActivity()).onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * A row of the conversation: the message's text (for a file, its kind and name, and a voice
     * message's length), its time, and for a sent message its send state; sent messages stand
     * on the right, received ones on the left.
     */
    static class MessageRowAdapter extends CursorAdapter {
        /**
         * Labels indexed by the message status ordinal, so the array needs one entry per status,
         * in the same order.
         */
        final String[] states;

        MessageRowAdapter(Context context) {
            // Starts without a cursor and with flags 0, so it does not watch the data itself; the
            // loader swaps cursors in.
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
            String shown = message.getText(context);
            if (message.getPlainContent() == null) {
                Map<String, Object> info = fileInfo(message);
                // Example: a voice message named a.amr lasting 5 shows its text, then a.amr 5";
                // other files add only the name.
                shown += " " + info.get("name") + (message.getMime().startsWith("audio/") ? " " + info.get("duration") + "\"" : "");
            }
            text.setText(TextFormatter.getInstance().format(shown, text));
            text.setBackgroundResource(sent ? R.color.chat_sent_background : R.color.chat_received_background);
            ((TextView) view.findViewById(R.id.chat_message_time))
                    .setText(DateFormatter.formatSmartDateTime(new Date(message.getTime()), context));
            ((TextView) view.findViewById(R.id.chat_message_state))
                    .setText(sent ? states[message.getStatus().ordinal()] : "");
            ((LinearLayout) view).setGravity(sent ? Gravity.END : Gravity.START);
        }
    }
}
