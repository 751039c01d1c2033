/*
 * Shows a list of contacts. Two cursor loaders run: one reads the app's own contact URI and one
 * reads the system Contacts provider. Their rows fill localContacts and systemContacts, which are
 * merged, system first, into allContacts for the expandable list adapter and also copied into the
 * activity's contact cache. Typing in search restarts the loaders with a LIKE filter passed under
 * constrainKey. A long press enters a multi-select mode that swaps the parent toolbar's menu
 * groups, covers the tabs with an inflated bottom bar and locks tab clicks; exitSelectMode undoes
 * each step. The parent fragment's view must hold toolBar and tabLayout, and the activity must
 * hold activity_main_bottombar.
 */
package com.ellazo.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.tabs.TabLayout;
import com.openvox.voxcon.R;
import com.ellazo.androidcontacts.AndroidContacts;
import com.ellazo.view.AllExpandListView;
import com.ellazo.view.ContactSideBar;
import com.ellazo.view.ContactViewHolder;
import com.ellazo.view.HintSideBar;

import app.adapter.ContactsAdapter;
import app.contact2.Contact;
import app.contact2.ContactEntry;
import app.contact2.ContactRepository;
import app.contact2.ContactType;
import app.contact2.CursorUtils;
import app.contact2.LoaderHelper;
import app.contact2.PermissionHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class ContactListFragment extends BaseFragment
        implements
            View.OnClickListener,
            ExpandableListView.OnChildClickListener,
            AdapterView.OnItemLongClickListener,
            Toolbar.OnMenuItemClickListener,
            ContactSideBar.OnTouchingLetterChangedListener,
            LoaderManager.LoaderCallbacks<Cursor>,
            Observer {
    /**
     * Loader ids; onCreateLoader and onLoadFinished switch on them, so each id picks both the
     * query and the list its rows go to.
     */
    final int LOADER_LOCAL_ID = 2100;
    final int LOADER_SYSTEM_ID = 2101;
    private AllExpandListView contactListView;
    private View headerView;
    ContactsAdapter adapter = null;
    Dialog dialog = null;
    /**
     * Contact id saved by showPhoneChooser so the chooser's callback can look the contact up again
     * when a number is picked.
     */
    int pendingContactId = 0;
    private String query = "";
    /**
     * Bundle key for the search text; onQueryTextChange writes it and onCreateLoader reads it back
     * from the loader args.
     */
    final String constrainKey = "Constrain";

    @Override
    public void update(Observable o, Object arg) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.activity_main_contact_fragment, null);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // initContactList must run here, before onActivityCreated, because that method adds a
        // header to contactListView and starts loaders whose results go to the adapter.
        super.onViewCreated(view, savedInstanceState);
        initContactList(view);
        // The search item and menu clicks live on the parent fragment's toolbar, so this fails if
        // the parent has no view yet.
        Toolbar bar = getParentFragment().getView().findViewById(R.id.toolBar);
        bar.getMenu().findItem(R.id.menu_contact_search).setVisible(true);
        bar.setOnMenuItemClickListener(this);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // With READ_CONTACTS granted, the system loader starts and any leftover permission header
        // is removed. Without it, a clickable header is added instead, and tapping it requests the
        // permission.
        if (PermissionHelper.isPermissionGranted(getActivity(), Manifest.permission.READ_CONTACTS)) {
            LoaderHelper.initLoaderSafely(activity, loaderManager, LOADER_SYSTEM_ID, null, this);
            if (headerView != null) {
                contactListView.removeHeaderView(headerView);
                headerView = null;
            }
        } else {
            // Header asking the user to grant access to the system contacts
            headerView = getActivity().getLayoutInflater().inflate(R.layout.activity_contacts_header, null);
            headerView.setOnClickListener(this::onClick);
        contactListView.addHeaderView(headerView);
        }
        // The local loader starts whatever the permission state, so the app's own contacts always
        // load.
        LoaderHelper.initLoaderSafely(activity, loaderManager, LOADER_LOCAL_ID, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // A phone chooser that is still showing is dismissed so it does not outlive the fragment's
        // view.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onDestroyView();
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // A child view's tag is a ContactViewHolder, and the Contact sits on that holder's
        // checkBox tag. Any other tag makes the click a no-op that is still consumed.
        ContactViewHolder viewHolder = (ContactViewHolder) v.getTag();
        Contact contact = null;
        if (viewHolder.checkBox.getTag() instanceof Contact) {
            contact = (Contact) viewHolder.checkBox.getTag();
        }
        if (contact != null) {
            if (contactListView.getChoiceMode() == AllExpandListView.CHOICE_MODE_MULTIPLE) {
                adapter.setSelected(v, contact, !adapter.isSelected(contact));
                updateSelectionUi();
            } else {
                if (!PermissionHelper.isPermissionGranted(getActivity(), Manifest.permission.WRITE_CONTACTS)) {
                    PermissionHelper.requestPermissionFromFragment(ContactListFragment.this, Manifest.permission.WRITE_CONTACTS, getString(R.string.contact_permission_need), 100);
                    return true;
                }
                Intent intent = new Intent();
                intent.putExtra("contact_id", contact.getContactId());
                // The type is sent as its enum ordinal, so the detail screen must map it back with
                // the same ContactType order.
                intent.putExtra("contact_type", contact.getType().ordinal());
                intent.setClass(activity, PortActivityContactDetail.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            }
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case android.R.id.home:
                exitSelectMode();
                break;
            case R.id.bottombar_left:
                // The left button acts on the first selected contact that has a non-null entry
                // list. The break exits the loop after that contact.
                List<Contact> selectedContacts = adapter.getSelectedContacts();
                for (Contact contact : selectedContacts) {
                    if (contact == null) {
                        continue;
                    }
                    List<ContactEntry> entryList = contact.getPhoneAndSipEntries();
                    if (entryList == null) {
                        continue;
                    }
                    int contactId = contact.getContactIdAsInt();
                    ContactType contactType = contact.getType();
                    // Only labeled entries are written, packed from index 0 in list order; the
                    // array is then cut to the slots written.
                    String[] entriesStr = new String[entryList.size()];
                    int entriesIndex = 0;
                    for (ContactEntry entry : entryList) {
                        if (entry != null && entry instanceof Contact.LabeledEntry) {
                            entriesStr[entriesIndex] = ((Contact.LabeledEntry) entry).getLabel();
                            entriesIndex++;
                        }
                    }
                    // Example: entries [labeled "100", unlabeled, labeled "200"] fill the array as
                    // ["100", "200", null], and the copy trims it to length 2, so the chooser
                    // opens. One label starts the chat directly; zero labels does nothing.
                    entriesStr = Arrays.copyOf(entriesStr, entriesIndex);
                    if (entriesStr.length == 1) {
                        PortActivityRecycleChat.startChatWithRemote(getActivity(), entriesStr[0], contactId, contactType, contact.resolveName());
                    } else if (entryList.size() > 1 && entriesStr.length > 1)
                        showPhoneChooser(entriesStr, contactId, contactType);
                    exitSelectMode();
                    break;
                }
                exitSelectMode();
                break;
            case R.id.bottombar_right:
                // Deletes every selected contact through the repository; an empty selection skips
                // the call but still leaves select mode.
                List<Contact> toDelete = adapter.getSelectedContacts();
                if (toDelete.size() > 0) {
                    ContactRepository.deleteContactsByType(getActivity(), toDelete);
                }
                exitSelectMode();
                break;
            case R.id.contacts_item_headview:
                // Code 106 is matched in onRequestPermissionsResult to remove the header and start
                // the system loader.
                PermissionHelper.requestPermissionFromFragment(ContactListFragment.this, Manifest.permission.READ_CONTACTS, getString(R.string.contact_permission_need), 106);
                break;
        }
    }

    /**
     * which is the chooser row index, and it indexes the same label array the dialog was built
     * from. The name comes from the contact cache and stays empty when pendingContactId is not
     * cached.
     */
    private void startChatWithPhone(String[] entriesStr, ContactType contactType, DialogInterface dialog, int which) {
        Contact contact = activity.contactRepository.getContactCache().get(pendingContactId);
        String name = "";
        if (contact != null) {
            name = contact.resolveName();
        }
        PortActivityRecycleChat.startChatWithRemote(getActivity(), entriesStr[which], pendingContactId, contactType, name);
    }

    private void showPhoneChooser(String[] entriesStr, int contactId, ContactType contactType) {
        // Only one chooser is kept; an older one is dismissed before the field is overwritten.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        pendingContactId = contactId;
        dialog = new AlertDialog.Builder(getActivity())
                .setItems(entriesStr, (dialog, which) -> startChatWithPhone(entriesStr, contactType, dialog, which)).show();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
        // Converts the flat list position, which counts headers and group rows, into a packed
        // group/child position so the contact can be read from the adapter.
        long memberPos = contactListView.getExpandableListPosition(position);
        int type = ExpandableListView.getPackedPositionType(memberPos);
        int groupPosition = ExpandableListView.getPackedPositionGroup(memberPos);
        int childPosition = ExpandableListView.getPackedPositionChild(memberPos);
        // The permission check comes before the row type is looked at, so even a long press on a
        // group row or empty space can trigger the WRITE_CONTACTS request.
        if (!PermissionHelper.isPermissionGranted(getActivity(), Manifest.permission.WRITE_CONTACTS)) {
            PermissionHelper.requestPermissionFromFragment(ContactListFragment.this, Manifest.permission.WRITE_CONTACTS, getString(R.string.contact_permission_need), 100);
            return true;

        }
        // An empty or group position returns false, leaving the long press unconsumed.
        if (type == ExpandableListView.PACKED_POSITION_TYPE_NULL) {
            return false;
        } else if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
            // A long press on a contact enters select mode (once) and selects that contact.
            if (contactListView.getChoiceMode() != AllExpandListView.CHOICE_MODE_MULTIPLE) {
                enterSelectMode();
            }
            if (contactListView.getChoiceMode() == AllExpandListView.CHOICE_MODE_MULTIPLE) {
                Contact contact = (Contact) adapter.getChild(groupPosition, childPosition);
                adapter.setSelected(v, contact, true);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                exitSelectMode();
                break;
            case R.id.menu_contact_add:
                Intent intent = new Intent();
                // Id -1 tells the edit screen to create a new contact rather than load one.
                intent.putExtra("contactid", -1);
                intent.setClass(activity, PortActivityContactEdit.class);
                activity.startActivity(intent);
                break;
            case R.id.menu_contact_select: {
                // Toggles between all and none: when everything is already selected the selection
                // is cleared, otherwise all contacts are selected.
                if (adapter != null && adapter.isAllSelected()) {
                    adapter.clearSelection();
                } else {
                    adapter.selectAll();
                }
                adapter.notifyDataSetChanged();
            }
            break;
            default:
        }
        updateSelectionUi();
        return true;
    }

    /**
     * Rewrites the select item's title in every mode, then, only in select mode, updates the title
     * count and the bottom-bar buttons. Delete (right) is enabled for one or more selected
     * contacts; chat (left) only for exactly one. Example: 3 selected enables delete, disables
     * chat, and shows the count 3 in the title.
     */
    void updateSelectionUi() {
        Toolbar bar = getParentFragment().getView().findViewById(R.id.toolBar);
        for (int i = 0; i < bar.getMenu().size(); i++) {
            MenuItem item = bar.getMenu().getItem(i);
            updateSelectMenuItem(item);
        }
        if (contactListView.getChoiceMode() != AllExpandListView.CHOICE_MODE_MULTIPLE) return;
        FrameLayout layout_toolbar = activity.findViewById(R.id.activity_main_bottombar);
        int selected = adapter.getSelectedContacts().size();
        View bottomBar = layout_toolbar.findViewById(R.id.bottom_toolbar);
        if (adapter.getSelectedContacts().size() > 0) {
            bar.setTitle(String.format(getString(R.string.contact_selected_contact), selected));
            if (bottomBar != null) {
                bottomBar.findViewById(R.id.bottombar_right).setEnabled(true);
            }
        } else {
            if (bottomBar != null) {
                bottomBar.findViewById(R.id.bottombar_right).setEnabled(false);
            }
            bar.setTitle(getString(R.string.contact_select_contact));
        }
        if (adapter.getSelectedContacts().size() == 1) {
            if (bottomBar != null) {
                bottomBar.findViewById(R.id.bottombar_left).setEnabled(true);
            }
        } else {
            if (bottomBar != null) {
                bottomBar.findViewById(R.id.bottombar_left).setEnabled(false);
            }
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return super.onQueryTextSubmit(query);
    }

    @Override
    public synchronized boolean onQueryTextChange(String newText) {
        Bundle args = new Bundle();
        query = newText;
        args.putString(constrainKey, query);
        LoaderHelper.restartLoaderSafely(activity, loaderManager, LOADER_LOCAL_ID, args, this);
        if (PermissionHelper.isPermissionGranted(getActivity(), Manifest.permission.READ_CONTACTS)) {
            LoaderHelper.restartLoaderSafely(activity, loaderManager, LOADER_SYSTEM_ID, args, this);
        }
        return true;
    }

    private void enterSelectMode() {
        // Builds a fresh bottom bar on each entry; exitSelectMode removes it by id, so the two
        // calls must stay paired.
        View bottom_toolbar = LayoutInflater.from(activity).inflate(R.layout.view_bottombar, null);
        bottom_toolbar.findViewById(R.id.bottombar_right).setOnClickListener(this);
        bottom_toolbar.findViewById(R.id.bottombar_left).setOnClickListener(this);
        bottom_toolbar.findViewById(R.id.bottombar_left).setEnabled(true);

        FrameLayout layout_toolbar = activity.findViewById(R.id.activity_main_bottombar);
        // INVISIBLE rather than GONE keeps the tabs' space, so the added bar takes their place
        // without moving the layout.
        layout_toolbar.findViewById(R.id.activity_main_tabs).setVisibility(View.INVISIBLE);
        layout_toolbar.addView(bottom_toolbar);


        Toolbar bar = getParentFragment().getView().findViewById(R.id.toolBar);
        bar.setOnMenuItemClickListener(this);

        bar.setNavigationIcon(R.drawable.nav_back_ico);
        bar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitSelectMode();
            }
        });

        // The toolbar menu has a normal group and a select group; only one is visible at a time,
        // and exitSelectMode flips them back.
        bar.getMenu().setGroupVisible(R.id.group_normal, false);
        bar.getMenu().setGroupVisible(R.id.group_select, true);
        bar.invalidate();
        bar.setTitle(getString(R.string.contact_select_contact));
        // The choice mode is the flag the rest of the fragment checks to know whether select mode
        // is on.
        contactListView.setChoiceMode(AllExpandListView.CHOICE_MODE_MULTIPLE);
        if (adapter != null) adapter.notifyDataSetChanged();

        // Tabs are locked while contacts are being selected
        TabLayout tabs = getParentFragment().getView().findViewById(R.id.tabLayout);
        // The tab strip is the TabLayout's first child; each tab view in it is made unclickable so
        // the page cannot change while selecting.
        LinearLayout menuLayout = (LinearLayout) tabs.getChildAt(0);
        for (int i = 0; i < menuLayout.getChildCount(); i++) {
            View menu = menuLayout.getChildAt(i);
            if (menu != null) {
                menu.setClickable(false);
            }
        }

    }

    private void exitSelectMode() {
        // Reverses enterSelectMode step by step. The bottom bar is removed only if present, so
        // calling this outside select mode does not fail on that step.
        FrameLayout layout = activity.findViewById(R.id.activity_main_bottombar);
        View bottomBar = layout.findViewById(R.id.bottom_toolbar);
        if (bottomBar != null) layout.removeView(bottomBar);
        layout.findViewById(R.id.activity_main_tabs).setVisibility(View.VISIBLE);
        Toolbar bar = getParentFragment().getView().findViewById(R.id.toolBar);

        bar.setNavigationIcon(null);
        bar.setNavigationOnClickListener(null);

        bar.getMenu().setGroupVisible(R.id.group_normal, true);
        bar.getMenu().setGroupVisible(R.id.group_select, false);
        bar.invalidate();
        bar.setTitle(R.string.ellazo_title_contact);

        TabLayout tabs = getParentFragment().getView().findViewById(R.id.tabLayout);
        LinearLayout menuLayout = (LinearLayout) tabs.getChildAt(0);
        for (int i = 0; i < menuLayout.getChildCount(); i++) {
            View menu = menuLayout.getChildAt(i);
            if (menu != null) {
                menu.setClickable(true);
            }
        }

        // The choice mode is reset before the selection is cleared, and the adapter is then told
        // to redraw rows without their selection state.
        contactListView.setChoiceMode(AllExpandListView.CHOICE_MODE_NONE);
        if (adapter != null) {
            adapter.clearSelection();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onTouchUp() {

    }

    @Override
    public boolean onBackPressed(FragmentManager fm, Map<Integer, Fragment> fragmentMap, Bundle arguments) {
        if (contactListView.getChoiceMode() == AllExpandListView.CHOICE_MODE_MULTIPLE) {
            exitSelectMode();
            return true;
        } else {
            if (clearFragmentOnBack) fragmentMap.remove(fragmentKey);
        }
        return false;
    }

    @Override
    public void onLetterChanged(String letter) {
        int count = adapter.getGroupCount();
        for (int i = 0; i < count; i++) {
            String name = (String) adapter.getGroup(i);
            if (name.contains(letter)) {
                contactListView.setSelectedGroup(i);
                break;
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
        CursorLoader cursorLoader;
        String selection = null;
        String[] selectionArgs = null;
        switch (id) {
            case LOADER_LOCAL_ID:
                String sortKey = ContactRepository.getSortKeyColumn();
                String constrain = "";
                if (args != null) {
                    constrain = args.getString(constrainKey);
                    if (!TextUtils.isEmpty(constrain)) {
                        selection = "display_name LIKE ?";
                        selectionArgs = new String[]{"%" + constrain + "%"};
                    }
                }
                cursorLoader = new CursorLoader(getActivity(),
                        AndroidContacts.ContactQueryUris.uri,
                        new String[]{
                                ContactsContract.Contacts._ID,
                                Contacts.DISPLAY_NAME,
                                Contacts.PHOTO_ID,
                                sortKey
                        }, selection, selectionArgs, sortKey + " ASC");
                break;
            case LOADER_SYSTEM_ID:
                String phonetic = ContactRepository.getPhoneticColumn();
                constrain = "";
                if (args != null) {
                    constrain = args.getString(constrainKey);
                    if (!TextUtils.isEmpty(constrain)) {
                        selection = Contacts.DISPLAY_NAME + " LIKE ?";
                        selectionArgs = new String[]{"%" + constrain + "%"};
                    }
                }
                cursorLoader = new CursorLoader(getActivity(),
                        Contacts.CONTENT_URI,
                        new String[]{
                                ContactsContract.Contacts._ID,
                                Contacts.DISPLAY_NAME,
                                Contacts.PHOTO_ID,
                                phonetic
                        }, selection, selectionArgs, phonetic + " ASC");
                break;
            default:
                cursorLoader = null;
        }
        return cursorLoader;
    }

    /**
     * allContacts is the list handed to the adapter, so it is cleared and refilled in place rather
     * than replaced.
     */
    List<Contact> allContacts = new ArrayList<>();
    List<Contact> localContacts = new ArrayList<>();
    List<Contact> systemContacts = new ArrayList<>();

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
            case LOADER_LOCAL_ID:
                List<Contact> localList = new ArrayList<>();
                Map<Integer, Contact> cache = new LinkedHashMap<>();
                String sortKey = ContactRepository.getSortKeyColumn();
                while (CursorUtils.moveToNext(cursor)) {
                    Contact contact = Contact.fromCursor(cursor, getActivity(), sortKey);
                    // Rows that Contact.fromCursor cannot turn into a contact are skipped here.
                    if (contact != null) {
                        localList.add(contact);
                        contact.setType(ContactType.CONTACT_TYPE_LOCAL);
                        // Keyed by the int contact id; a later row with the same id replaces the
                        // earlier one in this map.
                        cache.put(contact.getContactIdAsInt(), contact);
                    }
                }
                localContacts.clear();
                localContacts.addAll(localList);

                // System contacts are listed before local ones
                allContacts.clear();
                allContacts.addAll(systemContacts);
                allContacts.addAll(localContacts);
                activity.contactRepository.getContactCache().putAll(cache);
                adapter.notifyDataSetChanged();
                break;
            case LOADER_SYSTEM_ID:
                // A late result is dropped when READ_CONTACTS is no longer granted, leaving
                // systemContacts as it was.
                if (!PermissionHelper.isPermissionGranted(getActivity(), Manifest.permission.READ_CONTACTS))
                    break;
                if (headerView != null) {
                    contactListView.removeHeaderView(headerView);
                    headerView = null;
                }
                List<Contact> systemList = new ArrayList<>();
                Map<Integer, Contact> systemCache = new LinkedHashMap<>();
                String phonetic = ContactRepository.getPhoneticColumn();
                while (CursorUtils.moveToNext(cursor)) {
                    Contact contact = Contact.fromCursor(cursor, getActivity(), phonetic);
                    contact.setType(ContactType.CONTACT_TYPE_SYSTEM);
                    systemList.add(contact);
                    systemCache.put(contact.getContactIdAsInt(), contact);
                }

                systemContacts.clear();
                systemContacts.addAll(systemList);

                allContacts.clear();
                allContacts.addAll(systemContacts);
                allContacts.addAll(localContacts);

                // Cache entries are added or overwritten but never removed, so contacts that drop
                // out of a filtered query stay cached.
                activity.contactRepository.getContactCache().putAll(systemCache);
                adapter.notifyDataSetChanged();
                break;
            default:
                break;
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // Only the merged list is cleared; localContacts and systemContacts keep their rows until
        // the next load.
        allContacts.clear();
    }

    private void initContactList(View rootView) {
        contactListView = rootView.findViewById(R.id.contacts_listView);

        allContacts.clear();
        adapter = new ContactsAdapter(activity, allContacts);
        // Every data change re-expands all groups, so the list always shows contacts and never
        // just collapsed headers.
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                if (contactListView != null) {
                    contactListView.expandAllGroups(adapter);
                }
            }
        });
        contactListView.setAdapter(adapter);
        contactListView.setOnChildClickListener(this);
        contactListView.setOnItemLongClickListener(this);

        // The side index reports letters to onLetterChanged.
        HintSideBar indexBar = rootView.findViewById(R.id.quick_searchbar);
        indexBar.setOnChooseLetterChangedListener(this);
    }

    private void updateSelectMenuItem(MenuItem item) {
        // The select item is labelled "clear" when all contacts are selected and "all" otherwise,
        // matching what a tap on it will do.
        if (item.getItemId() == R.id.menu_contact_select) {
            boolean allSelected = adapter.isAllSelected();
            item.setTitle(getString(allSelected ? R.string.contact_clear : R.string.contact_all));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a grant for code 106, the header's request, is handled here. The system loader is
        // restarted only if the header was still present, so a second grant does not reload it.
        if (requestCode == 106 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (headerView != null) {
                contactListView.removeHeaderView(headerView);
                headerView = null;
                LoaderHelper.restartLoaderSafely(activity, loaderManager, LOADER_SYSTEM_ID, null, this);
            }
        }
    }
}
