/*
 * Robolectric tests for the screen that takes a photo on a tap and records a video on a held
 * press, then returns the file's path and length through the activity result. Each test starts the
 * activity with two fake cameras and stands in for the GL thread by calling the camera view's
 * surface callbacks itself. The helpers drive the screen only through touch events, clicks and the
 * main looper's fake clock. recordVideo must wait for the GL queue twice, once after the capture
 * starts and once after it stops, before the result buttons appear.
 */
package com.ellazo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.ellazo.view.widget.CameraView;
import com.openvox.voxcon.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.util2.FileUtils;

@RunWith(RobolectricTestRunner.class)
public class RecordedActivityTest {

    /**
     * Rebuilt in openScreen before every test, so no state is carried between tests.
     */
    ActivityController<RecordedActivity> controller;
    RecordedActivity activity;
    CameraView cameraView;

    @Before
    public void openScreen() {
        // Marks external storage as mounted so the screen has somewhere to write the photo or
        // video.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers one back camera and one front camera, each with its own sensor orientation.
        addCamera(Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        // setup() takes the activity through create, start and resume, so the preview is requested
        // before the surface exists.
        controller = Robolectric.buildActivity(RecordedActivity.class).setup();
        activity = controller.get();
        cameraView = activity.findViewById(R.id.camera_view);
        // the GL thread's part: the surface comes, the camera opens into the renderer's texture
        cameraView.onSurfaceCreated(null, null);
        // A 720 by 1280 portrait surface, which the renderer takes as its viewport.
        cameraView.onSurfaceChanged(null, 720, 1280);
    }

    /**
     * Each CameraInfo is registered under the id equal to its facing constant.
     */
    static void addCamera(int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(facing, info);
    }

    @Test
    public void aTapTakesAPhotoAndConfirmReturnsItsPath() {
        View record = activity.findViewById(R.id.btn_camera_record);
        // A down followed at once by an up is a short tap, which takes a photo rather than
        // starting a video.
        touch(record, MotionEvent.ACTION_DOWN);
        touch(record, MotionEvent.ACTION_UP);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_camera_confirm).getVisibility());

        activity.findViewById(R.id.btn_camera_confirm).performClick();
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The photo is expected under "fdsafasa" as a real file inside the app's media folder.
        File photo = new File(result.getStringExtra("fdsafasa"));
        assertTrue(photo.isFile());
        assertEquals(FileUtils.getMediaDir(activity), photo.getParent());
        // A photo has no length, so "durantion" is expected to be 0, not the -1 fallback.
        assertEquals(0, result.getIntExtra("durantion", -1));
    }

    @Test
    public void aHeldPressRecordsAVideoReturnedWithItsLength() throws Exception {
        recordVideo(3);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.playView).getVisibility());

        activity.findViewById(R.id.btn_camera_confirm).performClick();
        Intent result = shadowOf(activity).getResultIntent();
        assertTrue(result.getStringExtra("fdsafasa").endsWith(".mp4"));
        // Three seconds of fake clock between press and release should come back as a length of 3.
        assertEquals(3, result.getIntExtra("durantion", -1));
    }

    @Test
    public void backDropsTheVideoAndAPhotoTakenAfterHasNoLength() throws Exception {
        recordVideo(2);
        // The recorder is fake and writes nothing, so the file at savePath is created here to see
        // whether Back deletes it.
        File video = new File(activity.savePath);
        assertTrue(video.createNewFile());
        activity.findViewById(R.id.btn_camera_back).performClick();
        assertFalse(video.exists());
        // Back cancels the result and brings the record button back for another capture.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_camera_record).getVisibility());

        View record = activity.findViewById(R.id.btn_camera_record);
        touch(record, MotionEvent.ACTION_DOWN);
        touch(record, MotionEvent.ACTION_UP);
        activity.findViewById(R.id.btn_camera_confirm).performClick();
        // The same screen can then take a photo, which gets a .jpg path and a length of 0 even
        // though a video was just dropped.
        assertTrue(shadowOf(activity).getResultIntent().getStringExtra("fdsafasa").endsWith(".jpg"));
        assertEquals(0, shadowOf(activity).getResultIntent().getIntExtra("durantion", -1));
    }

    @Test
    public void aTapOnTheBackCameraShowsTheFocusRingUntilItsResultHidesIt() {
        View focus = activity.findViewById(R.id.focusImageView);
        // the front camera, the first one, does not focus
        touch(cameraView, MotionEvent.ACTION_DOWN);
        touch(cameraView, MotionEvent.ACTION_UP);
        // No ring appears while the first camera is in use.
        assertEquals(View.GONE, focus.getVisibility());

        activity.findViewById(R.id.btn_camera_switch).performClick();
        touch(cameraView, MotionEvent.ACTION_DOWN);
        touch(cameraView, MotionEvent.ACTION_UP);
        assertEquals(View.VISIBLE, focus.getVisibility());
        // the camera's answer; its ring goes a second later
        activity.autoFocusCallback.onAutoFocus(true, null);
        // 1.5 s is enough for the hide that the callback scheduled about a second after its
        // result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(View.GONE, focus.getVisibility());

        // a new tap keeps its ring its own 3.5 s: the first tap's hide went with its result
        touch(cameraView, MotionEvent.ACTION_DOWN);
        touch(cameraView, MotionEvent.ACTION_UP);
        // 2500 ms plus 1100 ms gives 3600 ms, so the ring is checked once before and once after a
        // 3.5 s timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals(View.VISIBLE, focus.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(View.GONE, focus.getVisibility());
    }

    @Test
    public void leavingTheScreenFreesTheCameraAndComingBackTakesItAgain() {
        // The camera is read before pausing because camera() afterwards returns whatever instance
        // the resumed view opened.
        Camera held = camera();
        controller.pause();
        assertTrue(shadowOf(held).isReleased());
        controller.resume();
        assertTrue(shadowOf(camera()).isPreviewing());
    }

    Camera camera() {
        // Reads the private field "camera" of the view, then the field "camera" of that object, to
        // reach the android Camera.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(cameraView, "camera"), "camera");
    }

    /** press, hold that long, release: the capture ends and the screen shows Back and Confirm */
    void recordVideo(int seconds) throws InterruptedException {
        View record = activity.findViewById(R.id.btn_camera_record);
        touch(record, MotionEvent.ACTION_DOWN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        onGlThread();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        touch(record, MotionEvent.ACTION_UP);
        onGlThread();
        // Runs whatever the GL thread posted back to the main thread, such as showing Back and
        // Confirm.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_camera_confirm).getVisibility());
    }

    /**
     * The view runs queued events in order, so once this latch drops, everything queued before it
     * has run; a wait of more than 5 s fails the test.
     */
    void onGlThread() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        cameraView.queueEvent(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        // Each event has a fresh timestamp and lands at (10, 10) inside the view, with no meta
        // keys.
        MotionEvent event = MotionEvent.obtain(now, now, action, 10, 10, 0);
        view.dispatchTouchEvent(event);
        // Recycled once dispatched, since the view does not keep the event.
        event.recycle();
    }
}
