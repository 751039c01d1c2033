/*
 * An ExpandableListView that can keep all of its groups open. When the alwaysExpanded flag is on,
 * setAdapter expands every group and the view sets itself as group-click listener, and
 * onGroupClick consumes each tap so no group toggles.
 */
package com.ellazo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

public class AllExpandListView extends ExpandableListView implements android.widget.ExpandableListView.OnGroupClickListener {
    boolean alwaysExpanded = true;

    public AllExpandListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void expandAllGroups(ExpandableListAdapter adapter) {
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            expandGroup(i);
        }
    }

    /**
     * Does not call the superclass, so it never collapses a group; it only returns the flag.
     */
    public boolean collapseGroup(int groupPos) {
        return alwaysExpanded;
    }

    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        return true;
    }

    public void setAdapter(ExpandableListAdapter adapter) {
        super.setAdapter(adapter);
        // Expanding happens only with a non-null adapter and the flag set. Group count is read
        // from the adapter at this moment, so groups added later are not expanded here.
        if (alwaysExpanded && adapter != null) {
            expandAllGroups(adapter);
            super.setOnGroupClickListener(this);
        }
    }

    /**
     * The flag is set first because setAdapter reads it. With false, group taps are no longer
     * consumed.
     */
    public void setAdapterKeepExpanded(ExpandableListAdapter adapter, boolean keepExpanded) {
        alwaysExpanded = keepExpanded;
        if (!keepExpanded) {
            super.setOnGroupClickListener(null);
        }
        setAdapter(adapter);
    }
}
