package com.ellazo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.ellazo.database.PortDatabase;
import com.ellazo.host.Session;
import com.ellazo.manager.CallManager;
import com.ellazo.manager.CallRecord;
import com.ellazo.manager.CallType;
import com.ellazo.manager.SipCallManager;
import com.google.android.material.tabs.TabLayout;
import com.openvox.voxcon.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Calendar;

import app.contact2.ContactType;
import app.contact2.PortSipEngine;
import app.contact2.SipAccount;

/**
 * The history tab of the main screen, over calls made through the SIP service and the engine
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CallHistoryFragmentTest {
    Application app = RuntimeEnvironment.getApplication();
    SipAccount account;
    ActivityController<PortActivityMain> screen;

    static PausedExecutorService loaders;

    @Before
    public void logIn() {
        loaders = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(loaders);
        account = Session.register(app, "1001");
    }

    @After
    public void logOut() {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        Session.reset(app);
    }

    PortActivityMain openMain() {
        screen = Robolectric.buildActivity(PortActivityMain.class).setup();
        return screen.get();
    }

    /** An outgoing call, placed as CallManager places one, that nobody answers. */
    CallType callOut(String number, String name, int media) throws Exception {
        CallType call = CallManager.getInstance().createOutgoingCall(app, SipCallManager.getInstance(), null, -1,
                account.getUri(), "sip:" + number + "@127.0.0.1", name, media, ContactType.NONE, -1);
        call.finish(true);
        return call;
    }

    /** A call from the engine stand-in, answered or left to ring out. */
    void callIn(String number, String name, boolean answer) {
        long id = PortSipEngine.getInstance().receiveCall(name, "sip:" + number + "@127.0.0.1", false);
        shadowOf(Looper.getMainLooper()).idle();
        if (answer) {
            CallManager.getInstance().findSessionByCallId(id).accept(app, null, false);
            shadowOf(Looper.getMainLooper()).idle();
        }
        PortSipEngine.getInstance().remoteHangUp(id);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the loaders' background queries and delivers their results. */
    static void settle() {
        shadowOf(Looper.getMainLooper()).idle();
        while (loaders.runAll() > 0) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static ListView openHistory(PortActivityMain main) {
        TabLayout tabs = main.findViewById(R.id.activity_main_tabs);
        tabs.getTabAt(PortActivityMain.TAB_HISTORY).select();
        settle();
        ListView list = main.findViewById(R.id.history_listview);
        shadowOf(list).populateItems();
        return list;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void eachCallGroupShowsNameNumberDirectionDateAndMedia() throws Exception {
        CallType old = callOut("2003", "Bob", CallType.VIDEO);
        CallRecord oldRecord = old.getCallRecord();
        Calendar lastYear = Calendar.getInstance();
        lastYear.add(Calendar.YEAR, -1);
        lastYear.set(Calendar.MONTH, Calendar.MARCH);
        lastYear.set(Calendar.DAY_OF_MONTH, 5);
        oldRecord.setStartTime(lastYear.getTimeInMillis());
        oldRecord.update(app);
        callIn("2004", "Cid", true);
        callIn("2002", "Ann", false);
        callIn("2002", "Ann", false);

        PortActivityMain main = openMain();
        ListView list = openHistory(main);

        assertEquals(3, list.getChildCount());
        View missed = list.getChildAt(0);
        assertEquals("Ann(2)", text(missed, R.id.history_detail_call_name));
        assertEquals("2002", text(missed, R.id.history_detail_call_number));
        TextView missedName = missed.findViewById(R.id.history_detail_call_name);
        assertEquals(app.getColor(R.color.ellazo_color_red), missedName.getCurrentTextColor());
        assertIcon(R.drawable.recent_call_style_audio_ico, missedName.getCompoundDrawables()[2]);
        assertIcon(R.drawable.recent_call_in_noanswer_ico,
                ((TextView) missed.findViewById(R.id.history_detail_call_number)).getCompoundDrawables()[0]);
        assertTrue(text(missed, R.id.history_detail_starttime).matches("\\d\\d:\\d\\d"));
        assertEquals("A", text(missed, R.id.user_avatar_text));

        View answered = list.getChildAt(1);
        assertEquals("Cid", text(answered, R.id.history_detail_call_name));
        assertEquals(app.getColor(android.R.color.black),
                ((TextView) answered.findViewById(R.id.history_detail_call_name)).getCurrentTextColor());
        assertIcon(R.drawable.recent_call_in_answer_ico,
                ((TextView) answered.findViewById(R.id.history_detail_call_number)).getCompoundDrawables()[0]);

        View outgoing = list.getChildAt(2);
        assertEquals("Bob", text(outgoing, R.id.history_detail_call_name));
        assertIcon(R.drawable.recent_call_style_video_ico,
                ((TextView) outgoing.findViewById(R.id.history_detail_call_name)).getCompoundDrawables()[2]);
        assertIcon(R.drawable.recent_call_outr_ico,
                ((TextView) outgoing.findViewById(R.id.history_detail_call_number)).getCompoundDrawables()[0]);
        assertEquals(lastYear.get(Calendar.YEAR) + "-03-05", text(outgoing, R.id.history_detail_starttime));
    }

    static void longPress(ListView list, int position) {
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position,
                list.getItemIdAtPosition(position));
        shadowOf(list).populateItems();
    }

    static boolean checked(ListView list, int position) {
        return ((CheckBox) list.getChildAt(position).findViewById(R.id.history_item_radiobox)).isChecked();
    }

    @Test
    public void aLongPressStartsMultiSelectAndDeleteRemovesTheCheckedGroups() throws Exception {
        callOut("2003", "Bob", CallType.AUDIO);
        callIn("2002", "Ann", false);
        callIn("2002", "Ann", false);
        PortActivityMain main = openMain();
        ListView list = openHistory(main);
        View bar = main.findViewById(R.id.history_select_bar);
        assertEquals(2, list.getChildCount());
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.history_item_radiobox).getVisibility());

        // Back leaves multi-select and stays on the screen
        longPress(list, 1);
        assertEquals(View.VISIBLE, bar.getVisibility());
        main.onBackPressed();
        assertEquals(View.GONE, bar.getVisibility());
        assertFalse(main.isFinishing());

        longPress(list, 1);
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.history_item_radiobox).getVisibility());
        assertTrue(checked(list, 1));
        main.findViewById(R.id.history_select_all).performClick();
        shadowOf(list).populateItems();
        assertTrue(checked(list, 0) && checked(list, 1));
        main.findViewById(R.id.history_select_all).performClick();
        shadowOf(list).populateItems();
        assertFalse(checked(list, 0) || checked(list, 1));
        shadowOf(list).performItemClick(0);
        shadowOf(list).populateItems();
        assertTrue(checked(list, 0));
        assertFalse(checked(list, 1));

        main.findViewById(R.id.history_delete).performClick();
        Cursor rows = app.getContentResolver().query(PortDatabase.NewhistoryColumns.contentUri, null, null, null, null);
        assertEquals(1, rows.getCount());
        rows.close();
        settle();
        shadowOf(list).populateItems();

        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(1, list.getChildCount());
        assertEquals("Bob", text(list.getChildAt(0), R.id.history_detail_call_name));
    }

    void assertIcon(int expected, Drawable shown) {
        assertEquals(expected, shadowOf(shown).getCreatedFromResId());
    }
}
