/*
 * Plain container with public view fields that start null until the code showing a rule row
 * assigns them.
 */
package com.ellazo.view;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Public holder for one call rule row: delete icon, drag handle and name.
 */
public class CallRuleHolder {
    public ImageView deleteView;
    public ImageView moverView;
    public TextView nameView;
}
