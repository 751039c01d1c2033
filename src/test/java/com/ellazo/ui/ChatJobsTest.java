package com.ellazo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.ellazo.database.ChatStore;
import com.ellazo.host.Session;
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
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.nio.charset.StandardCharsets;

import app.contact2.PortSipEngine;
import app.contact2.SipAccount;

/**
 * The main screen's messages page and the conversation screen, over messages that the engine
 * stand-in delivers and that the chat screen sends.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {
    final Application app = RuntimeEnvironment.getApplication();
    SipAccount me;
    PausedExecutorService loaders;
    ActivityController<PortActivityMain> main;

    @Before
    public void logIn() {
        loaders = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(loaders);
        me = Session.register(app, "1001");
    }

    @After
    public void logOut() {
        main.pause().stop().destroy();
        Session.reset(app);
    }

    void settle() {
        shadowOf(Looper.getMainLooper()).idle();
        while (loaders.runAll() > 0) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    void receive(String from, String name, String text) {
        PortSipEngine.getInstance().receiveMessage(name, "sip:" + from + "@127.0.0.1", "text", "plain",
                text.getBytes(StandardCharsets.UTF_8));
        settle();
    }

    /** Bob writes twice, then Carol once. */
    void twoRemotesWrite() {
        receive("1002", "Bob", "hello");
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
        shadowOf(list).populateItems();
        return list;
    }

    static TextView title(ListView list, int position) {
        return list.getChildAt(position).findViewById(R.id.messages_item_textView_remote);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    PortActivityRecycleChat openChat(ListView list, int position) {
        shadowOf(list).performItemClick(position);
        Intent started = shadowOf(app).getNextStartedActivity();
        PortActivityRecycleChat chat = Robolectric.buildActivity(PortActivityRecycleChat.class, started).setup().get();
        settle();
        return chat;
    }

    @Test
    public void eachRemoteShowsOnTheMessagesPageWithItsLastMessageAndUnreadBadge() {
        twoRemotesWrite();
        ListView list = openMessages();

        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Carol", title(list, 0).getText().toString());
        assertEquals("Bob", title(list, 1).getText().toString());
        assertNotNull(title(list, 0).getCompoundDrawables()[2]);
        assertNotNull(title(list, 1).getCompoundDrawables()[2]);
        Spanned preview = (Spanned) ((TextView) list.getChildAt(1).findViewById(R.id.messages_item_textView_content)).getText();
        TextImageSpan[] emoticons = preview.getSpans(0, preview.length(), TextImageSpan.class);
        assertEquals(2, emoticons.length);
        assertEquals(16, preview.getSpanStart(emoticons[1]));
    }

    @Test
    public void theChatShowsBothSidesMarksThemReadAndFollowsNewMessages() {
        twoRemotesWrite();
        ListView list = openMessages();
        PortActivityRecycleChat chat = openChat(list, 1);
        ((EditText) chat.findViewById(R.id.chat_input)).setText("see you at 8");
        chat.findViewById(R.id.chat_send).performClick();
        ListView messages = rows(chat.findViewById(R.id.chat_messages));

        assertEquals(3, messages.getChildCount());
        assertEquals("hello", text(messages.getChildAt(0), R.id.chat_message_text));
        assertEquals("", text(messages.getChildAt(0), R.id.chat_message_state));
        assertEquals("see you at 8", text(messages.getChildAt(2), R.id.chat_message_text));
        assertEquals("Sent", text(messages.getChildAt(2), R.id.chat_message_state));
        assertEquals(0, ChatStore.getSessionByRemoteUri(app, me.getRowId(), "1002@127.0.0.1").getUnreadCount());
        // Bob's session is now the newest, its badge gone
        assertEquals("Bob", title(rows(list), 0).getText().toString());
        assertNull(title(list, 0).getCompoundDrawables()[2]);

        receive("1002", "Bob", "great");
        assertEquals("great", text(rows(messages).getChildAt(3), R.id.chat_message_text));
        assertEquals(0, ChatStore.getSessionByRemoteUri(app, me.getRowId(), "1002@127.0.0.1").getUnreadCount());

        // a long press deletes the message
        messages.getOnItemLongClickListener().onItemLongClick(messages, messages.getChildAt(0), 0,
                messages.getAdapter().getItemId(0));
        assertEquals("[smile] see you [smile]", text(rows(messages).getChildAt(0), R.id.chat_message_text));
    }

    @Test
    public void aSearchListsTheMessageAndOpensTheChatAtIt() {
        twoRemotesWrite();
        for (int i = 0; i < 30; i++) {
            receive("1002", "Bob", "filler " + i);
        }
        ListView list = openMessages();
        ((SearchView) main.get().findViewById(R.id.messages_search)).setQuery("see you", false);
        rows(list);

        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Bob", title(list, 0).getText().toString());
        PortActivityRecycleChat chat = openChat(list, 0);
        ListView messages = chat.findViewById(R.id.chat_messages);
        assertEquals(32, messages.getAdapter().getCount());
        assertEquals(1, messages.getSelectedItemPosition());
    }

    @Test
    public void removedSessionsLeaveThePage() {
        twoRemotesWrite();
        ListView list = openMessages();
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0,
                list.getAdapter().getItemId(0));
        main.get().findViewById(R.id.messages_remove).performClick();
        rows(list);

        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Bob", title(list, 0).getText().toString());
    }
}
