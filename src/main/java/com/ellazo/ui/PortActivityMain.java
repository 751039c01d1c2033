package com.ellazo.ui;

import android.app.Fragment;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.tabs.TabLayout;
import com.openvox.voxcon.R;

/**
 * The main screen after login: a page for each tab (dial pad, history, contacts, settings).
 */
public class PortActivityMain extends EllaZoBaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolBar);
        toolbar.setTitle(R.string.app_name);
        setSupportActionBar(toolbar);
        TabLayout tabs = findViewById(R.id.activity_main_tabs);
        for (int title : new int[]{R.string.tab_dialpad, R.string.tab_history, R.string.tab_contacts, R.string.tab_settings}) {
            tabs.addTab(tabs.newTab().setText(title));
        }
    }

    /**
     * Back goes first to the shown page's fragment; when it has nowhere to return to, the app
     * moves to the background and stays registered.
     */
    @Override
    public void onBackPressed() {
        Fragment page = getFragmentManager().findFragmentById(R.id.activity_main_content);
        if (page instanceof BaseFragment
                && ((BaseFragment) page).onBackPressed(getFragmentManager(), getFragmentMap(), null)) {
            return;
        }
        moveTaskToBack(true);
    }
}
