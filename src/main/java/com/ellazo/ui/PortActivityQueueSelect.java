/*
 * Hosts a QueueSelectFragment in the contact-select layout, adding one only when the fragment
 * manager holds none. PortActivityPbxSettingTotal starts it with queueRequestCode when a
 * forwarding spinner is set to position 5.
 */
package com.ellazo.ui;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.openvox.voxcon.R;

public class PortActivityQueueSelect extends EllaZoBaseActivity {
    QueueSelectFragment queueFragment;
    void setupFragment(){
        // A screen made again (turned) gets its fragment back.
        queueFragment = (QueueSelectFragment) getFragmentManager().findFragmentById(R.id.conten_fragment);
        if (null != queueFragment) {
            return;
        }
        queueFragment = new QueueSelectFragment();
        getFragmentManager().beginTransaction().add(R.id.conten_fragment, queueFragment)
                .show(queueFragment).commit();
    }
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_select);
        setupFragment();
    }

    /**
     * onResume only defers to the base class.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }
}
