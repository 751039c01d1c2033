/*
 * Capture screen that takes a photo or records a video, then lets the user review it and either
 * keep or discard it. VideoPress callbacks start a photo or a recording. Each capture gets a
 * random file name in the media directory, kept in savePath and given to the camera view. When
 * capture finishes, the camera view is hidden and the play surface is shown; creating that surface
 * makes the looping MediaPlayer play savePath. Confirm returns the path and length to the caller,
 * while back deletes the file and restores the capture controls. Orientation snapped to right
 * angles and touch-to-focus points are passed on to the camera view.
 */
package com.ellazo.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.openvox.voxcon.R;
import com.ellazo.PortApplication;
import com.ellazo.view.VideoPress;
import com.ellazo.view.widget.CameraView;
import com.ellazo.view.widget.FocusImageView;
import camera.CameraListener;
import render.CaptureRenderer;
import record.RecordController;
import state.RecordState;
import app.util2.FileUtils;
import app.util2.ScreenSize;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public class RecordedActivity extends AppCompatActivity implements View.OnClickListener, View.OnTouchListener, RecordController.RecordCallback,
    CameraListener.CameraEventListener, VideoPress.OnRecordListener, SurfaceHolder.Callback, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
    CaptureRenderer.CaptureEventListener
{
    
    private CameraView cameraView;
    
    private VideoPress recordButton;
    
    private ImageView switchButton;
    
    private SurfaceView playView;
    
    private ImageView backButton;
    
    private ImageView confirmButton;
    
    private FocusImageView focusView;
    
    private MediaPlayer mediaPlayer;
    
    private RecordController recordController;
    
    /**
     * The back and confirm buttons start hidden and only appear after a capture. This activity is
     * the listener for every control, for the camera view and for the play surface's holder.
     */
    private void initViews()
    {
        cameraView = findViewById(R.id.camera_view);
        recordButton = findViewById(R.id.btn_camera_record);
        focusView = findViewById(R.id.focusImageView);
        backButton = findViewById(R.id.btn_camera_back);
        confirmButton = findViewById(R.id.btn_camera_confirm);
        switchButton = findViewById(R.id.btn_camera_switch);
        playView = findViewById(R.id.playView);
        playView.getHolder().addCallback(this);
        confirmButton.setVisibility(View.INVISIBLE);
        backButton.setVisibility(View.INVISIBLE);
        backButton.setOnClickListener(this);
        cameraView.setOnTouchListener(this);
        switchButton.setOnClickListener(this);
        recordButton.setOnRecordListener(this);
        confirmButton.setOnClickListener(this);
        cameraView.setListener(this);
    }
    
    @Override
    public void onZoomChanged(int zoomLevel)
    {
        cameraView.setListener(this);
    }
    
    @Override
    public void onFocusRequested()
    {
        
        // The front camera gets no focus request; otherwise focus goes to the screen centre, for
        // example (540, 960) on a 1080x1920 screen.
        if (cameraView.getCameraId() == Camera.CameraInfo.CAMERA_FACING_FRONT)
        {
            return;
        }
        Point point = new Point(ScreenSize.width / 2, ScreenSize.height / 2);
        cameraView.autoFocus(point, autoFocusCallback);
        
    }
    
    /**
     * Shows the focus indicator's success or failure state from the camera's autofocus result.
     */
    Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback()
    {
        @Override
        public void onAutoFocus(boolean success, Camera camera)
        {
            if (success)
            {
                focusView.showFocusSucceed();
            }
            else
            {
                focusView.showFocusFailed();
            }
        }
    };
    
    private boolean recordingStopped = false;
    
    /**
     * While true, a back press only clears this flag instead of leaving the screen.
     */
    private boolean backAllowed = false;
    
    /**
     * Path of the latest photo or video. It stays empty when no media directory is available, and
     * then nothing is saved.
     */
    String savePath;
    
    public void takePicture()
    {
        // Stops the preview so the frame stays frozen, decodes the JPEG bytes, rotates the bitmap
        // through the camera view, and writes it as JPEG at quality 85 when savePath is set. Back
        // always becomes visible in finally, but confirm only appears when no IO exception
        // occurred.
        cameraView.takePicture(new Camera.PictureCallback()
        {
            @Override
            public void onPictureTaken(byte[] data, Camera camera)
            {
                FileOutputStream fos;
                try
                {
                    camera.stopPreview();
                    Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length);
                    b = cameraView.rotateBitmap(b);
                    if (!TextUtils.isEmpty(savePath))
                    {
                        fos = new FileOutputStream(savePath);
                        b.compress(Bitmap.CompressFormat.JPEG, 85, fos);
                        fos.close();
                    }
                    
                    confirmButton.setVisibility(View.VISIBLE);
                    
                }
                catch (FileNotFoundException e)
                {
                    e.printStackTrace();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    backButton.setVisibility(View.VISIBLE);
                }
            }
            
        });
    }
    
    @Override
    public void onPhotoRequested()
    {
        // A length of 0 marks the confirmed result as a photo.
        videoLength = 0;
        savePath = FileUtils.getMediaDir(this);
        if (!TextUtils.isEmpty(savePath))
        {
            savePath = savePath + "/" + UUID.randomUUID().toString() + ".jpg";
            File outFile = new File(savePath);
            // The media directory may not exist yet, so its parent folders are created before the
            // camera writes to the file.
            if (!outFile.getParentFile().exists())
            {
                outFile.getParentFile().mkdirs();
            }
            cameraView.setSavePath(savePath);
            takePicture();
            switchButton.setVisibility(View.INVISIBLE);
            recordButton.setVisibility(View.INVISIBLE);
        }
    }
    
    @Override
    public void onRecordStarted()
    {
        // Without a media directory, no path is set and a toast asks for storage permission;
        // otherwise the camera is restarted after the new .mp4 path is set.
        savePath = FileUtils.getMediaDir(this);
        if (!TextUtils.isEmpty(savePath))
        {
            savePath = savePath + "/" + UUID.randomUUID().toString() + ".mp4";
            File outFile = new File(savePath);
            if (!outFile.getParentFile().exists())
            {
                outFile.getParentFile().mkdirs();
            }
            cameraView.setSavePath(savePath);
            cameraView.restartCamera();
        }
        else
        {
            Toast.makeText(this, "need storage write permission", Toast.LENGTH_SHORT).show();
        }
    }
    
    @Override
    public void onRecordStopped(int seconds)
    {
        // Only stops capture; the final length arrives later through onCaptureFinished.
        cameraView.stopCapture();
    }
    
    private int videoLength;
    
    @Override
    public void onCaptureFinished(int videoLength)
    {
        this.videoLength = videoLength;
        // Views are switched through runOnUiThread so this callback may come from any thread.
        // Making the play view visible creates its surface, and surfaceCreated then starts
        // playback of the saved video.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                recordButton.setVisibility(View.INVISIBLE);
                switchButton.setVisibility(View.INVISIBLE);
                backButton.setVisibility(View.VISIBLE);
                confirmButton.setVisibility(View.VISIBLE);
                cameraView.setVisibility(View.GONE);
                playView.setVisibility(View.VISIBLE);
            }
        });
    }
    
    @Override
    public void onRecordStateChanged(RecordState state)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
            }
        });
    }
    
    @Override
    public void onBackPressed()
    {
        if (backAllowed)
        {
            backAllowed = false;
        }
        else
        {
            super.onBackPressed();
        }
    }
    
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
        case R.id.btn_camera_back:
            // Discards the unconfirmed capture file, reports RESULT_CANCELED, releases the camera,
            // and puts the controls back to their state before capture.
            playView.setVisibility(View.GONE);
            cameraView.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(savePath))
            {
                File f = new File(savePath);
                if (f.exists())
                {
                    f.delete();
                }
            }
            setResult(RESULT_CANCELED);
            cameraView.releaseCamera();
            
            recordButton.setVisibility(View.VISIBLE);
            switchButton.setVisibility(View.VISIBLE);
            confirmButton.setVisibility(View.INVISIBLE);
            backButton.setVisibility(View.INVISIBLE);
            
            break;
        // The file path is returned under this key, with the video's length in seconds (0 for a photo).
        case R.id.btn_camera_confirm:
            // Finishes with RESULT_OK, so the caller gets the path set by the latest capture.
            playView.setVisibility(View.GONE);
            cameraView.setVisibility(View.VISIBLE);
            Intent result = new Intent();
            result.putExtra("fdsafasa", savePath);
            result.putExtra("durantion", videoLength);
            setResult(Activity.RESULT_OK, result);
            finish();
            break;
        case R.id.btn_camera_switch:
            cameraView.switchCamera();
            cameraView.getCameraId();
            // The beauty level is reset to 0 after every camera switch.
            cameraView.setBeautyLevel(0);
            break;
        }
        
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recorde);
        mediaPlayer = new MediaPlayer();
        // Looping plus the restart in onCompletion keep the preview playing until the user
        // decides.
        mediaPlayer.setLooping(true);
        recordController = RecordController.getInstance(this);
        recordController.setCallback(this);
        orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL)
        {
            @Override
            public void onOrientationChanged(int orientation)
            {
                PortApplication.getLogger().debug("onOrientationChanged", "orientation = " + orientation);
                // snap to the nearest right angle; angles in between are ignored
                if (orientation != OrientationEventListener.ORIENTATION_UNKNOWN)
                {
                    // For example, 85 becomes 90, while 60 falls in no band and is ignored.
                    // ORIENTATION_UNKNOWN skips the snapping and is passed on unchanged.
                    if (orientation > 350 || orientation < 10)
                    {
                        orientation = 0;
                    }
                    else if (orientation > 80 && orientation < 100)
                    {
                        orientation = 90;
                    }
                    else if (orientation > 170 && orientation < 190)
                    {
                        orientation = 180;
                    }
                    else if (orientation > 260 && orientation < 280)
                    {
                        orientation = 270;
                    }
                    else
                    {
                        return;
                    }
                }
                cameraView.setOriatation(orientation);
            }
        };
        initViews();
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The listener is detached so camera callbacks no longer reach this activity, then the
        // media player is released.
        cameraView.setListener(null);
        mediaPlayer.release();
        recordController = null;
    }
    
    @Override
    protected void onPause()
    {
        // Recording stops before the activity pauses. The resumePlayback flag set below is read
        // once by onResume, which enables the filter and clears the flag.
        recordController.stop();
        orientationListener.disable();
        super.onPause();
        if (backAllowed && !recordingStopped)
        {
            cameraView.setBeautyEnabled(true);
            resumePlayback = true;
        }
        cameraView.onPause();
    }
    
    @Override
    public void onPrepared(MediaPlayer mp)
    {
        // Starts from seekPosition, which surfaceDestroyed resets to 0, so each new surface plays
        // the file from the beginning.
        mp.seekTo(seekPosition);
        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mp.setOnCompletionListener(this);
        mp.start();
    }
    
    private OrientationEventListener orientationListener;
    
    @Override
    protected void onResume()
    {
        
        super.onResume();
        cameraView.onResume();
        if (backAllowed && resumePlayback)
        {
            cameraView.setFilterEnabled(true);
            resumePlayback = false;
        }
        recordController.start();
        if (orientationListener.canDetectOrientation())
        {
            orientationListener.enable();
        }
        else
        {
            orientationListener.disable();
        }
    }
    
    @Override
    public void onOrientationValues(float[] orientations)
    {
    }
    
    private int seekPosition = 0;
    
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
    }
    
    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        if (mediaPlayer != null)
        {
            if (mediaPlayer.isPlaying())
            {
                mediaPlayer.stop();
            }
            try
            {
                // The player is reset first because setDataSource is only allowed in the idle
                // state. prepareAsync reports back through onPrepared, and on any failure the
                // player is reset again so the next surface can retry.
                mediaPlayer.reset();
                mediaPlayer.setDisplay(holder);
                mediaPlayer.setDataSource(savePath);
                mediaPlayer.setOnPreparedListener(this);
                mediaPlayer.prepareAsync();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                mediaPlayer.reset();
            }
        }
    }
    
    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        
        seekPosition = 0;
        // Playback stops when the surface goes away, since the player can no longer draw to it.
        if (mediaPlayer.isPlaying())
        {
            mediaPlayer.stop();
        }
        
    }
    
    @Override
    public void onCompletion(MediaPlayer mp)
    {
        mp.start();
    }
    
    private boolean resumePlayback = false;
    
    public boolean onTouch(View v, MotionEvent event)
    {
        // Returns false for the front camera, so the touch is not consumed and no focus is
        // requested.
        if (cameraView.getCameraId() == Camera.CameraInfo.CAMERA_FACING_FRONT)
        {
            return false;
        }
        
        if (event.getAction() == MotionEvent.ACTION_UP)
        {
            float x = event.getRawX();
            float y = event.getRawY();
            int screenWidth = ScreenSize.width;
            int screenHeight = ScreenSize.height;
            // map the touch point from screen coordinates to the rotated camera frame
            Point point = new Point((int)(screenWidth * y / screenHeight), (int)((screenWidth - x) * screenHeight / screenWidth));
            // For example, a tap at (300, 800) on a 1080x1920 screen gives the focus point (450,
            // 1386), while the focus ring is drawn at the raw touch point.
            cameraView.autoFocus(point, autoFocusCallback);
            focusView.showAt(new Point((int)x, (int)y));
        }
        return true;
    }
    
}
