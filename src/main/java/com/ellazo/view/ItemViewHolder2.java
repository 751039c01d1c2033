package com.ellazo.view;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Holder for the child views of one list row; it has no behaviour of its own.
 */
public class ItemViewHolder2 {
    public ImageView iconView;
    public TextView titleView;
    public CheckBox selectBox;
    public TextView subtitleView;
    public TextView detailView;

    public TextView countView;
    public TextView dateView;
    public TextView statusView;

}
