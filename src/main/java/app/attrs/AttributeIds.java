package app.attrs;

import com.openvox.voxcon.R;

/**
 * Styleable attribute arrays of the app's custom views.
 */
public class AttributeIds {
    /** PhoneItemView: 0 = default icon of the row's action button. */
    public static final int[] phoneItemStyle = R.styleable.PhoneItemView;

    /** FocusImageView: 0 image after a failed focus, 1 while focusing, 2 after a good focus. */
    public static final int[] FocusImageView = R.styleable.FocusImageView;
}
