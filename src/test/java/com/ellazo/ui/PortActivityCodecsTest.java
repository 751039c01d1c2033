/*
 * Robolectric tests for the codec settings screen and for the codec and media options the engine
 * receives at login, with account 1001 registered before each test. The audio list shows one row
 * per codec with a toggle, plus a mover handle that appears in edit mode. Each toggle or move is
 * written as one entry of a string set in SettingsStore under a single key. The helpers read only
 * laid-out child rows, and the drag reuses the touch helper from the call-rules tests.
 */
package com.ellazo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ellazo.host.EngineState;
import com.ellazo.host.Session;
import com.ellazo.manager.PortSipService;
import com.openvox.voxcon.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import settings.SettingsStore;

@RunWith(RobolectricTestRunner.class)
public class PortActivityCodecsTest {
    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Session.register(app, "1001");
    }

    @After
    public void logOut() {
        Session.reset(app);
    }

    static ListView audio(PortActivityCodecs screen) {
        return screen.findViewById(R.id.activity_main_fragment_setting_codec_audio);
    }

    /**
     * Reads child views rather than the adapter, so it lists only the rows that are laid out on
     * screen.
     */
    static String labels(ListView list) {
        StringBuilder labels = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            labels.append(((TextView) list.getChildAt(i).findViewById(R.id.activity_main_fragment_setting_codec_itemname))
                    .getText()).append(' ');
        }
        return labels.toString().trim();
    }

    /**
     * The row is an index into the laid-out children; for example, 4 is GSM in the default order.
     */
    static ToggleButton toggle(ListView list, int row) {
        return list.getChildAt(row).findViewById(R.id.activity_main_fragment_setting_codec_itemtoggle);
    }

    @Test
    public void aCodecSwitchedOnAndMovedUpKeepsBothInTheStore() {
        PortActivityCodecs screen = Robolectric.buildActivity(PortActivityCodecs.class).setup().get();
        ListView list = audio(screen);
        assertEquals("OPUS G722 PCMU PCMA GSM G729", labels(list));
        // Switching GSM on writes its entry with the flag true; before any move its numbers read 4
        // 4.
        toggle(list, 4).performClick();
        assertTrue(SettingsStore.getStringSet(app, "jfhgjghj").contains("GSM true 4 4 false"));

        shadowOf(screen).clickMenuItem(R.id.menu_codec_edit);
        // The edit item's change to the rows is posted, so the main looper is drained before the
        // handle is expected to be visible.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View handle = list.getChildAt(4).findViewById(R.id.activity_main_fragment_setting_codec_itemmover);
        assertEquals(View.VISIBLE, handle.getVisibility());
        int[] from = new int[2];
        handle.getLocationOnScreen(from);
        int[] to = new int[2];
        list.getChildAt(3).getLocationOnScreen(to);
        // Dragging GSM's handle from row 4 onto row 3 swaps GSM with PCMA.
        PortActivityCallRulesTest.touch(screen, MotionEvent.ACTION_DOWN, from[0] + 2, from[1] + 2);
        PortActivityCallRulesTest.touch(screen, MotionEvent.ACTION_MOVE, from[0] + 2, to[1] + 2);
        PortActivityCallRulesTest.touch(screen, MotionEvent.ACTION_UP, from[0] + 2, to[1] + 2);

        Set<String> stored = SettingsStore.getStringSet(app, "jfhgjghj");
        // Only the fourth field changes, GSM's from 4 to 3 and PCMA's to 4, and a fresh screen
        // lists the codecs in that order.
        assertTrue(stored.contains("GSM true 4 3 false"));
        assertTrue(stored.contains("PCMA true 3 4 false"));
        screen = Robolectric.buildActivity(PortActivityCodecs.class).setup().get();
        assertEquals("OPUS G722 PCMU GSM PCMA G729", labels(audio(screen)));
    }

    @Test
    public void aTurnedScreenShowsOneListWithItsEditItem() {
        // The screen is recreated as on rotation; its container must still hold one fragment, and
        // the edit item must still act on that fragment.
        PortActivityCodecs screen = Robolectric.buildActivity(PortActivityCodecs.class).setup().recreate().get();
        assertEquals(1, ((android.view.ViewGroup) screen.findViewById(R.id.conten_fragment)).getChildCount());

        shadowOf(screen).clickMenuItem(R.id.menu_codec_edit);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, audio(screen).getChildAt(0).findViewById(R.id.activity_main_fragment_setting_codec_itemmover).getVisibility());
    }

    @Test
    public void aLockedCodecCannotBeSwitched() {
        ListView list = audio(Robolectric.buildActivity(PortActivityCodecs.class).setup().get());
        // Row 5 is G729 in the default order, and its toggle is disabled and off.
        ToggleButton locked = toggle(list, 5);

        assertFalse(locked.isEnabled());
        assertFalse(locked.isChecked());
    }

    @Test
    public void aLoginGivesTheEngineTheStoredCodecOrderAndMediaOptions() throws Exception {
        // The engine's list [PCMA, OPUS] follows the fourth field (PCMA 0, OPUS 1) and leaves out
        // G722, which is switched off, and G729, whose last field is true.
        SettingsStore.putStringSet(app, "jfhgjghj", new HashSet<>(Arrays.asList("PCMA true 3 0 false",
                "OPUS true 0 1 false", "G722 false 1 2 false", "G729 true 5 3 true")));
        AppGlobals.SettingsStore.putBoolean(app, "nvweqiw", false);
        AppGlobals.SettingsStore.putInt(app, "eurowquroqw", 2);
        Session.reset(app); // and log the account of setUp in again
        // Runs the register action so that the login path hands the stored settings to the engine.
        Session.runService(app, PortSipService.ACTION_REGIEST);

        assertEquals("[PCMA, OPUS]", EngineState.kept("audioCodecs").toString()); // G729 stays locked
        assertEquals("[H264, VP8]", EngineState.kept("videoCodecs").toString());
        assertEquals(false, EngineState.kept("echoCancellation"));
        assertEquals(640, EngineState.kept("videoWidth"));
        assertEquals(10000, EngineState.kept("rtpPort"));
    }
}
