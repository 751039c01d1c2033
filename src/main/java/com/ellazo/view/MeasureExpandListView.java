package com.ellazo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * An expandable list inside a scrolling page: it can take the height of all its rows and open
 * all its groups. Binding again (after a reload) applies both to the new groups.
 */
public class MeasureExpandListView extends ExpandableListView {
    private boolean fullHeight;

    public MeasureExpandListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the adapter; with fullHeight the list is as tall as all its rows, with expandAll every
     * group is opened.
     */
    public void bindAdapter(ExpandableListAdapter adapter, boolean fullHeight, boolean expandAll) {
        this.fullHeight = fullHeight;
        setAdapter(adapter);
        for (int i = 0; expandAll && i < adapter.getGroupCount(); i++) {
            expandGroup(i);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (fullHeight) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
