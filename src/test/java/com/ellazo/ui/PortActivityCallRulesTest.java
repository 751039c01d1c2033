/*
 * Robolectric tests for the call-rule list, the add/edit form, and the dialling that applies the
 * rules, with account 1001 registered before each test. Rules reach the call-rule table either
 * directly through addRule or through the form via save. The intent save returns is fed back to
 * the list as its activity result, so the list reloads. names() builds each adapter row off-screen
 * and joins the rule names, so list order can be compared as one string. dragSecondToTop and touch
 * send raw touch events through the window's decor view, and the codec tests reuse touch for their
 * own drag.
 */
package com.ellazo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.ellazo.database.PortDatabase;
import com.ellazo.host.Session;
import com.ellazo.manager.CallManager;
import com.ellazo.manager.CallSession;
import com.openvox.voxcon.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import app.contact2.ContactType;
import app.contact2.SipAccount;

@RunWith(RobolectricTestRunner.class)
public class PortActivityCallRulesTest {
    Application app;
    SipAccount account;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        account = Session.register(app, "1001");
    }

    @After
    public void logOut() {
        Session.reset(app);
    }

    /**
     * The list screen finds its account through the rule_account_id extra.
     */
    PortActivityCallRules openRules() {
        Intent intent = new Intent(app, PortActivityCallRules.class).putExtra("rule_account_id", account.getRowId());
        return Robolectric.buildActivity(PortActivityCallRules.class, intent).setup().get();
    }

    /**
     * Inserts a rule row straight through the content resolver without the form; the list later
     * shows the newest row first.
     */
    void addRule(String name, String matcher, String addPrefix) {
        ContentValues values = new ContentValues();
        values.put("accountid", account.getRowId());
        values.put("rulename", name);
        values.put("rulematcher", matcher);
        values.put("addprefix", addPrefix);
        app.getContentResolver().insert(PortDatabase.CallruleColumns.contentUri, values);
    }

    /** Fills the rule screen the rules screen started and saves; returns the result handed back. */
    static Intent save(Intent started, String name, String addPrefix) {
        // Builds the form from the very intent the list started, so it edits the rule the list
        // chose.
        Activity form = Robolectric.buildActivity(PortActivityAddCallRule.class, started).setup().get();
        ((EditText) form.findViewById(R.id.callrule_add_name)).setText(name);
        ((EditText) form.findViewById(R.id.callrule_add_addprefix)).setText(addPrefix);
        form.findViewById(R.id.callrule_add_save).performClick();
        assertTrue(form.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        // Returns the started intent rather than a result, because receiveResult matches the
        // result to the request by that intent; the list gets null data and must reload from the
        // store.
        return started;
    }

    static String names(ListView list) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh with a null convertView instead of being read from laid-out
            // children, so every adapter row counts.
            View row = list.getAdapter().getView(i, null, list);
            names.append(((android.widget.TextView) row.findViewById(R.id.callrule_item_name)).getText()).append(' ');
        }
        // trim drops the space left after the last name.
        return names.toString().trim();
    }

    @Test
    public void anAddedRulePrefixesTheDialledNumber() {
        PortActivityCallRules rules = openRules();
        shadowOf(rules).clickMenuItem(R.id.menu_add);
        Intent started = shadowOf(rules).getNextStartedActivity();
        assertEquals(PortActivityAddCallRule.class.getName(), started.getComponent().getClassName());

        shadowOf(rules).receiveResult(save(started, "outside", "9"), Activity.RESULT_OK, null);

        assertEquals("outside", names(rules.findViewById(R.id.lv_fragment_callrules)));
        // Dialling 1002 from the rules screen, with a rule that has an empty matcher and
        // add-prefix 9, must give a remote party starting with 91002.
        rules.makeInvite("1002", CallSession.AUDIO, ContactType.NONE, -1);
        assertTrue(CallManager.getInstance().findFirstSession().getRemoteParty().startsWith("91002"));
    }

    @Test
    public void aTappedRuleIsEditedAndADeletedOneGoes() {
        addRule("first", "", "1");
        addRule("second", "", "2");
        PortActivityCallRules rules = openRules();
        ListView list = rules.findViewById(R.id.lv_fragment_callrules);
        // Rules come back newest first, and second was added after first.
        assertEquals("second first", names(list));

        // Clicks row 1, which is the rule named first, passing a freshly built row view and the
        // adapter's id for it.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, list.getAdapter().getItemId(1));
        Intent started = shadowOf(rules).getNextStartedActivity();
        Activity form = Robolectric.buildActivity(PortActivityAddCallRule.class, started).setup().get();
        // The form opens with the stored add-prefix of the tapped rule.
        assertEquals("1", ((EditText) form.findViewById(R.id.callrule_add_addprefix)).getText().toString());
        shadowOf(rules).receiveResult(save(started, "renamed", "1"), Activity.RESULT_OK, null);
        assertEquals("second renamed", names(list));

        // The delete control on row 0 removes second from the list and from the table, which then
        // holds exactly one row.
        list.getAdapter().getView(0, null, list).findViewById(R.id.callrule_item_del).performClick();
        assertEquals("renamed", names(list));
        Cursor cursor = app.getContentResolver().query(PortDatabase.CallruleColumns.contentUri, null, null, null, null);
        assertEquals(1, cursor.getCount());
        cursor.close();
    }

    @Test
    public void aRuleDraggedByItsHandleTakesItsNewPlaceInTheStoredOrder() {
        addRule("first", "", "1");
        addRule("second", "", "2");
        PortActivityCallRules rules = openRules();
        ListView list = rules.findViewById(R.id.lv_fragment_callrules);
        // Dragging row 1 above row 0 swaps them, and a freshly opened screen must show the same
        // order, so the move has to be written to the store.
        dragSecondToTop(rules, list);

        assertEquals("first second", names(list));
        assertEquals("first second", names(openRules().findViewById(R.id.lv_fragment_callrules)));
        // dragged back, without the list being read again
        dragSecondToTop(rules, list);
        // A fresh screen shows the original order again, which proves the second drag stored the
        // order the list held in memory.
        assertEquals("second first", names(openRules().findViewById(R.id.lv_fragment_callrules)));
    }

    static void dragSecondToTop(Activity rules, ListView list) {
        // The drag starts on row 1's mover handle and ends 2 pixels inside the top of row 0, so
        // both rows must already be laid out as children.
        View handle = list.getChildAt(1).findViewById(R.id.callrule_item_mover);
        int[] at = new int[2];
        handle.getLocationOnScreen(at);
        int[] top = new int[2];
        list.getChildAt(0).getLocationOnScreen(top);

        // Down, move and up all keep the handle's x; only y changes, from the handle to the first
        // row.
        touch(rules, MotionEvent.ACTION_DOWN, at[0] + 2, at[1] + 2);
        touch(rules, MotionEvent.ACTION_MOVE, at[0] + 2, top[1] + 2);
        touch(rules, MotionEvent.ACTION_UP, at[0] + 2, top[1] + 2);
    }

    @Test
    public void aRuleWithoutANameIsNotSaved() {
        // The form is opened directly with account_id, which is a different key from the one the
        // list screen takes.
        Intent intent = new Intent(app, PortActivityAddCallRule.class).putExtra("account_id", account.getRowId());
        Activity form = Robolectric.buildActivity(PortActivityAddCallRule.class, intent).setup().get();
        ((EditText) form.findViewById(R.id.callrule_add_addprefix)).setText("9");
        form.findViewById(R.id.callrule_add_save).performClick();

        assertEquals(app.getString(R.string.callrule_name_tips), ShadowToast.getTextOfLatestToast());
        Cursor cursor = app.getContentResolver().query(PortDatabase.CallruleColumns.contentUri, null, null, null, null);
        // Saving without a name shows the tip and writes nothing, so the table stays empty.
        assertEquals(0, cursor.getCount());
        cursor.close();
    }

    static void touch(Activity activity, int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both set to now, and the last argument is a meta state of
        // 0.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        // Dispatching to the decor view lets each event reach whatever view lies under the given
        // window coordinates.
        activity.getWindow().getDecorView().dispatchTouchEvent(event);
        // The obtained event is recycled after dispatch so it goes back to MotionEvent's pool.
        event.recycle();
    }
}
