/*
 * Plain holder caching a list row's title and checkbox views.
 */
package com.ellazo.view;

import android.widget.CheckBox;
import android.widget.TextView;

public class CheckableViewHolder {
    public TextView titleView;
    public CheckBox checkBox;
}
