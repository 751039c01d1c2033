/*
 * Keeps the sessions list in step with the database through a CursorLoader whose results rebuild
 * the sessions list and refresh MessageListAdapter. The ListView's own state stands in for the
 * mode: its adapter tells whether search results are shown and its choice mode whether
 * multi-select is on, and clicks, long presses and Back branch on these. Searching turns
 * multi-select off, and the select-all, remove and cancel buttons act on the adapter's checked
 * ids.
 */
package com.ellazo.ui;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;

import com.ellazo.database.ChatStore;
import com.ellazo.database.PortDatabase;
import com.ellazo.manager.AccountManager;
import com.ellazo.manager.ChatMessage;
import com.ellazo.manager.ChatSession;
import com.openvox.voxcon.R;

import java.util.ArrayList;
import java.util.List;

import app.adapter.MessageListAdapter;
import app.adapter.MessageSearchAdapter;
import app.contact2.CursorUtils;
import app.contact2.LoaderHelper;
import app.contact2.SipAccount;
import contact.SessionItem;

/**
 * The messages tab: the chat sessions of the current account, newest first, following new
 * messages. A tap opens the chat; a long press starts multi-select, whose bar checks all rows or
 * removes the checked sessions. Text typed in the search box lists the account's text messages
 * that contain it; a tap on one opens its chat at that message.
 */
public class MessageListFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnClickListener {
    /**
     * Identifies the sessions loader within the fragment's loader manager.
     */
    final int sessionsLoaderId = 2713;
    final List<SessionItem> sessions = new ArrayList<>();
    final List<ChatMessage> found = new ArrayList<>();
    MessageListAdapter adapter;
    MessageSearchAdapter searchAdapter;
    ListView listView;
    View selectBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_messages_page, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = view.findViewById(R.id.messages_listview);
        listView.setEmptyView(view.findViewById(R.id.messages_empty));
        adapter = new MessageListAdapter(activity, sessions);
        searchAdapter = new MessageSearchAdapter(activity, found);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        ((SearchView) view.findViewById(R.id.messages_search)).setOnQueryTextListener(this);
        selectBar = view.findViewById(R.id.messages_select_bar);
        view.findViewById(R.id.messages_select_all).setOnClickListener(this);
        view.findViewById(R.id.messages_remove).setOnClickListener(this);
        view.findViewById(R.id.messages_cancel).setOnClickListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LoaderHelper.initLoaderSafely(activity, loaderManager, sessionsLoaderId, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        SipAccount account = AccountManager.getDefaultAccount(activity);
        // With no default account no loader is made.
        if (account == null) {
            return null;
        }
        // Only the account's sessions not marked removed, the most recently connected first; the
        // row id goes in as a string selection argument.
        return new CursorLoader(activity, PortDatabase.ViewSessionColumns.contentUri, null,
                "account_id=? AND removed=0", new String[]{"" + account.getRowId()}, "last_time_connect DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
        // The whole list is rebuilt from each new cursor, so rows gone from the query disappear
        // too.
        sessions.clear();
        while (CursorUtils.moveToNext(c)) {
            sessions.add(new SessionItem(ChatSession.fromCursor(c)));
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Empties the list when the loader's data is released.
        sessions.clear();
        adapter.notifyDataSetChanged();
    }

    /**
     * Lists the messages that contain the text; an empty box shows the sessions again.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        SipAccount account = AccountManager.getDefaultAccount(activity);
        // found is emptied first so the results of an earlier text never stay; the search runs on
        // every change of the text, directly in this call.
        found.clear();
        if (TextUtils.isEmpty(newText) || account == null) {
            listView.setAdapter(adapter);
        } else {
            // Multi-select is ended before the results replace the sessions, so no checked rows
            // are left behind.
            setSelecting(false);
            found.addAll(ChatStore.searchMessages(activity, account.getRowId(), newText));
            listView.setAdapter(searchAdapter);
        }
        return true;
    }

    boolean isSearching() {
        // The mode is read from the list itself, so it can't disagree with what is shown.
        return listView.getAdapter() == searchAdapter;
    }

    boolean isSelecting() {
        return listView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE;
    }

    void setSelecting(boolean selecting) {
        listView.setChoiceMode(selecting ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_NONE);
        selectBar.setVisibility(selecting ? View.VISIBLE : View.GONE);
        // Entering and leaving selection both start with nothing checked.
        adapter.clearSelection();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (isSearching()) {
            // In search, position indexes found and the row id is passed as the message to open
            // at.
            PortActivityRecycleChat.startChatWithSession(activity, found.get(position).getSessionId(), id);
        } else if (isSelecting()) {
            adapter.setItemChecked(view, id, !adapter.isChecked(id));
        } else {
            // Here the row id is passed as the session to open, and -1 names no message.
            PortActivityRecycleChat.startChatWithSession(activity, (int) id, -1);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (!isSearching() && !isSelecting()) {
            setSelecting(true);
            // Checked after setSelecting, which clears the selection; null means no row view is
            // passed.
            adapter.setItemChecked(null, id, true);
        }
        // Returning true consumes the long press in every mode, so no click follows it.
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.messages_select_all:
                // The button toggles: when all rows are checked it unchecks them all.
                if (adapter.isAllSelected()) {
                    adapter.clearSelection();
                } else {
                    adapter.selectAll();
                }
                adapter.notifyDataSetChanged();
                break;
            case R.id.messages_remove:
                // The ids are read before setSelecting(false) clears the selection.
                ChatStore.removeSessions(activity, adapter.getSelectedIds().toArray(new Long[0]));
                setSelecting(false);
                break;
            case R.id.messages_cancel:
                setSelecting(false);
                break;
        }
    }

    /**
     * Back leaves multi-select first.
     */
    @Override
    public boolean onBackPressed(android.app.FragmentManager manager, java.util.Map<Integer, android.app.Fragment> fragments, Bundle args) {
        if (isSelecting()) {
            setSelecting(false);
            // Returning true consumes Back, so the screen stays.
            return true;
        }
        return super.onBackPressed(manager, fragments, args);
    }
}
