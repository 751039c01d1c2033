/*
 * Robolectric tests of the contacts tab on the main screen. Each test saves app-local contacts
 * with Contacts.saveLocal and phone contacts with Contacts.saveSystem, opens PortActivityMain on
 * that tab, and reads the ExpandableListView the tab shows. To tap a row, the helpers start from
 * the row's text, climb to the list's direct child and click it at its flat position, so taps go
 * through the list's own item-click path. setUp registers account "1001" before any activity is
 * built. tearDown destroys the activity, resets the session and clears the shared fragment map, so
 * one test's page never leaks into the next.
 */
package com.ellazo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.ellazo.host.Contacts;
import com.ellazo.host.Session;
import com.ellazo.view.AllExpandListView;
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

import java.util.ArrayList;
import java.util.List;

import app.contact2.Contact;
import app.contact2.ContactRepository;
import app.contact2.ContactType;

@RunWith(RobolectricTestRunner.class)
public class ContactListFragmentTest {
    Application app;
    /**
     * Only openContactsTab assigns this, so tests that never open the tab leave it null and
     * tearDown has to check.
     */
    ActivityController<PortActivityMain> controller;
    PortActivityMain main;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Session.register(app, "1001");
        Contacts.phoneContacts(app);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // The calls follow the lifecycle order, so the activity's teardown runs while the
            // session it uses still exists.
            controller.pause().stop().destroy();
        }
        Session.reset(app);
        // The map is reached through a static call and outlives the activity, so a stale page
        // would otherwise be found by pageToolbar or the fragment lookups in later tests.
        EllaZoBaseActivity.getFragmentMap().clear();
    }

    /** Opens the contacts tab of the main screen. */
    ExpandableListView openContactsTab() {
        // setup() takes the activity through create, start, resume and visible, so its views exist
        // before the tab is selected.
        controller = Robolectric.buildActivity(PortActivityMain.class).setup();
        main = controller.get();
        ((TabLayout) main.findViewById(R.id.activity_main_tabs)).getTabAt(PortActivityMain.TAB_CONTACTS).select();
        // Selecting the tab happens on the line above, so the list is read only after the contacts
        // page has handled that selection.
        Contacts.idle();
        return main.findViewById(R.id.contacts_listView);
    }

    /**
     * Walks every group and every child in adapter order and collects resolveName. The result
     * therefore shows both the letter order and the order inside each group, but never the group
     * labels. Children are cast to Contact, so this only works on adapters whose children are
     * contacts.
     */
    static List<String> names(ExpandableListView list) {
        List<String> names = new ArrayList<>();
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
            for (int c = 0; c < list.getExpandableListAdapter().getChildrenCount(g); c++) {
                names.add(((Contact) list.getExpandableListAdapter().getChild(g, c)).resolveName());
            }
        }
        return names;
    }

    @Test
    public void theTabListsTheAppsAndThePhonesContactsByLetter() {
        // Bob is saved with the third argument "2002" and Alice is saved below with the fourth,
        // "555 0101", so the two names come from the two different stores.
        Contacts.saveLocal(app, Contacts.contact("Bob", "Stone", "2002", null));
        Contacts.saveSystem(app, Contacts.contact("Alice", "Smith", null, "555 0101"));

        ExpandableListView list = openContactsTab();

        // One group per first letter gives two groups here, A and B, and A comes first.
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        assertEquals("A", list.getExpandableListAdapter().getGroup(0));
        assertEquals("[Alice Smith, Bob Stone]", names(list).toString());
        // The adapter check alone would pass for a row that is never drawn, so this also looks for
        // the rendered text.
        assertNotNull(Contacts.withText(list, "Bob Stone"));
    }

    /** The page's toolbar (the main screen has its own above it). */
    Toolbar pageToolbar() {
        // The lookup starts from the page fragment's own view rather than the activity, so the
        // search never matches the other view with the same R.id.toolBar id.
        return EllaZoBaseActivity.getFragmentMap().get(PortActivityMain.TAB_CONTACTS).getView().findViewById(R.id.toolBar);
    }

    /** The row showing the name, and its flat position. */
    static View row(ExpandableListView list, String name) {
        // If the name is not shown, withText gives null and the loop below throws a
        // NullPointerException.
        View text = Contacts.withText(list, name);
        View row = text;
        // getPositionForView and performItemClick need a direct child of the list, so the text
        // view is walked up until its parent is the list.
        while (row.getParent() != list) {
            row = (View) row.getParent();
        }
        return row;
    }

    static void tap(ExpandableListView list, String name) {
        View row = row(list, name);
        // The flat position counts group rows and any header rows as well as contacts, so it is
        // taken from the view instead of from group and child indexes.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    @Test
    public void typingInTheSearchBoxKeepsTheMatchingContacts() {
        Contacts.saveLocal(app, Contacts.contact("Bob", "Stone", "2002", null));
        Contacts.saveSystem(app, Contacts.contact("Alice", "Smith", null, "555 0101"));
        ExpandableListView list = openContactsTab();

        SearchView search = (SearchView) pageToolbar().getMenu().findItem(R.id.menu_contact_search).getActionView();
        assertTrue(pageToolbar().getMenu().findItem(R.id.menu_contact_search).isVisible());
        // Passing false changes the query text without submitting it, so only the text-change
        // filter runs; "sto" still matches "Stone" despite the capital letter.
        search.setQuery("sto", false);
        Contacts.idle();
        assertEquals("[Bob Stone]", names(list).toString());

        // Clearing the query must bring back both contacts, not just leave the last filtered list.
        search.setQuery("", false);
        Contacts.idle();
        assertEquals(2, names(list).size());
    }

    @Test
    public void aLetterOfTheIndexBarScrollsToItsGroup() {
        // Twenty contacts before and twenty after the single M contact push group 1 off the first
        // screen, so reaching it needs a real scroll; numbers "300" to "3019" keep every entry
        // distinct.
        for (int i = 0; i < 20; i++) {
            Contacts.saveLocal(app, Contacts.contact("Anna" + i, "Adams", "30" + i, null));
        }
        Contacts.saveLocal(app, Contacts.contact("Mia", "Moss", "4000", null));
        for (int i = 0; i < 20; i++) {
            Contacts.saveLocal(app, Contacts.contact("Zoe" + i, "Zane", "50" + i, null));
        }
        ExpandableListView list = openContactsTab();
        assertEquals(0, list.getFirstVisiblePosition());

        ViewGroup hintBar = main.findViewById(R.id.quick_searchbar);
        // Child 1 of the index bar is the strip the touch is sent to; its height is split into 27
        // equal bands.
        View letters = hintBar.getChildAt(1);
        // This is the middle of the thirteenth band. For example, a height of 540 gives 540 × 12.5
        // / 27 = 250, which lies inside band 12 (240 to 260, counting from 0).
        float y = letters.getHeight() * 12.5f / 27;
        letters.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5, y, 0));
        // While the finger is down, the bar shows the touched letter.
        assertNotNull(Contacts.withText(hintBar, "M"));
        Contacts.idle();
        // The list is laid out again so that getFirstVisiblePosition reflects the scroll the touch
        // asked for.
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());

        // The flat position of group 1 (the M group) must now be the first visible row.
        assertEquals(list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(1)), list.getFirstVisiblePosition());
        letters.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, y, 0));
        // Lifting the finger must hide the letter again.
        assertNull(Contacts.withText(hintBar, "M"));
        Contacts.idle();
    }

    @Test
    public void aListNoLongerKeptExpandedOpensAGroupOnItsTap() {
        Contacts.saveLocal(app, Contacts.contact("Bob", "Stone", "2002", null));
        AllExpandListView list = (AllExpandListView) openContactsTab();
        // This turns off keep-expanded on the list's own adapter, so groups start collapsed and a
        // tap on a group label has to open it.
        list.setAdapterKeepExpanded(list.getExpandableListAdapter(), false);
        Contacts.idle();

        // The group label carries the letter and its count, and Bob is the only B contact.
        tap(list, "B( 1 )");
        assertTrue(list.isGroupExpanded(0));
    }

    @Test
    public void tappingAContactOpensItsDetail() {
        int id = Contacts.saveLocal(app, Contacts.contact("Bob", "Stone", "2002", null));
        ExpandableListView list = openContactsTab();

        tap(list, "Bob Stone");

        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(PortActivityContactDetail.class.getName(), detail.getComponent().getClassName());
        // saveLocal returns an int and the extra is read as a long; the -1 default makes a missing
        // extra fail the check.
        assertEquals(id, detail.getLongExtra("contact_id", -1));
        // The type travels as the enum's ordinal, not as the enum itself.
        assertEquals(ContactType.CONTACT_TYPE_LOCAL.ordinal(), detail.getIntExtra("contact_type", -1));
    }

    @Test
    public void aLongPressSelectsContactsAndTheBottomBarDeletesThem() {
        int bob = Contacts.saveLocal(app, Contacts.contact("Bob", "Stone", "2002", null));
        int alice = Contacts.saveSystem(app, Contacts.contact("Alice", "Smith", null, "555 0101"));
        Contacts.saveLocal(app, Contacts.contact("Carol", "Reed", "2003", null));
        ExpandableListView list = openContactsTab();

        View row = row(list, "Bob Stone");
        int position = list.getPositionForView(row);
        // The long-click listener is called directly with the same arguments a long press would
        // give. Once the list is in select mode, the plain tap on Alice below adds her to the
        // selection instead of opening her detail.
        list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getItemIdAtPosition(position));
        tap(list, "Alice Smith");

        FrameLayout bottom = main.findViewById(R.id.activity_main_bottombar);
        // Select mode hides the main tabs and shows the bottom bar in their place.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.activity_main_tabs).getVisibility());
        // The title is the selected-count string formatted with 2, one contact from each store.
        assertEquals(app.getString(R.string.contact_selected_contact, 2), pageToolbar().getTitle().toString());
        assertTrue(bottom.findViewById(R.id.bottombar_right).isEnabled());
        assertTrue(!bottom.findViewById(R.id.bottombar_left).isEnabled());

        // The right button deletes every selected contact, whichever store it came from.
        bottom.findViewById(R.id.bottombar_right).performClick();
        Contacts.idle();

        assertEquals("[Carol Reed]", names(list).toString());
        // Both repositories are checked, since Bob was stored locally and Alice in the phone's
        // contacts.
        assertNull(ContactRepository.getLocalContact(app, bob));
        assertNull(ContactRepository.getSystemContact(app, alice));
        // Leaving select mode must remove the bar's toolbar from the bottom frame and bring the
        // tabs back.
        assertNull(bottom.findViewById(R.id.bottom_toolbar));
        assertEquals(View.VISIBLE, main.findViewById(R.id.activity_main_tabs).getVisibility());
    }

    @Test
    public void aSecondLongPressInSelectModeLeavesOneBottomBar() {
        Contacts.saveLocal(app, Contacts.contact("Bob", "Stone", "2002", null));
        Contacts.saveLocal(app, Contacts.contact("Carol", "Reed", "2003", null));
        ExpandableListView list = openContactsTab();
        for (String name : new String[]{"Bob Stone", "Carol Reed"}) {
            View row = row(list, name);
            int position = list.getPositionForView(row);
            // The second long press arrives while select mode is already on, which is the case
            // this test covers.
            list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getItemIdAtPosition(position));
        }

        FrameLayout bottom = main.findViewById(R.id.activity_main_bottombar);
        bottom.findViewById(R.id.bottombar_right).performClick();
        Contacts.idle();

        assertEquals("[]", names(list).toString());
        // If a second bar had been added, this lookup would still find one after the delete.
        assertNull(bottom.findViewById(R.id.bottom_toolbar));
    }

    @Test
    public void withoutAccessTheListOffersItAndShowsThePhonesContactsOnceGranted() {
        Contacts.saveLocal(app, Contacts.contact("Bob", "Stone", "2002", null));
        Contacts.saveSystem(app, Contacts.contact("Alice", "Smith", null, "555 0101"));
        // Permission is denied before the activity opens, so the first load sees only the app's
        // own contacts.
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
        ExpandableListView list = openContactsTab();
        assertEquals("[Bob Stone]", names(list).toString());

        // Without access, the list shows a header row offering access, and clicking it asks for
        // the permission.
        View header = Contacts.withText(list, app.getString(R.string.contacts_grant_access));
        header.performClick();
        // Robolectric records the permission request as a started activity with this action.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(main).getNextStartedActivityForResult().intent.getAction());

        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        ContactListFragment fragment = ((ContactsPageFragment) EllaZoBaseActivity.getFragmentMap().get(PortActivityMain.TAB_CONTACTS)).listFragment;
        // The test grants the permission and then hands the result to the list fragment itself,
        // with request code 106, because nothing else delivers it.
        fragment.onRequestPermissionsResult(106, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_GRANTED});
        Contacts.idle();

        assertEquals("[Alice Smith, Bob Stone]", names(list).toString());
        // Once access is granted, the offer header must disappear along with the reload.
        assertNull(Contacts.withText(list, app.getString(R.string.contacts_grant_access)));
    }
}
