/*
 * Supplies CodecSettingFragment as the host's page and turns on that page's options menu each time
 * the screen is created.
 */
package com.ellazo.ui;

import android.os.Bundle;

/**
 * The codec screen, with its edit item in the toolbar.
 */
public class PortActivityCodecs extends FragmentHostActivity {
    @Override
    BaseFragment createFragment() {
        return new CodecSettingFragment();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // set here, as a fragment given back to a screen made again has lost it
        fragment.setHasOptionsMenu(true);
    }
}
