/*
 * Robolectric tests for the balance screen and the PBX settings screen it opens, with account 1001
 * registered before each test and the session reset after. One test checks the screen's labels,
 * then opens the PBX settings and switches its tabs. Another checks that a status change delivered
 * after its page has been left does not reach the page now shown. cropAvatar drives the cropping
 * library's activity from start to finish with a real PNG file, so the avatar test runs in native
 * graphics mode to decode and scale it.
 */
package com.ellazo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.ellazo.host.Session;
import com.ellazo.manager.AccountManager;
import com.google.android.material.tabs.TabLayout;
import com.openvox.voxcon.R;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

import app.contact2.SipAccount;

@RunWith(RobolectricTestRunner.class)
public class PortActivityBalanceTest {
    Application app;
    SipAccount account;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        account = Session.register(app, "1001");
    }

    @After
    public void logOut() {
        Session.reset(app);
    }

    /**
     * Returns the view's text as a plain string, and throws a ClassCastException if the id is not
     * a TextView.
     */
    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void theBalanceScreenShowsTheAccountItsStatusAndBalanceAndOpensThePbxPages() {
        PortActivityBalance screen = Robolectric.buildActivity(PortActivityBalance.class).setup().get();

        assertEquals("1001", text(screen, R.id.activity_main_fragment_setting_username));
        // While no picture is stored, the avatar placeholder is expected to show the text 1 for
        // user 1001.
        assertEquals("1", text(screen, R.id.user_avatar_text));
        assertEquals(app.getString(R.string.status_online), text(screen, R.id.fragment_setting_status));
        assertEquals("$:10", text(screen, R.id.tx_set_balance));

        screen.findViewById(R.id.line_set_serverset).performClick();
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(PortActivityPbxSetting.class.getName(), started.getComponent().getClassName());
        PortActivityPbxSetting pbx = Robolectric.buildActivity(PortActivityPbxSetting.class, started).setup().get();
        assertNotNull(pbx.findViewById(R.id.pbx_general_email_et));
        TabLayout tabs = pbx.findViewById(R.id.pbx_setting_tabs);
        tabs.getTabAt(1).select();
        // Switching tabs posts work to the main looper, so the looper is drained before the status
        // on the second tab is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.status_online), text(pbx, R.id.fragment_setting_status));
    }

    @Test
    public void aStatusChangeArrivingAfterTheOfficeHoursPageIsLeftIsDropped() throws Exception {
        PortActivityPbxSetting pbx = Robolectric.buildActivity(PortActivityPbxSetting.class).setup().get();
        TabLayout tabs = pbx.findViewById(R.id.pbx_setting_tabs);
        tabs.getTabAt(1).select();
        // Runs the pending fragment transaction now, so the office-hours page is attached before
        // the status change is sent.
        pbx.getFragmentManager().executePendingTransactions();
        // The change is sent from another thread and the page is left straight after, so its
        // delivery arrives once a different page is showing.
        SettingsHomeTest.notifyFromAnotherThread();
        tabs.getTabAt(2).select();
        pbx.getFragmentManager().executePendingTransactions();
        // Drains whatever the change posted to the main thread, after the page has already been
        // replaced; the status must still read online.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals(app.getString(R.string.status_online), text(pbx, R.id.fragment_setting_status));
    }

    /** Taps the avatar and crops a picked 300x200 picture in the cropper, back to the screen. */
    static void cropAvatar(Activity screen) throws Exception {
        // The picture goes in the screen's cache directory, so the cropper can read it back from a
        // file URI.
        File picture = new File(screen.getCacheDir(), "picked.png");
        Bitmap source = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // The quality of 100 has no effect here, because PNG is lossless.
            source.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        screen.findViewById(R.id.user_avatar_text).performClick();
        // Tapping the placeholder starts the cropper for a result, and this intent is used below
        // both to build the cropper and to deliver its result back.
        Intent cropIntent = shadowOf(screen).getNextStartedActivityForResult().intent;
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropIntent).setup().get();
        // The cropper asks for a picture of its own, and answering that request with the file's
        // URI plays the part of the user's pick.
        Intent pick = shadowOf(crop).getNextStartedActivityForResult().intent;
        shadowOf(crop).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // Clicks the cropper's menu item with id 1, after which the cropper's result intent is
        // handed back to the screen.
        shadowOf(crop).clickMenuItem(1);
        shadowOf(screen).receiveResult(cropIntent, Activity.RESULT_OK, shadowOf(crop).getResultIntent());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aCroppedAvatarIsStoredAndShownAndCanBeRemoved() throws Exception {
        PortActivityBalance screen = Robolectric.buildActivity(PortActivityBalance.class).setup().get();
        cropAvatar(screen);

        Bitmap stored = AccountManager.getAvatar(app, account.getRowId());
        // Cropping the 300x200 picture is expected to store an avatar 240 pixels wide.
        assertEquals(240, stored.getWidth());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.user_avatar_image).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.user_avatar_text).getVisibility());
        // shown again on the next opening
        Activity again = Robolectric.buildActivity(PortActivityBalance.class).setup().get();
        assertEquals(View.VISIBLE, again.findViewById(R.id.user_avatar_image).getVisibility());

        screen.findViewById(R.id.user_avatar_image).performClick();
        // Tapping the image opens a list dialog, and item 1 removes the avatar, so the store
        // returns null and the placeholder text shows again.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
        assertNull(AccountManager.getAvatar(app, account.getRowId()));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.user_avatar_text).getVisibility());
    }
}
