/*
 * Drives ActivityScreenRecord through its four recording modes against one ScreenRecordService
 * bound to it. The capture request is answered with a proxy MediaProjection that counts its stops.
 * For each mode the test checks that the expected output is written, or that MediaRecorder is
 * recording, and that stopping stops the projection once and re-enables the mode button.
 */
package com.ellazo.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.util.DisplayMetrics;

import com.ellazo.ui.ActivityScreenRecord;
import com.openvox.voxcon.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ScreenRecordServiceTest {

    /**
     * Indexed by mode type 0 to 3; the letters A to D in the expected file name follow the same
     * order.
     */
    static final int[] MODE_BUTTONS = {R.id.btn_record_raw, R.id.btn_record_nal, R.id.btn_record_muxer,
            R.id.btn_record_recorder};

    @Test
    public void eachModeRecordsTheScreenUntilStop() {
        Application app = RuntimeEnvironment.getApplication();
        ScreenRecordService service = Robolectric.buildService(ScreenRecordService.class).create().get();
        // The service moves to the foreground as soon as it is created, with notification id
        // 10627.
        assertEquals(10627, shadowOf(service).getLastForegroundNotificationId());
        // Binding from the activity gets this same instance, which lets the test inspect its
        // recorder and notification.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ScreenRecordService.class),
                service.onBind(null));
        ActivityController<ActivityScreenRecord> controller = Robolectric.buildActivity(ActivityScreenRecord.class).setup();
        ActivityScreenRecord activity = controller.get();
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Width and height are rounded down to even values by & ~1; for example, 481 by 801 gives
        // 480X800.
        String size = (metrics.widthPixels & ~1) + "X" + (metrics.heightPixels & ~1);

        for (int type = 0; type < 4; type++) {
            activity.findViewById(MODE_BUTTONS[type]).performClick();
            // A new counter for each mode, so each mode must stop its projection exactly once.
            AtomicInteger stops = new AtomicInteger();
            grantScreen(activity, stops);
            assertFalse(activity.findViewById(MODE_BUTTONS[type]).isEnabled());
            // Five underscores, the mode letter, the size, then .264 for types 0 and 1 and .mp4
            // for the rest; for example, type 2 at 480X800 gives _____C480X800.mp4.
            String name = "_____" + "ABCD".charAt(type) + size + (type < 2 ? ".264" : ".mp4");
            // Types 0 to 2 write the file themselves. Type 3 hands the path to MediaRecorder,
            // whose shadow records the path and state instead of writing a file.
            if (type < 3) {
                assertTrue(name, written(app, name));
            } else {
                ShadowMediaRecorder recorder = shadowOf(service.mediaRecorder);
                assertTrue(recorder.getOutputPath().endsWith(name));
                assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
            }

            if (type < 3) {
                activity.findViewById(R.id.btn_record_stop).performClick();
            } else {
                // the service's notification brings the screen back with "stop"
                Notification notification = shadowOf(service).getLastForegroundNotification();
                // Delivering the notification's saved intent to the running activity acts as a tap
                // on the notification, after which the recorder is released.
                controller.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
                assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(service.mediaRecorder).getState());
            }
            // Runs the posted stop work before the stops are counted.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, stops.get());
            assertTrue(activity.findViewById(MODE_BUTTONS[type]).isEnabled());
        }
    }

    /** The system's answer to the screen capture request: a projection token counting its stops. */
    static void grantScreen(ActivityScreenRecord activity, AtomicInteger stops) {
        // Takes the capture request that the mode button started and removes it, so the next
        // mode's request is the next one found.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        Binder token = new Binder();
        // A dynamic proxy implements the projection interface. stop is counted, asBinder returns
        // the token, and every other method returns true, 0 or null according to its return type.
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[] {IMediaProjection.class}, (proxy, method, args) -> {
                    if (method.getName().equals("stop")) {
                        stops.incrementAndGet();
                    }
                    Class<?> type = method.getReturnType();
                    return method.getName().equals("asBinder") ? token
                            : type == boolean.class ? Boolean.TRUE : type == int.class ? 0 : null;
                });
        // Attaching the proxy makes the token's queryLocalInterface return it, so code that reads
        // the binder from the result gets this proxy directly.
        token.attachInterface(projection, IMediaProjection.class.getName());
        Bundle extras = new Bundle();
        // The framework reads the projection binder from the result intent under this key.
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().putExtras(extras));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean written(Application app, String suffix) {
        for (File f : app.getExternalFilesDir(null).listFiles()) {
            // Matched on the ending only, because the service decides what comes before the
            // expected name.
            if (f.getName().endsWith(suffix)) {
                return true;
            }
        }
        return false;
    }
}
