/*
 * Checks the presence subscription requests screen. Requests come in through PortSipEngine and are
 * stored by the service once the main looper idles. The list reads them through a loader whose
 * AsyncTask executor is made synchronous in setUp. Accepting a request marks the row as 1, sends
 * online presence and makes the requester a subscriber whose own presence then reaches
 * ContactRepository. Rejecting marks the row as 2 and drops the watcher. The tests also cover
 * deleting selected requests, a list with no default account, and the toolbar's back arrow.
 */
package com.ellazo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.ellazo.database.PortDatabase;
import com.ellazo.host.EngineState;
import com.ellazo.host.Session;
import com.ellazo.manager.SubscriptionManager;
import com.openvox.voxcon.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import app.contact2.ContactRepository;
import app.contact2.PortSipEngine;
import app.util2.PresenceStatus;

@RunWith(RobolectricTestRunner.class)
public class PortActivitySubscribeTest {
    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // the list's loader queries on the test thread, so each reload is done when the looper idles
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Registration follows the executor override, so loads started while registering also run
        // inline.
        Session.register(app, "1001");
    }

    @After
    public void logOut() {
        Session.reset(app);
    }

    /** A watcher asks for our presence; the service stores the engine's subscribe event. */
    long request(String name, String uri) {
        long id = PortSipEngine.getInstance().receivePresenceSubscribe(name, uri, "hello");
        shadowOf(Looper.getMainLooper()).idle();
        return id;
    }

    static ListView open() {
        PortActivitySubscribe screen = Robolectric.buildActivity(PortActivitySubscribe.class).setup().get();
        // Lets the loader's result reach the adapter before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = screen.findViewById(R.id.subscribe_listView);
        // Gives the list a size, so rows built by the adapter are measured against a real width.
        list.layout(0, 0, 480, 800);
        return list;
    }

    /**
     * Builds a fresh row for a position; its buttons still act on that position's request.
     */
    static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Reads the subaction column of one subscribe row; the cursor is closed here so repeated calls
     * do not leave it open.
     */
    int action(long rowId) {
        Cursor cursor = app.getContentResolver().query(PortDatabase.SubscribeColumns.contentUri, new String[] {"subaction"},
                "_id=?", new String[] {String.valueOf(rowId)}, null);
        cursor.moveToFirst();
        int action = cursor.getInt(0);
        cursor.close();
        return action;
    }

    @Test
    public void anAcceptedWatcherGetsOurPresence() throws Exception {
        long watcher = request("Bob", "1002@127.0.0.1");
        ListView list = open();
        assertEquals(1, list.getAdapter().getCount());

        row(list, 0).findViewById(R.id.subscribe_item_accept).performClick();

        // Each test starts with an empty database, so the first request has row id 1; accepting
        // stores 1.
        assertEquals(1, action(1));
        assertEquals(app.getString(R.string.cmd_presence_online), EngineState.presenceText(watcher));
        assertTrue(SubscriptionManager.getInstance().getPresenceSubscribers().containsValue(watcher));

        // the watcher is watched back: its presence reaches the contacts' presence
        PortSipEngine.getInstance().remotePresence("Bob", "1002@127.0.0.1", app.getString(R.string.cmd_presence_away));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PresenceStatus.AWAY, ContactRepository.getInstance().getPresence("1002"));
        // A null presence text is treated as offline.
        PortSipEngine.getInstance().remotePresence("Bob", "1002@127.0.0.1", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PresenceStatus.OFFLINE, ContactRepository.getInstance().getPresence("1002"));
    }

    @Test
    public void aRejectedWatcherIsDropped() throws Exception {
        long watcher = request("Bob", "1002@127.0.0.1");
        ListView list = open();

        row(list, 0).findViewById(R.id.subscribe_item_reject).performClick();

        // Rejecting stores 2, and the engine must hold no presence text for this watcher.
        assertEquals(2, action(1));
        assertNull(EngineState.presenceText(watcher));
        assertNull(SubscriptionManager.getInstance().getSubscribeId(5001));
    }

    @Test
    public void selectedRequestsAreDeleted() {
        request("Bob", "1002@127.0.0.1");
        request("Eve", "1003@127.0.0.1");
        ListView list = open();
        PortActivitySubscribe screen = (PortActivitySubscribe) list.getContext();
        // Calls the long-click listener directly with row 0, which starts selection before the
        // menu action is run.
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, 0), 0, list.getAdapter().getItemId(0));
        Toolbar toolbar = screen.findViewById(R.id.toolBar);
        toolbar.getMenu().performIdentifierAction(R.id.menu_subscribe_select, 0);
        // The delete button is pressed; both stored requests must be gone afterwards, and the
        // empty view is shown.
        screen.findViewById(R.id.bottombar_right).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Cursor cursor = app.getContentResolver().query(PortDatabase.SubscribeColumns.contentUri, null, null, null, null);
        assertEquals(0, cursor.getCount());
        cursor.close();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.subscrib_no_friend).getVisibility());
    }

    @Test
    public void withoutADefaultAccountTheRequestsStillShow() {
        request("Bob", "1002@127.0.0.1");
        ContentValues notDefault = new ContentValues();
        // A null selection updates every account row, so no account stays marked as default.
        notDefault.put("defaul", 0);
        app.getContentResolver().update(PortDatabase.AccountColumns.contentUri, notDefault, null, null);

        assertEquals(1, open().getAdapter().getCount());
    }

    @Test
    public void theToolbarsBackArrowLeavesTheScreen() {
        PortActivitySubscribe screen = (PortActivitySubscribe) open().getContext();
        Toolbar toolbar = screen.findViewById(R.id.toolBar);
        // The navigation arrow is added as an ImageButton child of the toolbar, so clicking every
        // such child triggers it.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof android.widget.ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }

        assertTrue(screen.isFinishing());
    }
}
