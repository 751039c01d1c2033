/*
 * Checks the video recording screen. HintRecorder extends Robolectric's MediaRecorder shadow and
 * records every parameter string and every stop. Setup installs a back camera at 90° and a front
 * camera at 270° and fires surfaceCreated, because the preview surface is otherwise never created
 * in tests. The tests cover recording across a camera switch, joining the segments written by
 * writeSegment into the returned video, Cancel and an OK with no written file, stopping when the
 * surface is destroyed, and picture size and exposure selection.
 */
package com.ellazo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.MemoryDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AACTrackImpl;
import com.openvox.voxcon.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.util2.FileUtils;

/**
 * Registers HintRecorder for every MediaRecorder made in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PortActivityVideoReorderTest.HintRecorder.class)
public class PortActivityVideoReorderTest {

    /** Robolectric's recorder, also keeping the parameters (the orientation hint) it is given and its stops. */
    @Implements(MediaRecorder.class)
    public static class HintRecorder extends ShadowMediaRecorder {
        /**
         * Static, because each recorder gets its own shadow while the test reads them all;
         * openScreen clears it for each test.
         */
        static final List<String> parameters = new ArrayList<>();
        static int stops;

        @Implementation
        protected void setParameter(String nameValuePair) {
            // Keeps the string, such as the rotation hint, in call order so the test can compare
            // the sequence across segments.
            parameters.add(nameValuePair);
        }

        @Implementation
        protected void stop() {
            // Counted before the base stop runs, so a stop that throws still shows up in the
            // count.
            stops++;
            super.stop();
        }
    }

    PortActivityVideoReorder activity;
    View record;

    @Before
    public void openScreen() {
        // Storage must be mounted, or recording has nowhere to write its segments.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        RecordedActivityTest.addCamera(Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        RecordedActivityTest.addCamera(Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        // Both statics survive between tests in the same sandbox, so they are reset before the
        // activity starts.
        HintRecorder.parameters.clear();
        HintRecorder.stops = 0;
        activity = Robolectric.buildActivity(PortActivityVideoReorder.class).setup().get();
        record = activity.findViewById(R.id.btnStartStop);
        // the window's part: the preview surface is created
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) activity.findViewById(R.id.surfaceview)).getFakeSurfaceHolder();
        // Iterates over a copy, so a callback that changes the holder's callback list does not
        // break the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
    }

    /** press, switch the camera while recording, release: two segments */
    void recordTwoSegments() {
        RecordedActivityTest.touch(record, MotionEvent.ACTION_DOWN);
        // Advances the main looper's clock by 600 ms, so delayed recording steps run before the
        // camera is switched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // Switching while recording closes the first segment and starts a second on the other
        // camera.
        activity.findViewById(R.id.btnSwitchCamera).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        RecordedActivityTest.touch(record, MotionEvent.ACTION_UP);
        // After release, OK is offered and both segment paths are kept in recordedFiles.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnOk).getVisibility());
        assertEquals(2, activity.recordedFiles.size());
    }

    @Test
    public void segmentsAcrossACameraSwitchAreJoinedIntoTheReturnedVideo() throws Exception {
        recordTwoSegments();
        // each camera's segment is stored turned upright: the back sensor sits at 90°, the front at 270°
        assertEquals(Arrays.asList("video-param-rotation-angle-degrees=90", "video-param-rotation-angle-degrees=270"),
                HintRecorder.parameters);
        // the recorder's part: it wrote the segments
        List<String> segments = new ArrayList<>(activity.recordedFiles);
        // Gives the segments 10 and 20 frames, so the joined video's first track must hold 10 + 20
        // = 30 samples.
        writeSegment(segments.get(0), 10);
        writeSegment(segments.get(1), 20);

        activity.findViewById(R.id.btnOk).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // the name alone, in the app's base folder
        String video = FileUtils.getBaseDir(activity) + File.separator
                + shadowOf(activity).getResultIntent().getStringExtra("fdsafasa");
        try (FileDataSourceImpl source = new FileDataSourceImpl(new File(video))) {
            assertEquals(30, MovieCreator.build(source).getTracks().get(0).getSamples().size());
        }
        // The segments are deleted once they have been joined.
        assertFalse(new File(segments.get(0)).exists());
        assertFalse(new File(segments.get(1)).exists());
    }

    @Test
    public void cancelDropsTheSegmentsAndOkWithoutAWrittenFileReturnsCanceled() throws Exception {
        recordTwoSegments();
        List<String> segments = new ArrayList<>(activity.recordedFiles);
        writeSegment(segments.get(0), 10);
        // Cancel deletes the written segment and shows the record button again for a new take.
        activity.findViewById(R.id.btnCancel).performClick();
        assertFalse(new File(segments.get(0)).exists());
        assertEquals(View.VISIBLE, record.getVisibility());

        RecordedActivityTest.touch(record, MotionEvent.ACTION_DOWN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        RecordedActivityTest.touch(record, MotionEvent.ACTION_UP);
        // None of this take's segments was written, so OK returns RESULT_CANCELED and closes the
        // screen.
        activity.findViewById(R.id.btnOk).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aRecordingIsStoppedWhenTheScreenLeavesWhileItRuns() {
        RecordedActivityTest.touch(record, MotionEvent.ACTION_DOWN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // The surface is destroyed while the recorder runs; the recorder must be stopped exactly
        // once.
        activity.surfaceDestroyed(shadowOf((SurfaceView) activity.findViewById(R.id.surfaceview)).getFakeSurfaceHolder());

        assertEquals(1, HintRecorder.stops);
    }

    @Test
    public void aCameraListingItsSizesLargestFirstGetsTheLargestWithin1080AndItsOwnExposureLimit() {
        Camera camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
        Camera.Parameters offered = camera.getParameters();
        // Sizes are listed largest first; only 1024x768 and 640x480 have no side above 1080, and
        // the larger one is expected.
        offered.set("picture-size-values", "4000x3000,1920x1080,1280x720,1024x768,640x480");
        // The camera's own maximum exposure compensation, 2, is expected to be applied as the
        // setting.
        offered.set("max-exposure-compensation", "2");
        camera.setParameters(offered);
        Camera.Parameters set = activity.configureCamera(camera).getParameters();

        assertEquals(1024, set.getPictureSize().width);
        assertEquals(2, set.getExposureCompensation());
    }

    /** An MP4 of one AAC track of that many frames (ADTS headers, 44.1 kHz mono, no sound). */
    static void writeSegment(String path, int frames) throws IOException {
        ByteArrayOutputStream adts = new ByteArrayOutputStream();
        // Each frame written below is 11 bytes long.
        int length = 11;
        for (int i = 0; i < frames; i++) {
            adts.write(new byte[] {(byte) 0xFF, (byte) 0xF1, (byte) 0x50, (byte) 0x40, (byte) (length << 5 >> 8),
                    (byte) ((length & 7) << 5 | 0x1F), (byte) 0xFC, 1, 2, 3, 4});
        }
        Movie movie = new Movie();
        // AACTrackImpl splits the bytes into one sample per frame, so the track has exactly that
        // many samples.
        movie.addTrack(new AACTrackImpl(new MemoryDataSourceImpl(adts.toByteArray())));
        Container container = new DefaultMp4Builder().build(movie);
        try (FileOutputStream out = new FileOutputStream(path)) {
            // Writes the built MP4 through the file's channel; the try block closes the stream
            // even if writing fails.
            container.writeContainer(out.getChannel());
        }
    }
}
