/*
 * An ExpandListView with a two-argument setAdapter that also chooses full height. It passes both
 * values to bindAdapter. It also declares the callback a row uses to report that its action is
 * done.
 */
package com.ellazo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;

/**
 * The editable rows of a form (each row carries its own remove action). Inside a scrolling form
 * it can take the height of all its rows, so every row is shown.
 */
public class SlideDeleteListView extends ExpandListView {
    /**
     * Told when a row's action has been carried out.
     */
    public interface OnItemActionListener {
        void onItemActionDone(View v);
    }

    public SlideDeleteListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * With fullHeight the list is as tall as all its rows and footers.
     */
    public void setAdapter(ListAdapter adapter, boolean fullHeight) {
        // The one-argument setAdapter is still ListView's own, and it leaves fullHeight as it was.
        bindAdapter(adapter, fullHeight);
    }
}
