package app.attrs;

import com.openvox.voxcon.R;

/**
 * Styleable attribute arrays of the app's custom views.
 */
public class AttributeIds {
    /** PhoneItemView: 0 = default icon of the row's action button. */
    public static final int[] phoneItemStyle = R.styleable.PhoneItemView;
}
