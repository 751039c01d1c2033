/*
 * Backs an AdapterView with a list held in public fields, reporting a null list as empty and
 * handing each row's view to the subclass's createView. Item ids are simply row positions.
 */
package com.ellazo.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.Collections;
import java.util.List;

public abstract class DataListAdapter<T> extends BaseAdapter {

    public Context context;
    public List<T> items;

    /**
     * Exchanges the two entries in place and then notifies the view to redraw; an index outside
     * the list makes Collections.swap throw.
     */
    public void swapItems(int first, int second) {
        Collections.swap(items, first, second);
        notifyDataSetChanged();
    }

    public DataListAdapter(Context context, List<T> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public T getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        return createView(i, view, viewGroup);
    }

    public abstract View createView(final int position, View view, ViewGroup viewGroup);
}
