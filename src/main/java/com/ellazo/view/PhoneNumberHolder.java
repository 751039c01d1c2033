/*
 * Plain holder for the child views of one number row, with no behaviour; the adapter that builds
 * the row fills and reads these fields.
 */
package com.ellazo.view;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * The views of one number row on the contact detail: number, type and its call, video and
 * message buttons.
 */
public class PhoneNumberHolder {
    public ImageView audioCallView;
    public ImageView videoCallView;
    public ImageView sendMsgView;
    public TextView numberView;
    public TextView typeView;
}
