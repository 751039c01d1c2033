/*
 * Robolectric tests for the chat input widgets: the tool grid, the hold-to-talk voice fragment,
 * its level icon and the bottom bar. Every callback writes into the shared done list, and each
 * test then compares that list with what it expects. The screen is fixed at 360 dp by 640 dp at
 * xhdpi (two pixels per dp), so sizes in pixels can be worked out. Voice tests hold the talk
 * button down and move the main looper's fake clock forward, which runs the fragment's timers.
 */
package com.ellazo.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.openvox.voxcon.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ChatInputTest {
    /**
     * One application and one done list per test instance; JUnit makes a new instance for each
     * test.
     */
    final Application app = RuntimeEnvironment.getApplication();
    final List<String> done = new ArrayList<>();
    Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * The tool appends only its name when it runs, so done records which tool was tapped.
     */
    ChatToolBox.ToolBoxItem tool(final String name) {
        return new ChatToolBox.ToolBoxItem() {
            public void execute() {
                done.add(name);
            }

            public int getIcon() {
                return R.drawable.ic_notification;
            }

            public String getName() {
                return name;
            }
        };
    }

    @Test
    public void theToolGridShowsItsToolsAndRunsTheTappedOne() {
        ChatToolBox box = new ChatToolBox(activity, Robolectric.buildAttributeSet().build());
        box.setData(Arrays.asList(tool("Photo"), tool("Camera"), tool("File")));
        activity.setContentView(box);
        shadowOf(Looper.getMainLooper()).idle();

        // 720 px hold four 80 dp (160 px) boxes
        assertEquals(4, box.getNumColumns());
        // Child 1 is the second of the three tools given to setData.
        View camera = box.getChildAt(1);
        assertEquals("Camera", ((TextView) camera.findViewById(R.id.tool_text)).getText().toString());
        // Passes position 1 and id 1, the same as a real tap on that cell would.
        box.performItemClick(camera, 1, 1);
        assertEquals(Arrays.asList("Camera"), done);
    }

    /** Holds the talk button of a new voice fragment with that listener. */
    TextView talkButton(VoiceInputFragment.VoiceInputListener listener) {
        // Without these grants and mounted storage the fragment would have no voice file to write.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        VoiceInputFragment fragment = new VoiceInputFragment();
        fragment.setVoiceListener(listener);
        // commitNow attaches the fragment at once, so its button can be found on the next line.
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        TextView button = activity.findViewById(R.id.press_to_talk);
        // Only the press is sent, and the caller decides when to release or lets the time limit
        // end it.
        touch(button, MotionEvent.ACTION_DOWN);
        return button;
    }

    static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Logs the path and whole-second duration of each finished recording.
     */
    final VoiceInputFragment.VoiceInputListener recorded = new VoiceInputFragment.VoiceInputListener() {
        public void onVoiceRecorded(String voicePath, int duration, String callBack) {
            done.add(voicePath + " " + duration);
        }

        public boolean canRecord() {
            return true;
        }
    };

    @Test
    public void aRecordingEndsByItselfAfterAMinute() {
        talkButton(recorded);
        // 61 s passes the one-minute limit, so the recording stops by itself with a length of 60
        // and an .amr path.
        idleFor(61000);

        assertEquals(1, done.size());
        assertTrue(done.get(0), done.get(0).endsWith(".amr 60"));
    }

    @Test
    public void theLevelIconRunsThroughItsImagesInOrder() {
        talkButton(recorded);
        ImageView level = null;
        // The level icon sits in a separate window, so every root view in the window manager is
        // searched for it.
        for (View root : ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews()) {
            if (root.findViewById(R.id.id_voice_amplitude) != null) {
                level = root.findViewById(R.id.id_voice_amplitude);
            }
        }
        List<Integer> shown = new ArrayList<>();
        // The first idle runs the update posted at press time, so the first sample already shows
        // amp2.
        shadowOf(Looper.getMainLooper()).idle();
        // Six samples 250 ms apart show amp2 to amp6 and then wrap back to amp1.
        for (int tick = 0; tick < 6; tick++) {
            shown.add(shadowOf(level.getDrawable()).getCreatedFromResId());
            idleFor(250);
        }

        assertEquals(Arrays.asList(R.drawable.amp2, R.drawable.amp3, R.drawable.amp4, R.drawable.amp5,
                R.drawable.amp6, R.drawable.amp1), shown);
    }

    @Test
    public void theRecordingIsClosedBeforeItsListenerHasIt() {
        TextView button = talkButton(new VoiceInputFragment.VoiceInputListener() {
            public void onVoiceRecorded(String voicePath, int duration, String callBack) {
                // Reads the recorder's state inside the callback, so a STOPPED value proves the
                // recorder was stopped before the listener was told.
                done.add(duration + " " + ((VoiceInputFragment) activity.getFragmentManager()
                        .findFragmentById(android.R.id.content)).recorder.getState());
            }

            public boolean canRecord() {
                return true;
            }
        });
        // 2100 ms of holding is reported as a length of 2.
        idleFor(2100);
        touch(button, MotionEvent.ACTION_UP);

        assertEquals(Arrays.asList("2 STOPPED"), done);
    }

    @Test
    public void bothSidesOfTheBottomBarReachItsListener() {
        BottomBarFragment bar = new BottomBarFragment();
        // Logs the resource name of the clicked view's id, so both sides can be told apart.
        bar.setClickListener(v -> done.add(app.getResources().getResourceEntryName(v.getId())));
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, bar).commitNow();
        activity.findViewById(R.id.bottombar_left).performClick();
        activity.findViewById(R.id.bottombar_right).performClick();

        assertEquals(Arrays.asList("bottombar_left", "bottombar_right"), done);
    }

    @Test
    public void aRecordingWithoutListenerEndsQuietly() {
        // With a null listener, release must still reset the button to its idle prompt without
        // throwing.
        TextView button = talkButton(null);
        idleFor(2100);
        touch(button, MotionEvent.ACTION_UP);

        assertEquals(app.getString(R.string.string_downtips), button.getText().toString());
    }
}
