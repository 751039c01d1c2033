/*
 * Hosts a PhoneSelectFragment in the conten_fragment slot of the chat layout, reusing one the
 * fragment manager already holds, and keeps a flag for whether the activity is in the foreground.
 */
package com.ellazo.ui;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.openvox.voxcon.R;

public class PortActivityPhoneNumberSelect extends EllaZoBaseActivity{
    PhoneSelectFragment contentFragment;
    /**
     * Public, and true only between onResume and onPause.
     */
    public boolean resumed;
    void setupFragment(){
        // A screen made again (turned) gets its fragment back, but not its menu.
        contentFragment = (PhoneSelectFragment) getFragmentManager().findFragmentById(R.id.conten_fragment);
        // Both paths end with the fragment in place and setHasOptionsMenu(true) set on it.
        if (null != contentFragment) {
            contentFragment.setHasOptionsMenu(true);
            return;
        }
        contentFragment = new PhoneSelectFragment();
        contentFragment.setHasOptionsMenu(true);
        getFragmentManager().beginTransaction().add(R.id.conten_fragment, contentFragment)
                .show(contentFragment).commit();
    }
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        setupFragment();
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
    }
}
