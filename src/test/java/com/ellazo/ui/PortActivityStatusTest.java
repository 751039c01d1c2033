/*
 * Checks the presence status picker. With a registered account and one accepted watcher, picking a
 * row stores the account's presence state, sends the matching text to that watcher, and is shown
 * checked when the screen opens again. While the login state is 2, the offline row is checked and
 * a pick does not change the stored state.
 */
package com.ellazo.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.ListView;

import com.ellazo.host.EngineState;
import com.ellazo.host.Session;
import com.ellazo.manager.AccountManager;
import com.ellazo.manager.SubscriptionManager;
import com.openvox.voxcon.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.contact2.PortSipEngine;

@RunWith(RobolectricTestRunner.class)
public class PortActivityStatusTest {
    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void logOut() {
        Session.reset(app);
    }

    /**
     * Clicks a row the way a user would: a bound row view, its position and the id the adapter
     * reports for it.
     */
    static void choose(ListView list, int row) {
        list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
    }

    @Test
    public void aChosenStatusIsStoredAndSentToTheAcceptedWatchers() throws Exception {
        Session.register(app, "1001");
        // a watcher whose subscription was accepted earlier
        long watcher = PortSipEngine.getInstance().receivePresenceSubscribe("Bob", "sip:1002@127.0.0.1", "");
        // The subscribe event is handled on the main looper; it must be processed before it can be
        // accepted.
        shadowOf(Looper.getMainLooper()).idle();
        PortSipEngine.getInstance().presenceAcceptSubscribe(watcher);
        // Links the watcher's subscription to a contact id, as an accepted watcher would have.
        SubscriptionManager.getInstance().bindContact(watcher, 41);

        PortActivityStatus status = Robolectric.buildActivity(PortActivityStatus.class).setup().get();
        ListView list = status.findViewById(R.id.status_listview);
        assertEquals(0, list.getCheckedItemPosition()); // a new account is online
        // Row 3 is chosen; the two assertions below expect stored state 1 and the busy text sent
        // to the watcher.
        choose(list, 3);

        assertEquals(1, AccountManager.getDefaultAccount(app).getPresenceState());
        assertEquals(app.getString(R.string.cmd_presence_busy), EngineState.presenceText(watcher));
        // opened again, the stored status is the checked row
        list = Robolectric.buildActivity(PortActivityStatus.class).setup().get().findViewById(R.id.status_listview);
        assertEquals(3, list.getCheckedItemPosition());
    }

    @Test
    public void notLoggedInTheOfflineRowIsCheckedAndAChoiceIsNotStored() {
        Session.register(app, "1001");
        AccountManager.getInstance().setLoginState(2, null); // registering again

        ListView list = Robolectric.buildActivity(PortActivityStatus.class).setup().get().findViewById(R.id.status_listview);
        // Row 4 is checked while the account is not logged in, whatever state is stored.
        assertEquals(4, list.getCheckedItemPosition());
        choose(list, 1);

        // The stored state still reads 5 after row 1 is chosen, so the pick was not written while
        // logged out.
        assertEquals(5, AccountManager.getDefaultAccount(app).getPresenceState());
    }
}
