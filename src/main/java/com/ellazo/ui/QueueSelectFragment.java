/*
 * Supplies queue data to PbxSelectFragment. Listener registration and refreshes go to the shared
 * ContactRepository, and getEntries turns the repository's current queues into rows.
 */
package com.ellazo.ui;

import com.openvox.voxcon.R;

import java.util.ArrayList;
import java.util.List;

import app.contact2.ContactRepository;
import app.contact2.PollingGroup;

/**
 * Picks a PBX call queue.
 */
public class QueueSelectFragment extends PbxSelectFragment {
    @Override
    int getTitleRes() {
        return R.string.pbx_select_queue;
    }

    @Override
    void setListener(ContactRepository.RefreshListener listener) {
        ContactRepository.getInstance().setQueueListener(listener);
    }

    @Override
    void refresh(boolean first) {
        // The first flag is not used; every call asks the repository to reload the queue list.
        ContactRepository.getInstance().refreshQueueList();
    }

    @Override
    List<String[]> getEntries() {
        List<String[]> entries = new ArrayList<String[]>();
        for (PollingGroup queue : ContactRepository.getInstance().getQueues()) {
            // Each row is a two-element array, with the name first and the extension number
            // second.
            entries.add(new String[]{queue.getName(), queue.getExtensionNumber()});
        }
        return entries;
    }
}
