package com.ellazo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ellazo.host.Session;
import com.ellazo.manager.CallManager;
import com.ellazo.manager.CallRecord;
import com.ellazo.manager.CallType;
import com.ellazo.view.OverlayManager;
import com.openvox.voxcon.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;

import app.contact2.PortSipEngine;
import app.contact2.SipAccount;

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
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        main = Robolectric.buildActivity(PortActivityMain.class).setup();
        idle(1500);
    }

    @After
    public void logOut() {
        Session.reset(app);
        EllaZoBaseActivity.getFragmentMap().clear();
        OverlayManager.getInstance().hide();
    }

    /** Lets delayed work run; the dial keys also refuse a second call within a second. */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void press(Activity activity, int... ids) {
        for (int id : ids) {
            activity.findViewById(id).performClick();
        }
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Opens the call screen the app asked for, as Android would. */
    static PortIncallActivity callScreen(Application app) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(PortIncallActivity.class.getName(), intent.getComponent().getClassName());
        PortIncallActivity screen = Robolectric.buildActivity(PortIncallActivity.class, intent).setup().get();
        idle(300);
        return screen;
    }

    /** The remote party calls; returns the call screen the app opens. */
    PortIncallActivity incomingCall(String name, String number, boolean video) {
        PortSipEngine.getInstance().receiveCall(name, "sip:" + number + "@127.0.0.1", video);
        idle(300);
        ringing = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(492375);
        return callScreen(app);
    }

    static CallType call(PortIncallActivity screen) {
        return ((ActivityIncallFragment) screen.getFragmentManager().findFragmentById(R.id.incall_fragment)).currentCall;
    }

    @Test
    public void anIncomingCallShowsTheIncomingScreenAndItsNotification() {
        PortIncallActivity screen = incomingCall("Ann", "301", false);

        assertEquals(Notification.CATEGORY_CALL, ringing.category);
        assertEquals("Ann", text(screen, R.id.fragment_dialing_name));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.fragment_incoming_audiocall).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.fragment_incoming_videocall).getVisibility());
        assertEquals(CallType.CallState.INCOMING, call(screen).getState());
    }

    @Test
    public void answeringAsAudioConnectsTheCallWithoutVideo() {
        PortIncallActivity screen = incomingCall("Ann", "301", true);
        press(screen, R.id.fragment_incoming_audiocall);
        idle(300);

        assertEquals(CallType.CallState.INCALL, call(screen).getState());
        assertFalse(call(screen).isVideoActive());
        assertNotNull(screen.findViewById(R.id.fragment_incall_hanup));
    }

    @Test
    public void answeringWithVideoShowsTheCameraActions() {
        PortIncallActivity screen = incomingCall("Ann", "301", true);
        press(screen, R.id.fragment_incoming_videocall);
        idle(300);

        assertEquals(CallType.CallState.INCALL, call(screen).getState());
        assertTrue(call(screen).isVideoActive());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.fragment_dialing_local).getVisibility());
        assertNotNull(screen.findViewById(R.id.action_switchcamera));
    }

    @Test
    public void rejectingEndsTheCallAndLeavesAMissedRow() {
        PortIncallActivity screen = incomingCall("Ann", "301", false);
        press(screen, R.id.fragment_incoming_hanup);
        idle(0);

        assertTrue(screen.isFinishing());
        assertEquals(0, CallManager.getInstance().getSessionCount());
        CallRecord record = CallManager.findLatestCallRecord(app, account.getUri());
        assertEquals("301@127.0.0.1", record.getRemoteUri());
        assertFalse(record.isCallout());
        assertFalse(record.isConnected());
    }
}
