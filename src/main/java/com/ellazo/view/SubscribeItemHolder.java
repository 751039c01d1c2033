/*
 * Plain field holder: whoever builds a row assigns these views and reads them back when binding a
 * request.
 */
package com.ellazo.view;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Holder for the child views of one presence request row; it has no behaviour of its own.
 */
public class SubscribeItemHolder {
    public ImageView avatarImage;
    public TextView avatarText;
    public CheckBox selectBox;
    public TextView nameView;
    public TextView dateView;

    /**
     * The content, accept and reject views form a second group, kept apart from the avatar,
     * selection, name and date views above.
     */
    public TextView contentView;
    public TextView acceptView;
    public TextView rejectView;

}
