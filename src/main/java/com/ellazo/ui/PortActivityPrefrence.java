/*
 * Hosts an AdvanceSettingsFragment in the conten_fragment slot of the chat layout, adding a new
 * one only when none is attached, and hands every activity result on to it.
 */
package com.ellazo.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.openvox.voxcon.R;

public class PortActivityPrefrence extends EllaZoBaseActivity {
    AdvanceSettingsFragment settingsFragment;
    void setupFragment(){
        // a screen made again (turned) gets its fragment back
        settingsFragment = (AdvanceSettingsFragment) getFragmentManager().findFragmentById(R.id.conten_fragment);
        if (settingsFragment == null) {
            settingsFragment = new AdvanceSettingsFragment();
            getFragmentManager().beginTransaction().add(R.id.conten_fragment, settingsFragment)
                    .show(settingsFragment).commit();
        }
    }
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        setupFragment();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Each result, whatever its request code, goes straight to the settings fragment whenever
        // one is held.
        if(settingsFragment != null) {
            settingsFragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
