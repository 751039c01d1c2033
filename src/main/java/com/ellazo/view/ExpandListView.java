/*
 * Makes a ListView inside a scrolling page report the height of all its rows rather than a
 * scrolled window onto them. bindAdapter stores the fullHeight choice and then sets the adapter,
 * and onMeasure reads that choice on every measure pass.
 */
package com.ellazo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A list for a scrolling page: with fullHeight it measures to the height of all its rows, so the
 * page scrolls instead of the list.
 */
public class ExpandListView extends ListView {
    boolean fullHeight;

    public ExpandListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void bindAdapter(ListAdapter adapter, boolean fullHeight) {
        // This is stored before setAdapter, so the layout pass that the new adapter triggers
        // already measures by the new rule.
        this.fullHeight = fullHeight;
        setAdapter(adapter);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (fullHeight) {
            // The mode uses the top two bits of a measure spec, so Integer.MAX_VALUE >> 2 is the
            // largest size that fits. With AT_MOST and that bound, ListView measures every row and
            // reports their sum as its height.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
