/*
 * Drives the PBX extension settings screen against a PbxServer started for each test and an
 * account registered as 1003. Setup waits until HttpClient reports extension id 3, because the
 * screen's requests depend on it. The tests cover the loaded fields, the special-days panel
 * toggle, two forwarding pickers whose results are passed back into the screen, and the error text
 * shown when the server is down.
 */
package com.ellazo.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ellazo.host.Contacts;
import com.ellazo.host.PbxHost;
import com.ellazo.host.Session;
import com.openvox.voxcon.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import app.util2.HttpClient;
import pbx.PbxServer;

/**
 * The PBX extension settings of the registered account, from the PBX stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PortActivityPbxSettingTotalTest {
    /**
     * Shared by setUp and every test; read when the test instance is made inside the Robolectric
     * sandbox.
     */
    Application app;
    /**
     * Set to null by the stopped-server test, so tearDown must check it before stopping.
     */
    PbxServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = PbxHost.start();
        // Registration comes after the server start, because the extension id lookup that follows
        // needs the server to answer.
        Session.register(app, "1003");
        // the own extension's id is looked up once the account is registered
        PbxHost.await(() -> HttpClient.getInstance().getExtensionId() == 3);
    }

    @After
    public void tearDown() {
        // The stopped-server test has already stopped the server and cleared the field; calling
        // stop again is skipped for it.
        if (server != null) {
            server.stop();
        }
        Session.reset(app);
    }

    @Test
    public void theScreenLoadsTheExtensionsSettings() throws Exception {
        PortActivityPbxSettingTotal screen = Robolectric.buildActivity(PortActivityPbxSettingTotal.class).setup().get();
        // The loading mask turns GONE once the settings have arrived, so waiting on it avoids
        // reading fields that are still empty.
        PbxHost.await(() -> screen.findViewById(R.id.mask).getVisibility() == View.GONE);

        assertEquals("Carla Lee", ((EditText) screen.findViewById(R.id.pbx_general_pw_et)).getText().toString());
        assertEquals("Carla", ((EditText) screen.findViewById(R.id.pbx_general_fn_et)).getText().toString());
    }

    @Test
    public void theSpecialDaysSwitchShowsAndHidesTheirPanel() {
        PortActivityPbxSettingTotal screen = Robolectric.buildActivity(PortActivityPbxSettingTotal.class).setup().get();
        View special = screen.findViewById(R.id.pbx_oh_special_sw);
        // The first click must show the panel and the second must hide it again, so the switch
        // toggles rather than only showing.
        special.performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pbx_oh_special_ll).getVisibility());
        special.performClick();
        assertEquals(View.GONE, screen.findViewById(R.id.pbx_oh_special_ll).getVisibility());
    }

    @Test
    public void aForwardingPickerReturnsItsChoiceToTheRow() throws Exception {
        PortActivityPbxSettingTotal screen = Robolectric.buildActivity(PortActivityPbxSettingTotal.class).setup().get();
        Spinner busy = screen.findViewById(R.id.pbx_fr_busy_sp);
        // Position 5 is the entry that opens the queue picker, as the assertion on the started
        // activity below shows.
        busy.setSelection(5);
        // Spinner selection callbacks are posted to the main looper; without idling, no activity
        // would be started yet.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(PortActivityQueueSelect.class.getName(), started.intent.getComponent().getClassName());

        // The picker is built from the exact intent the screen started, so it gets the same extras
        // the real flow would pass.
        Activity picker = Robolectric.buildActivity(PortActivityQueueSelect.class, started.intent).setup().get();
        ListView list = picker.findViewById(R.id.pbx_select_list);
        // The list fills from the server asynchronously; two queues are expected before one is
        // picked.
        PbxHost.await(() -> list.getCount() == 2);
        list.performItemClick(null, 1, 1);
        // Hands the picker's result code and data back to the screen the way the system would,
        // using the same request intent.
        shadowOf(screen).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        // The target text lives in the same row as the spinner, so it is found through the
        // spinner's parent and not by a global id.
        TextView target = ((View) busy.getParent()).findViewById(R.id.pbx_fr_target);
        assertEquals("Support queue (6002)", target.getText().toString());
    }

    @Test
    public void aContactPickedForTheVpShowsInTheRow() throws Exception {
        // Prepares the phone contacts before a local contact is saved, so the picker below has a
        // known list to show.
        Contacts.phoneContacts(app);
        Contacts.saveLocal(app, Contacts.contact("Bob", "Stone", "2002", null));
        PortActivityPbxSettingTotal screen = Robolectric.buildActivity(PortActivityPbxSettingTotal.class).setup().get();
        Spinner noAnswer = screen.findViewById(R.id.pbx_fr_noanswer_sp);
        // Position 4 of the no-answer spinner opens the VP contact picker, as the assertion on the
        // started class shows.
        noAnswer.setSelection(4);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(PortActivityVPSelect.class.getName(), started.intent.getComponent().getClassName());

        Activity picker = Robolectric.buildActivity(PortActivityVPSelect.class, started.intent).setup().get();
        // Lets the contact loading finish before the row is tapped.
        Contacts.idle();
        ContactPickersTest.tap(picker.findViewById(R.id.contacts_listView), "Bob Stone");
        shadowOf(screen).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        TextView target = ((View) noAnswer.getParent()).findViewById(R.id.pbx_fr_target);
        assertEquals("Bob Stone", target.getText().toString());
    }

    @Test
    public void withTheServerStoppedTheScreenSaysItCouldNotLoad() throws Exception {
        // Stops the server before the screen opens, so its first request already fails; nulling
        // the field keeps tearDown from stopping it again.
        server.stop();
        server = null;
        PortActivityPbxSettingTotal screen = Robolectric.buildActivity(PortActivityPbxSettingTotal.class).setup().get();
        TextView tips = screen.findViewById(R.id.mask_tips);
        // On failure the mask stays VISIBLE and its tip switches to the load-failure string
        // instead of disappearing.
        PbxHost.await(() -> tips.getText().toString().equals(app.getString(R.string.pbx_set_paramsfail)));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.mask).getVisibility());
    }
}
