/*
 * Plain holder caching a row's root, icon and prefixed text views.
 */
package com.ellazo.view;

import android.view.View;
import android.widget.ImageView;

public class SuffixViewHolder {
    public View rootView;
    public ImageView iconView;
    public TextViewWithSuffix suffixTextView;
}
