package com.ellazo.ui;

/**
 * The codec screen, with its edit item in the toolbar.
 */
public class PortActivityCodecs extends FragmentHostActivity {
    @Override
    BaseFragment createFragment() {
        CodecSettingFragment codecs = new CodecSettingFragment();
        codecs.setHasOptionsMenu(true);
        return codecs;
    }
}
