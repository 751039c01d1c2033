/*
 * Shows a live camera preview through OpenGL ES 2. The view is its own GLSurfaceView renderer and
 * passes each surface and draw callback to a CaptureRenderer, whose SurfaceTexture receives frames
 * from a CameraController. Because the render mode is when-dirty, a frame is drawn only after
 * onFrameAvailable requests it. The camera is first opened when the surface is created, which also
 * marks the preview ready; after that, pause closes it and resume reopens it. A finished capture
 * stops the preview before reaching the listener given to setListener.
 */
package com.ellazo.view.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import app.util2.BitmapUtils;

import camera.CameraController;
import render.CaptureRenderer;
import filter.CameraListener;

/**
 * 自定义相机控件
 */
public class CameraView
        extends GLSurfaceView
        implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener, CaptureRenderer.CaptureEventListener {


    private CameraController camera; // 相机对象

    private CaptureRenderer.CaptureEventListener listener; // 相机事件监听对象

    private int previewWidth = 0;

    private int previewHeight = 0;

    /**
     * Set once the first camera open on the GL surface reports a positive preview size. It gates
     * drawing, and it decides whether onResume reopens the camera and whether onSurfaceCreated
     * opens it.
     */
    private boolean previewReady = false;

    /**
     * Starts on the front camera. switchCamera toggles it between front and back, and rotateBitmap
     * reads that camera's facing and mount angle.
     */
    private int cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;

    private CaptureRenderer renderer;

    /**
     * Device rotation in degrees, set through setOriatation. rotateBitmap maps it to a rotation
     * and flips, and restartCamera hands it to the renderer.
     */
    private int orientation;

    private Context context;

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init(context);
    }

    /**
     * 初始化
     *
     * @param context
     */
    private void init(Context context) {
        setEGLContextClientVersion(2);
        setRenderer(this);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
        setPreserveEGLContextOnPause(true);
        setCameraDistance(100);
        renderer = new CaptureRenderer(context);
        renderer.setCaptureEventListener(this); // 注册回调
        camera = new CameraController();
    }

    /**
     * 开始相机
     *
     * @param cameraId
     */
    private void startCamera(int cameraId) {
        // Closing first releases the previous camera before the new one is opened.
        camera.close(); // 停止前面相机预览
        camera.open(cameraId);
        renderer.setCameraId(cameraId);
        // 获取相机准备就绪的宽和高
        Point pt = camera.getPreviewSize();
        // The preview size is read from the controller after opening. onSurfaceCreated passes it
        // to the renderer, and updatePreviewReady checks that both sides are positive.
        previewWidth = pt.x;
        previewHeight = pt.y;
        SurfaceTexture surfaceTexture = renderer.getSurfaceTexture();
        // Each new camera frame on this texture triggers onFrameAvailable, which requests a
        // render.
        surfaceTexture.setOnFrameAvailableListener(this); // 为渲染对象设置帧监听时间
        camera.setPreviewTexture(surfaceTexture);
        camera.startPreview();
    }

    /**
     * 更新预览状态
     */
    private void updatePreviewReady() {
        // A zero or negative preview dimension leaves the flag false, so nothing is drawn and
        // onSurfaceCreated tries to open the camera again on the next surface creation.
        if (!previewReady && previewWidth > 0 && previewHeight > 0)
            previewReady = true;
    }

    /**
     * 设置美颜等级
     *
     * @param level
     */
    public void setBeautyLevel(final int level) {
        // Queued so that the renderer change runs on the GL thread rather than on the caller's
        // thread.
        queueEvent(new Runnable() {
            // 还在绘制队列
            @Override
            public void run() {
                renderer.setBeautyLevel(level);
            }
        });
    }

    /**
     * 自动聚焦
     *
     * @param focusPoint
     * @param callback
     */
    public void autoFocus(Point focusPoint, Camera.AutoFocusCallback callback) {
        camera.autoFocus(focusPoint, callback);
    }

    /**
     * 获取美颜级别
     *
     * @return
     */
    public int getBeautyLevel() {
        return renderer.getBeautyLevel();
    }

    /**
     * 获取当前的相机索引
     *
     * @return
     */
    public int getCameraId() {
        return this.cameraId;
    }

    /**
     * 开启或关闭美颜
     *
     * @param enable
     */
    public void setBeautyEnabled(final boolean enable) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.setBeautyEnabled(enable);
            }
        });
    }

    /**
     * 开启或关闭滤镜
     *
     * @param enable
     */
    public void setFilterEnabled(final boolean enable) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.setFilterEnabled(enable);
            }
        });
    }

    /**
     * 根据当前的相机索引，旋转拍摄完的图片
     *
     * @param bitmap
     * @return
     */
    public Bitmap rotateBitmap(Bitmap bitmap) {
        int orientation = this.orientation;
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info); // 获取当前相机信息
        boolean flipX, flipY;
        int degrees = 0;
        // Example: orientation 0 or 180 on a back camera gives a 90 degree rotation with no flips,
        // while 90 leaves degrees at 0 and flips both axes on a back camera.
        switch (orientation) {
            case 0:
                degrees = 90;
                flipX = false;
                flipY = false;
                break;
            case 90: // 顺时针
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    flipX = false;
                    flipY = false;
                } else {
                    flipX = true;
                    flipY = true;
                }
                break;
            case 180:
                degrees = 90;
                flipX = false;
                flipY = false;
                break;
            case 270: // 逆时针
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    flipX = false;
                    flipY = true;
                } else {
                    flipX = false;
                    flipY = false;
                }
                break;
            case 360:
                degrees = 90;
                flipX = false;
                flipY = false;
                break;
            default:
                // Any other value, such as 45, is used directly as the rotation angle.
                degrees = orientation;
                flipX = false;
                flipY = false;
        }

        // Front cameras not mounted at 90 degrees invert the vertical flip. Example: orientation
        // 90 with a front camera mounted at 270 gives 0 degrees, flipX false, flipY true.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT && info.orientation != 90)
            flipY = !flipY;
        return BitmapUtils.rotate(degrees, bitmap, flipX, flipY);
    }

    public void releaseCamera() {
        if (camera != null) {
            camera.startPreview();
        }
    }

    /**
     * 恢复相机
     */
    public void restartCamera() {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                CameraView.this.camera.startPreview();
                // The stored orientation is passed before capture starts, so the renderer uses the
                // current device rotation.
                CameraView.this.renderer.setOrientation(CameraView.this.orientation);
                CameraView.this.renderer.startCapture();
            }
        });
    }

    /**
     * 停止录像，文件写完后回调监听
     */
    public void stopCapture() {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                CameraView.this.renderer.stopCapture();
            }
        });
    }

    /**
     * 设置拍照回调
     *
     * @param listener
     */
    public void setListener(CaptureRenderer.CaptureEventListener listener) {
        this.listener = listener;
        queueEvent(new Runnable() {
            @Override
            public void run() {
                // Setting a listener also prepares the renderer for the next capture, on the GL
                // thread.
                CameraView.this.renderer.prepareCapture();
            }
        });
    }

    /**
     * 切换相机
     */
    public void switchCamera() {
        // Any id other than back, including the front default, switches to back; back switches to
        // front.
        cameraId = (cameraId == Camera.CameraInfo.CAMERA_FACING_BACK ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK);
        // Renderer state is reset before the new camera starts feeding its texture.
        renderer.reset();
        startCamera(cameraId);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Skips drawing until the camera has reported a usable preview size.
        if (previewReady)
            renderer.onDrawFrame(gl);
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        requestRender(); // 帧更新，请求更新
    }

    /**
     * Frees the camera for other apps; onResume opens it again.
     */
    @Override
    public void onPause() {
        camera.close();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reopens only after the first surface creation has succeeded; before that,
        // onSurfaceCreated opens the camera itself.
        if (previewReady)
            startCamera(cameraId);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        renderer.onSurfaceChanged(gl, width, height);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        renderer.onSurfaceCreated(gl, config);
        // Later surface creations keep the camera that is already open and only refresh the
        // renderer's preview size.
        if (!previewReady) {
            startCamera(cameraId);
            updatePreviewReady();
        }
        // Runs on every surface creation, so a recreated renderer gets the preview size again.
        renderer.setPreviewSize(previewWidth, previewHeight); // 主要设置预览宽高
    }

    /**
     * 生成快照
     */
    public void takePicture(Camera.PictureCallback callback) {
        camera.takePicture(callback); // 生成快照设置一个回调
    }

    /**
     * 设置滤镜的回调
     *
     * @param listener
     */
    public void setOnFilterChangeListener(CameraListener.CameraEventListener listener) {
        renderer.setOnFilterChangeListener(listener);
    }

    @Override
    public void onCaptureFinished(int requestCode) {
        // The preview is stopped once the capture is done; restartCamera starts it again.
        if (camera != null)
            camera.stopPreview(); // 停止预览
        if (listener != null)
            listener.onCaptureFinished(requestCode); // 完成拍照了回调
    }

    public void setOriatation(int orientation) {
        this.orientation = orientation;
        // Only the camera id is sent again here; the new orientation reaches the renderer when
        // restartCamera runs.
        if (renderer != null)
            renderer.setCameraId(cameraId);
    }

    public void setSavePath(String filePath) {
        renderer.setSavePath(filePath);
    }

}
