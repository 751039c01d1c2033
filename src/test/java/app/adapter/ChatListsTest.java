/*
 * Robolectric checks of two picker adapters that share the friend_item row layout.
 * FriendListAdapter shows contacts with the presence of their ellazo_sip number, and
 * ExtensionListAdapter shows PBX user accounts parsed from JSON. Each test binds an adapter to a
 * multiple-choice ListView, checks rows by id and reads the row views back. A session for 1001 is
 * registered before each test, and both it and the shared presence table are reset afterwards,
 * because both outlive a single test.
 */
package app.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.ellazo.host.Session;
import com.openvox.voxcon.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import app.contact2.Contact;
import app.contact2.ContactRepository;
import app.contact2.UserAccount;
import app.util2.PresenceStatus;

@RunWith(RobolectricTestRunner.class)
public class ChatListsTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Recreated per test, so choice mode and adapter never carry over between tests.
     */
    ListView list;

    @Before
    public void setUp() {
        Session.register(app, "1001");
        list = new ListView(app);
    }

    @After
    public void tearDown() {
        ContactRepository.getInstance().clearPresences();
        Session.reset(app);
    }

    /**
     * Reads the text of the TextView with the given id inside a row.
     */
    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void theFriendPickerShowsContactsWithTheirPresence() {
        Contact alice = new Contact(7, "Alice");
        Contact.ImEntry sip = new Contact.ImEntry(0, "1002", 0, null);
        // Protocol -1 together with the custom protocol name ellazo_sip marks this as the number
        // whose presence is looked up, here 1002.
        sip.setProtocol(-1);
        sip.setCustomProtocol("ellazo_sip");
        alice.addIm(sip);
        Contact.ImEntry otherSip = new Contact.ImEntry(0, "1003", 0, null);
        otherSip.setProtocol(-1);
        otherSip.setCustomProtocol("ellazo_sip");
        // Carl's number 1003 has no presence entry, and his row shows Offline.
        Contact carl = new Contact(8, "Carl");
        carl.addIm(otherSip);
        ContactRepository.getInstance().putPresence("1002", PresenceStatus.ONLINE);
        FriendListAdapter adapter = new FriendListAdapter(app, Arrays.asList(alice, carl));
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(adapter);

        View row = adapter.getView(0, null, list);
        assertEquals("Alice", text(row, R.id.friend_item_textView_displayname));
        // The initials are the first two letters of the display name, lowercased: "Alice" gives
        // "al".
        assertEquals("al", text(row, R.id.user_avatar_text));
        assertEquals("Online", text(row, R.id.friend_item_textView_presence));
        assertEquals("Offline", text(adapter.getView(1, null, list), R.id.friend_item_textView_presence));

        // Checked by contact id 7, not by list position. The row rebuilt below takes its check
        // state from the adapter.
        adapter.setChecked(7, true);
        assertTrue(((CheckBox) adapter.getView(0, null, list).findViewById(R.id.friend_item_radiobox)).isChecked());
        assertEquals(Arrays.asList(7), adapter.getCheckedIds());
        // Carl is still unchecked, so not every row is checked.
        assertFalse(adapter.isAllChecked());
    }

    @Test
    public void theExtensionPickerShowsNamesAndInitials() throws Exception {
        // The id arrives as the string "31" yet is checked below as 31L, so the account's id is
        // held as a number.
        UserAccount ann = UserAccount.fromJson(new JSONObject("{\"id\":\"31\",\"email\":\"\",\"extension_number\":\"1031\","
                + "\"first_name\":\"Ann\",\"last_name\":\"Lee\",\"status\":\"\",\"user_agent\":\"\"}"));
        ExtensionListAdapter adapter = new ExtensionListAdapter(app, Arrays.asList(ann));
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(adapter);
        adapter.setChecked(31L, true);

        View row = adapter.getView(0, null, list);
        // First and last names are joined without a space.
        assertEquals("AnnLee", text(row, R.id.friend_item_textView_displayname));
        assertEquals("an", text(row, R.id.user_avatar_text));
        // The avatar image is removed from layout, leaving only the initials.
        assertEquals(View.GONE, row.findViewById(R.id.user_avatar_image).getVisibility());
        assertTrue(((CheckBox) row.findViewById(R.id.friend_item_radiobox)).isChecked());
    }
}
