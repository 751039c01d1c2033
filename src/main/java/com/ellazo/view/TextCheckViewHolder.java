/*
 * Plain holder caching a row's title, summary, time and checkbox views.
 */
package com.ellazo.view;

import android.widget.CheckBox;
import android.widget.TextView;

public class TextCheckViewHolder {
    public TextView titleView;
    public TextView summaryView;
    public TextView timeView;
    public CheckBox checkBox;
}
