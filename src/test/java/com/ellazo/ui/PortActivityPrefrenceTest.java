/*
 * Checks the advanced preferences screen while account 1001 is registered. Switches, a gain seek
 * bar and the RTP port field write through to SettingsStore under fixed keys. The tests also cover
 * the DTMF method picker, the ringtone picker, the picker result after the screen is recreated,
 * and the screen's behaviour when external storage is unmounted. Row views are found by name: ROW
 * plus a suffix is resolved to a resource id at run time.
 */
package com.ellazo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ellazo.host.Session;
import com.openvox.voxcon.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import settings.SettingsStore;

@RunWith(RobolectricTestRunner.class)
public class PortActivityPrefrenceTest {
    /**
     * Common prefix of the row view ids; id() appends a suffix such as "rtp", so renaming a row in
     * the layout breaks the lookup.
     */
    static final String ROW = "activity_main_fragment_setting_advance_";
    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every test runs with a registered account, and logOut resets the session so no state
        // carries over.
        Session.register(app, "1001");
    }

    @After
    public void logOut() {
        Session.reset(app);
    }

    static PortActivityPrefrence open() {
        return Robolectric.buildActivity(PortActivityPrefrence.class).setup().get();
    }

    /**
     * getIdentifier returns 0 for an unknown name, so a misspelled suffix shows up as a null view
     * and a NullPointerException in the test.
     */
    int id(String name) {
        return app.getResources().getIdentifier(ROW + name, "id", app.getPackageName());
    }

    @Test
    public void switchesGainsAndTheRtpPortAreStored() {
        PortActivityPrefrence screen = open();
        ((ToggleButton) screen.findViewById(id("aec_switch"))).performClick();
        ((ToggleButton) screen.findViewById(id("earlymedia_switch"))).performClick();
        ((ToggleButton) screen.findViewById(id("prack_switch"))).performClick();
        ((SeekBar) screen.findViewById(id("audio_fgc_seekin"))).setProgress(150);
        // Focus is requested, then the text is set, then focus is cleared, as a user leaving the
        // field would; the stored port is only checked after focus is lost.
        EditText rtp = screen.findViewById(id("rtp"));
        rtp.requestFocus();
        rtp.setText("20000");
        rtp.clearFocus();

        assertFalse(SettingsStore.getBoolean(app, "nvweqiw", true));
        assertTrue(SettingsStore.getBoolean(app, "treytry", false));
        assertFalse(SettingsStore.getBoolean(app, "dsfhfa", true)); // PRACK turned early media off
        assertFalse(((ToggleButton) screen.findViewById(id("earlymedia_switch"))).isChecked());
        // A progress of 150 is stored as 150 and also shown as "150%" in the gain tip.
        assertEquals(150, SettingsStore.getInt(app, "4reifdjk8", 0));
        assertEquals("150%", ((TextView) screen.findViewById(R.id.fgc_in_tips)).getText().toString());
        assertEquals(20000, SettingsStore.getInt(app, "foidsafoja", 0));
    }

    @Test
    public void aPickedDtmfMethodAndRingtoneAreStoredAndShown() {
        PortActivityPrefrence screen = open();
        screen.findViewById(id("dtmf_type")).performClick();
        Intent started = shadowOf(screen).getNextStartedActivity();
        Activity picker = Robolectric.buildActivity(PortActivityPrefrenceSelector.class, started).setup().get();
        ListView choices = picker.findViewById(R.id.selector_listview);
        // With nothing stored yet, the first choice (index 0) is the checked one.
        assertEquals(0, choices.getCheckedItemPosition());
        // Passes a real row view for position 1, because the selector's click handler may read
        // from the clicked view.
        choices.performItemClick(choices.getAdapter().getView(1, null, choices), 1, 1);
        // The selector finishes itself once a choice is made, so no separate confirmation is
        // needed.
        assertTrue(picker.isFinishing());
        shadowOf(screen).receiveResult(started, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        // Choice 1 is stored as the integer 1 and shown as "SIP INFO".
        assertEquals(1, SettingsStore.getInt(app, "h5h4h", 0));
        assertEquals("SIP INFO", ((TextView) screen.findViewById(id("dtmf_value"))).getText().toString());

        screen.findViewById(id("callring")).performClick();
        started = shadowOf(screen).getNextStartedActivity();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, started.getAction());
        // Builds the result the system ringtone picker would return, carrying the picked URI.
        Intent picked = new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI,
                Uri.parse("file:///sdcard/Ringtones/bell.ogg"));
        shadowOf(screen).receiveResult(started, Activity.RESULT_OK, picked);

        assertEquals("file:///sdcard/Ringtones/bell.ogg", SettingsStore.getString(app, "retewt", ""));
        assertEquals("bell.ogg", ((TextView) screen.findViewById(id("callring_value"))).getText().toString());
    }

    @Test
    public void aScreenMadeAgainHandsAResultToItsOneSettingsPage() {
        // recreate() destroys the activity and builds it again; the screen must then hold exactly
        // one settings page, not a restored one plus a new one.
        PortActivityPrefrence screen = Robolectric.buildActivity(PortActivityPrefrence.class).setup().recreate().get();
        screen.findViewById(id("dtmf_type")).performClick();
        Intent started = shadowOf(screen).getNextStartedActivity();
        // Skips the selector and delivers its result directly, carrying choice 1 under the extra
        // "SELECT_ID".
        shadowOf(screen).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("SELECT_ID", 1));

        assertEquals(1, ((ViewGroup) screen.findViewById(R.id.conten_fragment)).getChildCount());
        assertEquals("SIP INFO", ((TextView) screen.findViewById(id("dtmf_value"))).getText().toString());
    }

    @Test
    public void withoutStorageTheRecordingsLabelIsEmptiedNotTheMessageRingtone() {
        // Unmounted storage must not clear labels that do not depend on it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // A message ringtone is stored before the screen opens, so its label must come from the
        // store.
        SettingsStore.putString(app, "gfdsg", "file:///sdcard/Notifications/ping.ogg");
        PortActivityPrefrence screen = open();

        assertEquals("ping.ogg", ((TextView) screen.findViewById(id("imring_value"))).getText().toString());
        // Only the recordings folder label depends on storage, so it is the only one left empty.
        assertEquals("", ((TextView) screen.findViewById(id("recdirectory_value"))).getText().toString());
    }

    @Test
    public void recordingWithoutStorageAsksForItAndStaysOff() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        PortActivityPrefrence screen = open();
        ToggleButton record = screen.findViewById(id("autorec_switch"));
        // Turning recording on without storage must not take effect.
        record.performClick();

        assertFalse(record.isChecked());
        assertFalse(SettingsStore.getBoolean(app, "ytryrey", true));
        Intent asked = shadowOf(screen).getNextStartedActivity();
        // The permission request is an activity start with this action, carrying the asked
        // permissions as a string array extra.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", asked.getAction());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                asked.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")[0]);
    }
}
