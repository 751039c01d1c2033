/*
 * Runs the camera preview and the video capture on the GL thread. onSurfaceCreated builds the
 * shader program and, the first time only, the external texture and its SurfaceTexture, which the
 * camera feeds. onDrawFrame latches the newest frame and draws it to the view. During a capture it
 * draws the frame again into an EGL window surface on the MediaRecorder's input. Settings such as
 * beauty, filter, orientation and camera are written from other threads through volatile fields
 * and read in draw. startCapture and stopCapture use the thread's current EGL display and context,
 * so they must run on the GL thread.
 */
package render;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

import filter.CameraListener;

/**
 * The camera screen's GL renderer and video capturer. It draws the camera texture turned upright
 * (mirrored for a front camera), with a beauty pass that smooths skin by blending in the
 * neighbouring pixels and a warm colour filter. A capture draws every frame a second time into the
 * input surface of a MediaRecorder writing an MP4 to the save path.
 */
public class CaptureRenderer {

    public interface CaptureEventListener {
        /** A capture ended and its file is written; it holds videoLength seconds. */
        void onCaptureFinished(int videoLength);
    }

    private static final String TAG = "CaptureRenderer";

    /**
     * At this level the blur blend reaches its top value of 0.8, as computed in draw.
     */
    public static final int MAX_BEAUTY_LEVEL = 5;

    /**
     * uMvp turns and mirrors the quad. uTexMatrix is the SurfaceTexture's transform, which maps
     * the quad's s, t into the camera buffer.
     */
    private static final String VERTEX_SHADER =
            "attribute vec4 aPosition;\n"
            + "attribute vec4 aTexCoord;\n"
            + "uniform mat4 uMvp;\n"
            + "uniform mat4 uTexMatrix;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "  gl_Position = uMvp * aPosition;\n"
            + "  vTexCoord = (uTexMatrix * aTexCoord).xy;\n"
            + "}\n";

    /**
     * The blur is the mean of four samples, one uStep away left, right, up and down, and uBeauty
     * blends it in. With uWarm at 1, a grey of 0.5 becomes (0.55, 0.5, 0.425). At 0 the colour is
     * unchanged.
     */
    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "uniform samplerExternalOES sTexture;\n"
            + "uniform vec2 uStep;\n"
            + "uniform float uBeauty;\n"
            + "uniform float uWarm;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "  vec4 color = texture2D(sTexture, vTexCoord);\n"
            + "  vec4 blur = (texture2D(sTexture, vTexCoord + vec2(uStep.x, 0.0))\n"
            + "      + texture2D(sTexture, vTexCoord - vec2(uStep.x, 0.0))\n"
            + "      + texture2D(sTexture, vTexCoord + vec2(0.0, uStep.y))\n"
            + "      + texture2D(sTexture, vTexCoord - vec2(0.0, uStep.y))) * 0.25;\n"
            + "  color = mix(color, blur, uBeauty);\n"
            + "  color.rgb = mix(color.rgb, color.rgb * vec3(1.1, 1.0, 0.85), uWarm);\n"
            + "  gl_FragColor = color;\n"
            + "}\n";

    /** a full-screen quad as a triangle strip: x, y, s, t */
    private static final float[] QUAD = {
            -1f, -1f, 0f, 0f,
            1f, -1f, 1f, 0f,
            -1f, 1f, 0f, 1f,
            1f, 1f, 1f, 1f,
    };

    private final Context context;
    /**
     * A direct, native-order buffer, because glVertexAttribPointer reads the vertices from native
     * memory.
     */
    private final FloatBuffer quad;
    /**
     * Refreshed from the SurfaceTexture on every frame. It holds identity until the first frame,
     * and again after reset.
     */
    private final float[] texMatrix = new float[16];
    private final float[] mvp = new float[16];

    private SurfaceTexture surfaceTexture;
    private int program;
    private int viewWidth;
    private int viewHeight;
    private int previewWidth;
    private int previewHeight;
    /**
     * The volatile fields are written from the UI thread and read on the GL thread each frame, so
     * a change shows in the next frame drawn.
     */
    private volatile int sensorOrientation;
    private volatile boolean frontFacing;
    private volatile int orientation;
    private volatile int beautyLevel;
    private volatile boolean beautyEnabled = true;
    private volatile boolean filterEnabled;
    private volatile String savePath;

    /**
     * A non-null recorder means a capture is in progress. recordSurface can still be null when no
     * matching EGL config was found; frames are then not drawn to the recorder.
     */
    private MediaRecorder recorder;
    private EGLSurface recordSurface;
    private long captureStart;

    private CaptureEventListener captureEventListener;
    private CameraListener.CameraEventListener filterListener;

    public CaptureRenderer(Context context) {
        this.context = context;
        // Four bytes per float.
        quad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        quad.put(QUAD).position(0);
        Matrix.setIdentityM(texMatrix, 0);
    }

    public void setCaptureEventListener(CaptureEventListener listener) {
        this.captureEventListener = listener;
    }

    public void setOnFilterChangeListener(CameraListener.CameraEventListener listener) {
        this.filterListener = listener;
    }

    /** The camera whose frames arrive: its mounting angle and facing turn the picture. */
    public void setCameraId(int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        sensorOrientation = info.orientation;
        frontFacing = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    /** 0 (off) to MAX_BEAUTY_LEVEL. */
    public void setBeautyLevel(int level) {
        // Out-of-range levels are clamped: 7 becomes 5 and -1 becomes 0.
        beautyLevel = Math.max(0, Math.min(MAX_BEAUTY_LEVEL, level));
    }

    public int getBeautyLevel() {
        return beautyLevel;
    }

    public void setBeautyEnabled(boolean enabled) {
        beautyEnabled = enabled;
    }

    public void setFilterEnabled(boolean enabled) {
        // The listener hears only real changes. Setting the same value twice calls it once.
        if (filterEnabled != enabled) {
            filterEnabled = enabled;
            if (filterListener != null) {
                filterListener.onFilterChanged(enabled);
            }
        }
    }

    /** The phone's angle (0, 90, 180, 270), stored in the next capture for its playback. */
    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }

    public void setPreviewSize(int width, int height) {
        previewWidth = width;
        previewHeight = height;
    }

    /** A new camera is coming: its frames bring their own texture transform. */
    public void reset() {
        Matrix.setIdentityM(texMatrix, 0);
    }

    /** Drops an unfinished capture and its file, so the next one starts clean. */
    public void prepareCapture() {
        // Only an unfinished capture is dropped. With no recorder the file at the save path is
        // left alone.
        if (recorder != null) {
            recorder.reset();
            releaseCapture();
            new File(savePath).delete();
        }
    }

    /**
     * Starts writing what is drawn to the save path. Runs on the GL thread, whose context the
     * recording surface shares. Portrait frames: the preview's sides swap.
     */
    public void startCapture() {
        // A second start while capturing, or a start with no save path, does nothing.
        if (recorder != null || TextUtils.isEmpty(savePath)) {
            return;
        }
        MediaRecorder r = new MediaRecorder(context);
        try {
            r.setAudioSource(MediaRecorder.AudioSource.MIC);
            r.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            r.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            // Worked through: a 1280x720 preview gives 720x1280 video, at 1280 * 720 * 4 =
            // 3,686,400 bits per second.
            r.setVideoSize(previewHeight, previewWidth);
            r.setVideoFrameRate(30);
            r.setVideoEncodingBitRate(previewWidth * previewHeight * 4);
            r.setOrientationHint(orientation);
            r.setOutputFile(savePath);
            r.prepare();
            // Stored before the surface is made, so frames can only reach the recorder once
            // prepare has succeeded. getSurface is called only after prepare.
            recorder = r;
            recordSurface = createRecordSurface(r);
            // The surface exists before start, so the first frames have somewhere to go.
            r.start();
            captureStart = SystemClock.elapsedRealtime();
        } catch (Exception e) {
            Log.e(TAG, "capture start", e);
            // Stores the half-built recorder so that releaseCapture frees it and any surface, even
            // when prepare threw.
            recorder = r;
            releaseCapture();
        }
    }

    /**
     * Ends the capture and reports its length in whole seconds. A recorder that got no frame
     * leaves no playable file: it is deleted and nothing is reported.
     */
    public void stopCapture() {
        if (recorder == null) {
            return;
        }
        // The extra 500 ms rounds to the nearest second: 2499 ms gives 2 and 2500 ms gives 3.
        int seconds = (int) ((SystemClock.elapsedRealtime() - captureStart + 500) / 1000);
        boolean written = true;
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            written = false;
            new File(savePath).delete();
        }
        // Runs on both paths, so the next startCapture always finds recorder null.
        releaseCapture();
        if (written && captureEventListener != null) {
            captureEventListener.onCaptureFinished(seconds);
        }
    }

    public void onSurfaceCreated(GL10 gl, javax.microedition.khronos.egl.EGLConfig config) {
        program = buildProgram();
        // Made only once. Later calls, such as after the GL context is rebuilt, build only the
        // program again, and the camera keeps feeding the same SurfaceTexture.
        if (surfaceTexture == null) {
            int[] textures = new int[1];
            GLES20.glGenTextures(1, textures, 0);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            // Clamping keeps the blur's neighbour samples at the frame's edge from wrapping round
            // to the other side.
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            surfaceTexture = new SurfaceTexture(textures[0]);
        }
    }

    public void onSurfaceChanged(GL10 gl, int width, int height) {
        viewWidth = width;
        viewHeight = height;
    }

    public void onDrawFrame(GL10 gl) {
        // Must run on the GL thread with the context current. The transform is read after the
        // latch, because each frame can bring its own transform.
        surfaceTexture.updateTexImage();
        surfaceTexture.getTransformMatrix(texMatrix);
        draw(viewWidth, viewHeight);
        if (recordSurface != null) {
            // The view's surfaces are saved so that they can be made current again after the
            // recording draw.
            EGLDisplay display = EGL14.eglGetCurrentDisplay();
            EGLContext eglContext = EGL14.eglGetCurrentContext();
            EGLSurface drawSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
            EGLSurface readSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
            EGL14.eglMakeCurrent(display, recordSurface, recordSurface, eglContext);
            // The same swapped size as setVideoSize, so the picture fills the encoder's frame.
            draw(previewHeight, previewWidth);
            // The camera frame's own timestamp sets the video's timing, not the moment of drawing.
            EGLExt.eglPresentationTimeANDROID(display, recordSurface, surfaceTexture.getTimestamp());
            EGL14.eglSwapBuffers(display, recordSurface);
            // Restoring the view's surfaces lets the GLSurfaceView's own swap still present to the
            // screen.
            EGL14.eglMakeCurrent(display, drawSurface, readSurface, eglContext);
        }
    }

    /**
     * Draws the full-screen quad with the current settings into a viewport of the given size. It
     * is shared by the view and the recording, which differ only in size.
     */
    private void draw(int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        GLES20.glUseProgram(program);
        // the sensor's landscape frame turned upright; a front camera shows a mirror image
        Matrix.setRotateM(mvp, 0, -sensorOrientation, 0f, 0f, 1f);
        if (frontFacing) {
            // scaleM multiplies on the right, so the y flip acts on the quad before the turn.
            Matrix.scaleM(mvp, 0, 1f, -1f, 1f);
        }
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uMvp"), 1, false, mvp, 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, texMatrix, 0);
        // Worked through: level 3 gives 0.8 * 3 / 5 = 0.48. With beauty disabled, or at level 0,
        // no blur is mixed in.
        float beauty = beautyEnabled ? 0.8f * beautyLevel / MAX_BEAUTY_LEVEL : 0f;
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uBeauty"), beauty);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uWarm"), filterEnabled ? 1f : 0f);
        GLES20.glUniform2f(GLES20.glGetUniformLocation(program, "uStep"),
                previewWidth > 0 ? 2f / previewWidth : 0f, previewHeight > 0 ? 2f / previewHeight : 0f);
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        int texCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
        quad.position(0);
        // The stride is 16 bytes, the four floats of one vertex. Position 0 reads x and y, and
        // position 2 reads s and t.
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(position);
        quad.position(2);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    /** A window surface on the recorder's input, in the config of the GL thread's context. */
    private EGLSurface createRecordSurface(MediaRecorder r) {
        // Looks up the config by the current context's EGL_CONFIG_ID, so the new surface is
        // compatible with that context and eglMakeCurrent in onDrawFrame can pair them.
        EGLDisplay display = EGL14.eglGetCurrentDisplay();
        int[] configId = new int[1];
        EGL14.eglQueryContext(display, EGL14.eglGetCurrentContext(), EGL14.EGL_CONFIG_ID, configId, 0);
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        EGL14.eglChooseConfig(display, new int[] {EGL14.EGL_CONFIG_ID, configId[0], EGL14.EGL_NONE}, 0,
                configs, 0, 1, count, 0);
        if (count[0] == 0) {
            Log.w(TAG, "no EGL config to record with");
            return null;
        }
        return EGL14.eglCreateWindowSurface(display, configs[0], r.getSurface(), new int[] {EGL14.EGL_NONE}, 0);
    }

    private void releaseCapture() {
        if (recordSurface != null) {
            // Uses the current display, so this too must run on the GL thread.
            EGL14.eglDestroySurface(EGL14.eglGetCurrentDisplay(), recordSurface);
            recordSurface = null;
        }
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
    }

    private static int buildProgram() {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        // A failed link is only logged. The program id is still returned, and draw then uses it.
        if (status[0] == 0) {
            Log.e(TAG, "link: " + GLES20.glGetProgramInfoLog(program));
        }
        return program;
    }

    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        // A failed compile is only logged. The shader id is still attached and linked, and the
        // link status logs the outcome.
        if (status[0] == 0) {
            Log.e(TAG, "compile: " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }
}
