package com.ellazo.view;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Public holder for one message row's photo, remote name, date, initials, checkbox and content.
 */
public class ItemViewHolder {
    public ImageView avatarImage;
    public TextView titleView;
    public TextView dateView;
    public TextView avatarText;
    public CheckBox checkBox;
    public TextView contentView;
}
