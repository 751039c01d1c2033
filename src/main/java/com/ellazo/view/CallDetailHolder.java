/*
 * Groups the views of one call in the history detail: start time, type icon, connect time,
 * direction and recording icon.
 */
package com.ellazo.view;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Public holder for one call row of the history detail.
 */
public class CallDetailHolder {
    public TextView startTimeView;
    public ImageView typeIcon;
    public TextView connectTimeView;
    public TextView inOutView;
    public ImageView recordIcon;
}
