/*
 * Shows a general PBX settings form with email, password, first and last name fields and a gender
 * spinner, and handles back navigation between fragments kept in a map. onViewCreated sets the
 * toolbar, binds the form views and registers the fragment as an AccountManager observer, which
 * onDestroyView removes. On back, the fragment removes itself, then either shows the previous
 * fragment from the map or reports the event as unhandled.
 */
package com.ellazo.ui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import com.openvox.voxcon.R;
import com.ellazo.manager.AccountManager;
import com.ellazo.view.TextViewWithSuffix;

import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class PbxGeneralFragment extends BaseFragment implements View.OnClickListener, Observer, View.OnFocusChangeListener {

    TextViewWithSuffix emailField;
    TextViewWithSuffix passwordField;
    TextViewWithSuffix firstNameField;
    TextViewWithSuffix lastNameField;
    Spinner genderSpinner;

    private void syncAccount() {
        AccountManager.getDefaultAccount(activity);
    }

    /**
     * Returns true only when it has shown the previous fragment, so on false the caller can fall
     * back to its own back handling; this fragment is removed from the manager either way.
     * Example: previousKey 3 mapped to a fragment with backContainerId 7 shows that fragment in
     * container 7 and returns true, while previousKey -1 returns false.
     */
    @Override
    public boolean onBackPressed(FragmentManager fragmentManager,
                                final Map<Integer, Fragment> fragments,
                                Bundle params) {
        boolean processed;

        // drop the parent fragment's entry from the map
        if (clearFragmentOnBack) {
            fragments.remove(fragmentKey);
        }

        // unattach the current fragment
        fragmentManager.beginTransaction().remove(this).commit();

        // A missing map entry comes back as null and counts as no target, just like previousKey
        // or backContainerId being -1.
        BaseFragment previous = ((BaseFragment) fragments.get(previousKey));

        if (previousKey == -1
                || previous == null
                || backContainerId.intValue() == -1) {

            processed = false;
        } else {
            showFragment(getActivity(), fragmentManager, fragments, backContainerId, previous);
            processed = true;
        }

        return processed;
    }

    @Override
    public void onClick(View v) {
        AccountManager.getInstance();

        switch (v.getId()) {

        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing the menu removes any items already added to it, leaving this screen's options
        // menu empty.
        menu.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater
                .inflate(R.layout.activity_pbx_general_fragment, null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        AccountManager.getInstance().deleteObserver(this);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        AccountManager.getDefaultAccount(activity);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // set title
        setupToolbar(view, getString(R.string.pbx_set_general), true);

        // bind views
        emailField = view.findViewById(R.id.pbx_general_email_et);
        passwordField = view.findViewById(R.id.pbx_general_pw_et);
        firstNameField = view.findViewById(R.id.pbx_general_fn_et);
        lastNameField = view.findViewById(R.id.pbx_general_ln_et);

        genderSpinner = view.findViewById(R.id.pbx_general_gender_sp);

        // Registration comes after the views are bound; onDestroyView removes the observer after
        // super.onDestroyView has run.
        AccountManager.getInstance().addObserver(this);
        syncAccount();
    }

    @Override
    public void update(Observable observable, Object data) {
    }
}
