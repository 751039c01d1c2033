/*
 * Supplies ring group data to PbxSelectFragment. Listener registration and refreshes go to the
 * shared ContactRepository, and getEntries turns the repository's current ring groups into rows.
 */
package com.ellazo.ui;

import com.openvox.voxcon.R;

import java.util.ArrayList;
import java.util.List;

import app.contact2.ContactRepository;
import app.contact2.RingGroup;

/**
 * Picks a PBX ring group.
 */
public class RingGroupSelectFragment extends PbxSelectFragment {
    @Override
    int getTitleRes() {
        return R.string.pbx_select_ring_group;
    }

    @Override
    void setListener(ContactRepository.RefreshListener listener) {
        ContactRepository.getInstance().setRingGroupListener(listener);
    }

    @Override
    void refresh(boolean first) {
        // The first flag is not used; every call asks the repository to reload the ring groups.
        ContactRepository.getInstance().refreshRingGroup();
    }

    @Override
    List<String[]> getEntries() {
        List<String[]> entries = new ArrayList<String[]>();
        for (RingGroup group : ContactRepository.getInstance().getRingGroups()) {
            // Each row is a two-element array, with the name first and the extension number
            // second.
            entries.add(new String[]{group.getName(), group.getExtensionNumber()});
        }
        return entries;
    }
}
