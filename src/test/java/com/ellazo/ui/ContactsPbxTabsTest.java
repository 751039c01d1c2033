/*
 * Robolectric tests of the PBX tabs on the contacts page. They run against a PbxServer that
 * PbxHost.start() brings up before the session registers. setUp opens the main screen on the
 * contacts tab and keeps the ContactsPageFragment, whose inner tab bar and pages array give each
 * tab's view. Tabs 1 to 5 show groups, extensions, queues, ring groups and receptionists, as the
 * first test reads them. Lists fill in the background, so tests poll with PbxHost.await until a
 * condition holds. tearDown destroys the activity before stopping the server, and skips stopping
 * it when a test has already done so and set the field to null.
 */
package com.ellazo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.ellazo.host.Contacts;
import com.ellazo.host.PbxHost;
import com.ellazo.host.Session;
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
import java.util.Map;

import app.contact2.Contact;
import app.contact2.ContactRepository;
import app.util2.HttpClient;
import app.util2.ServerApi;

import pbx.PbxServer;

/**
 * The PBX tabs of the contacts page list the directory of the PBX stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsPbxTabsTest {
    Application app;
    PbxServer server;
    ActivityController<PortActivityMain> controller;
    ContactsPageFragment page;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The server starts before registration, so the session's first requests already have
        // something to answer them.
        server = PbxHost.start();
        Session.register(app, "1001");
        Contacts.phoneContacts(app);
        controller = Robolectric.buildActivity(PortActivityMain.class).setup();
        ((TabLayout) controller.get().findViewById(R.id.activity_main_tabs)).getTabAt(PortActivityMain.TAB_CONTACTS).select();
        Contacts.idle();
        // The page is taken from the shared fragment map under the contacts tab's index, after the
        // tab was selected and the screen went idle.
        page = (ContactsPageFragment) EllaZoBaseActivity.getFragmentMap().get(PortActivityMain.TAB_CONTACTS);
    }

    @After
    public void tearDown() {
        // setUp always builds the controller, so unlike the server it needs no null check.
        controller.pause().stop().destroy();
        if (server != null) {
            server.stop();
        }
        Session.reset(app);
        EllaZoBaseActivity.getFragmentMap().clear();
    }

    /** Selects the page's tab; returns the view of its page. */
    View openTab(int tab) {
        ((TabLayout) page.getView().findViewById(R.id.tabLayout)).getTabAt(tab).select();
        Contacts.idle();
        // pages is indexed by the same tab number that was just selected.
        return page.pages[tab].getView();
    }

    /** Shows the list's last row, as scrolling to the end does. */
    static void scrollToEnd(ListView list) {
        // Selecting the last index brings the list's end into view, which is what asks for the
        // next batch; an empty list would pass -1.
        list.setSelection(list.getCount() - 1);
        Contacts.idle();
    }

    /** A field of a listed row. */
    static Object field(Object row, String key) {
        // Rows of these lists are maps of named fields, such as "name" and "number".
        return ((Map<?, ?>) row).get(key);
    }

    @Test
    public void theTabsListGroupsExtensionsWithPresenceQueuesRingGroupsAndReceptionists() throws Exception {
        ListView extensions = openTab(2).findViewById(R.id.pbx_tab_list);
        // The first batch holds 20 extensions; BobLee must be among them before his row is read.
        PbxHost.await(() -> extensions.getCount() == 20 && Contacts.withText(extensions, "BobLee") != null);
        // The parent of the name's text view is the row that also holds the presence view.
        View bob = (View) Contacts.withText(extensions, "BobLee").getParent();
        assertEquals(app.getString(R.string.status_away),
                ((TextView) bob.findViewById(R.id.friend_item_textView_presence)).getText().toString());
        scrollToEnd(extensions);
        // Scrolling to the end loads the rest, for 25 in all.
        PbxHost.await(() -> extensions.getCount() == 25);
        Toolbar toolbar = page.getView().findViewById(R.id.toolBar);
        assertTrue(toolbar.getMenu().findItem(R.id.menu_contact_search).isVisible());
        ((SearchView) toolbar.getMenu().findItem(R.id.menu_contact_search).getActionView()).setQuery("carla", false);
        // The query "carla" narrows the extensions to 5, including CarlaLee.
        PbxHost.await(() -> extensions.getCount() == 5 && Contacts.withText(extensions, "CarlaLee") != null);

        ExpandableListView groups = openTab(1).findViewById(R.id.pbx_tab_groups);
        ExpandableListAdapter adapter = groups.getExpandableListAdapter();
        PbxHost.await(() -> adapter.getGroupCount() == 3 && adapter.getChildrenCount(0) == 20);
        // The search item is shown on the extensions tab but hidden on the groups tab.
        assertTrue(!toolbar.getMenu().findItem(R.id.menu_contact_search).isVisible());
        scrollToEnd(groups);
        // After the scroll, group 0 grows from 20 to 25 children, while groups 1 and 2 hold 3 and
        // 2.
        PbxHost.await(() -> adapter.getChildrenCount(0) == 25 && adapter.getChildrenCount(1) == 3 && adapter.getChildrenCount(2) == 2);
        assertEquals("Sales", field(adapter.getGroup(0), "name"));
        assertEquals("Bob Lee", field(adapter.getChild(1, 1), "name"));
        assertEquals("5520001", field(adapter.getChild(1, 1), "number"));
        // The repository's groups mirror the adapter: the child at group 1, position 1 is Bob Lee,
        // stored with a given name and a family name.
        Contact.NameEntry bobLee = (Contact.NameEntry) ContactRepository.getInstance().getContactGroups().get(1)
                .getContacts().get(1).getNameEntries().get(0);
        assertEquals("Bob Lee", bobLee.getGivenName() + " " + bobLee.getFamilyName());

        ListView queues = openTab(3).findViewById(R.id.pbx_tab_list);
        ListView ringGroups = openTab(4).findViewById(R.id.pbx_tab_list);
        ListView receptionists = openTab(5).findViewById(R.id.pbx_tab_list);
        // Each of the three tabs opened above must reach its two rows.
        PbxHost.await(() -> queues.getCount() == 2 && ringGroups.getCount() == 2 && receptionists.getCount() == 2);
        assertEquals("Support queue", field(queues.getAdapter().getItem(1), "name"));
        assertEquals("7001", field(ringGroups.getAdapter().getItem(0), "number"));
        assertEquals("After hours", field(receptionists.getAdapter().getItem(1), "name"));
    }

    @Test
    public void aFailedExelysisRequestIsNoExtensionsFailure() {
        List<ServerApi.RequestType> told = new ArrayList<>();
        // The listener records every request type it is told about, so an empty list means no
        // notification.
        ContactRepository.getInstance().setPbxExtensionListener((type, state) -> told.add(type));
        // A failure of the EXELYSIS_CONTACT request must not reach the extension listener.
        ContactRepository.getInstance().onFailure(new HttpClient.ApiRequest(ServerApi.RequestType.EXELYSIS_CONTACT), null, "down");
        assertTrue(told.isEmpty());
    }

    @Test
    public void withTheServerStoppedEachTabSaysSo() throws Exception {
        server.stop();
        // Setting the field to null stops tearDown from stopping the server a second time.
        server = null;
        // The PBX tabs are numbered from 1, so the loop runs up to PBX_TABS.length inclusive.
        for (int tab = 1; tab <= ContactsPageFragment.PBX_TABS.length; tab++) {
            TextView tips = openTab(tab).findViewById(R.id.pbx_tab_tips);
            PbxHost.await(() -> tips.getText().toString().equals(app.getString(R.string.pbx_select_failed)));
        }
    }
}
