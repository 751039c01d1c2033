package com.ellazo.view;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Public holder for one row's icon, texts, count, time and checkbox.
 */
public class ItemViewHolder {
    public ImageView iconView;
    public TextView titleView;
    public TextView summaryView;
    public TextView countView;
    public CheckBox checkBox;
    public TextView timeView;
}
