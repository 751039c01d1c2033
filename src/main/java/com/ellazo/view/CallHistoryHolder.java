/*
 * Groups the views of one call history row: name, number, start time, avatar photo or initials,
 * more button, selection box and root view.
 */
package com.ellazo.view;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

/**
 * Public holder for one call history row.
 */
public class CallHistoryHolder {
    public TextView nameView;
    public TextView numberView;
    public TextView startTimeView;
    public RoundedImageView avatarImage;
    public TextView avatarText;
    public View moreView;
    public CheckBox checkBox;
    public View rootView;
}
