/*
 * Shows a ring group picker. The activity inflates the contact-select layout and puts a
 * RingGroupSelectFragment into its conten_fragment slot, and that fragment does the listing and
 * choosing.
 */
package com.ellazo.ui;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.openvox.voxcon.R;

/**
 * Ring group picker, started from the PBX settings screen with ringGroupRequestCode when
 * forwarding position 2 is chosen.
 */
public class PortActivityRingGroupSelect extends EllaZoBaseActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_select);
        // A screen made again (turned) gets its fragment back.
        if (getFragmentManager().findFragmentById(R.id.conten_fragment) == null) {
            RingGroupSelectFragment ringGroupFragment = new RingGroupSelectFragment();
            // Uses the platform fragment manager, so the lookup above must use the same manager to
            // find a restored fragment.
            getFragmentManager().beginTransaction().add(R.id.conten_fragment, ringGroupFragment)
                    .show(ringGroupFragment).commit();
        }
    }
}
