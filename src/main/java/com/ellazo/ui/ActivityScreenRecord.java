/*
 * Drives a screen recording from one screen. A mode button asks the system for capture permission,
 * and the granted result is held until ScreenRecordService is bound. The projection is then made
 * and handed to the service with the screen size and the chosen mode. The bound flag keeps one
 * recording at a time and decides which buttons are enabled. stopRecording is the single way out,
 * reached from the stop button, the notification intent, the projection's end, a failed start and
 * destruction.
 */
package com.ellazo.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Toast;

import com.ellazo.manager.ScreenRecordService;
import com.openvox.voxcon.R;

import java.io.IOException;

/**
 * Screen recording: each mode button asks the system for the screen, then ScreenRecordService
 * records it in that mode (0 raw H.264, 1 H.264 with SPS/PPS before each I-frame, 2 MP4 through
 * MediaMuxer, 3 MP4 through MediaRecorder) while this screen keeps it bound. Stop, the service's
 * notification (action "stop") or the end of the projection stop it.
 */
public class ActivityScreenRecord extends Activity implements View.OnClickListener, ServiceConnection,
        ScreenRecordService.ScreenRecordCallback {

    public static final String ACTION_STOP = "stop";

    private static final int REQUEST_CAPTURE = 1;

    /**
     * A button's index in this array is the recorder type sent to the service, so the order must
     * follow modes 0 to 3.
     */
    private static final int[] MODE_BUTTONS = {R.id.btn_record_raw, R.id.btn_record_nal, R.id.btn_record_muxer,
            R.id.btn_record_recorder};

    private MediaProjectionManager projectionManager;
    private MediaProjection projection;
    private Intent captureResult;
    private ScreenRecordService service;
    private int recorderType;
    private boolean bound;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen_record);
        projectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        for (int id : MODE_BUTTONS) {
            findViewById(id).setOnClickListener(this);
        }
        findViewById(R.id.btn_record_stop).setOnClickListener(this);
        updateButtons();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (ACTION_STOP.equals(intent.getAction())) {
            stopRecording();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_record_stop) {
            stopRecording();
            return;
        }
        for (int type = 0; type < MODE_BUTTONS.length; type++) {
            if (MODE_BUTTONS[type] == v.getId()) {
                recorderType = type;
                // For example, btn_record_muxer at index 2 sets type 2 before the permission
                // dialog opens. The type is read only once the service connects.
                startActivityForResult(projectionManager.createScreenCaptureIntent(), REQUEST_CAPTURE);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignored when the user declines and while a recording is bound, so a second grant cannot
        // start a second recording.
        if (requestCode != REQUEST_CAPTURE || bound || resultCode != RESULT_OK) {
            return;
        }
        // the projection is taken once the service runs in the foreground as a projection service
        captureResult = data;
        bound = bindService(new Intent(this, ScreenRecordService.class), this, BIND_AUTO_CREATE);
        updateButtons();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        ScreenRecordService recorder = ((ScreenRecordService.ScreenRecordBinder) binder).getService();
        projection = projectionManager.getMediaProjection(RESULT_OK, captureResult);
        // a projection must have a callback before it records anything
        projection.registerCallback(new MediaProjection.Callback() {
            @Override
            public void onStop() {
                stopRecording();
            }
        }, null);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        try {
            // encoders take even sizes only
            recorder.startRecording(this, projection, metrics.widthPixels & ~1, metrics.heightPixels & ~1, recorderType);
            // The service is kept only after a start that did not throw, so stopRecording can tell
            // a running recording from a bare projection.
            service = recorder;
        } catch (IOException | RuntimeException e) {
            // A failed start shows its message, and stopRecording then undoes the projection and
            // the binding.
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
            stopRecording();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }

    @Override
    protected void onDestroy() {
        stopRecording();
        super.onDestroy();
    }

    private void stopRecording() {
        if (!bound) {
            return;
        }
        // bound is cleared before anything is stopped. Stopping the service ends the projection,
        // whose onStop calls back into this method and then returns at once instead of stopping
        // and unbinding twice.
        bound = false;
        // the service's stop ends the projection too
        if (service != null) {
            service.stopRecording();
            service = null;
        } else {
            projection.stop();
        }
        unbindService(this);
        updateButtons();
    }

    private void updateButtons() {
        for (int id : MODE_BUTTONS) {
            // Mode buttons work only while nothing is bound, and the stop button only while
            // something is.
            findViewById(id).setEnabled(!bound);
        }
        findViewById(R.id.btn_record_stop).setEnabled(bound);
    }
}
