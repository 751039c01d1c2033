/*
 * Shows a contact selection screen by placing a single ContactSelectFragment into the layout that
 * onCreate sets.
 */
package com.ellazo.ui;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

import com.openvox.voxcon.R;

/**
 * Hosts a ContactSelectFragment in the conten_fragment container; contactFragment keeps the
 * instance shown there.
 */
public class PortActivityVPSelect extends EllaZoBaseActivity {

    void addContactFragment(){
        // A screen made again (turned) gets its fragment back.
        contactFragment = (ContactSelectFragment) getFragmentManager().findFragmentById(R.id.conten_fragment);
        if (null != contactFragment) {
            return;
        }
        ContactSelectFragment nextFragment = new ContactSelectFragment();
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction tx =  fragmentManager.beginTransaction();
        tx.add(R.id.conten_fragment, nextFragment).show(nextFragment).commit();
        // Assigned directly because commit runs the transaction later, so findFragmentById would
        // not find the new fragment yet.
        contactFragment = nextFragment;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set first, so that the container addContactFragment looks up exists.
        setContentView(R.layout.activity_contact_select);
        addContactFragment();
    }

    ContactSelectFragment contactFragment;

    @Override
    protected void onResume() {
        super.onResume();
    }

}
