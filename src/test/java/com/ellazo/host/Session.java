/*
 * Sets up and tears down the app's login for tests. account builds an unsaved SipAccount. register
 * saves it as the default account and sends the register action to PortSipService. runService and
 * runStartedServices deliver intents to fresh service instances and then idle the main looper.
 * reset undoes the state that the process singletons keep between Robolectric tests.
 */
package com.ellazo.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.ellazo.manager.AccountManager;
import com.ellazo.manager.CallManager;
import com.ellazo.manager.PortSipService;

import org.robolectric.Robolectric;

import app.contact2.PortSipEngine;
import app.contact2.SipAccount;

/**
 * Test helpers for a logged-in app: stores a default account, runs the SIP service as Android
 * would, and leaves the process singletons as a new process has them.
 */
public class Session {
    public static SipAccount account(String user, String domain) {
        SipAccount account = new SipAccount();
        account.setUserName(user);
        // The password is derived from the user name; for example, user 1001 gets pw-1001.
        account.setPassword("pw-" + user);
        account.setDomain(domain);
        return account;
    }

    /** Stores user@127.0.0.1 as the default account and registers it through the service. */
    public static SipAccount register(Application app, String user) {
        SipAccount account = account(user, "127.0.0.1");
        account.setDefaultFlag(true);
        AccountManager.addAccount(app, account);
        runService(app, PortSipService.ACTION_REGIEST);
        return account;
    }

    /** Sends the action to the service and lets the engine's events arrive. */
    public static void runService(Application app, String action) {
        // A fresh service instance is used for each call: it is created and given the intent with
        // flags 0 and start id 1, and it is never destroyed.
        Robolectric.buildService(PortSipService.class, new Intent(app, PortSipService.class).setAction(action))
                .create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the service commands the app has sent, as Android would. */
    public static void runStartedServices(Application app) {
        Intent intent;
        // Drains every queued start, oldest first, each into a new instance, so starts that a
        // service queues in turn are also run before the looper idles.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Robolectric.buildService(PortSipService.class, intent).create().startCommand(0, 1);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Call in @After: calls, engine and login state back to a new process's. */
    public static void reset(Application app) {
        CallManager.getInstance().release(app);
        // Observers are dropped so that a finished test's objects no longer receive login changes;
        // login state 0 is the state of a new process.
        AccountManager.getInstance().deleteObservers();
        PortSipEngine.getInstance().release();
        AccountManager.getInstance().setLoginState(0, null);
    }
}
