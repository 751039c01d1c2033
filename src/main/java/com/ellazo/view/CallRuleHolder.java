package com.ellazo.view;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Holder for the views of one call rule row.
 */
public class CallRuleHolder {
    public ImageView deleteView;
    public ImageView moverView;
    public TextView nameView;
}
