package com.ellazo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A list inside a scrolling page: it can take the height of all its rows, so every row shows and
 * the page scrolls instead of the list.
 */
public class ExpandListView extends ListView {
    private boolean fullHeight;

    public ExpandListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the adapter; with fullHeight the list is as tall as all its rows and footers.
     */
    public void bindAdapter(ListAdapter adapter, boolean fullHeight) {
        this.fullHeight = fullHeight;
        setAdapter(adapter);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (fullHeight) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
