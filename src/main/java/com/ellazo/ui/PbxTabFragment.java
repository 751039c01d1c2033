/*
 * Shows one PBX list chosen by the type argument: onViewCreated picks an expandable group list,
 * the extension adapter or a plain two-line list, registers for that type's refreshes, asks for
 * the first page and draws the cache. setListener, refresh and showEntries each switch on type to
 * reach the matching ContactRepository calls, and onRefresh, onScroll and onQueryTextChange feed
 * back into them. Since the repository holds one listener a type, the tab claims it again whenever
 * it is shown or resumed and gives it up when its view goes.
 */
package com.ellazo.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import com.ellazo.view.AllExpandListView;
import com.openvox.voxcon.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.adapter.ExtensionListAdapter;
import app.contact2.Contact;
import app.contact2.ContactEntry;
import app.contact2.ContactGroup;
import app.contact2.ContactRepository;
import app.contact2.ExtensionEntry;
import app.contact2.PollingGroup;
import app.contact2.RingGroup;
import app.contact2.UserAccount;
import app.util2.ServerApi;

/**
 * A PBX tab of the contacts page: one list of the PBX directory that ContactRepository caches
 * (contact groups with their contacts, extensions with their presence, queues, ring groups or
 * virtual receptionists). It asks for the next page when the list is scrolled to its end, the way
 * the PBX pickers do, and the extensions tab searches with the page's search box.
 */
public class PbxTabFragment extends BaseFragment implements ContactRepository.RefreshListener,
        AbsListView.OnScrollListener {
    /**
     * Key of the RequestType that newInstance stores in the arguments.
     */
    static final String EXTRA_TYPE = "type";
    private static final String NAME = "name";
    private static final String NUMBER = "number";

    /**
     * Read from the arguments in onViewCreated; every switch below needs it set first.
     */
    private ServerApi.RequestType type;
    /**
     * The extensions tab's rows, read by ExtensionListAdapter; rows stays empty on that tab.
     */
    private final List<UserAccount> extensions = new ArrayList<UserAccount>();
    /** The rows as {name, number}; in the groups tab, the groups' titles. */
    private final List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
    /** The groups tab's contacts of each group as {name, number}. */
    private final List<List<Map<String, String>>> members = new ArrayList<List<Map<String, String>>>();
    /**
     * The flat lists' adapter; null on the groups tab, which uses groupAdapter instead.
     */
    private BaseAdapter adapter;
    private SimpleExpandableListAdapter groupAdapter;
    private TextView tips;
    /**
     * The view in use: the AllExpandListView on the groups tab, else the plain list.
     */
    private ListView list;
    /** The extensions' search text, null for all. */
    private String condition;
    /** Row count when the last page was asked for; the end of the list asks again only past it. */
    private int pagedAt;

    static PbxTabFragment newInstance(ServerApi.RequestType type) {
        PbxTabFragment page = new PbxTabFragment();
        Bundle args = new Bundle();
        // Kept in the arguments so the type comes back when the framework makes the fragment
        // again.
        args.putSerializable(EXTRA_TYPE, type);
        page.setArguments(args);
        return page;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pbx_tab, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        type = (ServerApi.RequestType) getArguments().getSerializable(EXTRA_TYPE);
        tips = view.findViewById(R.id.pbx_tab_tips);
        if (type == ServerApi.RequestType.PBX_CONTACT_GROUPS) {
            // rows feed the group headers and members the children, so both lists are refilled in
            // place and never replaced.
            groupAdapter = new SimpleExpandableListAdapter(activity, rows, android.R.layout.simple_expandable_list_item_1,
                    new String[]{NAME}, new int[]{android.R.id.text1}, members, android.R.layout.simple_list_item_2,
                    new String[]{NAME, NUMBER}, new int[]{android.R.id.text1, android.R.id.text2});
            AllExpandListView groups = view.findViewById(R.id.pbx_tab_groups);
            groups.setAdapter(groupAdapter);
            list = groups;
        } else {
            adapter = type == ServerApi.RequestType.PBX_EXTENSIONS ? new ExtensionListAdapter(activity, extensions)
                    : new SimpleAdapter(activity, rows, android.R.layout.simple_list_item_2,
                    new String[]{NAME, NUMBER}, new int[]{android.R.id.text1, android.R.id.text2});
            list = view.findViewById(R.id.pbx_tab_list);
            list.setAdapter(adapter);
        }
        // Only the view in use is made visible; the other keeps what the layout sets.
        list.setVisibility(View.VISIBLE);
        list.setOnScrollListener(this);
        setListener(this);
        // the first page is asked for before the list is shown, since asking may empty the cache
        refresh(true);
        showEntries();
    }

    /**
     * The repository keeps one listener a type, and a picker drops it when it closes: the tab
     * takes it again whenever it is shown.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Showing redraws from the cache, picking up pages that arrived while another listener
        // held the slot.
        if (!hidden) {
            setListener(this);
            showEntries();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A hidden tab leaves the slot alone until onHiddenChanged shows it.
        if (!isHidden()) {
            setListener(this);
            showEntries();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        setListener(null);
    }

    /**
     * The page's search box, shown on the extensions tab: the list starts again from the first
     * page of the extensions matching the text.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        // Each change of text restarts at the first page with the new condition, dropping the old
        // search's rows and paging count.
        condition = newText;
        refresh(true);
        showEntries();
        return true;
    }

    @Override
    public void onRefresh(ServerApi.RequestType requestType, ContactRepository.RefreshState state) {
        // A failure keeps the rows already shown and only shows the tip.
        if (state == ContactRepository.RefreshState.REFRESH_FAILED) {
            tips.setText(R.string.pbx_select_failed);
            tips.setVisibility(View.VISIBLE);
            return;
        }
        showEntries();
        tips.setText(R.string.pbx_tab_empty);
        // list.getCount() is used because the extensions tab fills extensions, not rows, and on
        // the groups tab it counts the expanded contacts as well.
        tips.setVisibility(list.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    private void setListener(ContactRepository.RefreshListener listener) {
        ContactRepository repository = ContactRepository.getInstance();
        switch (type) {
            case PBX_CONTACT_GROUPS:
                repository.setContactGroupListener(listener);
                break;
            case PBX_EXTENSIONS:
                repository.setPbxExtensionListener(listener);
                break;
            case PBX_QUEUE:
                repository.setQueueListener(listener);
                break;
            case PBX_RING_GROUP:
                repository.setRingGroupListener(listener);
                break;
            // The default case serves PBX_VIRTUAL_PRESENCE, the last entry of PBX_TABS.
            default:
                repository.setVirtualPresenceListener(listener);
        }
    }

    /** Asks for a page: the first one when first is true, else the next. */
    private void refresh(boolean first) {
        ContactRepository repository = ContactRepository.getInstance();
        switch (type) {
            case PBX_CONTACT_GROUPS:
                if (first) {
                    repository.resetRefresh();
                } else {
                    repository.refreshGroupContacts();
                }
                break;
            case PBX_EXTENSIONS:
                if (first) {
                    repository.clearAndRefreshPbxExtension(condition);
                } else {
                    repository.refreshPbxExtension(condition);
                }
                break;
            // Queues, ring groups and receptionists make the same call whether first is true or
            // not.
            case PBX_QUEUE:
                repository.refreshQueueList();
                break;
            case PBX_RING_GROUP:
                repository.refreshRingGroup();
                break;
            default:
                repository.refreshVirtualPresence();
        }
        // Resetting the count matters after a new search: with pagedAt left at 60, a new text
        // giving 10 rows would never pass it and no next page would be asked for.
        if (first) {
            pagedAt = 0;
        }
    }

    /** Shows what the repository has cached. */
    private void showEntries() {
        ContactRepository repository = ContactRepository.getInstance();
        // Both lists are emptied first, so tabs other than groups keep members empty and the
        // extensions tab keeps rows empty.
        rows.clear();
        members.clear();
        switch (type) {
            case PBX_CONTACT_GROUPS:
                for (ContactGroup group : repository.getContactGroups()) {
                    rows.add(row(group.getTitle(), null));
                    List<Map<String, String>> contacts = new ArrayList<Map<String, String>>();
                    for (Contact contact : group.getContacts()) {
                        List<ContactEntry> numbers = contact.getPhoneAndSipEntries();
                        // A contact's number line shows the label of its first phone or SIP entry,
                        // or nothing when it has none.
                        contacts.add(row(contact.resolveName(),
                                numbers.isEmpty() ? null : ((Contact.LabeledEntry) numbers.get(0)).getLabel()));
                    }
                    members.add(contacts);
                }
                groupAdapter.notifyDataSetChanged();
                // all shown, so the end of the list is the end of the last group's contacts
                ((AllExpandListView) list).expandAllGroups(groupAdapter);
                // Returns before adapter.notifyDataSetChanged because adapter is null on this tab.
                return;
            case PBX_EXTENSIONS:
                extensions.clear();
                extensions.addAll(repository.getPbxExtensions());
                break;
            case PBX_QUEUE:
                for (PollingGroup queue : repository.getQueues()) {
                    rows.add(row(queue.getName(), queue.getExtensionNumber()));
                }
                break;
            case PBX_RING_GROUP:
                for (RingGroup group : repository.getRingGroups()) {
                    rows.add(row(group.getName(), group.getExtensionNumber()));
                }
                break;
            default:
                for (ExtensionEntry receptionist : repository.getVirtualReceptionists()) {
                    rows.add(row(receptionist.getName(), receptionist.getExtensionNumber()));
                }
        }
        // Every flat tab ends here so its adapter redraws from the refilled list.
        adapter.notifyDataSetChanged();
    }

    /**
     * number may be null, as for group titles.
     */
    private static Map<String, String> row(String name, String number) {
        Map<String, String> row = new HashMap<String, String>();
        row.put(NAME, name);
        row.put(NUMBER, number);
        return row;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Same paging rule as PbxSelectFragment; on the groups tab totalItemCount includes the
        // expanded contacts, so the end is the last group's last contact.
        if (totalItemCount > pagedAt && firstVisibleItem + visibleItemCount >= totalItemCount) {
            pagedAt = totalItemCount;
            refresh(false);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
