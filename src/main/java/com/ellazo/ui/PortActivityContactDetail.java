/*
 * Hosts a ContactDetailFragment for one contact whose id and type come from the intent. onCreate
 * reads them, sets the layout, and then adds the fragment, with the id and type nested in a bundle
 * under "EXTRA_ARGS". If the fragment manager already holds the fragment, that one is reused
 * instead. The fragment is marked as having an options menu, activity results are forwarded to it,
 * and onPostCreate sets up the toolbar with the contact-detail title.
 */
package com.ellazo.ui;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;

import com.openvox.voxcon.R;

import java.util.List;

import app.contact2.ContactType;
import app.contact2.SipAccount;

public class PortActivityContactDetail
        extends EllaZoBaseActivity {
    int contactType;
    long contactId;
    ContactDetailFragment detailFragment;
    private List<SipAccount> accounts = null;

    private void addDetailFragment() {
        // A screen made again (turned) gets its fragment back, with its arguments but no menu.
        detailFragment = (ContactDetailFragment) getFragmentManager().findFragmentById(R.id.conten_fragment);
        if (null != detailFragment) {
            detailFragment.setHasOptionsMenu(true);
            return;
        }
        detailFragment = new ContactDetailFragment();
        Bundle args = new Bundle();
        args.putLong("contact_id", contactId);
        args.putInt("contact_type", contactType);

        Bundle bund = new Bundle();
        bund.putBundle("EXTRA_ARGS", args);

        detailFragment.setArguments(bund);
        detailFragment.setHasOptionsMenu(true);
        FragmentTransaction transaction =
                getFragmentManager().beginTransaction();
        transaction.add(R.id.conten_fragment, detailFragment).show(detailFragment).commit();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Every result goes to the fragment; the activity itself keeps none.
      if(null != detailFragment)
          detailFragment.onActivityResult(requestCode,resultCode,data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // -1 when no contact id is given; the type defaults to the ordinal of CONTACT_TYPE_LOCAL.
        contactId = getIntent().getLongExtra("contact_id", -1L);
        contactType = getIntent().getIntExtra("contact_type", ContactType.CONTACT_TYPE_LOCAL.ordinal());

        setContentView(R.layout.activity_chat);
        addDetailFragment();
    }

    /**
     * The fragment's toolbar becomes the action bar, which shows the fragment's menu.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        setupToolbar(getString(R.string.contact_detail));
    }
}
