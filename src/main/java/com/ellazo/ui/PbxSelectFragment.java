/*
 * Subclasses name the directory through four hooks: title, listener registration, page requests
 * and the cached entries. On view creation the fragment registers itself, asks for the first page
 * and draws the cache; onRefresh redraws after each page and onScroll asks for more at the end of
 * the list. The listener is dropped when the view goes, and a tap returns the row with RESULT_OK
 * and finishes the screen.
 */
package com.ellazo.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.openvox.voxcon.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.contact2.ContactRepository;
import app.util2.ServerApi;

/**
 * Picker of one PBX directory entry. It lists what ContactRepository has cached, asks for the
 * next page when the list is scrolled to its end, and returns the chosen entry's name and number
 * to the screen that started it.
 */
public abstract class PbxSelectFragment extends BaseFragment implements ContactRepository.RefreshListener,
        AdapterView.OnItemClickListener, AbsListView.OnScrollListener {
    /**
     * Keys both the result extras and each row's map, which the adapter binds to the two text
     * lines.
     */
    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_NUMBER = "number";

    /**
     * The adapter keeps this list, so it is refilled in place, never replaced.
     */
    private final List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
    private SimpleAdapter adapter;
    private TextView tips;
    /** Row count when the last page was asked for; the end of the list asks again only past it. */
    private int pagedAt;

    abstract int getTitleRes();

    abstract void setListener(ContactRepository.RefreshListener listener);

    /** Asks for a page: the first one when first is true, else the next. */
    abstract void refresh(boolean first);

    /** The cached entries as {name, number}. */
    abstract List<String[]> getEntries();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pbx_select, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupToolbar(view, getString(getTitleRes()), true);
        tips = view.findViewById(R.id.pbx_select_tips);
        adapter = new SimpleAdapter(activity, rows, android.R.layout.simple_list_item_2,
                new String[]{EXTRA_NAME, EXTRA_NUMBER}, new int[]{android.R.id.text1, android.R.id.text2});
        ListView list = view.findViewById(R.id.pbx_select_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        list.setOnScrollListener(this);
        setListener(this);
        // the first page is asked for before the list is shown, since asking may empty the cache
        refresh(true);
        showEntries();
        // Rows already drawn start the count, so reaching their end asks only once more rows
        // arrive.
        pagedAt = rows.size();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Without this the repository would go on calling into a fragment whose tips and adapter
        // belong to a destroyed view.
        setListener(null);
    }

    @Override
    public void onRefresh(ServerApi.RequestType type, ContactRepository.RefreshState state) {
        // A failure leaves the rows as they were and only shows the tip.
        if (state == ContactRepository.RefreshState.REFRESH_FAILED) {
            tips.setText(R.string.pbx_select_failed);
            tips.setVisibility(View.VISIBLE);
            return;
        }
        showEntries();
        tips.setText(R.string.pbx_select_empty);
        // The empty tip shows only when the page left no rows.
        tips.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void showEntries() {
        // Rows are rebuilt from the whole cache each time, not appended, so they always match it.
        rows.clear();
        for (String[] entry : getEntries()) {
            Map<String, String> row = new HashMap<String, String>();
            row.put(EXTRA_NAME, entry[0]);
            row.put(EXTRA_NUMBER, entry[1]);
            rows.add(row);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Map<String, String> row = rows.get(position);
        Intent data = new Intent().putExtra(EXTRA_NAME, row.get(EXTRA_NAME)).putExtra(EXTRA_NUMBER, row.get(EXTRA_NUMBER));
        activity.setResult(Activity.RESULT_OK, data);
        activity.finish();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // With pagedAt 0 and a first page of 20 rows, reaching row 20 sets pagedAt to 20 and asks
        // for the next page; until more rows arrive the total is not past 20, so no second request
        // goes out, and a page that adds nothing ends paging.
        if (totalItemCount > pagedAt && firstVisibleItem + visibleItemCount >= totalItemCount) {
            pagedAt = totalItemCount;
            refresh(false);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
