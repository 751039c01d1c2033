/*
 * Robolectric tests for the main screen's settings tab: showing the logged-in account and its
 * status, following status changes, storing a cropped avatar and opening each settings screen.
 * Every test registers account "1001", opens the main activity on the settings tab and runs the
 * main looper, and afterwards resets the session and the shared fragment map. Started screens are
 * checked through the next started intent. Where a screen has to actually run, it is built from
 * that intent.
 */
package com.ellazo.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.ellazo.host.Session;
import com.google.android.material.tabs.TabLayout;
import com.openvox.voxcon.R;

import org.robolectric.annotation.GraphicsMode;
import com.ellazo.manager.AccountManager;
import android.view.View;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import web.WebActivity;

/**
 * The settings tab of the main screen and the entries that open the settings screens.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsHomeTest {
    Application app;
    PortActivityMain main;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every assertion on name, avatar text and the identity page's number rests on this
        // account number.
        Session.register(app, "1001");
        main = Robolectric.buildActivity(PortActivityMain.class).setup().get();
        ((TabLayout) main.findViewById(R.id.activity_main_tabs)).getTabAt(PortActivityMain.TAB_SETTINGS).select();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void logOut() {
        Session.reset(app);
        // The fragment map is static, so leaving it filled would hand one test's fragments to the
        // next.
        EllaZoBaseActivity.getFragmentMap().clear();
    }

    String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * Each call takes one intent off the started-activity queue, so rows checked in a row each see
     * their own intent.
     */
    String opened(int row) {
        main.findViewById(row).performClick();
        return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void theSettingsTabShowsTheAccountAndFollowsItsStatus() {
        assertEquals("1001", text(R.id.activity_main_fragment_setting_username));
        assertEquals("1", text(R.id.user_avatar_text));
        assertEquals(app.getString(R.string.status_online), text(R.id.fragment_setting_status));

        main.findViewById(R.id.fragment_setting_status).performClick();
        Intent status = shadowOf(main).getNextStartedActivity();
        // The status screen is built from the started intent so it gets the same extras the tab
        // sent.
        ListView list = Robolectric.buildActivity(PortActivityStatus.class, status).setup().get().findViewById(R.id.status_listview);
        // Position 1 of the status list is expected to be "away", and picking it must reach the
        // tab once the looper runs.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, list.getAdapter().getItemId(1));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(app.getString(R.string.status_away), text(R.id.fragment_setting_status));
    }

    /** The account's state changes on another thread; its observers post their refresh. */
    static void notifyFromAnotherThread() throws InterruptedException {
        // join() makes sure the change has been posted to the main looper before the tab is
        // switched, but that posted work has not run yet.
        Thread notifier = new Thread(() -> AccountManager.getInstance().setLoginState(1, null));
        notifier.start();
        notifier.join();
    }

    @Test
    public void aStatusChangeArrivingAfterTheTabIsLeftIsDropped() throws Exception {
        notifyFromAnotherThread();
        ((TabLayout) main.findViewById(R.id.activity_main_tabs)).getTabAt(PortActivityMain.TAB_DIALPAD).select();
        main.getFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();

        // Passing means the late refresh was dropped without crashing or pulling the settings tab
        // back over the dial pad.
        assertEquals(View.VISIBLE, main.findViewById(R.id.dialpad_phonenumber).getVisibility());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anAvatarCroppedOnTheTabIsStored() throws Exception {
        // Reuses the crop flow from another test class. Native graphics mode is needed for real
        // bitmap sizes.
        PortActivityBalanceTest.cropAvatar(main);
        // The stored avatar is read back by the default account's row id and is expected to be 240
        // pixels wide.
        assertEquals(240, AccountManager.getAvatar(app, AccountManager.getDefaultAccount(app).getRowId()).getWidth());
        assertEquals(View.VISIBLE, main.findViewById(R.id.user_avatar_image).getVisibility());
    }

    @Test
    public void eachEntryOpensItsScreen() {
        assertEquals(PortActivityAccount.class.getName(), opened(R.id.line_set_user));
        assertEquals(PortActivityPrefrence.class.getName(), opened(R.id.line_set_set));
        assertEquals(PortActivityCodecs.class.getName(), opened(R.id.line_set_code));
        assertEquals(PortActivitySubscribe.class.getName(), opened(R.id.line_set_subscribe));
        assertEquals(PortActivityBalance.class.getName(), opened(R.id.line_set_balance));
        assertEquals(PortActivityAbout.class.getName(), opened(R.id.line_set_about));
        assertEquals(PortActivityPbxSettingTotal.class.getName(), opened(R.id.line_set_serverset));
    }

    @Test
    public void theIdentityPageOpensWithTheAccountNumber() {
        main.findViewById(R.id.line_set_kyc).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        Activity web = Robolectric.buildActivity(WebActivity.class, started).setup().get();

        // Reads the URL the WebView last loaded and parses it so host and query can be checked
        // apart.
        Uri page = Uri.parse(shadowOf((android.webkit.WebView) web.findViewById(R.id.web_page)).getLastLoadedUrl());
        assertEquals("www.portal.example", page.getHost());
        assertEquals("1001", page.getQueryParameter("number"));
        assertEquals("app", page.getQueryParameter("referrer"));
    }
}
