/*
 * Shows an ExtensionSelectFragment in the shared activity_contact_select layout. It is added once,
 * and the instance the fragment manager restores is reused when the screen is recreated.
 */
package com.ellazo.ui;

import android.app.FragmentTransaction;
import android.os.Bundle;

import com.openvox.voxcon.R;

public class PortActivityExtensionSelect extends EllaZoBaseActivity {
    ExtensionSelectFragment extensionFragment;

    void addExtensionFragment() {
        // A screen made again (turned) gets its fragment back.
        extensionFragment = (ExtensionSelectFragment) getFragmentManager().findFragmentById(R.id.conten_fragment);
        if (null != extensionFragment) {
            return;
        }
        extensionFragment = new ExtensionSelectFragment();
        FragmentTransaction transaction =
                getFragmentManager().beginTransaction();
        transaction.add(R.id.conten_fragment, extensionFragment).show(extensionFragment).commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set first so the R.id.conten_fragment container exists for both the
        // lookup and the add.
        setContentView(R.layout.activity_contact_select);
        addExtensionFragment();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
