/*
 * Tests the message path through the manager classes without the UI. Messages arriving from the
 * engine and Firebase pushes land in ChatStore sessions and raise the message notification. Sent
 * messages move from PROCESSING to SUCCESS or Failed, and pushes wake PortSipService. Each test
 * registers or stores its own account, and tearDown resets the singletons, because the application
 * and managers otherwise carry state into the next test.
 */
package com.ellazo.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.ellazo.database.ChatStore;
import com.ellazo.host.Session;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

import app.contact2.ContactType;
import app.contact2.PortSipEngine;
import app.contact2.SipAccount;

@RunWith(RobolectricTestRunner.class)
public class ChatMessagesTest {
    /**
     * This is the same application instance that the services and ChatStore use.
     */
    final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        Session.reset(app);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    Notification messageNotification() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Looks up the notification posted under id 492374; the result is null when none was
        // posted.
        return shadowOf(nm).getNotification(492374);
    }

    /** Sends "hi" to 1002 through the engine and stores it as the chat screen does. */
    long send(SipAccount me) {
        // Finds or creates the session with 1002 under this account's row id, as the chat screen
        // does before sending.
        ChatSession session = ChatStore.getOrCreateSession(app, me.getRowId(), "sip:1002@127.0.0.1", "Bob", 0,
                ContactType.NONE);
        // The returned id becomes the stored message's id, and getMessageByMessageId finds the
        // message by it later.
        long id = SipCallManager.getInstance().sendMessage("sip:1002@127.0.0.1", "hi", true, session.getId());
        // The message is saved after sending, and it stays PROCESSING until the engine's result
        // runs on the main looper.
        ChatStore.saveMessage(app, new ChatMessage(session.getId(), id, "text/plain",
                "hi".getBytes(StandardCharsets.UTF_8), true, System.currentTimeMillis()));
        return id;
    }

    void push(String type, String pushId, String content) {
        Bundle data = new Bundle();
        data.putString("msg_type", type);
        // The sender is always 1003 and the recipient 1001, so every push lands in 1001's session
        // with 1003.
        data.putString("send_from", "1003@127.0.0.1");
        data.putString("send_to", "1001@127.0.0.1");
        data.putString("msg_content", content);
        data.putString("portsip-push-id", pushId);
        // Builds a fresh messaging service for each push and calls onMessageReceived directly, in
        // place of Firebase delivery.
        Robolectric.buildService(PortFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(data));
    }

    @Test
    public void anIncomingMessageIsStoredInItsSessionAndNotified() {
        SipAccount me = Session.register(app, "1001");
        PortSipEngine.getInstance().receiveMessage("Bob", "sip:1002@127.0.0.1", "text", "plain",
                "hello".getBytes(StandardCharsets.UTF_8));
        // The engine's results are posted to the main looper, so idle must run before the store
        // and the notification are checked.
        idle();

        ChatSession session = ChatStore.getSessionByRemoteUri(app, me.getRowId(), "1002@127.0.0.1");
        assertEquals("Bob", session.getRemoteDisplayName());
        assertEquals("hello", session.getStatus());
        assertEquals(1, session.getUnreadCount());
        Notification shown = messageNotification();
        assertEquals("Bob", shadowOf(shown).getContentTitle());
        assertEquals("hello", shadowOf(shown).getContentText());
    }

    @Test
    public void aSentMessageIsMarkedSentAndInFlightOnesFailAtLogout() {
        SipAccount me = Session.register(app, "1001");
        long sent = send(me);
        // The send result has not run yet, so the row is still PROCESSING.
        assertEquals(ChatMessage.MessageStatus.PROCESSING, ChatStore.getMessageByMessageId(app, sent).status);
        idle();
        assertEquals(ChatMessage.MessageStatus.SUCCESS, ChatStore.getMessageByMessageId(app, sent).status);
        assertEquals("hi", ChatStore.getMessageByMessageId(app, sent).getPlainContent());

        long inFlight = send(me);
        // Only PROCESSING rows become Failed; the message that already succeeded keeps SUCCESS.
        ChatStore.failProcessingMessages(app);
        assertEquals(ChatMessage.MessageStatus.Failed, ChatStore.getMessageByMessageId(app, inFlight).status);
        assertEquals(ChatMessage.MessageStatus.SUCCESS, ChatStore.getMessageByMessageId(app, sent).status);
    }

    @Test
    public void aMessageTheServerDoesNotTakeIsMarkedFailed() {
        // the registration to an unreachable server is still pending when the message goes
        SipAccount me = Session.account("1001", "sip.example.org");
        me.setDefaultFlag(true);
        AccountManager.addAccount(app, me);
        // Called directly with no idle afterwards, unlike Session.runService, so no registration
        // result has been processed when send runs.
        Robolectric.buildService(PortSipService.class).create().get()
                .onStartCommand(new Intent(app, PortSipService.class).setAction(PortSipService.ACTION_REGIEST), 0, 1);
        long id = send(me);
        idle();

        assertEquals(ChatMessage.MessageStatus.Failed, ChatStore.getMessageByMessageId(app, id).status);
    }

    @Test
    public void aCallPushWakesTheServiceWhichRegisters() {
        SipAccount me = Session.account("1001", "127.0.0.1");
        me.setDefaultFlag(true);
        AccountManager.addAccount(app, me);
        // A call push carries no content or push id; all it has to do is start the service.
        push("call", null, null);

        // peek leaves the intent queued, so runStartedServices can still deliver it.
        Intent wake = shadowOf(app).peekNextStartedService();
        assertEquals(PortSipService.ACTION_REGIEST, wake.getAction());
        Session.runStartedServices(app);
        // Login state 1 here, against 0 after Session.reset, shows that the woken service
        // registered.
        assertEquals(1, AccountManager.getInstance().getLoginState());
    }

    @Test
    public void aMessagePushIsStoredOnceAndNotified() {
        SipAccount me = Session.register(app, "1001");
        push("im", "1024", "from push");
        // The same push id twice: the test expects one stored message and one unread, not two.
        push("im", "1024", "from push");

        ChatSession session = ChatStore.getSessionByRemoteUri(app, me.getRowId(), "1003@127.0.0.1");
        // The push id 1024 becomes the stored message id.
        ChatMessage stored = ChatStore.getMessageByMessageId(app, 1024);
        assertEquals(session.getId(), stored.getSessionId());
        assertEquals("from push", stored.getPlainContent());
        assertEquals(1, session.getUnreadCount());
        assertEquals("from push", shadowOf(messageNotification()).getContentText());
    }

    @Test
    public void aMessageWithoutAnAccountIsDropped() {
        // No account is stored, so the push has no session to land in.
        push("im", "77", "nobody logged in");

        assertNull(ChatStore.getMessageByMessageId(app, 77));
        assertNull(messageNotification());
    }

    @Test
    public void aNewPushTokenReachesTheService() {
        Robolectric.buildService(PortFirebaseMessagingService.class).create().get().onNewToken("token-1");
        // The token reaches preferences only when the service start that the messaging service
        // queued is run here.
        Session.runStartedServices(app);

        assertEquals("token-1", app.getSharedPreferences("setting", Context.MODE_PRIVATE)
                .getString(PortSipService.PUSH_TOKEN, null));
    }
}
