/*
 * A horizontal LinearLayout that holds a row's menu views and remembers which list position it
 * currently serves. SwipeItemView updates that position on every bind through the package-private
 * setter.
 */
package com.ellazo.view;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * The views of a row's swipe menu, laid out in a line beside the row.
 */
public class SwipeMenuRow extends LinearLayout {
    /**
     * List position of the row this menu belongs to; it starts at 0 until the first bind.
     */
    private int position;

    public SwipeMenuRow(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public int getPosition() {
        return position;
    }

    void setPosition(int position) {
        this.position = position;
    }
}
