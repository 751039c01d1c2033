/*
 * Shows subscription requests from a content provider and lets the user accept, reject or
 * batch-delete them. A CursorLoader, started in onActivityCreated after onViewCreated has bound
 * the views, feeds onLoadFinished, which rebuilds the shared items map that the adapter reads.
 * Accept and reject come back from the adapter through onAction. Each one writes the row's
 * subaction and works with the activity's subscription manager and SIP call manager. A long press
 * switches the list into multi-select mode, where the toolbar select item checks or clears every
 * row and the bottom bar's right button deletes the checked ones in one batch.
 */
package com.ellazo.ui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.CursorLoader;
import android.content.Loader;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.openvox.voxcon.R;
import com.ellazo.database.PortDatabase.SubscribeColumns;
import com.ellazo.manager.AccountManager;
import com.ellazo.view.SlideMenuListView;

import app.adapter.SubscribeListAdapter;
import app.contact2.Contact;
import app.contact2.ContactRepository;
import app.contact2.CursorUtils;
import app.contact2.LoaderHelper;
import app.contact2.SelectableItem;
import app.contact2.SipAccount;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SubscribeFragment extends BaseFragment implements SubscribeListAdapter.SubscribeActionListener, LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener, View.OnClickListener, Toolbar.OnMenuItemClickListener, View.OnLongClickListener {
    View bottomToolbar = null;
    /**
     * A compile-time constant so it can serve as the case label in onCreateLoader; the same id is
     * passed when the loader is started.
     */
    private final int loaderId = 0x24;
    private SubscribeListAdapter adapter;
    private SlideMenuListView listView;
    /**
     * Shared with the adapter, which gets this same map in bindViews, so it must be changed in
     * place and never reassigned. Keys are each item's rank, which is also the row id used in
     * every content URI here.
     */
    HashMap<Long, SelectableItem> items = new HashMap();
    private Toolbar toolbar;
    View noFriendView = null;

    /**
     * Reads one cursor row by column name into an item owned by the given local user name. The
     * subaction column becomes the item's state, and this class writes 1 to it on accept and 2 on
     * reject.
     */
    private SelectableItem createSubscription(Cursor cursor, String local) {
        String displayName = cursor.getString(cursor.getColumnIndex("subdisname"));
        String remote = cursor.getString(cursor.getColumnIndex("subremote"));
        String subject = cursor.getString(cursor.getColumnIndex("subdesc"));
        int state = cursor.getInt(cursor.getColumnIndex("subaction"));
        long createTime = cursor.getLong(cursor.getColumnIndex("subtime"));
        int id = cursor.getInt(cursor.getColumnIndex("_id"));
        SelectableItem item = new SelectableItem(local, remote, displayName, subject, createTime, id);
        item.setState(state);
        return item;
    }

    /**
     * Returns true for an empty map, so the select item shows the clear-all title when there are
     * no rows.
     */
    private boolean isAllChecked() {
        for (Map.Entry<Long, SelectableItem> entry : items.entrySet()) {
            if (!entry.getValue().isChecked()) {
                return false;
            }
        }
        return true;
    }

    private void setAllChecked(boolean all) {
        for (Map.Entry<Long, SelectableItem> entry : items.entrySet()) {
            entry.getValue().setChecked(all);
        }
    }

    /**
     * Must run before the loader delivers data, since onLoadFinished uses adapter and
     * noFriendView.
     */
    void bindViews(View view) {

        adapter = new SubscribeListAdapter(activity, items, this);
        listView = view.findViewById(R.id.subscribe_listView);
        noFriendView = view.findViewById(R.id.subscrib_no_friend);
        listView.setOnItemLongClickListener(this);
        listView.setOnItemClickListener(this);
        listView.setAdapter(adapter);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The local name is the default account's user name, or null when there is no default
        // account.
        SipAccount account = AccountManager.getDefaultAccount(activity);
        String local = account == null ? null : account.getUserName();
        // Builds a fresh map so that rows gone from the cursor drop out, while a row still present
        // keeps its checked flag. For example, if rank 7 was checked before a reload and is still
        // in the cursor, its new item is checked too.
        HashMap<Long, SelectableItem> localItems = new HashMap();
        while (CursorUtils.moveToNext(cursor)) {
            SelectableItem item = createSubscription(cursor, local);
            SelectableItem old = items.get(Long.valueOf(item.getRank()));
            if (old != null) {
                item.setChecked(old.isChecked());
            }
            localItems.put(Long.valueOf(item.getRank()), item);
        }
        items.clear();
        items.putAll(localItems);
        localItems.clear();
        // The empty-state view is shown only when the reload produced no rows.
        if (items.size() > 0) {
            noFriendView.setVisibility(View.GONE);
        } else {
            noFriendView.setVisibility(View.VISIBLE);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onAction(long id, SubscribeListAdapter.SubscribeAction action) {
        ContentResolver cr = activity.getContentResolver();
        SelectableItem item = items.get(id);
        int rank = item.getRank();
        String sip = item.getTitle();
        String displayName = item.getLabel();
        Uri uri = ContentUris.withAppendedId(SubscribeColumns.contentUri, rank);
        ContentValues values = new ContentValues(1);
        // Reject declines a pending presence request only when the subscription manager still
        // holds one for rank plus 5000, then removes it under the plain rank.
        if (action == SubscribeListAdapter.SubscribeAction.REJECT) {
            Long subscribeId = activity.subscriptionManager.getSubscribeId(5000 + rank);
            if (subscribeId != null) {
                activity.sipCallManager.rejectPresence(subscribeId);
                activity.subscriptionManager.removeSubscribe(rank);
            }
            // Only positive ranks are written back, as subaction 2.
            if (rank > 0) {
                values.put("subaction", 2);
                cr.update(uri, values, null, null);
            }
        } else {
            // The new contact carries the SIP address both as a SIP entry and as an IM entry with
            // custom protocol "ellazo_sip". The presence code below reads that IM entry back.
            Contact contact = new Contact(-1L, displayName);
            Contact.NameEntry name = new Contact.NameEntry(-1, null, 0, null);
            name.setGivenName(displayName);
            contact.addName(name);
            Contact.SipAddressEntry sipEntry = new Contact.SipAddressEntry(-1, sip, 1, null);
            contact.addSipAddress(sipEntry);
            Contact.ImEntry entry = new Contact.ImEntry(-1, sip, 1, null);
            entry.setProtocol(-1);
            entry.setCustomProtocol("ellazo_sip");
            contact.addIm(entry);
            // The returned id is bound below to the pending presence request.
            int contactId = ContactRepository.insertSystemContact(activity, contact, null, true);
            if (rank > 0) {
                values.put("subaction", 1);
                cr.update(uri, values, null, null);
            }
            // Uses the same rank plus 5000 lookup as the reject branch. The follow-up presence
            // steps run only when such a request exists and acceptPresence returns 0.
            Long presenceId = activity.subscriptionManager.getSubscribeId(rank + 5000);
            if (presenceId != null) {
                activity.subscriptionManager.removeSubscribe(rank);
                activity.subscriptionManager.bindContact(presenceId, contactId);
                if (activity.sipCallManager.acceptPresence(presenceId.longValue()) == 0) {
                    Contact.ImEntry imEntry = contact.findSipEntry();
                    if (imEntry != null) {
                        SipAccount account = AccountManager.getDefaultAccount(activity);
                        // Falls back to the offline presence string when there is no default
                        // account.
                        int resId = R.string.cmd_presence_offline;
                        if (account != null) {
                            resId = account.getPresenceResId();
                        }
                        String number = imEntry.getData();
                        if (number != null) {
                            // Subscribes with the part before the first '@', so "1001@host"
                            // subscribes to "1001". A string of only "@" splits to an empty array
                            // and is skipped.
                            String[] tokens = number.split("@");
                            if (tokens.length > 0) {
                                activity.sipCallManager.subscribePresence(tokens[0], getString(resId));
                            }
                        }
                        activity.sipCallManager.setPresenceStatus(presenceId, getString(resId));
                    }
                }
            }
        }
    }

    @Override
    public boolean onBackPressed(FragmentManager fragmentManager, Map<Integer, Fragment> childFragmentMap, Bundle args) {
        // In multi-select mode, back leaves that mode, hides the bar and the select item, unchecks
        // everything and returns true so the back press goes no further.
        if (listView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
            listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
            bottomToolbar.setVisibility(View.GONE);
            toolbar.getMenu().findItem(R.id.menu_subscribe_select).setVisible(false);
            setAllChecked(false);
            return true;
        }
        return super.onBackPressed(fragmentManager, childFragmentMap, args);
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LoaderHelper.initLoaderSafely(activity, loaderManager, loaderId, null, this);
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bottombar_right: {
                // Only checked items become delete operations, each aimed at the content URI with
                // the item's rank appended.
                Iterator<Map.Entry<Long, SelectableItem>> iter = items.entrySet().iterator();
                ArrayList<ContentProviderOperation> operations = new ArrayList();
                while (iter.hasNext()) {
                    SelectableItem item = iter.next().getValue();
                    if (item.isChecked()) {
                        operations.add(ContentProviderOperation.newDelete(Uri.withAppendedPath(SubscribeColumns.contentUri, item.getRank() + "")).build());
                    }
                }
                // Selection mode is left before the batch runs, whether or not anything was
                // checked.
                toolbar.getMenu().findItem(R.id.menu_subscribe_select).setVisible(false);
                bottomToolbar.setVisibility(View.GONE);
                listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
                // An empty batch is not sent. A failed batch is only logged, so the rows may stay
                // in the list.
                if (operations.size() > 0) {
                    try {
                        // The authority string must match the provider that owns
                        // SubscribeColumns.contentUri.
                        getActivity().getContentResolver().applyBatch("com.openvox.app.data", operations);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    } catch (OperationApplicationException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;
        switch (id) {
            case loaderId: {
                // Rows come back ordered by subaction, lowest first. Any other loader id gets
                // null.
                loader = new CursorLoader(getActivity(), SubscribeColumns.contentUri, null, null, null, "subaction ASC");
                break;
            }
        }
        return loader;
    }

    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(layoutInflater, container, savedInstanceState);
        return layoutInflater.inflate(R.layout.activity_main_subscribe_fragment, null);
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        SelectableItem item = (SelectableItem) adapter.getItem(position);
        // Outside multi-select mode a tap only refreshes the list. Inside it, the tap toggles the
        // row and the select item's title switches to clear-all once every row is checked.
        if (listView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
            item.toggle();
            int title_id = isAllChecked() ? R.string.clear_all : R.string.select_all;
            toolbar.getMenu().findItem(R.id.menu_subscribe_select).setTitle(title_id);
        }
        adapter.notifyDataSetChanged();
    }

    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Toggles multi-select mode. Leaving it unchecks every row, and returning true keeps the
        // long press from also firing onItemClick.
        if (listView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
            listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
            bottomToolbar.setVisibility(View.INVISIBLE);
            toolbar.getMenu().findItem(R.id.menu_subscribe_select).setVisible(false);
            setAllChecked(false);
        } else {
            toolbar.getMenu().findItem(R.id.menu_subscribe_select).setVisible(true);
            bottomToolbar.setVisibility(View.VISIBLE);
            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        }
        adapter.notifyDataSetChanged();
        return true;
    }

    public void onLoaderReset(Loader<Cursor> loader) {
    }

    public boolean onLongClick(View v) {
        return false;
    }

    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                getActivity().finish();
                break;
            }
            // The title names the next action. When all rows are checked they are all cleared and
            // the title becomes select-all; otherwise all are checked and it becomes clear-all.
            case R.id.menu_subscribe_select: {
                boolean all = isAllChecked();
                int title_id = R.string.select_all;
                if (all) {
                    setAllChecked(false);
                } else {
                    title_id = R.string.clear_all;
                    setAllChecked(true);
                }
                item.setTitle(title_id);
                adapter.notifyDataSetChanged();
                break;
            }
        }
        return true;
    }

    public void onResume() {
        super.onResume();
        // Guards the case where the views have not been bound yet.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void onStop() {
        super.onStop();
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bottomToolbar = view.findViewById(R.id.bottom_toolbar);
        // Only the right button of the bottom bar is used; it runs the batch delete in onClick.
        bottomToolbar.findViewById(R.id.bottombar_left).setVisibility(View.GONE);
        bottomToolbar.findViewById(R.id.bottombar_right).setOnClickListener(this);
        bindViews(view);
        toolbar = view.findViewById(R.id.toolBar);
        toolbar.inflateMenu(R.menu.menu_subscribe);
        toolbar.setOnMenuItemClickListener(this);
        setupToolbar(view, getString(R.string.subscribe_title), true);
    }
}
