/*
 * Robolectric tests of the contact and number pickers: PortActivityContactSelect,
 * PortActivityVPSelect and PortActivityPhoneNumberSelect, each built either directly or from the
 * intent the dial pad sends. setUp saves a local Bob with one number and a system Alice with two,
 * and keeps their ids so result intents and call records can be checked against them. Taps climb
 * from a row's text to the list's direct child and click its flat position. The number picker
 * lists contacts as groups, so a group is expanded before its numbers can be tapped. The last test
 * borrows helpers from DialpadJobsTest and IncallJobsTest to carry a picked number back to the
 * dial pad and into a call.
 */
package com.ellazo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.ellazo.host.Contacts;
import com.ellazo.host.Session;
import com.openvox.voxcon.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import app.contact2.Contact;
import app.contact2.ContactEntry;
import com.ellazo.manager.CallManager;
import com.ellazo.manager.CallRecord;
import app.contact2.ContactType;

@RunWith(RobolectricTestRunner.class)
public class ContactPickersTest {
    Application app;
    /**
     * The ids returned by saveLocal and saveSystem; each is compared with the id a picker or call
     * record reports.
     */
    int bob;
    int alice;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Session.register(app, "1001");
        Contacts.phoneContacts(app);
        bob = Contacts.saveLocal(app, Contacts.contact("Bob", "Stone", "2002", null));
        // Alice is given both the third and fourth arguments, so she has two numbers, 2003 and
        // 5550101.
        alice = Contacts.saveSystem(app, Contacts.contact("Alice", "Smith", "2003", "5550101"));
    }

    @After
    public void tearDown() {
        Session.reset(app);
        EllaZoBaseActivity.getFragmentMap().clear();
    }

    /** Taps the shown row with the text in the list. */
    static void tap(ExpandableListView list, String text) {
        View row = Contacts.withText(list, text);
        // performItemClick needs a direct child of the list, so the text view is walked up to it;
        // a text that is not shown makes withText return null and this loop fail.
        while (row.getParent() != list) {
            row = (View) row.getParent();
        }
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    /** The group position of the contact with the name in the number picker's list. */
    static int group(ExpandableListAdapter adapter, String name) {
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            // In the number picker, groups are Contact objects; this returns -1 when no group has
            // the name.
            if (name.equals(((Contact) adapter.getGroup(g)).resolveName())) {
                return g;
            }
        }
        return -1;
    }

    PortActivityPhoneNumberSelect openNumberPicker() {
        return openNumberPicker(new Intent(app, PortActivityPhoneNumberSelect.class));
    }

    PortActivityPhoneNumberSelect openNumberPicker(Intent intent) {
        // Contacts.idle runs after setup so the list is read only after the picker has loaded.
        PortActivityPhoneNumberSelect picker = Robolectric.buildActivity(PortActivityPhoneNumberSelect.class, intent).setup().get();
        Contacts.idle();
        return picker;
    }


    @Test
    public void theNumberPickerWantsANumberBeforeItFinishes() {
        PortActivityPhoneNumberSelect picker = openNumberPicker();
        ExpandableListView list = picker.findViewById(R.id.contacts_listView);
        list.expandGroup(group(list.getExpandableListAdapter(), "Bob Stone"));
        Contacts.idle();
        // a second tap on the checked number unchecks it
        tap(list, "2002");
        // Idling between the two taps lets the first tap check the number before the second one
        // unchecks it.
        Contacts.idle();
        tap(list, "2002");

        // With no number checked, the finish item must show the invalid-number toast and leave the
        // picker open.
        shadowOf(picker).clickMenuItem(R.id.menu_phone_select_finish);

        assertEquals(app.getString(R.string.invalidate_phone_number), ShadowToast.getTextOfLatestToast());
        assertFalse(picker.isFinishing());
    }

    @Test
    public void theContactPickerReturnsTheTappedContact() {
        PortActivityContactSelect picker = Robolectric.buildActivity(PortActivityContactSelect.class).setup().get();
        Contacts.idle();
        ExpandableListView list = picker.findViewById(R.id.contacts_listView);

        // A single tap on a contact ends the contact picker, with the contact's id and type's
        // ordinal as extras.
        tap(list, "Bob Stone");

        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(bob, shadowOf(picker).getResultIntent().getIntExtra("contact_id", -1));
        assertEquals(ContactType.CONTACT_TYPE_LOCAL.ordinal(), shadowOf(picker).getResultIntent().getIntExtra("contact_type", -1));
        assertTrue(picker.isFinishing());
    }

    @Test
    public void theContactPickerKnowsEachContactsNumbersAndItsFinishItemLeaves() {
        PortActivityContactSelect picker = Robolectric.buildActivity(PortActivityContactSelect.class).setup().get();
        Contacts.idle();
        StringBuilder numbers = new StringBuilder();
        for (Contact contact : picker.selectFragment.contacts) {
            for (ContactEntry entry : contact.getPhoneAndSipEntries()) {
                // Each entry is cast to LabeledEntry, and its label is the number text. The
                // trailing space comes from appending one after every entry.
                numbers.append(contact.resolveName()).append(':').append(((Contact.LabeledEntry) entry).getLabel()).append(' ');
            }
        }
        // Bob's one number comes first, then Alice's two in the order they were saved.
        assertEquals("Bob Stone:2002 Alice Smith:2003 Alice Smith:5550101 ", numbers.toString());

        shadowOf(picker).clickMenuItem(R.id.menu_contact_select_finish);
        assertTrue(picker.isFinishing());
        // Leaving through the finish item without a pick must set RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
    }

    @Test
    public void aTurnedPickerShowsOneList() {
        Activity picker = null;
        for (Class<? extends Activity> type : Arrays.asList(PortActivityContactSelect.class, PortActivityVPSelect.class, PortActivityPhoneNumberSelect.class)) {
            // recreate() rebuilds the activity as a configuration change does. Exactly one child
            // in the container shows that the restored fragment was not joined by a second, new
            // one.
            picker = Robolectric.buildActivity(type).setup().recreate().get();
            Contacts.idle();
            // The picker's simple name is the assertion message, so a failure names the picker
            // concerned.
            assertEquals(type.getSimpleName(), 1, ((ViewGroup) picker.findViewById(R.id.conten_fragment)).getChildCount());
        }
        // the number picker's finish item still answers
        shadowOf(picker).clickMenuItem(R.id.menu_phone_select_finish);
        assertEquals(app.getString(R.string.invalidate_phone_number), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theDialPadDialsTheNumberPickedFromContactsForItsContact() {
        PortActivityMain main = DialpadJobsTest.openMain(null);
        IncallJobsTest.press(main, R.id.dialpad_selectnumber);
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // The picker is built from the intent the dial pad actually sent, so its result answers
        // that exact request.
        PortActivityPhoneNumberSelect picker = openNumberPicker(request.intent);
        ExpandableListView list = picker.findViewById(R.id.contacts_listView);
        list.expandGroup(group(list.getExpandableListAdapter(), "Alice Smith"));
        Contacts.idle();
        tap(list, "5550101");
        shadowOf(picker).clickMenuItem(R.id.menu_phone_select_finish);

        // receiveResult passes the picker's code and data back to the main screen, as a returning
        // activity would.
        shadowOf(main).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("5550101", DialpadJobsTest.typed(main));
        IncallJobsTest.press(main, R.id.activity_main_fragment_dial_audio_ll);
        IncallJobsTest.callScreen(app);
        CallRecord record = CallManager.getInstance().findFirstSession().getCallRecord();
        // The call record must carry Alice's id and the system type, showing that the picked
        // contact's identity travels with the number, not just the digits.
        assertEquals(alice, record.getRcontactId());
        assertEquals(ContactType.CONTACT_TYPE_SYSTEM, record.getContactType());
    }
}
