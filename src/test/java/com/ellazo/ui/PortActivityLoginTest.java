/*
 * Checks the login screen in two parts. The first stores two accounts through AccountManager, with
 * the first marked default. It then opens PortActivityLogin and expects the form filled from the
 * default account, the user field's drop-down to narrow by the typed text, and a redirect to the
 * permission screen. The second calls setPreSuffix twice on the two custom text views and expects
 * the left padding not to grow on the second call.
 */
package com.ellazo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.CursorAdapter;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import com.ellazo.PortApplication;
import com.ellazo.host.PbxHost;
import com.ellazo.manager.AccountManager;
import com.ellazo.view.DropDownListTextView;
import com.ellazo.view.TextViewWithSuffix;
import com.openvox.voxcon.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.contact2.SipAccount;

@RunWith(RobolectricTestRunner.class)
public class PortActivityLoginTest {

    /**
     * Builds an unsaved SipAccount with a fixed password, so that the password field assertion
     * only has to match "secret".
     */
    static SipAccount account(String user, String domain) {
        SipAccount account = new SipAccount();
        account.setUserName(user);
        account.setPassword("secret");
        account.setDomain(domain);
        return account;
    }

    @Test
    public void opensOnTheFormWithTheStoredAccounts() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(PortApplication.class, app.getClass());
        // Only this account gets the default flag, so the form below must be filled from 1001 and
        // not from 1002.
        SipAccount stored = account("1001", "127.0.0.1");
        stored.setDefaultFlag(true);
        AccountManager.addAccount(app, stored);
        AccountManager.addAccount(app, account("1002", "127.0.0.1"));

        // setup() drives the activity through create, start and resume, so the form is already
        // bound when the views are read.
        PortActivityLogin activity = Robolectric.buildActivity(PortActivityLogin.class).setup().get();
        // Runs the main-looper work that setup left posted, so the fields hold their values before
        // they are asserted.
        shadowOf(Looper.getMainLooper()).idle();

        DropDownListTextView user = activity.findViewById(R.id.activity_login_username);
        assertEquals("1001", user.getText().toString());
        assertEquals("secret", ((EditText) activity.findViewById(R.id.activity_login_pwd)).getText().toString());
        assertEquals("127.0.0.1", ((EditText) activity.findViewById(R.id.activity_login_domain)).getText().toString());
        assertNotNull(activity.findViewById(R.id.activity_login_rememberme));
        assertNotNull(activity.findViewById(R.id.activity_login_qrscanner));
        assertNotNull(activity.findViewById(R.id.activity_login_advance));
        // the drop-down lists the stored accounts whose name holds the typed text
        CursorAdapter adapter = (CursorAdapter) user.getAdapter();
        // the filter and the loader run on worker threads
        PbxHost.await(() -> adapter.getCount() == 1);
        // The field starts as "1001", which only account 1001 contains, so the count is 1; "100"
        // is contained in both "1001" and "1002", so the count becomes 2.
        user.setText("100");
        PbxHost.await(() -> adapter.getCount() == 2);
        // without camera and microphone the permission screen is asked for
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PortActivityPermission.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aSecondPrefixTakesThePlaceOfTheFirst() {
        Application app = RuntimeEnvironment.getApplication();
        TextViewWithSuffix name = new TextViewWithSuffix(app, null);
        DropDownListTextView user = new DropDownListTextView(app, null);
        name.setPreSuffix("sip:", true);
        user.setPreSuffix("sip:", true);
        // The padding is read after the first call, so the comparison below isolates the effect of
        // repeating the same prefix.
        int nameLeft = name.getPaddingLeft(), userLeft = user.getPaddingLeft();
        name.setPreSuffix("sip:", true);
        user.setPreSuffix("sip:", true);
        assertEquals(nameLeft, name.getPaddingLeft());
        assertEquals(userLeft, user.getPaddingLeft());
    }
}
