/*
 * Base for single-fragment screens: onCreate sets the layout from getLayoutId, then finds or
 * creates the fragment that onActivityResult and onBackPressed use afterwards, so subclasses only
 * say which fragment to make.
 */
package com.ellazo.ui;

import android.content.Intent;
import android.os.Bundle;

import com.openvox.voxcon.R;

/**
 * A screen showing one fragment: results the fragment started on the screen, and Back, go to the
 * fragment first.
 */
public abstract class FragmentHostActivity extends EllaZoBaseActivity {
    BaseFragment fragment;

    abstract BaseFragment createFragment();

    /** The screen's layout: it holds the container conten_fragment. */
    int getLayoutId() {
        return R.layout.activity_chat;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        // A screen made again (turned) gets its fragment back.
        fragment = (BaseFragment) getFragmentManager().findFragmentById(R.id.conten_fragment);
        // Only when none was restored is a new one added, so the container never holds two.
        if (fragment == null) {
            fragment = createFragment();
            getFragmentManager().beginTransaction().add(R.id.conten_fragment, fragment).commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        fragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // The fragment decides first; a false return lets the activity handle Back as it normally
        // would.
        if (!fragment.onBackPressed(getFragmentManager(), getFragmentMap(), null)) {
            super.onBackPressed();
        }
    }
}
