/*
 * Checks the main screen against the session state set up by Session. When registered, the login
 * state is 1, a service notification is posted, the screen shows five tabs, and Back does not
 * close it. Unregistering through the service removes the notification. On a phone-sized screen
 * every tab label fits on one line. With no registration, the screen finishes, starts the
 * unregister service and opens the login screen.
 */
package com.ellazo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.ellazo.host.Session;
import com.ellazo.manager.AccountManager;
import com.ellazo.manager.PortSipService;
import com.google.android.material.tabs.TabLayout;
import com.openvox.voxcon.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;


@RunWith(RobolectricTestRunner.class)
public class PortActivityMainTest {
    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Resets the session after each test so that a registration does not carry into the next test,
     * which would break the unregistered case below.
     */
    @After
    public void logOut() {
        Session.reset(app);
    }

    @Test
    public void registeredTheMainScreenOpensWithItsTabsAndTheServiceNotification() {
        Session.register(app, "1001");
        assertEquals(1, AccountManager.getInstance().getLoginState());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by the id the service posts it under, so a change of that
        // id must be mirrored here and below.
        assertNotNull(shadowOf(notifications).getNotification(492372));

        PortActivityMain main = Robolectric.buildActivity(PortActivityMain.class).setup().get();
        assertFalse(main.isFinishing());
        assertEquals(5, ((TabLayout) main.findViewById(R.id.activity_main_tabs)).getTabCount());
        // Back on the registered main screen must leave the activity running instead of finishing
        // it.
        main.onBackPressed();
        assertFalse(main.isFinishing());

        // Runs the service with the unregister action; afterwards the same notification id must be
        // gone.
        Session.runService(app, PortSipService.ACTION_UNREGIEST);
        assertEquals(null, shadowOf(notifications).getNotification(492372));
    }

    /**
     * The qualifiers give a 360 by 640 dp screen, and native graphics measures real text, so line
     * and ellipsis counts match what a phone would show.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void onAPhoneScreenEachTabLabelReadsWholeOnOneLine() {
        Session.register(app, "1001");
        TabLayout tabs = Robolectric.buildActivity(PortActivityMain.class).setup().get().findViewById(R.id.activity_main_tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // Child 1 of each tab view is cast to TextView as the label; the cast fails if the tab
            // layout changes that order.
            TextView label = (TextView) tabs.getTabAt(i).view.getChildAt(1);
            assertEquals(label.getText().toString(), 1, label.getLineCount());
            // Line count 1 alone still allows a cut label, so the ellipsis count of the first line
            // must also be 0.
            assertEquals(0, label.getLayout().getEllipsisCount(0));
        }
    }

    @Test
    public void withoutTheEngineAScreenReturnsToLogin() {
        // No Session.register here, so the screen finds no running engine and must leave at once.
        PortActivityMain main = Robolectric.buildActivity(PortActivityMain.class).setup().get();

        assertTrue(main.isFinishing());
        assertEquals(PortSipService.ACTION_UNREGIEST, shadowOf(app).getNextStartedService().getAction());
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(PortActivityLogin.class.getName(), login.getComponent().getClassName());
    }
}
