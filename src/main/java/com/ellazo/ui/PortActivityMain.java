/*
 * Builds the toolbar and five tabs, then swaps the selected tab's page into one content area.
 * Pages are cached in the inherited fragment map under their tab number, so switching tabs reuses
 * the same fragment; onDestroy drops those keys. A call request in the launch intent reaches only
 * the dial pad, through its arguments. Activity results and the back key go to whichever page is
 * currently shown.
 */
package com.ellazo.ui;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.tabs.TabLayout;
import com.openvox.voxcon.R;

/**
 * The main screen after login: a page for each tab (dial pad, history, messages, contacts,
 * settings).
 */
public class PortActivityMain extends EllaZoBaseActivity implements TabLayout.OnTabSelectedListener {
    /**
     * Tab numbers equal the positions in which the tabs are added below, so a tab's getPosition
     * can be passed straight to showPage.
     */
    static final int TAB_DIALPAD = 0;
    static final int TAB_HISTORY = 1;
    static final int TAB_MESSAGES = 2;
    static final int TAB_CONTACTS = 3;
    static final int TAB_SETTINGS = 4;
    static final String ACTION_CALL = "com.openvox.app.action.CALL";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolBar);
        toolbar.setTitle(R.string.app_name);
        setSupportActionBar(toolbar);
        TabLayout tabs = findViewById(R.id.activity_main_tabs);
        for (int title : new int[]{R.string.tab_dialpad, R.string.tab_history, R.string.tab_messages, R.string.tab_contacts, R.string.tab_settings}) {
            tabs.addTab(tabs.newTab().setText(title));
        }
        tabs.addOnTabSelectedListener(this);
        // Adding the first tab already selects it before the listener is attached, so the first
        // page is shown here directly.
        showPage(TAB_DIALPAD);
    }

    /**
     * The page of a tab, made the first time it is shown.
     */
    Fragment createPage(int tab) {
        switch (tab) {
            case TAB_DIALPAD:
                return dialpadPage();
            case TAB_HISTORY:
                return new CallHistoryFragment();
            case TAB_MESSAGES:
                return new MessageListFragment();
            case TAB_CONTACTS:
                return new ContactsPageFragment();
            case TAB_SETTINGS:
                return new ProfileSettingFragment();
            default:
                // An unknown tab makes no page, and showPage then does nothing.
                return null;
        }
    }

    /**
     * The dial pad, handed the number of a call request (action com.openvox.app.action.CALL with
     * the number's Uri as data) the screen was started with.
     */
    Fragment dialpadPage() {
        DialpadFragment dialpad = new DialpadFragment();
        Bundle args = new Bundle();
        if (ACTION_CALL.equals(getIntent().getAction())) {
            Bundle call = new Bundle();
            // The number's Uri is stored under a key equal to the action string itself.
            call.putParcelable(ACTION_CALL, getIntent().getData());
            args.putBundle("EXTRA_ARGS", call);
        }
        dialpad.setArguments(args);
        return dialpad;
    }

    /**
     * Shows the tab's page in the content area; the pages are kept in the fragment map under
     * their tab number.
     */
    void showPage(int tab) {
        // A cached page is reused, so its fields survive switching away and back.
        Fragment page = getFragmentMap().get(tab);
        if (page == null) {
            page = createPage(tab);
            if (page == null) {
                return;
            }
            getFragmentMap().put(tab, page);
        }
        // replace removes whichever page held the area before; the cached object stays in the map.
        getFragmentManager().beginTransaction().replace(R.id.activity_main_content, page).commit();
    }

    /**
     * A screen a page started through this activity (the avatar cropper does) returns here: the
     * result is handed to the page shown.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the page in the content area gets the result; other cached pages do not.
        Fragment page = getFragmentManager().findFragmentById(R.id.activity_main_content);
        if (page != null) {
            page.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        // the pages belong to this screen: a later main screen makes its own
        for (int tab = TAB_DIALPAD; tab <= TAB_SETTINGS; tab++) {
            getFragmentMap().remove(tab);
        }
        super.onDestroy();
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        showPage(tab.getPosition());
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    /**
     * Back goes first to the shown page's fragment; when it has nowhere to return to, the app
     * moves to the background and stays registered.
     */
    @Override
    public void onBackPressed() {
        Fragment page = getFragmentManager().findFragmentById(R.id.activity_main_content);
        if (page instanceof BaseFragment
                && ((BaseFragment) page).onBackPressed(getFragmentManager(), getFragmentMap(), null)) {
            return;
        }
        // moveTaskToBack(true) hides the whole task instead of finishing this screen.
        moveTaskToBack(true);
    }
}
