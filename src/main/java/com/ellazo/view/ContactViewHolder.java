/*
 * Plain container of public view fields, all null until a row's views are assigned. Nothing here
 * fills or checks them.
 */
package com.ellazo.view;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The views of one contact row: selection box (its tag is the row's Contact), name, avatar
 * initials or photo, and the local-contact icon.
 */
public class ContactViewHolder {
    public CheckBox checkBox;
    public TextView nameView;
    public TextView avatarText;
    public RoundedImageView avatarImage;
    public ImageView typeIcon;
}
