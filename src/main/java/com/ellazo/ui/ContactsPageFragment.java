/*
 * Hosts the contacts page: onCreateView builds the toolbar and one tab per directory, and
 * onViewCreated adds the contact list as the first child page and hands it the search box.
 * Selecting a tab hides the shown page and shows the tab's own page, making a PbxTabFragment the
 * first time, so pages keep their lists between switches. The search box's query listener always
 * follows shownPage, and the box is visible only on the contacts and extensions tabs.
 */
package com.ellazo.ui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.tabs.TabLayout;
import com.openvox.voxcon.R;

import java.util.Map;

import app.util2.ServerApi;

/**
 * The contacts tab: a toolbar with the contacts menu and search box over the tabs of contact
 * directories. The first tab lists the phone's and the app's own contacts, the others the PBX
 * directory; the search box searches the contacts and the extensions.
 */
public class ContactsPageFragment extends BaseFragment implements TabLayout.OnTabSelectedListener {
    /** The PBX lists of the tabs after the first, and their titles. */
    static final ServerApi.RequestType[] PBX_TABS = {ServerApi.RequestType.PBX_CONTACT_GROUPS,
            ServerApi.RequestType.PBX_EXTENSIONS, ServerApi.RequestType.PBX_QUEUE,
            ServerApi.RequestType.PBX_RING_GROUP, ServerApi.RequestType.PBX_VIRTUAL_PRESENCE};
    /**
     * Tab i after the first shows PBX_TABS[i - 1] under PBX_TAB_TITLES[i - 1], so the two arrays
     * must keep the same length and order; position 2, for one, is the extensions.
     */
    static final int[] PBX_TAB_TITLES = {R.string.contacts_tab_groups, R.string.contacts_tab_extensions,
            R.string.contacts_tab_queues, R.string.contacts_tab_ring_groups, R.string.contacts_tab_receptionists};
    ContactListFragment listFragment;
    /** The tabs' pages, each made the first time its tab is shown. */
    final BaseFragment[] pages = new BaseFragment[PBX_TABS.length + 1];
    /**
     * The page now visible; the next tab switch hides it.
     */
    BaseFragment shownPage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contacts_page, container, false);
        Toolbar toolbar = view.findViewById(R.id.toolBar);
        toolbar.setTitle(R.string.ellazo_title_contact);
        toolbar.inflateMenu(R.menu.menu_contacts);
        TabLayout tabs = view.findViewById(R.id.tabLayout);
        // The phone tab is added first so tab positions line up with pages, whose index 0 is the
        // contact list.
        tabs.addTab(tabs.newTab().setText(R.string.contacts_tab_phone));
        for (int title : PBX_TAB_TITLES) {
            tabs.addTab(tabs.newTab().setText(title));
        }
        tabs.addOnTabSelectedListener(this);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listFragment = new ContactListFragment();
        getChildFragmentManager().beginTransaction().add(R.id.contacts_page_content, listFragment).commit();
        // Filling pages[0] here means onTabSelected never makes a page for position 0, where
        // PBX_TABS[position - 1] would be out of range.
        pages[0] = shownPage = listFragment;
        Toolbar toolbar = view.findViewById(R.id.toolBar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.menu_contact_search).getActionView();
        search.setOnQueryTextListener(listFragment);
    }

    /**
     * Shows the tab's page instead of the shown one; the search box goes to the new page, on the
     * contacts and the extensions only.
     */
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        int position = tab.getPosition();
        // Hiding rather than removing keeps the page being left, with its loaded rows, for the
        // next time its tab is chosen.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction().hide(shownPage);
        if (pages[position] == null) {
            pages[position] = PbxTabFragment.newInstance(PBX_TABS[position - 1]);
            transaction.add(R.id.contacts_page_content, pages[position]);
        } else {
            transaction.show(pages[position]);
        }
        transaction.commit();
        shownPage = pages[position];
        MenuItem item = ((Toolbar) getView().findViewById(R.id.toolBar)).getMenu().findItem(R.id.menu_contact_search);
        // collapsing empties the box, so the page left shows all again
        item.collapseActionView();
        ((SearchView) item.getActionView()).setOnQueryTextListener(shownPage);
        // position == 0 is tested first so PBX_TABS is never read at -1.
        item.setVisible(position == 0 || PBX_TABS[position - 1] == ServerApi.RequestType.PBX_EXTENSIONS);
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    /**
     * Back goes to the shown list first (it leaves its select mode).
     */
    @Override
    public boolean onBackPressed(FragmentManager manager, Map<Integer, Fragment> fragments, Bundle args) {
        // The contact list is asked whichever tab is shown; only when it returns false does the
        // base handling run.
        return listFragment.onBackPressed(manager, fragments, args) || super.onBackPressed(manager, fragments, args);
    }
}
