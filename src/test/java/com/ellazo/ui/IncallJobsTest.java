/*
 * Robolectric tests of PortIncallActivity covering incoming calls, answering and the controls of a
 * call in progress: mute, hold, audio devices, DTMF, recording, camera, transfer, conference, two
 * lines, statistics and minimising. Calls arrive through PortSipEngine.receiveCall or are placed
 * from the main screen's dial pad; callScreen then builds the activity from the intent the app
 * started, as Android would. Each test reads results from the CallSession the incall fragment
 * shows, through call(screen), and from what the engine recorded, through EngineState and heard.
 * Time moves only through idle, so posted work and delays run when a test calls it. logOut resets
 * the session and several singletons so state does not carry into the next test.
 */
package com.ellazo.ui;

import static com.ellazo.ui.DialpadJobsTest.dial;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.ellazo.database.PortDatabase;
import com.ellazo.host.Contacts;
import com.ellazo.host.EngineState;
import com.ellazo.host.Session;
import com.ellazo.manager.CallManager;
import com.ellazo.manager.CallRecord;
import com.ellazo.manager.CallSession;
import com.ellazo.manager.SipCallManager;
import com.ellazo.view.OverlayManager;
import com.openvox.voxcon.R;
import com.portsip.PortSipEnumDefine.AudioDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.List;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import app.contact.ContactExtension;
import app.contact.ContactExtensionGuard;
import app.contact2.ContactType;
import app.contact2.PortSipEngine;
import app.contact2.SipAccount;
import common.PreferenceStore;

/**
 * The call screen's jobs: incoming calls, and the controls of a call in progress.
 */
@RunWith(RobolectricTestRunner.class)
public class IncallJobsTest {
    Application app;
    SipAccount account;
    ActivityController<PortActivityMain> main;
    /** The incoming-call notification, as it was before the call screen opened. */
    Notification ringing;

    @Before
    public void logIn() {
        app = RuntimeEnvironment.getApplication();
        account = Session.register(app, "1001");
        // Recording needs mounted external storage; withoutStorageRecordingAsksForIt removes it
        // after a call is up.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        main = Robolectric.buildActivity(PortActivityMain.class).setup();
        // Lets the main screen's posted startup work run before a test dials.
        idle(1500);
    }

    @After
    public void logOut() {
        Session.reset(app);
        // Undoes the headset that the speaker test plugs in, since the engine instance outlives
        // the test.
        PortSipEngine.getInstance().plugAudioDevice(AudioDevice.WIRED_HEADSET, false);
        // The fragment map is static, so it is cleared or fragments from this test would remain.
        EllaZoBaseActivity.getFragmentMap().clear();
        // Hides the overlay that the minimise test leaves shown.
        OverlayManager.getInstance().hide();
    }

    /** Lets delayed work run; the dial keys also refuse a second call within a second. */
    static void idle(long millis) {
        // Advances the looper clock by the given time and runs every task that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void press(Activity activity, int... ids) {
        for (int id : ids) {
            // Clicks happen in the order given, which is how dial keys enter a number.
            activity.findViewById(id).performClick();
        }
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Opens the call screen the app asked for, as Android would. */
    static PortIncallActivity callScreen(Application app) {
        // Takes the started intent off the queue, so a second call of callScreen needs a new
        // request.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(PortIncallActivity.class.getName(), intent.getComponent().getClassName());
        // Built from the app's own intent so its action and extras reach the screen.
        PortIncallActivity screen = Robolectric.buildActivity(PortIncallActivity.class, intent).setup().get();
        idle(300);
        return screen;
    }

    /** An audio call to number, placed from the dial pad and answered by the remote side. */
    PortIncallActivity answeredCall(String number) {
        // dial enters the number and presses the audio key, then returns the call screen it opens.
        PortIncallActivity screen = dial(app, main.get(), number, R.id.activity_main_fragment_dial_audio_ll);
        // The engine is told to answer by the session id the screen's call holds.
        PortSipEngine.getInstance().remoteAnswer(call(screen).getSessionId());
        idle(300);
        return screen;
    }

    /** The remote party calls; returns the call screen the app opens. */
    PortIncallActivity incomingCall(String name, String number, boolean video) {
        PortSipEngine.getInstance().receiveCall(name, "sip:" + number + "@127.0.0.1", video);
        idle(300);
        // Read here, under the id the app posts it with, because the test checks it after the call
        // screen is up.
        ringing = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(492375);
        return callScreen(app);
    }

    /** A second call, from the remote side, answered on the screen of the first. */
    CallSession answerSecondCall(PortIncallActivity screen) {
        PortSipEngine.getInstance().receiveCall("Bob", "sip:302@127.0.0.1", false);
        idle(300);
        // The second call asks for a call screen too; that intent is consumed, and the call is
        // answered on the first screen instead.
        assertNotNull(shadowOf(app).getNextStartedActivity());
        press(screen, R.id.fragment_incoming_audiocall);
        idle(300);
        // After the answer the fragment shows the new call, so call returns the second session.
        return call(screen);
    }

    static CallSession call(PortIncallActivity screen) {
        // currentCall is whichever call the fragment shows, and it changes when lines switch or a
        // call ends.
        return ((ActivityIncallFragment) screen.getFragmentManager().findFragmentById(R.id.incall_fragment)).currentCall;
    }

    static void action(Activity screen, int actionId) {
        // Each action item holds an image and a title; the click goes to the image, then posted
        // work runs.
        screen.findViewById(actionId).findViewById(R.id.viewpager_item_image).performClick();
        idle(300);
    }

    static String actionTitle(Activity screen, int actionId) {
        return ((TextView) screen.findViewById(actionId).findViewById(R.id.viewpager_item_title)).getText().toString();
    }

    static String heard(CallSession call) {
        // The digits the remote side received, joined into one string, such as "5#".
        return PortSipEngine.getInstance().remoteTonesHeard(call.getSessionId());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void anIncomingCallShowsTheIncomingScreenAndItsNotification() {
        PortIncallActivity screen = incomingCall("Ann", "301", false);

        assertEquals(Notification.CATEGORY_CALL, ringing.category);
        assertEquals("Ann", text(screen, R.id.fragment_dialing_name));
        // Under xhdpi the dimension is scaled, and the 1 px tolerance allows for rounding in the
        // text size.
        assertEquals(app.getResources().getDimension(R.dimen.fragment_dailing_useravatar_textsize),
                ((TextView) screen.findViewById(R.id.user_avatar_text)).getTextSize(), 1);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.fragment_incoming_audiocall).getVisibility());
        // An audio-only call offers no video answer.
        assertEquals(View.GONE, screen.findViewById(R.id.fragment_incoming_videocall).getVisibility());
        assertEquals(CallSession.CallState.INCOMING, call(screen).getState());
    }

    @Test
    public void theNotificationsAnswerButtonAnswersOnTheCallScreen() {
        PortSipEngine.getInstance().receiveCall("Ann", "sip:301@127.0.0.1", false);
        idle(300);
        CallSession call = CallManager.getInstance().findIncomingSession();
        // the intent of the notification's answer button
        Intent answer = new Intent(app, PortIncallActivity.class).setAction("com.openvox.app.action.ACCEPT")
                .putExtra("video", false).putExtra("CALLID", call.getCallId());
        // Creating the screen with that intent answers the call with no click, and the ringing
        // notification is cancelled.
        Robolectric.buildActivity(PortIncallActivity.class, answer).setup();

        assertEquals(CallSession.CallState.INCALL, call.getState());
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(492375));
    }

    @Test
    public void answeringAsAudioConnectsTheCallWithoutVideo() {
        PortIncallActivity screen = incomingCall("Ann", "301", true);
        press(screen, R.id.fragment_incoming_audiocall);
        idle(300);

        assertEquals(CallSession.CallState.INCALL, call(screen).getState());
        // Answering a video offer with the audio button leaves video off.
        assertFalse(call(screen).isVideoActive());
        assertNotNull(screen.findViewById(R.id.fragment_incall_hanup));
    }

    @Test
    public void answeringWithVideoShowsTheCameraActions() {
        PortIncallActivity screen = incomingCall("Ann", "301", true);
        press(screen, R.id.fragment_incoming_videocall);
        idle(300);

        assertEquals(CallSession.CallState.INCALL, call(screen).getState());
        assertTrue(call(screen).isVideoActive());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.fragment_dialing_local).getVisibility());
        assertNotNull(screen.findViewById(R.id.action_switchcamera));
    }

    @Test
    public void aVideoCallKeepsTheScreenOnAfterAPause() {
        PortSipEngine.getInstance().receiveCall("Ann", "sip:301@127.0.0.1", true);
        idle(300);
        ActivityController<PortIncallActivity> screen = Robolectric.buildActivity(PortIncallActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        press(screen.get(), R.id.fragment_incoming_videocall);
        // The wake lock taken for the video call stays held after the screen is paused and
        // resumed.
        screen.pause().resume();

        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void aRemoteScreenShareShowsOnTheShareViewATapSwapsTheViewsAndItEndsWithTheShare() throws Exception {
        PortIncallActivity screen = incomingCall("Ann", "301", true);
        press(screen, R.id.fragment_incoming_videocall);
        idle(300);
        long id = call(screen).getSessionId();
        View share = screen.findViewById(R.id.share_render);
        View remote = screen.findViewById(R.id.remote_render);
        // While the remote side shares its screen, the engine is given the remote view for the
        // share and the share view for the remote video.
        PortSipEngine.getInstance().remoteScreenShare(id, true);
        idle(300);
        assertEquals(View.VISIBLE, share.getVisibility());
        assertEquals(remote, EngineState.window(id, "screenWindow"));
        assertEquals(share, EngineState.window(id, "remoteWindow"));

        // A tap on the share view swaps which view the engine draws each stream into.
        share.performClick();
        assertEquals(share, EngineState.window(id, "screenWindow"));
        assertEquals(remote, EngineState.window(id, "remoteWindow"));

        PortSipEngine.getInstance().remoteScreenShare(id, false);
        idle(300);
        assertEquals(View.GONE, share.getVisibility());
        // When the share ends, the share view hides and the engine no longer has a screen window.
        assertNull(EngineState.window(id, "screenWindow"));
    }

    @Test
    public void rejectingEndsTheCallAndLeavesAMissedRow() {
        PortIncallActivity screen = incomingCall("Ann", "301", false);
        press(screen, R.id.fragment_incoming_hanup);
        // idle(0) runs only the tasks due now, which is enough to finish the screen.
        idle(0);

        assertTrue(screen.isFinishing());
        assertEquals(0, CallManager.getInstance().getSessionCount());
        CallRecord record = CallManager.findLatestCallRecord(app, account.getUri());
        // The record keeps the remote URI without its sip: prefix, marked as incoming and never
        // connected.
        assertEquals("301@127.0.0.1", record.getRemoteUri());
        assertFalse(record.isCallout());
        assertFalse(record.isConnected());
    }

    @Test
    public void muteAndHoldFollowTheirButtons() {
        PortIncallActivity screen = answeredCall("201");
        press(screen, R.id.fragment_incall_mute);
        assertTrue(call(screen).isMuted());

        action(screen, R.id.action_hold);
        assertTrue(call(screen).isHeld());
        // The hold action's title shows what the next press will do.
        assertEquals(app.getString(R.string.resume_call), actionTitle(screen, R.id.action_hold));
        action(screen, R.id.action_hold);
        assertFalse(call(screen).isHeld());
        assertEquals(app.getString(R.string.hold_call), actionTitle(screen, R.id.action_hold));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theSpeakerTogglesTwoDevicesAndWithAHeadsetPluggedInOffersTheChooser() throws Exception {
        PortIncallActivity screen = answeredCall("201");
        ImageButton speaker = screen.findViewById(R.id.fragment_incall_speaker);
        View word = ((ViewGroup) speaker.getParent()).getChildAt(1);
        // The speaker icon's content must end above the label beneath it.
        assertTrue(speaker.getHeight() - speaker.getPaddingBottom() <= word.getTop());
        // With no headset there are two devices, so a press switches straight to the speakerphone.
        speaker.performClick();
        idle(0);
        assertEquals(AudioDevice.SPEAKER_PHONE, CallManager.getInstance().getCurrentAudioDevice());
        assertEquals(R.drawable.call_speaker_ico, shadowOf(speaker.getDrawable()).getCreatedFromResId());

        // With a wired headset there are three devices, so the press opens a popup to choose one,
        // and child 2 is the headset.
        PortSipEngine.getInstance().plugAudioDevice(AudioDevice.WIRED_HEADSET, true);
        idle(0);
        speaker.performClick();
        ViewGroup devices = (ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView();
        assertEquals(3, devices.getChildCount());
        devices.getChildAt(2).performClick();
        idle(0);
        // The choice reaches both the engine and CallManager.
        assertEquals(AudioDevice.WIRED_HEADSET, EngineState.kept("currentAudioDevice"));
        assertEquals(AudioDevice.WIRED_HEADSET, CallManager.getInstance().getCurrentAudioDevice());
    }

    @Test
    public void dtmfKeysReachTheRemotePartyAndShow() {
        PortIncallActivity screen = answeredCall("201");
        action(screen, R.id.action_digits);
        press(screen, R.id.dtmf_number5, R.id.dtmf_numbersharp);

        assertEquals("5#", text(screen, R.id.fragment_dialing_digits_message));
        // Each key is both shown on the screen and sent to the remote side.
        assertEquals("5#", heard(call(screen)));
        press(screen, R.id.fragment_dialing_digits_back);
        // Back on the keypad returns to the normal bottom bar.
        assertNotNull(screen.findViewById(R.id.fragment_incall_bottombar));
    }

    @Test
    public void theDoorOfAGuardContactOpensWithItsStoredPassword() {
        // A GUARD extension with door password 1234 is stored for local contact 7 before the
        // number is picked.
        ContactExtensionGuard guard = new ContactExtensionGuard();
        guard.setContactId(7);
        guard.setContactType(ContactType.CONTACT_TYPE_LOCAL);
        guard.setExtensionSubId(1);
        guard.setExtensionType(ContactExtension.ExtensionType.GUARD);
        guard.setDoorPwd("1234");
        app.getContentResolver().insert(PortDatabase.CextensionColumns.contentUri, guard.toContentValues());
        Activity dialpad = main.get();
        press(dialpad, R.id.dialpad_selectnumber);
        Intent picked = new Intent().putExtra("number", "203").putExtra("contactid", 7)
                .putExtra("contacttype", ContactType.CONTACT_TYPE_LOCAL.ordinal());
        // Simulates the number picker returning 203 with contact 7, so the call is linked to that
        // contact.
        shadowOf(dialpad).receiveResult(shadowOf(dialpad).getNextStartedActivityForResult().intent, Activity.RESULT_OK, picked);
        press(dialpad, R.id.activity_main_fragment_dial_audio_ll);
        PortIncallActivity screen = callScreen(app);

        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_extension).getVisibility());
        press(screen, R.id.action_opendoor);
        // The open-door action sends the stored password as tones.
        assertEquals("1234", heard(call(screen)));
    }

    @Test
    public void aRecordedCallIsAFileTheRecordingsListShowsWithItsLengthAndPlays() throws Exception {
        PortIncallActivity screen = answeredCall("201");
        action(screen, R.id.action_record);
        assertTrue(call(screen).isRecording());
        assertEquals(app.getString(R.string.stop_record), actionTitle(screen, R.id.action_record));
        // Recording lasts two seconds of looper time, which the length check below depends on.
        idle(2000);
        action(screen, R.id.action_record);
        assertFalse(call(screen).isRecording());

        Activity settings = Robolectric.buildActivity(PortActivityPrefrence.class).setup().get();
        press(settings, R.id.activity_main_fragment_setting_advance_recdirectory);
        Intent list = shadowOf(settings).getNextStartedActivity();
        // The settings screen passes the recording paths under the extra key sdfaf; the first path
        // is the file just made.
        File file = new File(((List<String>) list.getSerializableExtra("sdfaf")).get(0));
        // the media stand-in takes the length from the file's WAVE header
        AudioInputStream wave = AudioSystem.getAudioInputStream(file);
        // Frames times 1000 over the frame rate gives milliseconds; for example, 16000 frames at
        // 8000 Hz gives 2000 ms.
        long millis = wave.getFrameLength() * 1000 / (long) wave.getFormat().getFrameRate();
        wave.close();
        // The media player reports that length for any source, so the list shows what the file
        // holds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo((int) millis, 0));
        PortActivityRecords records = Robolectric.buildActivity(PortActivityRecords.class, list).setup().get();
        ListView rows = records.findViewById(R.id.records_listview);
        shadowOf(rows).populateItems();
        assertEquals("00:00:02", ((TextView) rows.getChildAt(0).findViewById(R.id.recordfile_item_len)).getText().toString());
        shadowOf(rows).performItemClick(0);
        // Tapping a row plays its file in the screen's player.
        assertEquals(DataSource.toDataSource(file.getAbsolutePath()), shadowOf(records.player).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(records.player).getState());
    }

    @Test
    public void withoutStorageRecordingAsksForIt() {
        PortIncallActivity screen = answeredCall("201");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With storage gone, the record action starts nothing and a dialog asks for storage.
        action(screen, R.id.action_record);

        assertFalse(call(screen).isRecording());
        assertNotNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void answeringRecordsWhenAutoRecordIsOn() {
        // With the preference under key ytryrey set to true, answering starts recording by itself.
        PreferenceStore.getInstance().putBoolean(app, "ytryrey", true);
        PortIncallActivity screen = incomingCall("Ann", "301", false);
        press(screen, R.id.fragment_incoming_audiocall);

        assertTrue(call(screen).isRecording());
    }

    @Test
    public void audioVideoSwitchCameraSwitchAndCameraOff() {
        PortIncallActivity screen = answeredCall("201");
        // Adding video to an audio call keeps the audio active.
        action(screen, R.id.action_audiovideo);
        CallSession call = call(screen);
        assertTrue(call.isAudioActive() && call.isVideoActive());

        boolean front = SipCallManager.getInstance().isFrontCamera();
        action(screen, R.id.action_switchcamera);
        // Switching the camera flips the front-camera flag whichever way it started.
        assertEquals(!front, SipCallManager.getInstance().isFrontCamera());
        action(screen, R.id.action_closecamera);
        assertFalse(call.isLocalVideoOn());
        // Turning the camera off stops local video, and the action then offers to open it.
        assertEquals(app.getString(R.string.open_camera), actionTitle(screen, R.id.action_closecamera));

        action(screen, R.id.action_audiovideo);
        assertFalse(call.isVideoActive());
        // A second press drops video again, and the switch-camera action leaves the screen.
        assertNull(screen.findViewById(R.id.action_switchcamera));
    }

    /** Opens the transfer dialog, types the target and presses its transfer button. */
    static Dialog transfer(Activity screen, String target) {
        action(screen, R.id.action_transfer);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.et_normal_transfer)).setText(target);
        dialog.findViewById(R.id.transfer_ok).performClick();
        return dialog;
    }

    @Test
    public void blindTransferTakesAValidTargetAndRefusesAnInvalidOne() throws Exception {
        PortIncallActivity screen = answeredCall("201");
        // A target with a space and "!" is refused with a toast, and the dialog stays open.
        transfer(screen, "20 1!");
        assertEquals(app.getString(R.string.please_inputorselect_correct_dest), ShadowToast.getTextOfLatestToast());

        // The count lets the test notice any toast from the valid transfer.
        int toasts = ShadowToast.shownToastCount();
        Dialog dialog = transfer(screen, "1003");
        assertFalse(dialog.isShowing());
        assertEquals(toasts, ShadowToast.shownToastCount());
        // The engine was asked to refer the call to the typed target.
        assertTrue(EngineState.kept("referredTo").toString().contains("1003"));
    }

    @Test
    public void attendedTransferOffersTheOtherCall() throws Exception {
        PortIncallActivity screen = answeredCall("201");
        answerSecondCall(screen);
        action(screen, R.id.action_transfer);
        Dialog dialog = ShadowDialog.getLatestDialog();
        Spinner others = dialog.findViewById(R.id.sp_attend_transfer);
        // The current call is the second one, so the other call, shown as name(number), is the
        // only choice offered.
        assertEquals(1, others.getCount());
        assertEquals("201(201)", others.getItemAtPosition(0));

        ((RadioButton) dialog.findViewById(R.id.rb_attach_transfer)).setChecked(true);
        assertFalse(((RadioButton) dialog.findViewById(R.id.rb_normal_transfer)).isChecked());
        int toasts = ShadowToast.shownToastCount();
        dialog.findViewById(R.id.transfer_ok).performClick();
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertTrue(EngineState.kept("referredTo").toString().contains("201"));
    }

    @Test
    public void aNumberPickedFromContactsBecomesTheTransferTarget() throws Exception {
        // The system contact Alice has two numbers, and the picker chooses the second.
        Contacts.phoneContacts(app);
        Contacts.saveSystem(app, Contacts.contact("Alice", "Smith", "2003", "5550101"));
        PortIncallActivity screen = answeredCall("201");
        answerSecondCall(screen);
        action(screen, R.id.action_transfer);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.transfer_dest_selector).performClick();
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        PortActivityPhoneNumberSelect picker = Robolectric.buildActivity(PortActivityPhoneNumberSelect.class, request.intent).setup().get();
        // The contact queries run in the background, so Contacts.idle is needed after opening and
        // after expanding the group.
        Contacts.idle();
        ExpandableListView list = picker.findViewById(R.id.contacts_listView);
        list.expandGroup(ContactPickersTest.group(list.getExpandableListAdapter(), "Alice Smith"));
        Contacts.idle();
        ContactPickersTest.tap(list, "5550101");
        shadowOf(picker).clickMenuItem(R.id.menu_phone_select_finish);

        // Passes the picker's own result back to the call screen, which fills the target field.
        shadowOf(screen).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("5550101", ((TextView) dialog.findViewById(R.id.et_normal_transfer)).getText().toString());
        int toasts = ShadowToast.shownToastCount();
        dialog.findViewById(R.id.transfer_ok).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertTrue(EngineState.kept("referredTo").toString().contains("5550101"));
    }

    @Test
    public void aCallAddedFromTheCallScreenJoinsAConferenceThatMutesAndEndsBoth() {
        PortIncallActivity firstScreen = answeredCall("201");
        CallSession first = call(firstScreen);
        press(firstScreen, R.id.fragment_dialing_addcall);
        // Add call brings the existing main screen to the front instead of creating a new one.
        assertEquals(PortActivityMain.class.getName(), shadowOf(firstScreen).getNextStartedActivity().getComponent().getClassName());
        // the one main screen comes back to the front, and its dial pad places the second call
        idle(1500);
        PortIncallActivity screen = dial(app, main.get(), "202", R.id.activity_main_fragment_dial_audio_ll);
        CallSession second = CallManager.getInstance().findOtherSession(first);
        PortSipEngine.getInstance().remoteAnswer(second.getSessionId());
        idle(300);
        // With two calls up, the conference action offers to create one.
        assertEquals(app.getString(R.string.create_conference), actionTitle(screen, R.id.action_add_conference));

        action(screen, R.id.action_add_conference);
        assertTrue(SipCallManager.getInstance().isConferenceActive());
        assertEquals(2, CallManager.getInstance().getSessionCount());
        // Joining the conference takes the first call off hold.
        assertFalse(first.isHeld());
        assertEquals(app.getString(R.string.destory_conference), actionTitle(screen, R.id.action_add_conference));
        press(screen, R.id.fragment_incall_mute);
        // With a conference active, mute and hold apply to both calls together.
        assertTrue(first.isMuted() && second.isMuted());
        action(screen, R.id.action_hold);
        assertTrue(first.isHeld() && second.isHeld());
        action(screen, R.id.action_hold);
        // Taking the conference off hold ends neither call.
        assertEquals(2, CallManager.getInstance().getSessionCount());
        assertFalse(first.isHeld() || second.isHeld());

        action(screen, R.id.action_add_conference);
        assertFalse(SipCallManager.getInstance().isConferenceActive());
        // Ending the conference hangs up both calls, and the call screen finishes.
        assertEquals(0, CallManager.getInstance().getSessionCount());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void twoLinesShowBothCallsAndSwitchBetweenThem() {
        PortIncallActivity screen = answeredCall("201");
        CallSession first = call(screen);
        CallSession second = answerSecondCall(screen);
        // Answering the second call puts the first on hold; the first line shows the current
        // caller and the second line the other one.
        assertTrue(first.isHeld());
        assertEquals("Bob", text(screen, R.id.first_line_remote));
        assertEquals("201", text(screen, R.id.second_line_remote));

        // Tapping the other line makes it the current call and puts the previous one on hold.
        press(screen, R.id.second_line);
        idle(300);
        assertEquals(first, call(screen));
        assertFalse(first.isHeld());
        assertTrue(second.isHeld());

        // the call shown ends: the screen moves to the other one
        PortSipEngine.getInstance().remoteHangUp(first.getSessionId());
        idle(300);
        assertEquals(second, call(screen));
        assertEquals("302", text(screen, R.id.fragment_dialing_number));
    }

    @Test
    public void aThirdCallIsRefusedWhileTwoGoOn() {
        answerSecondCall(answeredCall("201"));
        // Waits out the dial keys' one-second refusal before dialing a third time.
        idle(1500);
        press(main.get(), R.id.activity_main_fragment_dial_2, R.id.activity_main_fragment_dial_0,
                R.id.activity_main_fragment_dial_3, R.id.activity_main_fragment_dial_audio_ll);
        // With two calls up, a third is refused with the toomanycalls toast and no new session.
        assertEquals(app.getString(R.string.toomanycalls), ShadowToast.getTextOfLatestToast());
        assertEquals(2, CallManager.getInstance().getSessionCount());
    }

    @Test
    public void networkStatisticsShowAndHide() {
        PortIncallActivity screen = answeredCall("201");
        press(screen, R.id.fragment_dialing_network);
        idle(0);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.fragment_dialing_networkdetail).getVisibility());
        // The statistics start with the audio section; no bytes have been sent yet.
        assertTrue(text(screen, R.id.fragment_dialing_networkdetail).startsWith("Audio:\nsent bytes:0"));

        press(screen, R.id.fragment_dialing_network);
        assertEquals(View.GONE, screen.findViewById(R.id.fragment_dialing_networkdetail).getVisibility());
    }

    @Test
    public void minimisedTheCallGoesOnAndTheOverlayLeadsBack() {
        // Overlay permission is granted, so minimising can show the floating overlay.
        ShadowSettings.setCanDrawOverlays(true);
        PortIncallActivity screen = dial(app, main.get(), "201", R.id.activity_main_fragment_dial_audio_ll);
        // Pausing the main screen leaves the call screen in front, as in a real call.
        main.pause();
        PortSipEngine.getInstance().remoteAnswer(call(screen).getSessionId());
        idle(300);
        press(screen, R.id.fragment_dialing_min);
        // Minimising finishes the call screen but the call goes on.
        assertTrue(screen.isFinishing());

        main.resume();
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
        // The overlay is the window added last.
        View overlay = windows.get(windows.size() - 1);
        assertTrue(OverlayManager.getInstance().isShown());
        // Tapping the overlay opens the call screen again on the same call and hides the overlay.
        overlay.performClick();
        assertEquals(CallSession.CallState.INCALL, call(callScreen(app)).getState());
        assertFalse(OverlayManager.getInstance().isShown());
    }
}
