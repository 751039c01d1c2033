/*
 * Plain holder for the child views of one friend row, with no behaviour of its own. An adapter
 * assigns the fields it uses, and the rest keep their default of null.
 */
package com.ellazo.view;

import android.widget.CheckBox;
import android.widget.TextView;

/**
 * Views of one friend row: the contact list fills avatarText and avatarImage, the extension list
 * initialsView and avatarView.
 */
public class FriendItemHolder {
    public CheckBox checkBox;
    public TextView nameView;
    public TextView presenceView;
    public TextView avatarText;
    public RoundedImageView avatarImage;
    public TextView initialsView;
    public RoundedImageView avatarView;
}
