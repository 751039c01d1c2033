/*
 * Supplies PbxSelectFragment with the PBX extensions: it takes over the repository's extension
 * listener, asks for pages with no search text and maps each cached extension to a {display name,
 * extension number} row.
 */
package com.ellazo.ui;

import com.openvox.voxcon.R;

import java.util.ArrayList;
import java.util.List;

import app.contact2.ContactRepository;
import app.contact2.UserAccount;

/**
 * Picks a PBX extension; the list starts again from the first page each time it opens.
 */
public class ExtensionSelectFragment extends PbxSelectFragment {
    @Override
    int getTitleRes() {
        return R.string.pbx_select_extension;
    }

    @Override
    void setListener(ContactRepository.RefreshListener listener) {
        ContactRepository.getInstance().setPbxExtensionListener(listener);
    }

    @Override
    void refresh(boolean first) {
        if (first) {
            // Clearing first drops any rows left by an earlier search, so the list begins at the
            // first page.
            ContactRepository.getInstance().clearAndRefreshPbxExtension(null);
        } else {
            ContactRepository.getInstance().refreshPbxExtension(null);
        }
    }

    @Override
    List<String[]> getEntries() {
        List<String[]> entries = new ArrayList<String[]>();
        for (UserAccount extension : ContactRepository.getInstance().getPbxExtensions()) {
            entries.add(new String[]{extension.displayName(), extension.getExtensionNumber()});
        }
        return entries;
    }
}
