package com.ellazo.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.openvox.voxcon.R;

import java.util.Map;

/**
 * Base of the screens' fragments. Each fragment may sit in the host's fragment map under its key
 * and name the fragment to return to on Back (its key and the container it is shown in). A
 * fragment that filters by typed text takes the search box's query changes.
 */
public class BaseFragment extends Fragment implements SearchView.OnQueryTextListener {
    /** The host screen. */
    public EllaZoBaseActivity activity;
    public LoaderManager loaderManager;
    /** This fragment's key in the host's fragment map, -1 when not in it. */
    public int fragmentKey = -1;
    /** Whether Back also drops this fragment from the map. */
    public boolean clearFragmentOnBack = false;
    /** Key of the fragment Back returns to, -1 for none. */
    public int previousKey = -1;
    /** Container the previous fragment is shown in again, -1 for none. */
    public Integer backContainerId = -1;
    private long lastClickTime;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (EllaZoBaseActivity) context;
        loaderManager = getLoaderManager();
    }

    /**
     * Back inside the screen: drops this fragment and shows the previous one again. Returns false
     * when there is none, and the host then handles Back itself.
     */
    public boolean onBackPressed(FragmentManager manager, Map<Integer, Fragment> fragments, Bundle args) {
        BaseFragment previous = (BaseFragment) fragments.get(previousKey);
        if (previousKey == -1 || previous == null || backContainerId == -1) {
            return false;
        }
        if (clearFragmentOnBack) {
            fragments.remove(fragmentKey);
        }
        manager.beginTransaction().remove(this).commit();
        showFragment(getActivity(), manager, fragments, backContainerId, previous);
        return true;
    }

    /**
     * Shows the fragment in the container: added the first time, shown again later.
     */
    public void showFragment(Activity host, FragmentManager manager, Map<Integer, Fragment> fragments,
                             Integer containerId, BaseFragment fragment) {
        FragmentTransaction transaction = manager.beginTransaction();
        if (fragment.isAdded()) {
            transaction.show(fragment);
        } else {
            transaction.add(containerId, fragment);
        }
        transaction.commit();
        if (fragment.fragmentKey != -1) {
            fragments.put(fragment.fragmentKey, fragment);
        }
    }

    /**
     * False while the last allowed click is less than the interval ago.
     */
    public boolean isClickAllowed(int intervalMillis) {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClickTime < intervalMillis) {
            return false;
        }
        lastClickTime = now;
        return true;
    }

    public void setupToolbar(View view, String title) {
        setupToolbar(view, title, false);
    }

    /**
     * Titles the fragment's own toolbar; with showBack, its navigation icon acts as Back.
     */
    public void setupToolbar(View view, String title, boolean showBack) {
        Toolbar toolbar = view.findViewById(R.id.toolBar);
        if (toolbar == null) {
            return;
        }
        if (title != null) {
            toolbar.setTitle(title);
        }
        if (showBack) {
            toolbar.setNavigationIcon(R.drawable.nav_back_ico);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.onBackPressed();
                }
            });
        }
    }

    /**
     * Submitting the query does nothing more than typing it; the search box keeps its default.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    /**
     * Leaves this fragment: back to the previous one, or closes the screen when there is none.
     */
    public void close() {
        if (!onBackPressed(getFragmentManager(), EllaZoBaseActivity.getFragmentMap(), null)) {
            activity.finish();
        }
    }
}
