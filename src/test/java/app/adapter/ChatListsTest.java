package app.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.os.Looper;
import android.text.Spanned;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.ellazo.database.ChatStore;
import com.ellazo.database.PortDatabase;
import com.ellazo.host.Session;
import com.ellazo.manager.ChatMessage;
import com.ellazo.manager.ChatSession;
import com.ellazo.manager.SipCallManager;
import com.ellazo.view.TextImageSpan;
import com.openvox.voxcon.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.contact2.Contact;
import app.contact2.ContactRepository;
import app.contact2.ContactType;
import app.contact2.PortSipEngine;
import app.contact2.SipAccount;
import app.contact2.UserAccount;
import app.util2.PresenceStatus;
import contact.SessionItem;

@RunWith(RobolectricTestRunner.class)
public class ChatListsTest {
    final Application app = RuntimeEnvironment.getApplication();
    SipAccount me;
    ListView list;

    @Before
    public void setUp() {
        me = Session.register(app, "1001");
        list = new ListView(app);
    }

    @After
    public void tearDown() {
        ContactRepository.getInstance().clearSettings();
        Session.reset(app);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Bob writes twice, this side writes to Carol. */
    void chat() {
        PortSipEngine engine = PortSipEngine.getInstance();
        engine.receiveMessage("Bob", "sip:1002@127.0.0.1", "text", "plain", "hello".getBytes(StandardCharsets.UTF_8));
        engine.receiveMessage("Bob", "sip:1002@127.0.0.1", "text", "plain",
                "[smile] see you [smile]".getBytes(StandardCharsets.UTF_8));
        shadowOf(Looper.getMainLooper()).idle();
        ChatSession carol = ChatStore.getOrCreateSession(app, me.getRowId(), "1003@127.0.0.1", "Carol", 0,
                ContactType.NONE);
        long id = SipCallManager.getInstance().sendMessage("1003@127.0.0.1", "hi Carol", true, carol.getId());
        ChatStore.saveMessage(app, new ChatMessage(carol.getId(), id, "text/plain",
                "hi Carol".getBytes(StandardCharsets.UTF_8), true, System.currentTimeMillis() + 1000));
    }

    @Test
    public void theConversationListShowsEachSessionWithItsLastMessageAndUnreadBadge() {
        chat();
        List<SessionItem> sessions = new ArrayList<>();
        Cursor cursor = app.getContentResolver().query(PortDatabase.ViewSessionColumns.contentUri, null,
                "removed=0", null, "last_time_connect DESC");
        while (cursor.moveToNext()) {
            sessions.add(new SessionItem(ChatSession.fromCursor(cursor)));
        }
        cursor.close();
        MessageListAdapter adapter = new MessageListAdapter(app, sessions);
        list.setAdapter(adapter);

        View carol = adapter.getView(0, null, list);
        assertEquals("Carol", text(carol, R.id.messages_item_textView_remote));
        assertEquals("hi Carol", text(carol, R.id.messages_item_textView_content));
        assertNull(((TextView) carol.findViewById(R.id.messages_item_textView_remote)).getCompoundDrawables()[2]);
        View bob = adapter.getView(1, null, list);
        assertEquals("Bob", text(bob, R.id.messages_item_textView_remote));
        assertEquals("B", text(bob, R.id.user_avatar_text));
        assertNotNull(((TextView) bob.findViewById(R.id.messages_item_textView_remote)).getCompoundDrawables()[2]);
        Spanned preview = (Spanned) ((TextView) bob.findViewById(R.id.messages_item_textView_content)).getText();
        TextImageSpan[] emoticons = preview.getSpans(0, preview.length(), TextImageSpan.class);
        assertEquals(2, emoticons.length);
        assertEquals(16, preview.getSpanStart(emoticons[1]));

        // picking rows to remove
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        adapter.setItemChecked(null, sessions.get(1).getSession().getId(), true);
        CheckBox box = adapter.getView(1, null, list).findViewById(R.id.message_item_radiobox);
        assertTrue(box.isChecked());
        assertFalse(adapter.isAllSelected());
        adapter.selectAll();
        assertTrue(adapter.isAllSelected());
    }

    @Test
    public void searchResultsShowTheMessageWithItsSessionName() {
        chat();
        List<ChatMessage> found = new ArrayList<>();
        Cursor cursor = app.getContentResolver().query(PortDatabase.MessageColumns.contentUri, null,
                "plainContent LIKE ?", new String[] {"%see you%"}, null);
        while (cursor.moveToNext()) {
            found.add(ChatMessage.fromCursor(cursor));
        }
        cursor.close();
        MessageSearchAdapter adapter = new MessageSearchAdapter(app, found);

        assertEquals(1, adapter.getCount());
        View row = adapter.getView(0, null, list);
        assertEquals("Bob", text(row, R.id.messages_item_textView_remote));
        assertEquals("[smile] see you [smile]", text(row, R.id.messages_item_textView_content));
        assertEquals(View.GONE, row.findViewById(R.id.user_avatar_image).getVisibility());
    }

    @Test
    public void theFriendPickerShowsContactsWithTheirPresence() {
        Contact alice = new Contact(7, "Alice");
        Contact.ImEntry sip = new Contact.ImEntry(0, "1002", 0, null);
        sip.setProtocol(-1);
        sip.setCustomProtocol("ellazo_sip");
        alice.addIm(sip);
        Contact.ImEntry otherSip = new Contact.ImEntry(0, "1003", 0, null);
        otherSip.setProtocol(-1);
        otherSip.setCustomProtocol("ellazo_sip");
        Contact carl = new Contact(8, "Carl");
        carl.addIm(otherSip);
        ContactRepository.getInstance().putSetting("1002", PresenceStatus.ONLINE);
        FriendListAdapter adapter = new FriendListAdapter(app, Arrays.asList(alice, carl));
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(adapter);

        View row = adapter.getView(0, null, list);
        assertEquals("Alice", text(row, R.id.friend_item_textView_displayname));
        assertEquals("al", text(row, R.id.user_avatar_text));
        assertEquals("Online", text(row, R.id.friend_item_textView_presence));
        assertEquals("Offline", text(adapter.getView(1, null, list), R.id.friend_item_textView_presence));

        adapter.setChecked(7, true);
        assertTrue(((CheckBox) adapter.getView(0, null, list).findViewById(R.id.friend_item_radiobox)).isChecked());
        assertEquals(Arrays.asList(7), adapter.getCheckedIds());
        assertFalse(adapter.isAllChecked());
    }

    @Test
    public void theExtensionPickerShowsNamesAndInitials() throws Exception {
        UserAccount ann = UserAccount.fromJson(new JSONObject("{\"id\":\"31\",\"email\":\"\",\"extension_number\":\"1031\","
                + "\"first_name\":\"Ann\",\"last_name\":\"Lee\",\"status\":\"\",\"user_agent\":\"\"}"));
        FriendListAdapter2 adapter = new FriendListAdapter2(app, Arrays.asList(ann));
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(adapter);
        adapter.setChecked(31L, true);

        View row = adapter.getView(0, null, list);
        assertEquals("AnnLee", text(row, R.id.friend_item_textView_displayname));
        assertEquals("an", text(row, R.id.user_avatar_text));
        assertEquals(View.GONE, row.findViewById(R.id.user_avatar_image).getVisibility());
        assertTrue(((CheckBox) row.findViewById(R.id.friend_item_radiobox)).isChecked());
    }
}
