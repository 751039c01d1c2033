/*
 * Exercises the messages page of PortActivityMain and PortActivityRecycleChat end to end. Messages
 * arrive through PortSipEngine.receiveMessage, screens are built with Robolectric controllers, and
 * file transfers go to a PbxServer that the test starts itself. AsyncTasks run on a paused
 * executor, so settle alternates draining it and idling the main looper until no work is left, and
 * await repeats that until a condition holds. logIn registers 1001 with audio and storage granted,
 * and logOut ends the main screen, stops the server and resets the singletons.
 */
package com.ellazo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.ellazo.database.ChatStore;
import com.ellazo.host.PbxHost;
import com.ellazo.host.Session;
import com.ellazo.view.ChatToolBox;
import com.ellazo.view.TextImageSpan;
import com.google.android.material.tabs.TabLayout;
import com.openvox.voxcon.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import app.contact2.ContactType;
import app.contact2.PortSipEngine;
import app.contact2.SipAccount;
import app.util2.HttpClient;
import app.util2.ServerApi;
import okhttp3.Request;
import pbx.PbxServer;

/**
 * The main screen's messages page and the conversation screen with its input, over messages that
 * the engine stand-in delivers and that the chat screen sends, and files on the PBX stand-in's
 * file server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ChatJobsTest.WritingRecorder.class)
public class ChatJobsTest {
    /** Robolectric's recorder, writing some bytes as the microphone's part when it stops. */
    @Implements(MediaRecorder.class)
    public static class WritingRecorder extends ShadowMediaRecorder {
        @Implementation
        protected void stop() {
            // Robolectric's stop runs first so the shadow's state changes as usual, then five
            // bytes are written to the output path, giving the voice file content to upload.
            super.stop();
            try {
                Files.write(new File(getOutputPath()).toPath(), new byte[] {'#', '!', 'A', 'M', 'R'});
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    final Application app = RuntimeEnvironment.getApplication();
    SipAccount me;
    /**
     * Replaces the AsyncTask executor, so tasks run only when settle calls runAll, on the test
     * thread.
     */
    PausedExecutorService loaders;
    /**
     * Set only by openMessages; tests that open only a chat leave it null, and logOut then skips
     * it.
     */
    ActivityController<PortActivityMain> main;
    /**
     * Started only by the tests that transfer files; otherwise it stays null and logOut skips it.
     */
    PbxServer server;

    @Before
    public void logIn() {
        loaders = new PausedExecutorService();
        // Installed before register, so every AsyncTask from here on queues on loaders.
        ShadowPausedAsyncTask.overrideExecutor(loaders);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        me = Session.register(app, "1001");
    }

    @After
    public void logOut() {
        if (main != null) {
            // Ends the main screen's lifecycle before Session.reset clears the singletons it uses.
            main.pause().stop().destroy();
        }
        if (server != null) {
            server.stop();
        }
        Session.reset(app);
    }

    /** Runs the main looper and the loaders until done holds, for at most 10 s. */
    void await(BooleanSupplier done) throws InterruptedException {
        // Each poll first settles both queues; PbxHost.await supplies the 10 s limit and the sleep
        // between polls.
        PbxHost.await(() -> {
            settle();
            return done.getAsBoolean();
        });
    }

    void settle() {
        shadowOf(Looper.getMainLooper()).idle();
        // runAll returns the number of tasks it ran. A task's result posts to the main looper, and
        // that can start new tasks, so the loop ends only after a pass that ran none.
        while (loaders.runAll() > 0) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A message from that remote, stamped a little after the one before. */
    void receive(String from, String name, String text) throws InterruptedException {
        PortSipEngine.getInstance().receiveMessage(name, "sip:" + from + "@127.0.0.1", "text", "plain",
                text.getBytes(StandardCharsets.UTF_8));
        settle();
        // Without the pause, two messages could share a millisecond and sort either way.
        Thread.sleep(5);
    }

    /** Bob writes twice, then Carol once. */
    void twoRemotesWrite() throws InterruptedException {
        receive("1002", "Bob", "hello");
        // The two emoticon codes in this text are what the preview's image spans are checked
        // against.
        receive("1002", "Bob", "[smile] see you [smile]");
        receive("1003", "Carol", "lunch today?");
    }

    ListView openMessages() {
        main = Robolectric.buildActivity(PortActivityMain.class).setup();
        ((TabLayout) main.get().findViewById(R.id.activity_main_tabs)).getTabAt(PortActivityMain.TAB_MESSAGES).select();
        settle();
        return rows(main.get().findViewById(R.id.messages_listview));
    }

    ListView rows(ListView list) {
        settle();
        // populateItems builds the child views of the list's rows, and getChildAt then returns
        // those views.
        shadowOf(list).populateItems();
        return list;
    }

    static TextView title(ListView list, int position) {
        // The position is a child index, valid only for rows that populateItems built.
        return list.getChildAt(position).findViewById(R.id.messages_item_textView_remote);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    PortActivityRecycleChat openChat(ListView list, int position) {
        shadowOf(list).performItemClick(position);
        // The click only records the start, so the chat is then built from that intent.
        Intent started = shadowOf(app).getNextStartedActivity();
        PortActivityRecycleChat chat = Robolectric.buildActivity(PortActivityRecycleChat.class, started).setup().get();
        settle();
        return chat;
    }

    /** The chat with 1002 opened from a contact, as its message button does. */
    PortActivityRecycleChat chatWithBob() {
        // Goes through the chat screen's own static helper, so the intent is built exactly as the
        // app builds it.
        PortActivityRecycleChat.startChatWithRemote(app, "1002", -1, ContactType.NONE, "Bob");
        Intent started = shadowOf(app).getNextStartedActivity();
        PortActivityRecycleChat chat = Robolectric.buildActivity(PortActivityRecycleChat.class, started).setup().get();
        settle();
        return chat;
    }

    static String rowText(PortActivityRecycleChat chat, int position, int id) {
        ListView messages = chat.findViewById(R.id.chat_messages);
        shadowOf(messages).populateItems();
        // A row that does not exist yet gives an empty string, so await can keep polling until it
        // appears instead of throwing.
        return position < messages.getChildCount() ? text(messages.getChildAt(position), id) : "";
    }

    /** A file put on the file server, as a remote party's app puts what it sends; its url. */
    String served(String name) throws Exception {
        // The file's content is its own name; for example, beach.png holds the bytes of
        // "beach.png", and the picture test reads them back.
        File file = new File(app.getCacheDir(), name);
        Files.write(file.toPath(), name.getBytes(StandardCharsets.UTF_8));
        String[] url = new String[1];
        // The upload answers through callbacks; the body of a successful response is taken as the
        // file's URL.
        ServerApi.uploadFile(app, 0, "", file.getPath(), new HttpClient.Callback() {
            public void onProgress(HttpClient.ApiRequest request2, String tag, long current, long total) {
            }

            public void onFailure(HttpClient.ApiRequest request2, Request request, String reason) {
            }

            public void onResponse(HttpClient.ApiRequest request2, Request request, String body) {
                url[0] = body;
            }
        });
        // await also drives the main looper, where the callback may be delivered. A failed upload
        // leaves the URL null, and the test fails after 10 s.
        PbxHost.await(() -> url[0] != null);
        return url[0];
    }

    /** A file message from Bob, as the sending app describes it, stamped a little after the one before. */
    void receiveFile(String type, String subType, String name) throws Exception {
        // Built by string concatenation, so names must not contain quotes or backslashes; for
        // example, one.amr gives {"name":"one.amr","url":<the served URL>,"duration":1}.
        String info = "{\"name\":\"" + name + "\",\"url\":\"" + served(name) + "\",\"duration\":1}";
        PortSipEngine.getInstance().receiveMessage("Bob", "sip:1002@127.0.0.1", type, subType,
                info.getBytes(StandardCharsets.UTF_8));
        settle();
        Thread.sleep(5);
    }

    /** Taps a tool of the chat's tools grid. */
    static void tool(PortActivityRecycleChat chat, int position) {
        chat.findViewById(R.id.chat_more).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ChatToolBox tools = chat.findViewById(R.id.chat_tools);
        // The child view, position and id are all given as the position; the tests use 0 for
        // pictures and 3 for files.
        tools.performItemClick(tools.getChildAt(position), position, position);
    }

    /** Answers the screen the tool started with these files. */
    static void pick(PortActivityRecycleChat chat, String... paths) {
        // Removes the pending request, so tools tapped one after another are answered in order.
        Intent picker = shadowOf(chat).getNextStartedActivityForResult().intent;
        // The picked paths travel in the select_result string-list extra.
        shadowOf(chat).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("select_result", new ArrayList<>(Arrays.asList(paths))));
    }

    /** Where a received file is fetched to. */
    File fetched(String name) {
        // Files land in the app's external Downloads folder, under the name they were received
        // with.
        return new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), name);
    }

    File file(String name) throws IOException {
        // The content is the name, as in served, and the file sits in the app's external files
        // folder.
        File file = new File(app.getExternalFilesDir(null), name);
        Files.write(file.toPath(), name.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void eachRemoteShowsOnTheMessagesPageWithItsLastMessageAndUnreadBadge() throws Exception {
        twoRemotesWrite();
        ListView list = openMessages();

        // Two rows for three messages: there is one row per remote.
        assertEquals(2, list.getAdapter().getCount());
        // The newest comes first; Carol wrote last, so she is row 0.
        assertEquals("Carol", title(list, 0).getText().toString());
        assertEquals("Bob", title(list, 1).getText().toString());
        // Index 2 is the right-hand compound drawable; both sessions still have unread messages.
        assertNotNull(title(list, 0).getCompoundDrawables()[2]);
        assertNotNull(title(list, 1).getCompoundDrawables()[2]);
        Spanned preview = (Spanned) ((TextView) list.getChildAt(1).findViewById(R.id.messages_item_textView_content)).getText();
        TextImageSpan[] emoticons = preview.getSpans(0, preview.length(), TextImageSpan.class);
        // The preview is Bob's last message, with both [smile] codes shown as image spans.
        assertEquals(2, emoticons.length);
        // The second code begins at index 16: 7 characters of "[smile]" plus 9 of " see you ".
        assertEquals(16, preview.getSpanStart(emoticons[1]));
    }

    @Test
    public void theChatShowsBothSidesMarksThemReadAndFollowsNewMessages() throws Exception {
        twoRemotesWrite();
        ListView list = openMessages();
        // Row 1 is Bob's session, because Carol's is the newest.
        PortActivityRecycleChat chat = openChat(list, 1);
        ((EditText) chat.findViewById(R.id.chat_input)).setText("see you at 8");
        chat.findViewById(R.id.chat_send).performClick();
        ListView messages = rows(chat.findViewById(R.id.chat_messages));

        // Bob's two messages plus the reply; Carol's message belongs to her own chat.
        assertEquals(3, messages.getChildCount());
        assertEquals("hello", text(messages.getChildAt(0), R.id.chat_message_text));
        // Received messages show no state text, while sent ones show Sent once the engine's result
        // has run.
        assertEquals("", text(messages.getChildAt(0), R.id.chat_message_state));
        assertEquals("see you at 8", text(messages.getChildAt(2), R.id.chat_message_text));
        assertEquals("Sent", text(messages.getChildAt(2), R.id.chat_message_state));
        // Opening the chat marked Bob's two messages as read.
        assertEquals(0, ChatStore.getSessionByRemoteUri(app, me.getRowId(), "1002@127.0.0.1").getUnreadCount());
        // Bob's session is now the newest, its badge gone
        assertEquals("Bob", title(rows(list), 0).getText().toString());
        assertNull(title(list, 0).getCompoundDrawables()[2]);

        receive("1002", "Bob", "great");
        // The message arrives while the chat is open, so it is appended as row 3 and the unread
        // count stays 0.
        assertEquals("great", text(rows(messages).getChildAt(3), R.id.chat_message_text));
        assertEquals(0, ChatStore.getSessionByRemoteUri(app, me.getRowId(), "1002@127.0.0.1").getUnreadCount());

        // a long press deletes the message
        messages.getOnItemLongClickListener().onItemLongClick(messages, messages.getChildAt(0), 0,
                messages.getAdapter().getItemId(0));
        // After the delete, Bob's emoticon message has moved up to row 0.
        assertEquals("[smile] see you [smile]", text(rows(messages).getChildAt(0), R.id.chat_message_text));
    }

    @Test
    public void aSearchListsTheMessageAndOpensTheChatAtIt() throws Exception {
        twoRemotesWrite();
        // Thirty fillers come after the match, which leaves it far from the newest message.
        for (int i = 0; i < 30; i++) {
            receive("1002", "Bob", "filler " + i);
        }
        ListView list = openMessages();
        ((SearchView) main.get().findViewById(R.id.messages_search)).setQuery("see you", false);
        rows(list);

        // Only Bob's session contains "see you".
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Bob", title(list, 0).getText().toString());
        PortActivityRecycleChat chat = openChat(list, 0);
        ListView messages = chat.findViewById(R.id.chat_messages);
        // All 32 of Bob's messages load: 2 from twoRemotesWrite and 30 fillers.
        assertEquals(32, messages.getAdapter().getCount());
        // The selection lands on the matching message, Bob's second one, at index 1.
        assertEquals(1, messages.getSelectedItemPosition());
    }

    @Test
    public void aLongChatOpensAtItsNewestMessageAndKeepsTheNewestInView() throws Exception {
        for (int i = 0; i < 25; i++) {
            receive("1002", "Bob", "message " + i);
        }
        PortActivityRecycleChat chat = openChat(openMessages(), 0);
        ListView messages = chat.findViewById(R.id.chat_messages);
        // 25 messages take indices 0 to 24, so the list opens scrolled to the last one.
        assertEquals(24, messages.getLastVisiblePosition());

        receive("1002", "Bob", "one more");
        // A new message arriving while the chat is open moves the last visible row to 25.
        assertEquals(25, messages.getLastVisiblePosition());
        ((EditText) chat.findViewById(R.id.chat_input)).setText("my reply");
        chat.findViewById(R.id.chat_send).performClick();
        settle();
        // The reply sent from this screen is also kept in view, at 26.
        assertEquals(26, messages.getLastVisiblePosition());
    }

    @Test
    public void removedSessionsLeaveThePage() throws Exception {
        twoRemotesWrite();
        ListView list = openMessages();
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0,
                list.getAdapter().getItemId(0));
        // The long press selected row 0, Carol's session, and remove deletes that session only.
        main.get().findViewById(R.id.messages_remove).performClick();
        rows(list);

        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Bob", title(list, 0).getText().toString());
    }

    @Test
    public void aTappedEmoticonIsSentAndShowsAsItsImage() {
        PortActivityRecycleChat chat = chatWithBob();
        chat.findViewById(R.id.chat_emoticon).performClick();
        settle();
        // The first child of the emoticon panel is the faces grid, and position 1 in it is [sad].
        GridView faces = (GridView) ((ViewGroup) chat.findViewById(R.id.chat_emoticons)).getChildAt(0);
        faces.performItemClick(faces.getChildAt(1), 1, 1);
        // The tap puts the code into the input as text, not the image.
        assertEquals("[sad]", ((EditText) chat.findViewById(R.id.chat_input)).getText().toString());
        chat.findViewById(R.id.chat_send).performClick();
        settle();

        ListView messages = rows(chat.findViewById(R.id.chat_messages));
        Spanned shown = (Spanned) ((TextView) messages.getChildAt(0).findViewById(R.id.chat_message_text)).getText();
        // In the chat, the sent code is shown as one image span.
        assertEquals(1, shown.getSpans(0, shown.length(), TextImageSpan.class).length);
    }

    @Test
    public void aHeldTalkButtonSendsAVoiceMessage() throws Exception {
        // Voice messages are uploaded, so this test needs the file server.
        server = PbxHost.start();
        PortActivityRecycleChat chat = chatWithBob();
        chat.findViewById(R.id.chat_voice).performClick();
        View talk = chat.findViewById(R.id.press_to_talk);
        touch(talk, MotionEvent.ACTION_DOWN);
        // Holding for 2.1 s of looper time gives the length of 2" that the sent text shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        touch(talk, MotionEvent.ACTION_UP);

        await(() -> "Sent".equals(rowText(chat, 0, R.id.chat_message_state)));
        // Expected text: [Voice], a space, any name ending in .amr, a space and 2".
        assertTrue(rowText(chat, 0, R.id.chat_message_text), rowText(chat, 0, R.id.chat_message_text).matches("\\[Voice\\] .*\\.amr 2\""));
    }

    static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        // Both events use the same point, 10,10 inside the view, and each is stamped with the
        // current uptime.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
    }

    @Test
    public void aVoiceMessagePlaysAndMarksItselfHeardThenTheNextOnePlays() throws Exception {
        server = PbxHost.start();
        // Every media source reports a duration of 1000 ms, so playback completes once the looper
        // advances past 1 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        receiveFile("audio", "amr", "one.amr");
        receiveFile("audio", "amr", "two.amr");
        PortActivityRecycleChat chat = chatWithBob();
        ListView messages = rows(chat.findViewById(R.id.chat_messages));
        // Both voice messages count as unread until they are played.
        assertEquals(2, ChatStore.getSessionByRemoteUri(app, me.getRowId(), "1002@127.0.0.1").getUnreadCount());
        // Tapping the first voice message fetches it from the server and then plays it.
        shadowOf(messages).performItemClick(0);

        await(() -> chat.player != null && shadowOf(chat.player).getState() == ShadowMediaPlayer.State.STARTED);
        assertEquals(DataSource.toDataSource(fetched("one.amr").getPath()), shadowOf(chat.player).getDataSource());
        // Playing marks only that one message as heard.
        assertEquals(1, ChatStore.getSessionByRemoteUri(app, me.getRowId(), "1002@127.0.0.1").getUnreadCount());
        // Advancing 1.1 s runs past the 1000 ms duration, so the first playback completes and the
        // second voice message starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        await(() -> DataSource.toDataSource(fetched("two.amr").getPath()).equals(shadowOf(chat.player).getDataSource()));
        assertEquals(0, ChatStore.getSessionByRemoteUri(app, me.getRowId(), "1002@127.0.0.1").getUnreadCount());
    }

    @Test
    public void aReceivedPictureIsFetchedAndOpens() throws Exception {
        server = PbxHost.start();
        receiveFile("image", "png", "beach.png");
        PortActivityRecycleChat chat = chatWithBob();
        // Before any tap, the row shows the type tag and the file name.
        assertEquals("[Picture] beach.png", rowText(chat, 0, R.id.chat_message_text));
        shadowOf((ListView) chat.findViewById(R.id.chat_messages)).performItemClick(0);

        // The viewer starts only after the fetch has finished, so the test polls for the started
        // activity.
        await(() -> shadowOf(chat).peekNextStartedActivity() != null);
        Intent view = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/png", view.getType());
        // The fetched copy holds the served bytes, which are the name itself.
        assertEquals("beach.png", new String(Files.readAllBytes(fetched("beach.png").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void pickedPicturesAndFilesAreUploadedAndSent() throws Exception {
        server = PbxHost.start();
        PortActivityRecycleChat chat = chatWithBob();
        tool(chat, 0);
        pick(chat, file("cat.jpg").getPath());
        tool(chat, 3);
        pick(chat, file("notes.txt").getPath());

        // Rows 0 and 1 must both reach Sent; the wait does not depend on which upload finishes
        // first.
        await(() -> "Sent".equals(rowText(chat, 1, R.id.chat_message_state)) && "Sent".equals(rowText(chat, 0, R.id.chat_message_state)));
        assertEquals("[Picture] cat.jpg", rowText(chat, 0, R.id.chat_message_text));
        assertEquals("[File] notes.txt", rowText(chat, 1, R.id.chat_message_text));
    }

    @Test
    public void aFileThatCannotBeUploadedFails() throws Exception {
        // No server is started, so the upload cannot connect and the message ends as Failed.
        PortActivityRecycleChat chat = chatWithBob();
        tool(chat, 3);
        pick(chat, file("notes.txt").getPath());

        await(() -> "Failed".equals(rowText(chat, 0, R.id.chat_message_state)));
    }
}
