package com.ellazo.ui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.tabs.TabLayout;
import com.openvox.voxcon.R;

import java.util.Map;

/**
 * The contacts tab: a toolbar with the contacts menu and search box over the tabs of contact
 * directories. The first tab lists the phone's and the app's own contacts.
 */
public class ContactsPageFragment extends BaseFragment {
    ContactListFragment listFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contacts_page, container, false);
        Toolbar toolbar = view.findViewById(R.id.toolBar);
        toolbar.setTitle(R.string.ellazo_title_contact);
        toolbar.inflateMenu(R.menu.menu_contacts);
        TabLayout tabs = view.findViewById(R.id.tabLayout);
        tabs.addTab(tabs.newTab().setText(R.string.contacts_tab_phone));
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listFragment = new ContactListFragment();
        getChildFragmentManager().beginTransaction().add(R.id.contacts_page_content, listFragment).commit();
        Toolbar toolbar = view.findViewById(R.id.toolBar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.menu_contact_search).getActionView();
        search.setOnQueryTextListener(listFragment);
    }

    /**
     * Back goes to the shown list first (it leaves its select mode).
     */
    @Override
    public boolean onBackPressed(FragmentManager manager, Map<Integer, Fragment> fragments, Bundle args) {
        return listFragment.onBackPressed(manager, fragments, args) || super.onBackPressed(manager, fragments, args);
    }
}
