/*
 * Robolectric tests that check the main screen's history tab and the call detail page it opens.
 * Each test first creates call rows with callOut or callIn, then builds PortActivityMain through
 * openMain and reaches the list through openHistory. AsyncTask work goes to a
 * PausedExecutorService held in a static field, so background queries run only when settle drains
 * it. After any change a test expects the list or detail to show, it must call settle and then
 * populateItems. logOut tears the activity down before calling Session.reset, so the next test
 * starts with a fresh screen.
 */
package com.ellazo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.ellazo.database.ChatStore;
import com.ellazo.database.PortDatabase;
import com.ellazo.database.RemoteRecord;
import com.ellazo.host.Contacts;
import com.ellazo.host.Session;
import com.ellazo.manager.CallManager;
import com.ellazo.manager.CallRecord;
import com.ellazo.manager.CallSession;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import app.contact2.ContactType;
import app.contact2.PortSipEngine;
import app.contact2.SipAccount;
import app.util2.CallMediaType;

/**
 * The history tab of the main screen and its call detail, over calls made through the SIP service and the engine
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryJobsTest {
    Application app = RuntimeEnvironment.getApplication();
    SipAccount account;
    /**
     * Set only by openMain; it stays null in tests that never open the main screen, which logOut
     * checks for.
     */
    ActivityController<PortActivityMain> screen;

    /**
     * Static because the static helpers settle and openHistory drain it; logIn replaces it before
     * every test.
     */
    static PausedExecutorService loaders;

    @Before
    public void logIn() {
        // Installed before any activity exists, so every loader task queues here until settle runs
        // it.
        loaders = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(loaders);
        // The registered account's URI is the local side of every call that callOut places.
        account = Session.register(app, "1001");
    }

    @After
    public void logOut() {
        if (screen != null) {
            // Runs the lifecycle in the order Android would, so the activity's pause and stop work
            // runs before it is destroyed.
            screen.pause().stop().destroy();
        }
        Session.reset(app);
    }

    PortActivityMain openMain() {
        screen = Robolectric.buildActivity(PortActivityMain.class).setup();
        return screen.get();
    }

    /** An outgoing call, placed as CallManager places one, that nobody answers. */
    CallSession callOut(String number, String name, int media) throws Exception {
        CallSession call = CallManager.getInstance().createOutgoingCall(app, SipCallManager.getInstance(), null, -1,
                account.getUri(), "sip:" + number + "@127.0.0.1", name, media, ContactType.NONE, -1);
        // The call ends straight away, so its record is stored without a connection.
        call.finish(true);
        return call;
    }

    /** A call from the engine stand-in, answered or left to ring out. */
    void callIn(String number, String name, boolean answer) {
        // The returned id is the key findSessionByCallId needs; the session only exists once the
        // looper has run.
        long id = PortSipEngine.getInstance().receiveCall(name, "sip:" + number + "@127.0.0.1", false);
        shadowOf(Looper.getMainLooper()).idle();
        if (answer) {
            // Without accept the call rings out and is grouped as missed, shown with the red name
            // and the no-answer icon in the first test.
            CallManager.getInstance().findSessionByCallId(id).accept(app, null, false);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The call ends the same way in both branches, so only the accept step decides whether the
        // record is connected.
        PortSipEngine.getInstance().remoteHangUp(id);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the loaders' background queries and delivers their results. */
    static void settle() {
        shadowOf(Looper.getMainLooper()).idle();
        // runAll returns how many tasks it ran. A delivered result can queue another query, so the
        // loop repeats until a pass runs nothing.
        while (loaders.runAll() > 0) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static ListView openHistory(PortActivityMain main) {
        TabLayout tabs = main.findViewById(R.id.activity_main_tabs);
        // Selecting the tab starts the history query, and settle delivers its cursor before the
        // list is read.
        tabs.getTabAt(PortActivityMain.TAB_HISTORY).select();
        settle();
        ListView list = main.findViewById(R.id.history_listview);
        // Robolectric does not lay out a ListView, so populateItems creates the child views that
        // getChildAt returns; it must be repeated after each data change.
        shadowOf(list).populateItems();
        return list;
    }

    static String text(View row, int id) {
        // Throws ClassCastException if the id belongs to a view that is not a TextView.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void eachCallGroupShowsNameNumberDirectionDateAndMedia() throws Exception {
        CallSession old = callOut("2003", "Bob", CallSession.VIDEO);
        CallRecord oldRecord = old.getCallRecord();
        // Moves Bob's call to 5 March of last year and writes it back with update, so the row
        // shows a full date instead of a time.
        Calendar lastYear = Calendar.getInstance();
        lastYear.add(Calendar.YEAR, -1);
        lastYear.set(Calendar.MONTH, Calendar.MARCH);
        lastYear.set(Calendar.DAY_OF_MONTH, 5);
        oldRecord.setStartTime(lastYear.getTimeInMillis());
        oldRecord.update(app);
        // Ann's two calls come last, so her group is the newest and sits at the top.
        callIn("2004", "Cid", true);
        callIn("2002", "Ann", false);
        callIn("2002", "Ann", false);

        PortActivityMain main = openMain();
        ListView list = openHistory(main);

        // Four calls make three rows because Ann's two calls share a number and fold into the one
        // row "Ann(2)".
        assertEquals(3, list.getChildCount());
        View missed = list.getChildAt(0);
        assertEquals("Ann(2)", text(missed, R.id.history_detail_call_name));
        assertEquals("2002", text(missed, R.id.history_detail_call_number));
        TextView missedName = missed.findViewById(R.id.history_detail_call_name);
        assertEquals(app.getColor(R.color.ellazo_color_red), missedName.getCurrentTextColor());
        // Compound drawables are ordered left, top, right, bottom: index 2 on the name is the
        // media icon and index 0 on the number is the direction icon.
        assertIcon(R.drawable.recent_call_style_audio_ico, missedName.getCompoundDrawables()[2]);
        assertIcon(R.drawable.recent_call_in_noanswer_ico,
                ((TextView) missed.findViewById(R.id.history_detail_call_number)).getCompoundDrawables()[0]);
        // A call from today shows only HH:mm, while Bob's older call at the end shows yyyy-03-05.
        assertTrue(text(missed, R.id.history_detail_starttime).matches("\\d\\d:\\d\\d"));
        // The avatar shows the first letter of the group's name.
        assertEquals("A", text(missed, R.id.user_avatar_text));

        View answered = list.getChildAt(1);
        assertEquals("Cid", text(answered, R.id.history_detail_call_name));
        // An answered group keeps the black name; only a missed one turns red.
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
        // Robolectric offers no long-press gesture, so the listener is called directly with the
        // row, the position and the id that ListView would pass.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position,
                list.getItemIdAtPosition(position));
        // Entering multi-select changes every row's checkbox, so the rows are rebuilt before they
        // are read.
        shadowOf(list).populateItems();
    }

    static boolean checked(ListView list, int position) {
        // Relies on populateItems having built the row at this position; otherwise getChildAt
        // returns null.
        return ((CheckBox) list.getChildAt(position).findViewById(R.id.history_item_radiobox)).isChecked();
    }

    @Test
    public void aLongPressStartsMultiSelectAndDeleteRemovesTheCheckedGroups() throws Exception {
        callOut("2003", "Bob", CallSession.AUDIO);
        callIn("2002", "Ann", false);
        callIn("2002", "Ann", false);
        PortActivityMain main = openMain();
        ListView list = openHistory(main);
        View bar = main.findViewById(R.id.history_select_bar);
        // Bob's call and Ann's two calls give two groups.
        assertEquals(2, list.getChildCount());
        // Outside multi-select the row checkboxes are hidden.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.history_item_radiobox).getVisibility());

        // Back leaves multi-select and stays on the screen
        longPress(list, 1);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // Back is consumed by leaving multi-select, so the activity does not finish.
        main.onBackPressed();
        assertEquals(View.GONE, bar.getVisibility());
        assertFalse(main.isFinishing());

        longPress(list, 1);
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.history_item_radiobox).getVisibility());
        // The long-pressed row starts out checked.
        assertTrue(checked(list, 1));
        // Select all toggles: the first press checks every row and the second clears them all.
        main.findViewById(R.id.history_select_all).performClick();
        shadowOf(list).populateItems();
        assertTrue(checked(list, 0) && checked(list, 1));
        main.findViewById(R.id.history_select_all).performClick();
        shadowOf(list).populateItems();
        assertFalse(checked(list, 0) || checked(list, 1));
        // While multi-select is on, a tap toggles the row's checkbox instead of opening the
        // detail.
        shadowOf(list).performItemClick(0);
        shadowOf(list).populateItems();
        assertTrue(checked(list, 0));
        assertFalse(checked(list, 1));

        main.findViewById(R.id.history_delete).performClick();
        // The delete reaches the table before settle. Three call rows minus both of Ann's leaves
        // one, so deleting a group removes every call in it.
        Cursor rows = app.getContentResolver().query(PortDatabase.NewhistoryColumns.contentUri, null, null, null, null);
        assertEquals(1, rows.getCount());
        rows.close();
        // The list itself only updates once the reloaded cursor is delivered.
        settle();
        shadowOf(list).populateItems();

        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(1, list.getChildCount());
        assertEquals("Bob", text(list.getChildAt(0), R.id.history_detail_call_name));
    }

    /** Taps the history row and returns the detail it shows in the main screen. */
    static HistoryDetailFragment openDetail(PortActivityMain main, ListView list, int position) {
        // Outside multi-select a tap opens HistoryDetailFragment in activity_main_content, and
        // settle loads its calls.
        shadowOf(list).performItemClick(position);
        settle();
        HistoryDetailFragment detail = (HistoryDetailFragment) main.getFragmentManager()
                .findFragmentById(R.id.activity_main_content);
        // The detail's list of calls also needs populateItems before its rows can be read.
        shadowOf((ListView) detail.getView().findViewById(R.id.activity_main_history_fragment_call_detail)).populateItems();
        return detail;
    }

    static ListView calls(HistoryDetailFragment detail) {
        return detail.getView().findViewById(R.id.activity_main_history_fragment_call_detail);
    }

    Intent nextScreen() {
        // Each call takes the next intent off the queue, and it returns null once none is left.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void aTapOpensTheGroupsCallsByDayAndBackReturnsToTheList() throws Exception {
        callIn("2002", "Ann", false);
        callIn("2002", "Ann", false);
        PortActivityMain main = openMain();
        HistoryDetailFragment detail = openDetail(main, openHistory(main), 0);

        View page = detail.getView();
        assertEquals("Ann", text(page, R.id.activity_main_contact_fragment_detail_username));
        assertEquals("A", text(page, R.id.user_avatar_text));
        ListView calls = calls(detail);
        // the day, its two calls, the footer
        assertEquals(4, calls.getChildCount());
        assertEquals(new SimpleDateFormat("MM-dd").format(new Date()), ((TextView) calls.getChildAt(0)).getText().toString());
        assertEquals(app.getString(R.string.callin), text(calls.getChildAt(1), R.id.contact_details_listview_call_inout));
        // A call that never connected shows the unconnect string in place of a duration.
        assertEquals(app.getString(R.string.unconnect), text(calls.getChildAt(2), R.id.contact_details_listview_call_connecttime));
        // The number belongs to no contact, so the new-contact button is offered.
        assertEquals(View.VISIBLE, page.findViewById(R.id.hisroty_fragment_detail_newcontact).getVisibility());

        // Back from the detail returns to the list; the detail's view is gone and the activity
        // stays open.
        main.onBackPressed();
        settle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.history_listview).getVisibility());
        assertEquals(null, main.findViewById(R.id.activity_main_history_fragment_call_detail));
        assertFalse(main.isFinishing());
    }

    @Test
    public void theDetailCallsTheNumberBackWithAudioAndWithVideo() throws Exception {
        callIn("2002", "Ann", false);
        PortActivityMain main = openMain();
        View page = openDetail(main, openHistory(main), 0).getView();

        page.findViewById(R.id.fragment_detail_audio).performClick();
        // Idling lets the call placed by the click start its session and request the call screen.
        shadowOf(Looper.getMainLooper()).idle();
        CallSession call = CallManager.getInstance().findFirstSession();
        assertTrue(call.getRemoteParty().startsWith("2002@"));
        assertEquals(CallMediaType.Audio, call.getCallRecord().getMediaType());
        assertEquals(PortIncallActivity.class.getName(), nextScreen().getComponent().getClassName());
        // Ending the audio call first leaves the video call as the only session to inspect.
        call.hangUp(app);
        shadowOf(Looper.getMainLooper()).idle();

        page.findViewById(R.id.fragment_detail_video).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        call = CallManager.getInstance().findFirstSession();
        assertTrue(call.getRemoteParty().startsWith("2002@"));
        assertEquals(CallMediaType.Video, call.getCallRecord().getMediaType());
    }

    @Test
    public void theMessageButtonOpensTheChatWithTheNumber() throws Exception {
        callIn("2002", "Ann", false);
        PortActivityMain main = openMain();
        openDetail(main, openHistory(main), 0).getView().findViewById(R.id.fragment_detail_message).performClick();

        Intent chat = nextScreen();
        assertEquals("com.ellazo.ui.PortActivityRecycleChat", chat.getComponent().getClassName());
        // The chat extra carries the number with its domain, not the bare digits.
        assertTrue(chat.getStringExtra("chat_remote").startsWith("2002@"));
    }

    @Test
    public void theNumberGoesToANewContactOrToAPickedOne() throws Exception {
        callIn("2002", "Ann", false);
        PortActivityMain main = openMain();
        View page = openDetail(main, openHistory(main), 0).getView();

        page.findViewById(R.id.hisroty_fragment_detail_newcontact).performClick();
        Intent edit = nextScreen();
        assertEquals("com.ellazo.ui.PortActivityContactEdit", edit.getComponent().getClassName());
        // The intent carries -1 as the contact id, and the number serves as both name and phone.
        assertEquals(-1, edit.getIntExtra("contactid", 0));
        assertEquals("2002", edit.getStringExtra("contactname"));
        assertTrue(edit.getStringExtra("contactphone").startsWith("2002@"));

        page.findViewById(R.id.hisroty_fragment_detail_addtocontact).performClick();
        Intent pick = nextScreen();
        assertEquals("com.ellazo.ui.PortActivityContactSelect", pick.getComponent().getClassName());
        // Simulates the picker returning local contact 7, which makes the detail open the editor
        // for that contact with the number attached.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putExtra("contact_id", 7).putExtra("contact_type", ContactType.CONTACT_TYPE_LOCAL.ordinal()));
        edit = nextScreen();
        assertEquals("com.ellazo.ui.PortActivityContactEdit", edit.getComponent().getClassName());
        assertEquals(7, edit.getIntExtra("contactid", 0));
        assertEquals(ContactType.CONTACT_TYPE_LOCAL.ordinal(), edit.getIntExtra("contacttype", -1));
        assertTrue(edit.getStringExtra("contactphone").startsWith("2002@"));
    }

    @Test
    public void aRecordedCallOpensItsRecordingsAndAFileGoneShowsTheToast() throws Exception {
        PortActivityMain main = openMain();
        // The directory is created before recording starts, and startRecord takes its path.
        File dir = new File(app.getFilesDir(), "records");
        dir.mkdirs();
        long id = PortSipEngine.getInstance().receiveCall("Ann", "sip:2002@127.0.0.1", false);
        shadowOf(Looper.getMainLooper()).idle();
        CallSession call = CallManager.getInstance().findSessionByCallId(id);
        call.accept(app, null, false);
        call.startRecord(main, dir.getPath());
        call.stopRecord();
        // The file's path is read from the records table, found by the call's id.
        File recording = recordedFile(call);
        PortSipEngine.getInstance().remoteHangUp(id);
        shadowOf(Looper.getMainLooper()).idle();
        // the call screen the incoming call opened
        while (nextScreen() != null) {
        }

        ListView calls = calls(openDetail(main, openHistory(main), 0));
        // Position 0 is the date header, so position 1 is the recorded call.
        shadowOf(calls).performItemClick(1);
        Intent records = nextScreen();
        assertEquals(PortActivityRecords.class.getName(), records.getComponent().getClassName());
        // The records screen receives a list of file paths under the extra key sdfaf.
        assertEquals(Arrays.asList(recording.getAbsolutePath()), records.getSerializableExtra("sdfaf"));

        // With the file gone, the same tap starts no screen and shows the record_cannot_find
        // toast.
        recording.delete();
        shadowOf(calls).performItemClick(1);
        assertEquals(null, nextScreen());
        assertEquals(app.getString(R.string.record_cannot_find), ShadowToast.getTextOfLatestToast());
    }

    File recordedFile(CallSession call) {
        Cursor row = app.getContentResolver().query(PortDatabase.RecordsColumns.contentUri, null,
                "sessionid=?", new String[]{call.getCallRecord().getCallId() + ""}, null);
        row.moveToFirst();
        File file = new File(row.getString(row.getColumnIndex("filename")));
        row.close();
        return file;
    }

    @Test
    public void theOpenDetailFollowsANewCallOfItsGroup() throws Exception {
        callIn("2002", "Ann", false);
        PortActivityMain main = openMain();
        HistoryDetailFragment detail = openDetail(main, openHistory(main), 0);

        // A new call from the same number joins the open group, and after settle the detail shows
        // the newer call's name.
        callIn("2002", "Annie", false);
        settle();

        assertEquals("Annie", text(detail.getView(), R.id.activity_main_contact_fragment_detail_username));
    }

    @Test
    public void aMissedCallLoadsUnseenThroughEitherFactory() {
        callIn("2002", "Ann", false);
        Cursor row = app.getContentResolver().query(PortDatabase.ViewHistoryColumns.contentUri, null, null, null, null);
        row.moveToFirst();
        // Both factories read a missed row from the view-history table and report it as unseen.
        assertFalse(CallRecord.fromHistoryCursor(row).isSeen());
        assertFalse(CallRecord.fromCursor(row).isSeen());
        row.close();
    }

    @Test
    public void showMoreListsEveryCallOfTheGroupAndShowLessTheFirstFour() throws Exception {
        for (int i = 0; i < 6; i++) {
            callIn("2002", "Ann", false);
        }
        PortActivityMain main = openMain();
        HistoryDetailFragment detail = openDetail(main, openHistory(main), 0);
        ListView calls = calls(detail);
        // the day, four calls, the footer
        assertEquals(6, calls.getChildCount());

        detail.getView().findViewById(R.id.history_detail_show_more).performClick();
        settle();
        shadowOf(calls).populateItems();
        // Show more lists all six calls, so the header, six calls and the footer make 8.
        assertEquals(8, calls.getChildCount());

        detail.getView().findViewById(R.id.history_detail_show_less).performClick();
        settle();
        shadowOf(calls).populateItems();
        assertEquals(6, calls.getChildCount());
    }

    @Test
    public void aNumberSavedAsAContactShowsTheContactWithItsNumbersAndFavoriteState() throws Exception {
        callIn("2002", "Ann", false);
        PortActivityMain main = openMain();
        HistoryDetailFragment detail = openDetail(main, openHistory(main), 0);
        View page = detail.getView();
        ListView numbers = page.findViewById(R.id.activity_main_history_fragment_phones);
        // Before the number is a contact, the number list has no footer.
        assertEquals(0, numbers.getFooterViewsCount());
        page.findViewById(R.id.hisroty_fragment_detail_newcontact).performClick();
        Intent edit = nextScreen();

        // the editor stores the contact and links the caller to it
        int contactId = Contacts.saveLocal(app, Contacts.contact("Ann", "Lee", "2002", null));
        // The remote id is reached through the chat session whose id the latest call record holds.
        int remoteId = ChatStore.getSessionById(app, CallManager.findLatestCallRecord(app, account.getUri()).getSid()).getRemoteId();
        RemoteRecord.updateRecord(app.getContentResolver(), remoteId, null, contactId, ContactType.CONTACT_TYPE_LOCAL);
        // Returning from the editor makes the detail reload, and settle delivers the result.
        shadowOf(main).receiveResult(edit, Activity.RESULT_OK, null);
        settle();
        shadowOf(numbers).populateItems();

        assertEquals("Ann Lee", text(page, R.id.activity_main_contact_fragment_detail_username));
        assertEquals(View.GONE, page.findViewById(R.id.hisroty_fragment_detail_newcontact).getVisibility());
        // Once linked, the contact's name replaces the caller's, the new-contact button hides, and
        // the number list gains its footer with the favorite state.
        assertEquals(1, numbers.getFooterViewsCount());
        assertEquals(app.getString(R.string.history_fragment_detail_not_favorite),
                text(page, R.id.fragment_detail_favorite_description));
        assertEquals("2002", text(numbers.getChildAt(0), R.id.activity_main_contact_fragment_detail_nubmer));

        // Each number row has its own audio button, which calls that number.
        numbers.getChildAt(0).findViewById(R.id.activity_main_contact_fragment_detail_audiocall).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(CallManager.getInstance().findFirstSession().getRemoteParty().startsWith("2002@"));
    }

    void assertIcon(int expected, Drawable shown) {
        // Compares the resource id the drawable was inflated from, not the drawable object.
        assertEquals(expected, shadowOf(shown).getCreatedFromResId());
    }
}
