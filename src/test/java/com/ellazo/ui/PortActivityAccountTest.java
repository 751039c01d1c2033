/*
 * Robolectric tests for the account settings screen, each run with account 1001 registered and the
 * session reset afterwards. The tests drive the screen through clicks, focus and back presses.
 * They then check the stored account through AccountManager, the engine through EngineState and
 * PortSipEngine, and the toasts and started intents. open() builds a fresh PortActivityAccount
 * every time, so each screen reads the account as it is stored at that moment, and the last test
 * depends on this to see a change made in the advanced settings.
 */
package com.ellazo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.widget.EditText;

import com.ellazo.database.PortDatabase;
import com.ellazo.host.EngineState;
import com.ellazo.host.Session;
import com.ellazo.manager.AccountManager;
import com.ellazo.manager.PortSipService;
import com.openvox.voxcon.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.contact2.AppConfig;
import app.contact2.PortSipEngine;
import app.contact2.SipAccount;

@RunWith(RobolectricTestRunner.class)
public class PortActivityAccountTest {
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
        EllaZoBaseActivity.getFragmentMap().clear(); // the main screen of the sign-out test keeps its pages there
    }

    /**
     * Runs the full create, start and resume lifecycle on each call, so whatever is in the store
     * before the call is what the screen shows.
     */
    static PortActivityAccount open() {
        return Robolectric.buildActivity(PortActivityAccount.class).setup().get();
    }

    @Test
    public void doNotDisturbRefusesCallsUntilSwitchedOff() throws Exception {
        PortActivityAccount screen = open();
        screen.findViewById(R.id.fragment_account_nodistrub_switch).performClick();

        assertEquals(app.getString(R.string.nodisturb_tips), ShadowToast.getTextOfLatestToast());
        assertTrue(EngineState.doNotDisturb());
        // A negative value from receiveCall is taken to mean the engine refused the call.
        assertTrue(PortSipEngine.getInstance().receiveCall("Bob", "sip:1002@127.0.0.1", false) < 0);
        SipAccount stored = AccountManager.getDefaultAccount(app);
        assertTrue(stored.isDistributionEnabled());
        // While do-not-disturb is on, the stored presence state is expected to be 4.
        assertEquals(4, stored.getPresenceState());

        // A second click on the same switch turns it off, and both the engine flag and the stored
        // flag must follow.
        screen.findViewById(R.id.fragment_account_nodistrub_switch).performClick();
        assertFalse(EngineState.doNotDisturb());
        assertFalse(AccountManager.getDefaultAccount(app).isDistributionEnabled());
    }

    @Test
    public void doNotDisturbSwitchesWithoutACurrentAccount() throws Exception {
        PortActivityAccount screen = open();
        // The account is removed after the screen has opened, so the click runs with no default
        // account and must still reach the engine.
        AccountManager.removeAccount(app, account);
        screen.findViewById(R.id.fragment_account_nodistrub_switch).performClick();

        assertTrue(EngineState.doNotDisturb());
    }

    @Test
    public void openingWithDoNotDisturbOnDoesNotSwitchItOnAgain() {
        ContentValues values = new ContentValues();
        // Writes the flag straight into the accounts table before the screen opens, so the switch
        // has to show as checked from the stored value alone.
        values.put("distrubmode", 1);
        app.getContentResolver().update(ContentUris.withAppendedId(PortDatabase.AccountColumns.contentUri,
                account.getRowId()), values, null, null);

        assertTrue(((android.widget.ToggleButton) open().findViewById(R.id.fragment_account_nodistrub_switch)).isChecked());
        // No toast shows that displaying the stored state did not run the same path as a user's
        // click.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theVoicemailNumberIsStoredOnLeaving() {
        PortActivityAccount screen = open();
        EditText voicemail = screen.findViewById(R.id.activity_main_fragment_setting_account_voicemail);
        voicemail.requestFocus();
        // The trailing newline must be dropped, because the stored value is checked as *97.
        voicemail.setText("*97\n");
        // Leaving by back is what stores the number; focus was put on the editor first so that it
        // is the field being edited.
        screen.onBackPressed();

        assertEquals("*97", AccountManager.getDefaultAccount(app).getVoiceMail());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void callRulesAndForwardingOpenForTheAccount() {
        PortActivityAccount screen = open();
        screen.findViewById(R.id.activity_main_fragment_setting_account_callrule_rl).performClick();
        Intent rules = shadowOf(screen).getNextStartedActivity();
        screen.findViewById(R.id.activity_main_fragment_setting_account_forward).performClick();
        Intent forward = shadowOf(screen).getNextStartedActivity();

        assertEquals(PortActivityCallRules.class.getName(), rules.getComponent().getClassName());
        // The rules screen receives the account's row id under rule_account_id; -1 is only the
        // fallback for a missing extra.
        assertEquals(account.getRowId(), rules.getIntExtra("rule_account_id", -1));
        assertEquals(PortActivityFoward.class.getName(), forward.getComponent().getClassName());
    }

    @Test
    public void signingOutUnregistersAndReturnsToLogin() {
        // The flag is set true first, so reading false afterwards proves sign-out wrote it; the
        // default of true on the read keeps a missing value from passing.
        AppConfig.getInstance().putBoolean(app, "32498hffd", true);
        // The main screen is opened first so the test can see sign-out finish it too.
        Activity main = Robolectric.buildActivity(PortActivityMain.class).setup().get();
        PortActivityAccount screen = open();
        screen.findViewById(R.id.activity_main_fragment_setting_account_unregister).performClick();

        Intent login = shadowOf(screen).getNextStartedActivity();
        assertEquals(PortActivityLogin.class.getName(), login.getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertTrue(screen.isFinishing());
        assertFalse(AppConfig.getInstance().getBoolean(app, "32498hffd", true));
        // Runs the services that sign-out started; only after that are the login state and the
        // engine checked.
        Session.runStartedServices(app);
        assertEquals(0, AccountManager.getInstance().getLoginState());
        assertFalse(PortSipEngine.getInstance().isInitialized());
    }

    @Test
    public void aTransportChosenInTheAdvancedSettingsIsShownUnderItsName() {
        Intent intent = new Intent(app, PortActivityAdvance.class).putExtra("User", account);
        PortActivityAdvance advance = Robolectric.buildActivity(PortActivityAdvance.class, intent).setup().get();
        advance.findViewById(R.id.activity_advance_transport_tls).performClick();
        advance.onBackPressed();
        // The advanced screen hands the edited account back in its result, and storing it here
        // does the caller's part, so the next account screen reads TLS.
        AccountManager.updateAccount(app, (SipAccount) shadowOf(advance).getResultIntent().getSerializableExtra("User"), false);

        assertEquals("TLS", ((android.widget.TextView) open().findViewById(
                R.id.activity_main_fragment_setting_account_transtype)).getText().toString());
    }
}
