/*
 * Robolectric tests of the dial pad tab of PortActivityMain, from key presses through the in-call
 * screen to the call's history record. logIn registers account "1001" and keeps the SipAccount, so
 * tests can change its voicemail and look up its latest record. logOut resets the session.
 * openMain, typed, dial and tap are static so other test classes can reuse them, while press,
 * idle, text and callScreen come from IncallJobsTest. PortSipEngine's remoteAnswer answers a
 * placed call from the far side, so the connected state of the call screen can be checked.
 */
package com.ellazo.ui;

import static com.ellazo.ui.IncallJobsTest.callScreen;
import static com.ellazo.ui.IncallJobsTest.idle;
import static com.ellazo.ui.IncallJobsTest.press;
import static com.ellazo.ui.IncallJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.ellazo.host.Session;
import com.ellazo.manager.AccountManager;
import com.ellazo.manager.CallManager;
import com.ellazo.manager.CallRecord;
import com.ellazo.manager.CallSession;
import com.openvox.voxcon.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import app.contact2.PortSipEngine;
import app.contact2.SipAccount;
import app.util2.CallMediaType;

/**
 * The dial pad tab's jobs, from the keys to the call screen and the call's history row.
 */
@RunWith(RobolectricTestRunner.class)
public class DialpadJobsTest {
    Application app;
    SipAccount account;

    @Before
    public void logIn() {
        app = RuntimeEnvironment.getApplication();
        account = Session.register(app, "1001");
    }

    @After
    public void logOut() {
        Session.reset(app);
        // the process's fragment map, as a new process has it
        EllaZoBaseActivity.getFragmentMap().clear();
    }

    static PortActivityMain openMain(Intent intent) {
        // A null intent opens the screen plainly; a call request intent opens it with a number to
        // fill in.
        PortActivityMain main = Robolectric.buildActivity(PortActivityMain.class, intent).setup().get();
        idle(1500);
        return main;
    }

    /**
     * This reads the number field of whatever activity is passed, so it works for any screen that
     * holds the dial pad.
     */
    static String typed(Activity activity) {
        return ((TextView) activity.findViewById(R.id.dialpad_phonenumber)).getText().toString();
    }

    /** Types the number on the dial pad and presses the key (audio or video call). */
    static PortIncallActivity dial(Application app, PortActivityMain main, String number, int callKey) {
        for (char c : number.toCharArray()) {
            // Key ids are built from each character's name, so digits work directly; '*' or '#'
            // would find no id, because those keys are named star and sharp.
            press(main, main.getResources().getIdentifier("activity_main_fragment_dial_" + c, "id", main.getPackageName()));
        }
        press(main, callKey);
        // callScreen returns the in-call screen that the call key opened.
        return callScreen(app);
    }

    @Test
    public void keysTypeLongPressOnZeroGivesPlusDeleteAndClear() {
        PortActivityMain main = openMain(null);
        // A long press on 0 types '+', before the other keys add 4, 9, '*' and '#'.
        main.findViewById(R.id.activity_main_fragment_dial_0).performLongClick();
        press(main, R.id.activity_main_fragment_dial_4, R.id.activity_main_fragment_dial_9,
                R.id.activity_main_fragment_dial_star, R.id.activity_main_fragment_dial_sharp);
        assertEquals("+49*#", typed(main));

        press(main, R.id.dialpad_deletenumber);
        assertEquals("+49*", typed(main));
        // A long press on delete clears the whole number, where a press removes only the last
        // character.
        main.findViewById(R.id.dialpad_deletenumber).performLongClick();
        assertEquals("", typed(main));
    }

    /** A finger's tap on the middle of the view, taken by whatever the screen shows there. */
    static void tap(Activity activity, View view) {
        int[] place = new int[2];
        view.getLocationInWindow(place);
        // This is the middle of the view in window coordinates. A view at (20, 300) that is 100
        // wide and 80 high is tapped at (70, 340).
        float x = place[0] + view.getWidth() / 2f;
        float y = place[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // The events go to the decor view, so whichever view is on top at that point receives
        // them, not necessarily the intended key.
        View screen = activity.getWindow().getDecorView();
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event follows the down by 50 ms, at the same point, so the pair counts as a tap.
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(100);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void onAPhoneScreenEveryKeyShowsAboveTheCallBarAndTakesItsTap() {
        PortActivityMain main = openMain(null);
        for (String key : new String[] {"1", "2", "3", "4", "5", "6", "7", "8", "9", "star", "0", "sharp"}) {
            tap(main, main.findViewById(main.getResources().getIdentifier("activity_main_fragment_dial_" + key, "id", main.getPackageName())));
        }
        // Every key appears once and in order, so no tap landed on anything but its own key.
        assertEquals("123456789*0#", typed(main));
    }

    @Test
    public void anAudioCallShowsNumberStateAndTimerAndHangUpLeavesItInHistory() {
        PortIncallActivity screen = dial(app, openMain(null), "102", R.id.activity_main_fragment_dial_audio_ll);
        assertEquals("102", text(screen, R.id.fragment_dialing_number));
        assertEquals(app.getString(R.string.tring), text(screen, R.id.fragment_dialing_stage));
        CallSession call = CallManager.getInstance().findFirstSession();
        assertEquals(CallSession.CallState.REMOTE_RINGING, call.getState());

        PortSipEngine.getInstance().remoteAnswer(call.getSessionId());
        idle(300);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.fragment_dialing_time).getVisibility());
        // The timer must read under ten seconds, such as "0:03", because the call was answered
        // moments earlier.
        assertTrue(text(screen, R.id.fragment_dialing_time).matches("0:0\\d"));
        assertTrue(screen.findViewById(R.id.fragment_dialing_min).isEnabled());

        press(screen, R.id.fragment_incall_hanup);
        idle(0);
        assertTrue(screen.isFinishing());
        assertEquals(0, CallManager.getInstance().getSessionCount());
        CallRecord record = CallManager.findLatestCallRecord(app, account.getUri());
        // The record keeps the dialed number together with the server's host, and marks the call
        // as outgoing and connected.
        assertEquals("102@127.0.0.1", record.getRemoteUri());
        assertTrue(record.isCallout());
        assertTrue(record.isConnected());
    }

    @Test
    public void aVideoCallIsPlacedWithVideo() {
        PortIncallActivity screen = dial(app, openMain(null), "103", R.id.activity_main_fragment_dial_video);
        CallSession call = CallManager.getInstance().findFirstSession();
        // The video key places a call whose video is already active before it is answered.
        assertTrue(call.isVideoActive());
        PortSipEngine.getInstance().remoteAnswer(call.getSessionId());
        idle(300);

        assertEquals(View.VISIBLE, screen.findViewById(R.id.fragment_dialing_local).getVisibility());
        assertEquals(CallMediaType.Video, call.getCallRecord().getMediaType());
    }

    @Test
    public void anEmptyNumberRecallsTheLastCallAndWithoutOneDialsNothing() {
        PortActivityMain main = openMain(null);
        // With no number typed and no earlier call, the call key must start nothing and show no
        // toast.
        press(main, R.id.activity_main_fragment_dial_audio_ll);
        assertEquals("", typed(main));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(ShadowToast.getLatestToast());

        idle(1500);
        PortIncallActivity screen = dial(app, main, "104", R.id.activity_main_fragment_dial_audio_ll);
        press(screen, R.id.fragment_dialing_hanup);
        idle(1500);
        // After a call, pressing call on an empty field first fills in the last number; only the
        // second press dials it.
        press(main, R.id.activity_main_fragment_dial_audio_ll);
        assertEquals("104", typed(main));
        idle(1500);
        press(main, R.id.activity_main_fragment_dial_audio_ll);
        callScreen(app);
        assertEquals("104@127.0.0.1", CallManager.getInstance().findFirstSession().getRemoteParty());
    }

    @Test
    public void theVoicemailKeyCallsTheBoxOrSaysItIsUnset() {
        PortActivityMain main = openMain(null);
        press(main, R.id.activity_main_fragment_dial_vm_ll);
        // Without a voicemail number, the key only shows the empty-voicemail toast.
        assertEquals(app.getString(R.string.empty_voicemail_tips), ShadowToast.getTextOfLatestToast());

        account.setVoiceMail("8000");
        // The voicemail change is saved through AccountManager before the next press, so that
        // press reads the updated account.
        AccountManager.updateAccount(app, account, false);
        idle(1500);
        press(main, R.id.activity_main_fragment_dial_vm_ll);
        callScreen(app);
        assertEquals("8000@127.0.0.1", CallManager.getInstance().findFirstSession().getRemoteParty());
    }


    @Test
    public void aCallRequestHandedToTheMainScreenFillsTheNumber() {
        Intent request = new Intent(app, PortActivityMain.class).setAction("com.openvox.app.action.CALL")
                .setData(Uri.parse("tel:%2B4930123"));
        assertEquals("+4930123", typed(openMain(request)));
    }

    @Test
    public void aCallRequestWithAPlainPlusKeepsIt() {
        Intent request = new Intent(app, PortActivityMain.class).setAction("com.openvox.app.action.CALL")
                .setData(Uri.parse("tel:+4930123"));
        assertEquals("+4930123", typed(openMain(request)));
    }

    @Test
    public void theToolbarCarriesItsMenuOnce() {
        // Exactly two items show that the menu was not inflated a second time onto the same
        // toolbar.
        assertEquals(2, ((Toolbar) openMain(null).findViewById(R.id.activity_main_content).findViewById(R.id.toolBar)).getMenu().size());
    }

    @Test
    public void whileLoggingInTheCallKeysAskToLogInFirst() {
        PortActivityMain main = openMain(null);
        // Setting the login state to 2 puts the account in the state this test treats as logging
        // in.
        AccountManager.getInstance().setLoginState(2, null);
        press(main, R.id.activity_main_fragment_dial_1, R.id.activity_main_fragment_dial_audio_ll);

        assertEquals(app.getString(R.string.please_login_tips), ShadowToast.getTextOfLatestToast());
        // No session may start, and the main screen stays open behind the log-in toast.
        assertEquals(0, CallManager.getInstance().getSessionCount());
        assertFalse(main.isFinishing());
    }
}
