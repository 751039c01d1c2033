/*
 * Lists the default account's call history, one row per call group, and drives the list's two
 * modes. A cursor loader fetches the groups, and each load refills the links list the adapter
 * holds, so the adapter is notified after every change to it. In normal mode, a tap opens the
 * group's detail in the main content area in place of this tab. In multi-select mode, entered by
 * long press and left by cancel, delete or Back, taps toggle checks and delete removes whole
 * groups.
 */
package com.ellazo.ui;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.openvox.voxcon.R;
import com.ellazo.database.PortDatabase;
import com.ellazo.manager.AccountManager;
import com.ellazo.manager.CallRecord;

import app.adapter.CallHistoryAdapter;
import app.contact2.ContactLink;
import app.contact2.CursorUtils;
import app.contact2.LoaderHelper;
import app.contact2.SipAccount;

import java.util.ArrayList;
import java.util.List;

/**
 * The history tab: a row for each call group of the current account, newest first. A tap or the
 * row's details button opens the group in HistoryDetailFragment; a long press starts multi-select,
 * whose bar checks all rows or deletes the checked groups.
 */
public class CallHistoryFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnClickListener {
    /**
     * Identifies this fragment's history loader within its loader manager.
     */
    final int historyLoaderId = 2711;
    /**
     * Shared with the adapter by reference: it is cleared and refilled in place, never replaced.
     */
    final List<ContactLink> links = new ArrayList<>();
    CallHistoryAdapter adapter;
    ListView listView;
    View selectBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_main_history_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = view.findViewById(R.id.history_listview);
        listView.setEmptyView(view.findViewById(R.id.history_empty));
        adapter = new CallHistoryAdapter(activity, links, this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        selectBar = view.findViewById(R.id.history_select_bar);
        view.findViewById(R.id.history_select_all).setOnClickListener(this);
        view.findViewById(R.id.history_delete).setOnClickListener(this);
        view.findViewById(R.id.history_cancel).setOnClickListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LoaderHelper.initLoaderSafely(activity, loaderManager, historyLoaderId, null, this);
    }

    /**
     * view_history gives a row per group; the newest call of the group stands for it, with the
     * number of its calls.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        SipAccount account = AccountManager.getDefaultAccount(activity);
        if (account == null) {
            // With no default account, no query is made.
            return null;
        }
        // The calls column counts a group's rows. The query is limited to rows whose local party
        // is the account's URI and is sorted newest first.
        return new CursorLoader(activity, PortDatabase.ViewHistoryColumns.contentUri,
                new String[]{"*", "count(*) AS calls", "max(starttime)"}, "localparty=?",
                new String[]{account.getUri()}, "starttime DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
        links.clear();
        while (CursorUtils.moveToNext(c)) {
            ContactLink link = new ContactLink(CallRecord.fromHistoryCursor(c));
            // Each row keeps its group's call count, which openDetail passes on as detail_count.
            link.setCallCount(c.getInt(c.getColumnIndex("calls")));
            links.add(link);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        links.clear();
        adapter.notifyDataSetChanged();
    }

    boolean isSelecting() {
        return listView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE;
    }

    void setSelecting(boolean selecting) {
        // Checks are cleared both when entering and when leaving, so a new selection always starts
        // empty.
        listView.setChoiceMode(selecting ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_NONE);
        selectBar.setVisibility(selecting ? View.VISIBLE : View.GONE);
        adapter.clearChecked();
        adapter.notifyDataSetChanged();
    }

    /**
     * Shows the group's calls in the main screen's content area; Back there returns to this tab.
     */
    void openDetail(ContactLink link) {
        CallRecord record = link.getRecord();
        Bundle args = new Bundle();
        args.putInt("detail_remote", (int) record.getSid());
        args.putInt("detail_count", link.getCallCount());
        args.putInt("detail_id", record.getGroupIndex());
        args.putBoolean("detail_mis", false);
        Bundle arguments = new Bundle();
        arguments.putBundle("EXTRA_ARGS", args);
        HistoryDetailFragment detail = new HistoryDetailFragment();
        detail.setArguments(arguments);
        // The detail gets no key of its own, so it stays out of the fragment map. Back from it
        // shows the map's history tab again in the same content area.
        detail.previousKey = PortActivityMain.TAB_HISTORY;
        detail.backContainerId = R.id.activity_main_content;
        // This tab is removed rather than hidden, so the detail is the only fragment in the
        // content area.
        getFragmentManager().beginTransaction().remove(this).commit();
        showFragment(activity, getFragmentManager(), EllaZoBaseActivity.getFragmentMap(),
                R.id.activity_main_content, detail);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (isSelecting()) {
            // Checks are keyed by row id, not list position, and the same ids feed delete.
            adapter.setChecked((int) id, !adapter.isChecked((int) id));
        } else {
            openDetail(links.get(position));
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (!isSelecting()) {
            setSelecting(true);
            // The pressed row is checked at once, and returning true keeps the long press from
            // also firing a click.
            adapter.setChecked((int) id, true);
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.history_detail_more:
                // The details button carries its row's link as its tag.
                openDetail((ContactLink) v.getTag());
                break;
            case R.id.history_select_all:
                // Toggles: when every row is checked it clears them all, otherwise it checks them
                // all.
                if (adapter.isAllChecked()) {
                    adapter.clearChecked();
                } else {
                    adapter.checkAll();
                }
                adapter.notifyDataSetChanged();
                break;
            case R.id.history_delete:
                // a row stands for its group: every call of the group goes
                for (Integer id : adapter.getCheckedIds()) {
                    // The subquery finds the checked row's group, and every row of that group is
                    // deleted. Checking row 7 of a group holding rows 7, 8 and 9 deletes all
                    // three.
                    activity.getContentResolver().delete(PortDatabase.NewhistoryColumns.contentUri,
                            "_group=(SELECT _group FROM newhistory WHERE _id=?)", new String[]{id.toString()});
                }
                // Leaves multi-select, which also clears the checks, after the deletes.
                setSelecting(false);
                break;
            case R.id.history_cancel:
                setSelecting(false);
                break;
        }
    }

    /**
     * Back leaves multi-select first.
     */
    @Override
    public boolean onBackPressed(android.app.FragmentManager manager, java.util.Map<Integer, android.app.Fragment> fragments, Bundle args) {
        // Returns true, so Back stays on this tab while it only ends the selection.
        if (isSelecting()) {
            setSelecting(false);
            return true;
        }
        return super.onBackPressed(manager, fragments, args);
    }
}
