/*
 * Adds ContactEditFragment with the launch extras wrapped under EXTRA_ARGS, or reuses the one
 * restored with the screen. After creation, it titles the action bar from the layout toolbar's
 * title through setupToolbar. The options menu must be enabled on both paths, since the save item
 * comes from the fragment.
 */
package com.ellazo.ui;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.openvox.voxcon.R;

/**
 * Hosts ContactEditFragment for the contact named by the intent's extras (contactid, contacttype,
 * remoteid, contactname, contactphone, friend), which the fragment reads under "EXTRA_ARGS".
 */
public class PortActivityContactEdit extends EllaZoBaseActivity {
    /**
     * Set on both the restore path and the fresh path, and kept for the screen's life.
     */
    ContactEditFragment editFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        // A screen made again (turned) gets its fragment back, with its arguments but no menu.
        editFragment = (ContactEditFragment) getFragmentManager().findFragmentById(R.id.conten_fragment);
        if (editFragment != null) {
            editFragment.setHasOptionsMenu(true);
            return;
        }
        Bundle args = new Bundle();
        Bundle extras = getIntent().getExtras();
        // When the screen is launched without extras, the fragment still gets an empty bundle
        // under EXTRA_ARGS.
        args.putBundle("EXTRA_ARGS", extras != null ? extras : new Bundle());
        editFragment = new ContactEditFragment();
        editFragment.setArguments(args);
        editFragment.setHasOptionsMenu(true);
        getFragmentManager().beginTransaction().add(R.id.conten_fragment, editFragment).commit();
    }

    /**
     * The fragment's toolbar, titled by it, becomes the action bar that shows the save menu.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Toolbar toolbar = findViewById(R.id.toolBar);
        setupToolbar(String.valueOf(toolbar.getTitle()));
    }
}
