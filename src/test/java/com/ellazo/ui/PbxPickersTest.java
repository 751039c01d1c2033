/*
 * Robolectric tests that start a local PBX server through PbxHost, register account 1001 and open
 * each of the three PBX picker activities to check the list they load from that server. The shared
 * assertChoice helper waits until the wanted row exists, clicks it, and then reads the finishing
 * activity's result code and its name and number extras. setUp starts the server before every
 * test. tearDown stops it unless a test already did, and resets the session so the next test
 * starts signed out.
 */
package com.ellazo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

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

import pbx.PbxServer;

/**
 * The PBX pickers list the directory from the PBX stand-in and return the chosen entry.
 */
@RunWith(RobolectricTestRunner.class)
public class PbxPickersTest {
    Application app;
    /**
     * A test that stops the server early sets this to null, so tearDown does not stop it a second
     * time.
     */
    PbxServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = PbxHost.start();
        Session.register(app, "1001");
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
        Session.reset(app);
    }

    @Test
    public void eachPickerReturnsItsChoice() throws Exception {
        // Rows are zero-based: row 2 of the extension list must hand back CarlaLee with number
        // 1003.
        assertChoice(PortActivityExtensionSelect.class, 2, "CarlaLee", "1003");
        assertChoice(PortActivityQueueSelect.class, 1, "Support queue", "6002");
        assertChoice(PortActivityRingGroupSelect.class, 0, "Front desk", "7001");
    }

    @Test
    public void aTurnedPickerShowsOneLoadedList() throws Exception {
        for (Class<? extends Activity> type : new Class[]{PortActivityExtensionSelect.class, PortActivityQueueSelect.class, PortActivityRingGroupSelect.class}) {
            // recreate() rebuilds the activity as a rotation would, and the count below fails if
            // the new activity adds a second fragment next to the restored one.
            Activity picker = Robolectric.buildActivity(type).setup().recreate().get();
            ListView list = picker.findViewById(R.id.pbx_select_list);
            // The test first waits for the directory to load, which shows as more than one row, so
            // a fragment added late by the load is also counted.
            PbxHost.await(() -> list.getCount() > 1);
            assertEquals(type.getSimpleName(), 1, ((ViewGroup) picker.findViewById(R.id.conten_fragment)).getChildCount());
        }
    }

    @Test
    public void withTheServerStoppedAPickerSaysSo() throws Exception {
        // Stopping the server before the picker opens makes the picker's load fail, and clearing
        // the field keeps tearDown from stopping it again.
        server.stop();
        server = null;
        Activity picker = Robolectric.buildActivity(PortActivityRingGroupSelect.class).setup().get();
        TextView tips = picker.findViewById(R.id.pbx_select_tips);
        // This is the test's only check: the tips view must come to show the failure string.
        PbxHost.await(() -> tips.getText().toString().equals(app.getString(R.string.pbx_select_failed)));
    }

    private void assertChoice(Class<? extends Activity> pickerClass, int row, String name, String number) throws Exception {
        Activity picker = Robolectric.buildActivity(pickerClass).setup().get();
        ListView list = picker.findViewById(R.id.pbx_select_list);
        // The list fills after setup returns, so the helper waits for row+1 entries before
        // clicking; for example, row 2 needs a count of at least 3.
        PbxHost.await(() -> list.getCount() > row);
        // A null view is passed, and the row index serves as both the position and the id.
        list.performItemClick(null, row, row);

        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(name, shadowOf(picker).getResultIntent().getStringExtra(PbxSelectFragment.EXTRA_NAME));
        assertEquals(number, shadowOf(picker).getResultIntent().getStringExtra(PbxSelectFragment.EXTRA_NUMBER));
    }
}
