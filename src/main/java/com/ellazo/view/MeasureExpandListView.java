/*
 * Does the same full-height measuring as ExpandListView, but for an ExpandableListView. It can
 * also open every group after a load. The adapter is set only when it changes, so calling
 * bindAdapter again is cheap and does not reset the list.
 */
package com.ellazo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * An expandable list for a scrolling page: with fullHeight it measures to the height of all its
 * rows. bindAdapter may be called again after each load; it sets the adapter once and, with
 * expandAll, opens every group the adapter has now.
 */
public class MeasureExpandListView extends ExpandableListView {
    boolean fullHeight;

    public MeasureExpandListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void bindAdapter(ExpandableListAdapter adapter, boolean fullHeight, boolean expandAll) {
        this.fullHeight = fullHeight;
        // The comparison is by identity: passing the adapter already set skips setAdapter, which
        // would rebuild the list's state.
        if (getExpandableListAdapter() != adapter) {
            setAdapter(adapter);
        }
        if (expandAll) {
            // The group count is read on each call, so groups added by a later load are opened the
            // next time bindAdapter runs. Expanding a group that is already open changes nothing.
            for (int i = 0; i < adapter.getGroupCount(); i++) {
                expandGroup(i);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (fullHeight) {
            // Same bound as in ExpandListView: the largest size a measure spec can hold, used with
            // AT_MOST so all rows are measured.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
