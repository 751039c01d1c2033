/*
 * Push-to-talk fragment: holding the button records an AMR file through VoiceRecorder, and
 * releasing sends or discards it. createContentView builds the recorder and then wires two popups
 * and a touch listener, which drives state through the shared pressed flag, lastEvent and
 * elapsedTicks. Pressing starts recording and posts amplitudeTicker, which animates the level icon
 * every 250 ms and, after 240 ticks, replays the last event as a release. Release finishes through
 * stopAndSend, which hands the file to VoiceInputListener, or through resetRecording when
 * cancelled or without permission.
 */
package com.ellazo.view;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.openvox.voxcon.R;

import java.io.File;
import java.util.UUID;

import app.contact2.PermissionHelper;
import recorder.RecordError;
import recorder.RecorderConfig;
import recorder.VoiceRecorder;
import app.util2.DimenUtils;
import app.util2.FileUtils;

public class VoiceInputFragment extends BaseFragment {
    private View rootView = null;
    private TextView pressButton;
    private PopupWindow recordPopup;
    private View recordView;
    private View cancelView;
    private PopupWindow cancelPopup;
    private String recordId;
    /**
     * Cached result of checkPermissions; once it is true, startRecording stops checking
     * permissions.
     */
    private boolean hasPermission = false;

    /**
     * At 250 ms per tick, maxTicks of 240 caps a recording at about 60 seconds.
     */
    private final int tickInterval = 250;
    private final int maxTicks = 240;
    private int elapsedTicks;
    private ImageView amplitudeView;

    private VoiceInputListener voiceListener = null;

    public interface VoiceInputListener {
        void onVoiceRecorded(String voicePath, int duration, String callBack);
        boolean canRecord();
    }

    Handler handler = new Handler();

    VoiceRecorder recorder;

    public VoiceInputFragment() {
    }

    /**
     * Cancel path: stops and resets the recorder and removes the pending tick without telling the
     * listener, then clears the tick count for the next press.
     */
    private void resetRecording() {
        recorder.stop();
        handler.removeCallbacks(amplitudeTicker);
        recorder.reset();
        elapsedTicks = 0;
    }

    /**
     * pressed is set only when a press passes canRecord, and MOVE and UP events are ignored while
     * it is false.
     */
    boolean pressed = false;
    MotionEvent lastEvent;
    int amplitudeStep = 0;

    Runnable amplitudeTicker = new Runnable() {
        @Override
        public void run() {
            // Steps 0 to 5 repeat, so the icon cycles through amp1 to amp6.
            amplitudeStep = (amplitudeStep + 1) % 6;
            updateAmplitudeIcon(amplitudeStep);
            // The next tick is posted before the forced release below, so removeCallbacks in
            // stopAndSend or resetRecording cancels it; posting it afterwards would keep the
            // ticker running past the release.
            handler.postDelayed(amplitudeTicker, tickInterval);
            if (elapsedTicks < maxTicks) {
                elapsedTicks++;
            } else {
                // maximum length reached: act as if the button was released
                lastEvent.setAction(MotionEvent.ACTION_UP);
                touchListener.onTouch(pressButton, lastEvent);
            }
        }
    };

    private void setupUi() {
        createPopups();
        bindTouchListener();
    }

    private void createPopups() {
        Activity context = getActivity();
        recordView = LayoutInflater.from(context).inflate(R.layout.avos_input_voice, null);
        amplitudeView = recordView.findViewById(R.id.id_voice_amplitude);
        cancelView = LayoutInflater.from(context).inflate(R.layout.avos_voice_cancel, null);

        recordPopup = new PopupWindow(context);
        recordPopup.setContentView(recordView);
        // Both popups are 150 dp square and centred in the button's window; they are not
        // focusable, so they do not take focus while the button is held.
        int width = DimenUtils.dpToPx(context, 150);
        int height = DimenUtils.dpToPx(context, 150);
        recordPopup.setWidth(width);
        recordPopup.setHeight(height);
        recordPopup.setFocusable(false);

        cancelPopup = new PopupWindow(context);
        cancelPopup.setContentView(cancelView);
        cancelPopup.setFocusable(false);
        cancelPopup.setWidth(width);
        cancelPopup.setHeight(height);
    }

    View.OnTouchListener touchListener;
    private boolean cancelled;

    private void bindTouchListener() {
        touchListener = new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                lastEvent = motionEvent;
                // y is relative to the button's top edge, so negative values mean the finger is
                // above the button; -100 px is the cancel line.
                float y = motionEvent.getY();

                if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                    if (!pressed) {
                        return true;
                    }
                    // sliding far enough above the button switches to the cancel hint
                    if (y < -100) {
                        // Popups are swapped only when their state differs, so repeated MOVE
                        // events do not re-show them.
                        if (recordPopup.isShowing()) {
                            recordPopup.dismiss();
                        }
                        if (cancelPopup != null && !cancelPopup.isShowing()) {
                            cancelPopup.showAtLocation(view, Gravity.CENTER, 0, 0);
                        }
                    } else {
                        if (cancelPopup.isShowing()) {
                            cancelPopup.dismiss();
                        }
                        if (recordPopup != null && !recordPopup.isShowing()) {
                            recordPopup.showAtLocation(view, Gravity.CENTER, 0, 0);
                        }
                    }
                }
                if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    if (!pressed)
                        return true;
                    pressed = false;

                    if (recordPopup.isShowing()) {
                        recordPopup.dismiss();
                    }
                    if (cancelPopup.isShowing()) {
                        cancelPopup.dismiss();
                    }

                    TextView tv = (TextView) view;
                    tv.setText(R.string.string_downtips);
                    view.setBackgroundResource(R.drawable.talk_btn_bg);


                    // Exactly -100 counts as cancel here, while a MOVE at -100 still shows the
                    // record popup. Without permission the release always takes the discard path.
                    if (y > -100 && hasPermission) {
                        cancelled = false;
                        stopAndSend();
                    } else {
                        cancelled = true;
                        resetRecording();
                    }

                } else if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    // A listener that refuses recording makes the press a no-op; pressed stays
                    // false, so the matching MOVE and UP events are ignored.
                    if (voiceListener != null && !voiceListener.canRecord()){
                        pressed = false;
                        return true;
                    }

                    pressed = true;
                    TextView tv = (TextView) view;
                    tv.setText(R.string.string_uptips);
                    view.setBackgroundResource(R.drawable.talk_btn_bg_press);

                    // recordId holds the current thread's CPU time in milliseconds as a decimal
                    // string.
                    long elapsed = SystemClock.currentThreadTimeMillis();
                    recordId = "" + elapsed;

                    if (recordPopup != null && !recordPopup.isShowing()) {
                        recordPopup.showAtLocation(view, Gravity.CENTER, 0, 0);
                    }
                    startRecording();
                }
                return true;
            }
        };
        pressButton.setOnTouchListener(touchListener);
    }

    /**
     * Both microphone and external storage write permission must be granted; any exception is
     * treated as denied.
     */
    private boolean checkPermissions() {

        try {
            if (PermissionHelper.isPermissionGranted(getAppContext(), Manifest.permission.RECORD_AUDIO) &&
                    PermissionHelper.isPermissionGranted(getAppContext(),
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                hasPermission = true;
            } else {
                hasPermission = false;
            }

        } catch (Exception e) {
            hasPermission = false;
            e.printStackTrace();
        }
        return hasPermission;
    }

    private void startRecording() {
        elapsedTicks = 0;
        String fileName;
        String baseDir = FileUtils.getBaseDir(getActivity());
        // Permissions and the base directory are checked only while hasPermission is false; if
        // either check fails, neither the recorder nor the ticker is started.
        if (!hasPermission) {
            if (!checkPermissions() || TextUtils.isEmpty(baseDir)) {
                return;
            }
        }

        // A recorder left in any other state is reset so that prepare runs from READY.
        if (recorder.getState() != VoiceRecorder.State.READY) {
            recorder.reset();
        }
        // Each press writes a new file named by a random UUID, e.g. <baseDir>/<uuid>.amr.
        fileName = UUID.randomUUID().toString();
        fileName = baseDir + File.separator + fileName + ".amr";
        recorder.setOutputFile(fileName);
        recorder.prepare();
        recorder.start();
        handler.post(amplitudeTicker);
    }


    /**
     * The recorder is stopped first, so the listener gets a closed file. A zero duration shows the
     * too-short toast instead of calling the listener. The recorder and ticker are reset either way.
     */
    private void stopAndSend() {
        recorder.stop();
        int duration = recorder.getDuration();
        String outputFile = recorder.getOutputFile();
        if (duration > 0) {
            if (voiceListener != null)
                voiceListener.onVoiceRecorded(outputFile, duration, null);
        } else {
            Toast.makeText(getActivity(), R.string.voice_too_short, Toast.LENGTH_SHORT).show();
        }
        elapsedTicks = 0;
        recorder.reset();
        handler.removeCallbacks(amplitudeTicker);
    }

    /**
     * The value is truncated to int, so 2.7 shows amp3; values 0 to 5 map to amp1 to amp6 and
     * anything else to amp7.
     */
    private void updateAmplitudeIcon(double amplitude) {
        switch ((int) amplitude) {
            case 0:
                amplitudeView.setImageResource(R.drawable.amp1);
                break;
            case 1:
                amplitudeView.setImageResource(R.drawable.amp2);
                break;
            case 2:
                amplitudeView.setImageResource(R.drawable.amp3);
                break;
            case 3:
                amplitudeView.setImageResource(R.drawable.amp4);
                break;
            case 4:
                amplitudeView.setImageResource(R.drawable.amp5);
                break;
            case 5:
                amplitudeView.setImageResource(R.drawable.amp6);
                break;
            default:
                amplitudeView.setImageResource(R.drawable.amp7);
        }

    }

    @Override
    protected View createContentView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // pressButton must be found before setupUi, since bindTouchListener attaches to it; the
        // recorder is created first so the touch listener has it on the first press.
        rootView = inflater.inflate(R.layout.voice_press, container, false);
        pressButton = rootView.findViewById(R.id.press_to_talk);

        Handler recorderHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

            }
        };

        // Recorder errors only show a toast: a permission message for NO_PERMISSION and a generic
        // one otherwise.
        VoiceRecorder.MediaRecorderCallback callback = new VoiceRecorder.MediaRecorderCallback() {
            @Override
            public void onError(RecordError error) {
                if (error.getType() == RecordError.ErrorType.NO_PERMISSION) {
                    Toast.makeText(getActivity(), R.string.string_permission_error, Toast.LENGTH_SHORT).show();
                }else {
                    Toast.makeText(getActivity(), R.string.string_unknow_error, Toast.LENGTH_SHORT).show();
                }
            }
        };


        RecorderConfig recorderConfig = new RecorderConfig.Builder()
                .setCallback(callback)
                .setHandler(recorderHandler)
                .setDebug(false).build();

        recorder = new VoiceRecorder(recorderConfig);

        setupUi();

        return rootView;
    }

    public void setVoiceListener(VoiceInputListener voiceListener) {
        this.voiceListener = voiceListener;
    }
}
