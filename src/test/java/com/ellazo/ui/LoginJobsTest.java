/*
 * Drives the login screen end to end under Robolectric. Each test opens PortActivityLogin and
 * either fills the form or hands it an activity result, then clicks. It next runs the service
 * commands the screen queued, so PortSipService and the engine can answer, and finally checks the
 * login state, the activities and services started or stopped, and the stored accounts. The app
 * field is shared by every helper: grantMedia grants camera and microphone before each test, and
 * logOut resets the session after it so no account or login state carries over.
 */
package com.ellazo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CursorAdapter;
import android.widget.EditText;

import com.ellazo.host.PbxHost;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.contact2.PortSipEngine;
import app.contact2.SipAccount;

/**
 * The login screen's jobs, run through the screen, the SIP service and the engine stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {
    /**
     * The Robolectric application, set before every test and used for permissions, the queue of
     * started services and the account content provider.
     */
    Application app;

    @Before
    public void grantMedia() {
        app = RuntimeEnvironment.getApplication();
        // Both permissions are granted before any screen opens, so every test runs with camera and
        // audio already allowed.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void logOut() {
        // Runs after every test, failing ones included;
        // aRememberedLoginRepeatsOnTheNextStartsUntilSignOut also calls it mid-test to stand for a
        // restart while the stored accounts stay.
        Session.reset(app);
    }

    PortActivityLogin open() {
        // setup() takes the activity through create, start and resume, so its views exist when the
        // test types into them.
        return Robolectric.buildActivity(PortActivityLogin.class).setup().get();
    }

    /**
     * Sets the three form fields by id; an empty string is typed as is, which the empty-password
     * test depends on.
     */
    static void type(Activity activity, String user, String password, String domain) {
        ((EditText) activity.findViewById(R.id.activity_login_username)).setText(user);
        ((EditText) activity.findViewById(R.id.activity_login_pwd)).setText(password);
        ((EditText) activity.findViewById(R.id.activity_login_domain)).setText(domain);
    }

    void runServiceCommands() {
        // Service intents sent by the screen wait in the shadow application until this call, so
        // tests call it after a click and before checking the login state.
        Session.runStartedServices(app);
    }

    static SipAccount storedAccount(String user, boolean isDefault) {
        SipAccount account = Session.account(user, "127.0.0.1");
        account.setDefaultFlag(isDefault);
        return account;
    }

    @Test
    public void loginOpensTheMainScreenAndStoresTheDefaultAccount() {
        PortActivityLogin login = open();
        type(login, "1001", "secret", "127.0.0.1");
        login.findViewById(R.id.activity_login_login).performClick();
        runServiceCommands();

        // The tests expect state 1 after a successful registration, 2 while the answer is pending
        // and 0 after a failure or an unregister.
        assertEquals(1, AccountManager.getInstance().getLoginState());
        Intent main = shadowOf(login).getNextStartedActivity();
        assertEquals(PortActivityMain.class.getName(), main.getComponent().getClassName());
        assertTrue(login.isFinishing());
        // The account read back from the store holds the typed name and password, so a login also
        // saves the account as the default.
        SipAccount stored = AccountManager.getDefaultAccount(app);
        assertEquals("1001", stored.getUserName());
        assertEquals("secret", stored.getPassword());
    }

    @Test
    public void anEmptyPasswordShowsTheAlert() {
        PortActivityLogin login = open();
        type(login, "1001", "", "127.0.0.1");
        login.findViewById(R.id.activity_login_login).performClick();

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.login_input_tips), shadowOf(alert).getMessage().toString());
        // No service intent is queued, so the form is checked and the alert shown before the SIP
        // service is ever contacted.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aFailedRegistrationShowsTheReasonAndTheForm() {
        PortActivityLogin login = open();
        type(login, "1001", "secret", "sip.example.org");
        login.findViewById(R.id.activity_login_login).performClick();
        runServiceCommands();

        assertEquals(0, AccountManager.getInstance().getLoginState());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("not reachable"));
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_input_dlg).getVisibility());
        assertFalse(login.isFinishing());
        // After the failure the state is back to 0, the form is visible again and the engine is
        // left uninitialised, so a back press from here finishes the screen.
        assertFalse(PortSipEngine.getInstance().isInitialized());
        login.onBackPressed();
        assertTrue(login.isFinishing());
    }

    @Test
    public void backDuringLoginUnregistersAndStays() {
        PortActivityLogin login = open();
        type(login, "1001", "secret", "127.0.0.1");
        login.findViewById(R.id.activity_login_login).performClick();
        // the engine's answer stays queued: the service is called directly, without idling
        Intent register = shadowOf(app).getNextStartedService();
        // Building the service and calling onStartCommand by hand processes only the register
        // command, which leaves the pending state 2 and the progress dialog open for the back
        // press.
        Robolectric.buildService(PortSipService.class, register).create().get().onStartCommand(register, 0, 1);
        assertEquals(2, AccountManager.getInstance().getLoginState());
        assertTrue(login.progressDialog.isShowing());

        login.onBackPressed();
        // peek leaves the unregister intent in the queue, so runServiceCommands still executes it
        // and the state drops to 0 while the screen stays open.
        assertEquals(PortSipService.ACTION_UNREGIEST, shadowOf(app).peekNextStartedService().getAction());
        runServiceCommands();

        assertEquals(0, AccountManager.getInstance().getLoginState());
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void backOnTheIdleFormStopsTheServiceAndQuits() {
        PortActivityLogin login = open();
        // With no login in progress, back stops PortSipService and finishes the screen instead of
        // sending an unregister.
        login.onBackPressed();

        assertEquals(PortSipService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void aRememberedLoginRepeatsOnTheNextStartsUntilSignOut() {
        PortActivityLogin login = open();
        type(login, "1005", "secret", "127.0.0.1");
        // Ticking remember-me before logging in stores the flag with the account, which makes the
        // next start log in by itself.
        login.findViewById(R.id.activity_login_rememberme).performClick();
        login.findViewById(R.id.activity_login_login).performClick();
        runServiceCommands();
        Session.reset(app);

        login = open();
        // Idling the main looper lets the screen run its posted start-up login; the service
        // commands then complete it, reaching state 1 and finishing the screen.
        shadowOf(Looper.getMainLooper()).idle();
        runServiceCommands();
        assertEquals(1, AccountManager.getInstance().getLoginState());
        assertTrue(login.isFinishing());

        // Signing out goes through the account screen's unregister button, after which a fresh
        // start queues no service and shows the form.
        Robolectric.buildActivity(PortActivityAccount.class).setup().get()
                .findViewById(R.id.activity_main_fragment_setting_account_unregister).performClick();
        runServiceCommands();
        Session.reset(app);
        login = open();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_input_dlg).getVisibility());
        assertFalse(login.isFinishing());
    }

    @Test
    public void pickingAndDeletingStoredAccounts() throws InterruptedException {
        // Both names start with "100", so typing "100" matches two rows; 1001 starts as the
        // default.
        AccountManager.addAccount(app, storedAccount("1001", true));
        SipAccount other = storedAccount("1002", false);
        AccountManager.addAccount(app, other);
        PortActivityLogin login = open();
        EditText user = login.findViewById(R.id.activity_login_username);
        CursorAdapter accounts = (CursorAdapter) ((AutoCompleteTextView) user).getAdapter();
        user.setText("100");
        // The adapter's count is not ready right after setText, so the test waits until the filter
        // has matched both accounts.
        PbxHost.await(() -> accounts.getCount() == 2);

        // Row 1 is the second match, which the assertions below expect to be 1002.
        View row = accounts.getView(1, null, null);
        // the row is tapped while the user field has focus
        shadowOf(login).setCurrentFocus(login.findViewById(R.id.activity_login_username));
        // A tap on the row makes 1002 the default and copies its name into the user field.
        login.onClick(row);
        assertEquals("1002", AccountManager.getDefaultAccount(app).getUserName());
        assertEquals("1002", ((EditText) login.findViewById(R.id.activity_login_username)).getText().toString());

        // The delete icon inside the row removes the default account, leaving no default and one
        // row in the provider.
        login.onClick(row.findViewById(R.id.activity_login_item_user_del));
        assertNull(AccountManager.getDefaultAccount(app));
        android.database.Cursor rows = app.getContentResolver().query(
                com.ellazo.database.PortDatabase.AccountColumns.contentUri, null, null, null, null);
        assertEquals(1, rows.getCount());
        rows.close();
    }

    @Test
    public void theEmailPasswordIsStoredEncryptedAndReadBack() throws Exception {
        SipAccount account = storedAccount("1001", true);
        // The field is set by reflection. The raw emailpwd column must then differ from the plain
        // text, while AccountManager must give it back decoded.
        java.lang.reflect.Field email = SipAccount.class.getDeclaredField("emailPassword");
        email.setAccessible(true);
        email.set(account, "mail-pw");
        AccountManager.addAccount(app, account);
        android.database.Cursor rows = app.getContentResolver().query(
                com.ellazo.database.PortDatabase.AccountColumns.contentUri, new String[] {"emailpwd"}, null, null, null);
        rows.moveToFirst();
        assertFalse("mail-pw".equals(rows.getString(0)));
        rows.close();
        assertEquals("mail-pw", email.get(AccountManager.getDefaultAccount(app)));
    }

    @Test
    public void accountsCompareByUserAndDomain() {
        // Accounts with the same user and domain compare as equal whatever their default flag;
        // 1001 sorts before 1002 and the reverse is positive.
        assertEquals(0, storedAccount("1001", true).compareTo(storedAccount("1001", false)));
        assertTrue(storedAccount("1001", true).compareTo(storedAccount("1002", true)) < 0);
        assertTrue(storedAccount("1002", true).compareTo(storedAccount("1001", true)) > 0);
    }

    @Test
    public void rememberMeIsStoredWithTheAccount() {
        AccountManager.addAccount(app, storedAccount("1001", true));
        PortActivityLogin login = open();
        // A stored default account opens with remember-me already ticked.
        assertTrue(((android.widget.CheckBox) login.findViewById(R.id.activity_login_rememberme)).isChecked());
        login.findViewById(R.id.activity_login_rememberme).performClick();
        login.findViewById(R.id.activity_login_login).performClick();
        // Clicking the box unticks it, and the login saves the cleared flag with the account.
        assertFalse(AccountManager.getDefaultAccount(app).isRememberMe());

        ActivityController<PortActivityLogin> again = Robolectric.buildActivity(PortActivityLogin.class).setup();
        assertFalse(((android.widget.CheckBox) again.get().findViewById(R.id.activity_login_rememberme)).isChecked());
        // A reopened screen shows the box unticked and an empty password, so the password is not
        // filled in for an account that is not remembered.
        assertEquals("", ((EditText) again.get().findViewById(R.id.activity_login_pwd)).getText().toString());
    }

    @Test
    public void advancedSettingsReturnTheEditedAccount() {
        PortActivityLogin login = open();
        type(login, "1001", "secret", "127.0.0.1");
        login.findViewById(R.id.activity_login_advance).performClick();
        // The advanced screen is started for a result and is given the intent the login screen
        // built from the typed account.
        Intent toAdvance = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals(PortActivityAdvance.class.getName(), toAdvance.getComponent().getClassName());

        PortActivityAdvance advance = Robolectric.buildActivity(PortActivityAdvance.class, toAdvance).setup().get();
        ((EditText) advance.findViewById(R.id.activity_advance_displayname)).setText("Front desk");
        advance.findViewById(R.id.activity_advance_transport_tcp).performClick();
        // Back from the advanced screen sets RESULT_OK with the edited account as the result
        // intent.
        advance.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(advance).getResultCode());

        Intent result = shadowOf(advance).getResultIntent();
        // Passing the result back replaces currentUser with the edited account: the display name
        // is new and the typed user name is kept.
        shadowOf(login).receiveResult(toAdvance, Activity.RESULT_OK, result);
        assertEquals("Front desk", login.currentUser.getDisplayName());
        assertEquals("1001", login.currentUser.getUserName());
    }

    @Test
    public void aScannedAccountCodeLogsIn() {
        PortActivityLogin login = open();
        login.findViewById(R.id.activity_login_qrscanner).performClick();
        Intent scan = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals(ActivityQRScanner.class.getName(), scan.getComponent().getClassName());

        // The scan result is JSON carrying the account, domain, password and a list of protocols;
        // on RESULT_OK the screen logs in with it and stores it as the default.
        Intent result = new Intent().putExtra("SCAN_RESULT",
                "{\"account\":\"1007\",\"domain\":\"127.0.0.1\",\"password\":\"pw7\","
                        + "\"protocols\":[{\"name\":\"UDP\",\"port\":5060}]}");
        shadowOf(login).receiveResult(scan, Activity.RESULT_OK, result);
        runServiceCommands();

        assertEquals("1007", AccountManager.getDefaultAccount(app).getUserName());
        assertEquals(1, AccountManager.getInstance().getLoginState());
    }

}
