/*
 * Drives the legacy Camera and MediaRecorder APIs to capture video in one or more segments, or a
 * still photo, onto a SurfaceView preview. The surface callbacks open the camera and start the
 * preview. VideoPress events call startRecording, which reopens the camera, and stopRecording,
 * which releases it; switching cameras during a recording starts a new segment. Each segment path
 * is collected in recordedFiles, and outputPath holds the last segment, merged file or photo
 * written, which the OK button turns into the activity result. Camera, recorder and the
 * isRecording flag are state shared by all these paths.
 */
package com.ellazo.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.openvox.voxcon.R;
import com.ellazo.view.VideoPress;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import app.util2.BitmapUtils;
import app.util2.FileUtils;

/**
 * Records one or more video segments, or a photo. OK returns the file path with result -1
 * (RESULT_OK); Cancel deletes the segments and restarts preview.
 */
public class PortActivityVideoReorder extends Activity implements SurfaceHolder.Callback, View.OnClickListener,
        View.OnTouchListener, VideoPress.OnRecordListener {

    private SurfaceView previewView; // 自定义的SurfaceView，主要用来显示预览和录制
    private SurfaceHolder surfaceHolder; // 管理previewView

    private VideoPress recordButton;
    private Camera camera; // 操作相机
    private MediaPlayer mediaPlayer; // 播放拍摄的小视频
    private MediaRecorder mediaRecorder; // 操作录制

    private Button switchCameraButton;

    private boolean isRecording = false; // 判断是否正在录制中，执行互斥操作
    private boolean isLocked = false;

    /**
     * Selects the facing used by openCamera, configureCamera, the orientation hint and photo
     * rotation. toggleCamera flips it.
     */
    boolean isBackCamera = true;

    private Button cancelButton;

    private Button okButton;

    /**
     * The path the OK button reports: the latest segment, the merged video or the photo.
     */
    private String outputPath;

    /**
     * Base directory, read once in onCreate and used for both segments and the merged file.
     */
    private String storageDir;

    /**
     * Set by configureCamera each time the camera opens. pictureSize is also the video size given
     * to the recorder.
     */
    Camera.Size pictureSize;
    Camera.Size previewSize;

    /**
     * Paths of segments in recording order. Each path is added before prepare, so the file of a
     * failed start is still cleaned up. The list is merged on OK and emptied on Cancel.
     */
    List<String> recordedFiles = new LinkedList<String>();

    private void startPreview() {
        // openCamera releases any open camera and opens a fresh one, so this works both on first
        // use and after stopRecording has released the camera. A failed setPreviewDisplay is only
        // logged, and the preview is still started.
        openCamera();
        if (camera != null) {
            try {
                // 绑定previewview和SurfaceHolder
                camera.setPreviewDisplay(surfaceHolder);
            } catch (IOException e) {
                e.printStackTrace();
            }
            camera.startPreview(); // 之后打开预览
            camera.cancelAutoFocus();

        }

    }

    /***
     * 单击切换摄像头
     */

    private void toggleCamera() {
        if (isLocked)
            return;
        // Flipped before reopening so that openCamera takes the other facing. While recording, the
        // current segment is closed and a new one starts on the other camera, which leaves several
        // files for OK to merge.
        isBackCamera = !isBackCamera;
        if (isRecording) {
            stopRecording();
            startRecording();
        } else
            startPreview();
    }

    public Camera configureCamera(Camera camera) {
        setCameraOrientation(this, isBackCamera ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT,
                camera);
        Camera.Parameters parameters = camera.getParameters();
        pictureSize =  pickPictureSize(camera, 1080);
        previewSize = pickPreviewSize(camera, 1080);


        parameters.setPictureSize(pictureSize.width, pictureSize.height);//这里可以是你需要的任意尺寸，但是如果该尺寸系统不支持会出错
        // When both focus modes are supported, FOCUS_MODE_AUTO, set second, is the one applied.
        if (parameters.getSupportedFocusModes().contains(
                Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        if (parameters.getSupportedFocusModes().contains(
                Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        parameters.setPreviewSize(previewSize.width, previewSize.height);
        // Exposure compensation is raised to 6 steps, or to the device maximum if that is lower.
        parameters.setExposureCompensation(Math.min(6, parameters.getMaxExposureCompensation()));
        parameters.setRecordingHint(true);
        camera.setParameters(parameters);

        return camera;
    }

    void openCamera() {
        // The previous handle is released first, because a camera still held would make
        // Camera.open fail.
        if(camera!=null) {
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.release();
        }
        // With only one camera, Camera.open() opens the first back-facing camera and ignores
        // isBackCamera. It returns null on a device without one, hence the null check.
        camera = Camera.getNumberOfCameras() > 1 ? Camera.open(isBackCamera ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT) : Camera.open();
        if (camera != null) {
            configureCamera(camera);
        }
    }

    // Takes the sizes in turn and stops at the first within the limit (640 when the limit is not
    // valid): with the sizes listed largest first, the largest that fits.
    Camera.Size pickPictureSize(Camera camera, int w) {
        List<Camera.Size> pictureSizes = camera.getParameters().getSupportedPictureSizes();
        Camera.Size pictureSize = pictureSizes.get(0);
        int maxW = w;
        maxW = (maxW <= 0) ? 640 : maxW;

        // If no size fits, the loop ends on the last listed size. Example with limit 1080 and
        // sizes 1920x1080, 1280x720, 640x480: 1920 and 1280 exceed the limit, so 640x480 is
        // returned.
        for(Camera.Size psize: pictureSizes){
            pictureSize = psize;
            if(maxW >= Math.max(psize.width, psize.height)){
                break;
            }
        }
        return pictureSize;
    }

    // 返回宽高比最接近显示屏且不超过上限的预览尺寸
    Camera.Size pickPreviewSize(Camera camera, int w) {
        List<Camera.Size> previewSizes = camera.getParameters().getSupportedPreviewSizes();
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        float ratio = (float) display.getWidth() / display.getHeight();
        // find closest ratio to display width/height
        Camera.Size previewSize = null;
        // Starting at 100 makes the first size within the limit win its comparison. The result
        // stays null when no size has its larger side within w.
        float prevRatio = 100;
        for (Camera.Size s : previewSizes) {
            float sratio = (float) s.width / s.height;
            // Example: a 1080x1920 portrait display gives a ratio of 0.5625. Among sizes within
            // 1080, 640x480 (1.33, off by 0.77) beats 960x540 (1.78, off by 1.22).
            if (Math.abs(sratio - ratio) < Math.abs(prevRatio - ratio) && w >= Math.max(s.width, s.height)) {
                previewSize = s;
                prevRatio = sratio;
            }
        }
        return previewSize;
    }

    void deleteRecordedFiles(){
        for(String f: recordedFiles){
            // Files that were never created are skipped, and the list is cleared either way.
            File file = new File(f);
            if(file.exists()) {
                file.delete();
            }
        }

        recordedFiles.clear();
    }


    /*
     * 设置竖画面，使预览不变形
     * */
    public void setCameraOrientation(Activity activity, int cameraId, Camera camera) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int rotation = activity.getWindowManager().getDefaultDisplay()
                .getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        // Front camera: sensor orientation 270 at rotation 0 gives (270+0)%360 = 270, which the
        // next line turns into (360-270)%360 = 90 to make up for mirroring. Back camera:
        // orientation 90 at rotation 0 gives (90-0+360)%360 = 90.
        int result = (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) ? (info.orientation + degrees) % 360
                : (info.orientation - degrees + 360) % 360;
        result = (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) ? ((360 - result) % 360) : result;
        camera.setDisplayOrientation(result);
    }


    void startRecording() {
        // Ignored while a segment is under way, so a repeated start event does not set up a second
        // recording.
        if (!isRecording) {

            // 初始化录制工具并设置
            if (mediaRecorder == null) {
                mediaRecorder = new MediaRecorder();
            }
            // Reopens the camera, releasing the one used for the preview, and sets pictureSize
            // through configureCamera. The recorder then takes the camera over after unlock, which
            // MediaRecorder.setCamera needs.
            openCamera();
            // 向MediaRecorder注册相机
            if (camera != null) {
                camera.unlock();
                mediaRecorder.setCamera(camera);
            }

            try {
                // MediaRecorder needs this order: sources, then output format, then encoders and
                // sizes, then output file, prepare and start.
                mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);// 声音
                mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA); // 视频源
                mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4); // 录制格式
                mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC); // 声音编码格式
                mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.MPEG_4_SP); // 设置视频录制的编码格式
                mediaRecorder.setVideoSize(pictureSize.width, pictureSize.height); // 设置图像采集尺寸
                mediaRecorder.setVideoFrameRate(15); // 设置抽样的帧率
                // 3 * 1024 * 1024 = 3,145,728 bits per second.
                mediaRecorder.setVideoEncodingBitRate(3 * 1024 * 1024); // 设置编码的比特率
                mediaRecorder.setOrientationHint(isBackCamera ? 90 : 270); // 视频旋转: 后摄像头90度, 前摄像头270度
                // 设置录制的最大时间
                mediaRecorder.setMaxDuration(5 * 60 * 1000); // 最多录制5分钟

                // 关联录制和预览
                mediaRecorder.setPreviewDisplay(surfaceHolder.getSurface());

                // 输出路径
                String uuid = UUID.randomUUID().toString(); // 生成视频文件的名称
                // Without a storage directory nothing is prepared or started, and isRecording
                // stays false.
                if (!TextUtils.isEmpty(storageDir)) {
                    outputPath = storageDir + "/" + uuid + ".mp4";
                    mediaRecorder.setOutputFile(outputPath);

                    recordedFiles.add(outputPath);
                    mediaRecorder.prepare();
                    // 开始录制
                    mediaRecorder.start();

                    isRecording = true; // 证明录制中
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A failed prepare or start leaves the recorder in its error state: reset makes it
                // usable for the next recording, and the camera is taken back from it.
                mediaRecorder.reset();
                if (camera != null) {
                    camera.lock();
                }
            }
        }
    }

    /**
     * The recorder and camera are released and set to null, so the next startRecording builds both
     * again, also when stop throws. isRecording is cleared even if stop throws.
     */
    void stopRecording() {
        if (isRecording) {
            try {
                // 停止录制; a stop right after the start throws, as nothing was recorded yet
                try {
                    mediaRecorder.stop();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
                // 重置mediaRecorder
                mediaRecorder.reset();

                // 释放mediaRecorder
                mediaRecorder.release();
                mediaRecorder = null;

                // The camera is released rather than relocked, so the next startPreview or
                // startRecording opens it again.
                if (camera != null) {
                    camera.release();
                    camera = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        isRecording = false;

    }

    public void takePicture() {

        // Asynchronous: the callback runs after capture. It decodes the JPEG bytes, rotates them
        // by the sensor orientation, writes a new JPEG at quality 85 and sets outputPath. The
        // photo is not added to recordedFiles, so OK returns it as is unless two or more segments
        // are listed.
        camera.takePicture(null, null, new Camera.PictureCallback() {

            @Override
            public void onPictureTaken(byte[] data, Camera camera) {

                Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
                FileOutputStream stream = null;

                try {
                    camera.stopPreview();

                    String folderPath = FileUtils.getBaseDir(PortActivityVideoReorder.this);
                    if (!TextUtils.isEmpty(folderPath)) {
                                Camera.CameraInfo info = new Camera.CameraInfo();
                                // Camera ids 0 and 1 are taken as back and front, following
                                // isBackCamera.
                                Camera.getCameraInfo(isBackCamera?0:1, info);

                                bm = BitmapUtils.rotateBitmap(info.orientation, bm);

                                String uuid = UUID.randomUUID().toString(); // 生成图片文件的名称

                                outputPath = folderPath + File.separator + uuid + ".jpg";

                                stream = new FileOutputStream(outputPath);

                                bm.compress(Bitmap.CompressFormat.JPEG, 85, stream);

                                stream.close();
                    } else {
                        // Without a base directory the photo is dropped with a short notice, and
                        // outputPath keeps its previous value.
                        Toast.makeText(PortActivityVideoReorder.this, "did not have write storeage permission!", Toast.LENGTH_SHORT).show();
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnCancel:
                // The segments are deleted and the capture buttons shown again. startPreview
                // reopens the camera that stopRecording released.
                deleteRecordedFiles();
                cancelButton.setVisibility(View.INVISIBLE);
                okButton.setVisibility(View.INVISIBLE);
                recordButton.setVisibility(View.VISIBLE);
                switchCameraButton.setVisibility(View.VISIBLE);
                startPreview();

                break;
            case R.id.btnOk: {
                Intent intent = new Intent();

                // Stays RESULT_CANCELED unless a file exists at outputPath.
                int resultCode = RESULT_CANCELED;

                if (!TextUtils.isEmpty(outputPath)) {
                    try {
                        // 多段录制时合并为一个文件
                        if(recordedFiles.size()>1){
                            // The merged file gets a new name in storageDir, and the segments are
                            // then deleted. If merging throws, outputPath already names the merged
                            // file, and the exists check below decides the result.
                            String uuid = UUID.randomUUID().toString(); // 生成视频文件的名称
                            outputPath = storageDir + File.separator + uuid + ".mp4";
                            BitmapUtils.mergeVideos(this, outputPath, recordedFiles);
                            deleteRecordedFiles();
                        }

                    }catch(IOException ex){

                    }

                    File file = new File(outputPath);
                    if (file.exists()) {
                        resultCode = RESULT_OK;
                        // Only the file name is put in the extra, under the key shown, not the
                        // full path.
                        intent.putExtra("fdsafasa", file.getName());
                    }
                }

                setResult(resultCode, intent);
                finish();

            }
            break;

            case R.id.btnSwitchCamera:
                toggleCamera();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_video_recorder);

        previewView = findViewById(R.id.surfaceview);
        recordButton = findViewById(R.id.btnStartStop);
        recordButton.setOnRecordListener(this);
        switchCameraButton = findViewById(R.id.btnSwitchCamera);
        cancelButton = findViewById(R.id.btnCancel);
        okButton = findViewById(R.id.btnOk);

        switchCameraButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // The camera opens only once the surface exists, in surfaceCreated.
        previewView.getHolder().addCallback(this); // 回调接口
        storageDir = FileUtils.getBaseDir(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        this.surfaceHolder = holder;

        if (camera != null) { // 若相机已打开则重新绑定预览
            try {
                // The preview is stopped before the new holder is attached and started again
                // afterwards.
                camera.stopPreview();
                camera.setPreviewDisplay(this.surfaceHolder);
            } catch (IOException e) {
                e.printStackTrace();
            }
            camera.startPreview();
        }

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        this.surfaceHolder = holder;
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        startPreview();
    }

    /**
     * startPreview in surfaceCreated reopens the camera when the surface returns. A recording
     * under way is stopped first, so its segment is complete.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        previewView = null;
        surfaceHolder = null;
        stopRecording();

        // Releases a recorder left over from a failed start, which stopRecording skips because
        // isRecording stayed false.
        if (mediaRecorder != null) { // 释放录制工具
            mediaRecorder.release();
            mediaRecorder = null;
        }
        if (camera != null) { // 释放摄像头
            camera.release();
            camera = null;
        }
        if (mediaPlayer != null) { // 释放视屏播放
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onRecordStarted() {
        startRecording();
    }


    @Override
    public void onRecordStopped(int seconds) {
        // Swaps the record and switch buttons for OK and Cancel, then closes the segment.
        cancelButton.setVisibility(View.VISIBLE);
        okButton.setVisibility(View.VISIBLE);
        recordButton.setVisibility(View.INVISIBLE);
        switchCameraButton.setVisibility(View.INVISIBLE);
        stopRecording();
    }

    @Override
    public void onPhotoRequested() {
        // The buttons change at once, while the photo is written later, in the picture callback.
        takePicture();
        cancelButton.setVisibility(View.VISIBLE);
        okButton.setVisibility(View.VISIBLE);
        switchCameraButton.setVisibility(View.INVISIBLE);
        recordButton.setVisibility(View.INVISIBLE);
    }
}
