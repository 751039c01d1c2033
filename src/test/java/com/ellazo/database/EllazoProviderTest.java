/*
 * Checks account and call-rule rows through the app's content provider. It tests that only one
 * account stays marked default, that an account round-trips with its domain split into host and
 * port, and that removing an account removes its call rules. Accounts are written through the
 * account manager and counted by querying provider URIs directly.
 */
package com.ellazo.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import org.robolectric.RuntimeEnvironment;

import com.ellazo.manager.AccountManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.contact2.SipAccount;

@RunWith(RobolectricTestRunner.class)
public class EllazoProviderTest {

    static SipAccount account(String user) {
        SipAccount account = new SipAccount();
        account.setUserName(user);
        account.setPassword("pw-" + user);
        account.setDomain("127.0.0.1:5080");
        return account;
    }

    static int count(ContentResolver resolver, String table, String where) {
        // The table name is appended to a fixed authority URI, and the where clause is passed
        // as-is, with no arguments.
        Cursor cursor = resolver.query(android.net.Uri.parse("content://com.openvox.app.data/" + table), null, where, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void accountRowsKeepOneDefaultAndRoundTrip() {
        Context context = RuntimeEnvironment.getApplication();
        // No default exists before any account is added.
        assertNull(AccountManager.getDefaultAccount(context));
        SipAccount first = account("2001");
        first.setDefaultFlag(true);
        AccountManager.addAccount(context, first);
        SipAccount second = account("2002");
        second.setDefaultFlag(true);
        AccountManager.addAccount(context, second);

        // the insert trigger leaves only the newest default
        assertEquals(1, count(context.getContentResolver(), "account", "defaul>0"));
        SipAccount stored = AccountManager.getDefaultAccount(context);
        assertEquals("2002", stored.getUserName());
        assertEquals("pw-2002", stored.getPassword());
        // The stored domain comes back as the host alone, with 5080 moved to the port.
        assertEquals("127.0.0.1", stored.getDomain());
        assertEquals(5080, stored.getPort());

        // choosing another default moves the flag
        first.setDefaultFlag(true);
        // Setting the flag on the first account and updating it moves the default from 2002 back
        // to 2001.
        AccountManager.updateAccount(context, first, false);
        assertEquals("2001", AccountManager.getDefaultAccount(context).getUserName());
    }

    @Test
    public void removingAnAccountDeletesItsCallRules() {
        Context context = RuntimeEnvironment.getApplication();
        ContentResolver resolver = context.getContentResolver();
        SipAccount account = account("3001");
        AccountManager.addAccount(context, account);
        ContentValues rule = new ContentValues();
        // accountid takes the row id that addAccount set on the account, which ties the rule to it
        // for the removal below.
        rule.put("accountid", account.getRowId());
        rule.put("rulename", "local");
        resolver.insert(PortDatabase.CallruleColumns.contentUri, rule);
        assertEquals(1, count(resolver, "callrule", null));

        AccountManager.removeAccount(context, account);
        assertEquals(0, count(resolver, "account", null));
        // Removal leaves both tables empty, so the rule went with its account.
        assertEquals(0, count(resolver, "callrule", null));
    }
}
