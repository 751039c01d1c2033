package app.attrs;

import com.openvox.voxcon.R;

/**
 * Styleable attribute arrays of the app's custom views, read by position.
 */
public class AttributeIds {
    /** 0: image after a failed focus, 1: image while focusing, 2: image after a good focus */
    public static final int[] FocusImageView = R.styleable.FocusImageView;
}
