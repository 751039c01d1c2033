/*
 * Lets any ListAdapter's rows carry a swipe menu. getView asks the wrapped adapter for the content
 * view and wraps it in a SwipeItemView with a SwipeMenuRow. Counts, items, ids, enabled states and
 * data observers all pass straight through to the wrapped adapter. The two hooks do nothing here
 * and are meant to be overridden.
 */
package com.ellazo.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

/**
 * Wraps a list adapter so each row comes with a swipe menu: rows are SwipeItemViews, and
 * onMenuCreate is asked for each new row's menu. onMenuItemClick is where a subclass takes a tap on
 * a menu item.
 */
public class SwipeMenuAdapter implements WrapperListAdapter {
    private final Context context;
    private final ListAdapter adapter;

    public SwipeMenuAdapter(Context context, ListAdapter adapter) {
        this.context = context;
        this.adapter = adapter;
    }

    public void onMenuCreate(SwipeMenu menu) {
    }

    public void onMenuItemClick(SwipeMenuRow row, SwipeMenu menu, int index) {
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view of another class is not reused.
        SwipeItemView item = convertView instanceof SwipeItemView ? (SwipeItemView) convertView : null;
        // The old content view is handed to the wrapped adapter so it can rebind that view instead
        // of inflating a new one.
        View content = adapter.getView(position, item == null ? null : item.getContentView(), parent);
        // If the wrapped adapter returned a different view, the old wrapper cannot hold it, so a
        // new wrapper and a new menu row are built.
        if (item == null || content != item.getContentView()) {
            // The hook runs once for each newly built row, not on every bind.
            onMenuCreate(new SwipeMenu());
            item = new SwipeItemView(content, new SwipeMenuRow(context));
        } else {
            // A reused row always starts closed, so a menu left open does not show up on another
            // item.
            item.closeMenu();
        }
        // Set on every bind, because a reused row may now show a different position.
        item.setPosition(position);
        return item;
    }

    @Override
    public ListAdapter getWrappedAdapter() {
        return adapter;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return adapter.areAllItemsEnabled();
    }

    @Override
    public boolean isEnabled(int position) {
        return adapter.isEnabled(position);
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        // Observers go straight to the wrapped adapter, so its change notices reach the list
        // without passing through here.
        adapter.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        adapter.unregisterDataSetObserver(observer);
    }

    @Override
    public int getCount() {
        return adapter.getCount();
    }

    @Override
    public Object getItem(int position) {
        return adapter.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return adapter.getItemId(position);
    }

    @Override
    public boolean hasStableIds() {
        return adapter.hasStableIds();
    }

    @Override
    public int getItemViewType(int position) {
        // Every row is a SwipeItemView, so a single view type is reported for all positions.
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean isEmpty() {
        return adapter.isEmpty();
    }
}
