/*
 * Shows a tab bar over a content area and swaps in a fresh page fragment for each selected tab. It
 * keeps the host's fragment field pointed at the page being shown.
 */
package com.ellazo.ui;

import android.os.Bundle;

import com.google.android.material.tabs.TabLayout;
import com.openvox.voxcon.R;

/**
 * The PBX settings pages, one a tab: general, office hours and options.
 */
public class PortActivityPbxSetting extends FragmentHostActivity implements TabLayout.OnTabSelectedListener {

    @Override
    BaseFragment createFragment() {
        // The first page, shown before any tab event, because the listener is attached only after
        // the tabs are added.
        return new PbxGeneralFragment();
    }

    @Override
    int getLayoutId() {
        return R.layout.activity_pbx_setting;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TabLayout tabs = findViewById(R.id.pbx_setting_tabs);
        for (int title : new int[] {R.string.pbx_set_general, R.string.pbx_set_oh, R.string.pbx_set_option}) {
            tabs.addTab(tabs.newTab().setText(title));
        }
        tabs.addOnTabSelectedListener(this);
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Each selection builds new pages, so a page's unsaved state is lost when switching tabs;
        // positions 0 to 2 follow the title order above.
        BaseFragment[] pages = {new PbxGeneralFragment(), new MainSettingFragment(), new OptionSettingFragment()};
        fragment = pages[tab.getPosition()];
        getFragmentManager().beginTransaction().replace(R.id.conten_fragment, fragment).commit();
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }
}
