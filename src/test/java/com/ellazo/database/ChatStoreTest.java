/*
 * Exercises the chat store against the app database under Robolectric. It covers an upgrade from a
 * hand-built older file, picking the next voice message within one session, and saving and reading
 * back a guard extension's passwords. Each test writes through the store's static methods and
 * checks the result through the content resolver or the store's own getters.
 */
package com.ellazo.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ellazo.host.Session;
import com.ellazo.manager.AccountManager;
import com.ellazo.manager.ChatMessage;
import com.ellazo.manager.ChatSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

import app.contact.ContactExtension;
import app.contact.ContactExtensionGuard;
import app.contact2.ContactType;
import app.contact2.SipAccount;

@RunWith(RobolectricTestRunner.class)
public class ChatStoreTest {
    final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theUpgradeAddsThePlainTextColumnThatSavingWrites() {
        // a file of version 19, whose message table has no plainContent yet
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("PortSip.db"), null);
        // A minimal version-19 layout: tables with the older column set, plus one session row with
        // id 1 for the message below to point at.
        old.execSQL("CREATE TABLE account (_id INTEGER PRIMARY KEY AUTOINCREMENT, pwd TEXT)");
        old.execSQL("CREATE TABLE session (_id INTEGER PRIMARY KEY AUTOINCREMENT, status TEXT,"
                + " last_time_connect INTEGER, unread_count INTEGER DEFAULT 0)");
        old.execSQL("CREATE TABLE message (_id INTEGER PRIMARY KEY AUTOINCREMENT, messagetime INTEGER,"
                + " messagelen INTEGER, removed INTEGER DEFAULT 0, session_id INTEGER, sendout INTEGER,"
                + " Displayname TEXT, seen INTEGER, mStatus INTEGER, mime TEXT, description TEXT, content BLOB,"
                + " messgeid TEXT, messagetype TEXT)");
        old.execSQL("INSERT INTO session (_id) VALUES (1)");
        // With version 19 stored, the next open of the database by the store runs its upgrade
        // before the save writes.
        old.setVersion(19);
        old.close();

        // Session 1 and message id 5; the query below finds the row again through messgeid, passed
        // as the text "5".
        ChatStore.saveMessage(app, new ChatMessage(1, 5, "text/plain", "hi".getBytes(StandardCharsets.UTF_8),
                true, 1000));

        Cursor cursor = app.getContentResolver().query(PortDatabase.MessageColumns.contentUri,
                new String[] {"plainContent"}, "messgeid=?", new String[] {"5"}, null);
        cursor.moveToFirst();
        // The UTF-8 bytes of a text/plain message are expected back as a string in plainContent.
        assertEquals("hi", cursor.getString(0));
        cursor.close();
    }

    /**
     * Saves a one-byte audio/amr message in the given session with the given id and time.
     */
    static void receiveAudio(Application app, ChatSession session, long messageId, long time) {
        ChatStore.saveMessage(app, new ChatMessage(session.getId(), messageId, "audio/amr", new byte[] {1}, false, time));
    }

    @Test
    public void theNextUnheardVoiceMessageIsTakenFromItsOwnSession() {
        // One account owns both sessions, so only the session id tells their messages apart.
        SipAccount me = Session.account("1001", "127.0.0.1");
        AccountManager.addAccount(app, me);
        ChatSession bob = ChatStore.getOrCreateSession(app, me.getRowId(), "1002@127.0.0.1", "Bob", 0, ContactType.NONE);
        ChatSession carol = ChatStore.getOrCreateSession(app, me.getRowId(), "1003@127.0.0.1", "Carol", 0, ContactType.NONE);
        receiveAudio(app, bob, 1, 10);
        receiveAudio(app, carol, 2, 20);
        receiveAudio(app, bob, 3, 30);

        // Given bob's session and 10, the expected answer is message 3 at time 30. Carol's message
        // 2 at time 20 would come first by time alone, but it is in another session.
        assertEquals(3, ChatStore.getNextUnsentAudioMessage(app, bob.getId(), 10).getMessageId());
    }

    @Test
    public void aGuardsPasswordsComeBackAsSaved() {
        ContactExtensionGuard guard = new ContactExtensionGuard();
        guard.setContactId(7);
        guard.setContactType(ContactType.CONTACT_TYPE_LOCAL);
        guard.setExtensionSubId(1);
        // A quote and a backslash must survive the save and the read unchanged.
        guard.setDoorPwd("12\"3\\");
        ChatStore.upsertContact(app, guard);

        // Looked up by the same contact id, type and sub id; the guard extension type makes the
        // cast to the guard class hold.
        ContactExtensionGuard saved = (ContactExtensionGuard) ChatStore.getContactExtension(app, 7,
                ContactType.CONTACT_TYPE_LOCAL, 1, ContactExtension.ExtensionType.GUARD);
        assertEquals("12\"3\\", saved.getDoorPwd());
        // The visitor password was never set and comes back null, not empty.
        assertNull(saved.getVisitorPwd());
    }
}
