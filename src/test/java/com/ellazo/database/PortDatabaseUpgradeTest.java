/*
 * Old files are built by creating the current schema, adding rows and lowering the stored version;
 * reopening them runs the helper's upgrade. The tests check three outcomes: a file below 6 is
 * rebuilt empty, a plain password from before 17 survives, and history rows in a file at 13
 * produce one account for their local party.
 */
package com.ellazo.database;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.contact2.SipAccount;

/**
 * Old database files reach version 20 through onUpgrade. An old file is made here from the
 * current schema with the version number set back.
 */
@RunWith(RobolectricTestRunner.class)
public class PortDatabaseUpgradeTest {
    Context context = RuntimeEnvironment.getApplication();

    /**
     * The first helper creates the current schema. After setVersion and close, the second helper
     * sees the lower number and upgrades the file to 20 while opening it.
     */
    SQLiteDatabase oldFile(int version, String storedPassword) {
        SQLiteDatabase db = new PortDatabase(context).getWritableDatabase();
        // The password is bound as an argument, so it is stored exactly as given.
        db.execSQL("insert into account(name,domain,pwd,defaul) values('1001','127.0.0.1',?,1)", new Object[]{storedPassword});
        db.setVersion(version);
        db.close();
        return new PortDatabase(context).getWritableDatabase();
    }

    @Test
    public void aFileBelowVersion6IsRebuiltEmptyWithTheCurrentSchema() {
        SQLiteDatabase db = oldFile(5, "secret");

        // Version 5 goes straight to 20, and the account row is gone.
        assertEquals(20, db.getVersion());
        Cursor accounts = db.rawQuery("select * from account", null);
        assertEquals(0, accounts.getCount());
        accounts.close();
        // Queried only for its column count: the view must exist and expose _group and sid.
        Cursor history = db.rawQuery("select _group, sid from view_history", null);
        assertEquals(2, history.getColumnCount());
        history.close();
    }

    @Test
    public void aPlainPasswordOfAFileBeforeVersion17IsKeptThroughTheUpgrades() {
        SQLiteDatabase db = oldFile(16, "secret");

        Cursor accounts = db.rawQuery("select * from account", null);
        accounts.moveToFirst();
        // Read with the detailed cursor reader, the password is still the stored "secret".
        assertEquals("secret", SipAccount.fromCursorDetailed(accounts, false).getPassword());
        accounts.close();
    }

    @Test
    public void historyRowsOfOneLocalPartyWithoutAnAccountAddOneAccount() {
        SQLiteDatabase db = new PortDatabase(context).getWritableDatabase();
        // Three rows with the same local party; the upgrade from 13 must make one account, named
        // by the user part 1002, not three.
        for (int i = 0; i < 3; i++) {
            db.execSQL("insert into newhistory(localparty) values('1002@127.0.0.1')");
        }
        db.setVersion(13);
        db.close();

        Cursor accounts = new PortDatabase(context).getWritableDatabase().rawQuery("select * from account where name='1002'", null);
        assertEquals(1, accounts.getCount());
        accounts.close();
    }
}
