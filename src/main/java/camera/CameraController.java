/*
 * Wraps one android.hardware.Camera. open sets continuous video focus when the driver offers it, a
 * texture receives the preview, autoFocus turns a touch point into a driver focus area, and
 * takePicture delivers a still image to a callback. close stops and releases the camera and resets
 * the field, after which the start, stop and focus calls do nothing. getPreviewSize,
 * setPreviewTexture and takePicture need an open camera.
 */
package camera;

import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;

import java.io.IOException;
import java.util.Collections;

import app.util2.ScreenSize;

/**
 * Holds the one open android.hardware.Camera of the camera screen: preview into a texture, focus
 * at a point and still pictures.
 */
public class CameraController {

    private static final String TAG = "CameraController";

    /** half the side of the focus area, in the driver's -1000..1000 space */
    private static final int FOCUS_HALF = 100;

    private Camera camera;

    public void open(int cameraId) {
        camera = Camera.open(cameraId);
        Camera.Parameters params = camera.getParameters();
        // The mode is set only when the driver lists it, because setParameters rejects an
        // unsupported one.
        if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            camera.setParameters(params);
        }
    }

    public void close() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    public Point getPreviewSize() {
        Camera.Size size = camera.getParameters().getPreviewSize();
        return new Point(size.width, size.height);
    }

    public void setPreviewTexture(SurfaceTexture texture) {
        try {
            camera.setPreviewTexture(texture);
        } catch (IOException e) {
            // A failed attach is only logged; the caller gets no error.
            Log.e(TAG, "preview texture", e);
        }
    }

    public void startPreview() {
        if (camera != null) {
            camera.startPreview();
        }
    }

    public void stopPreview() {
        if (camera != null) {
            camera.stopPreview();
        }
    }

    /**
     * Focuses on the area around the point, given in a frame of ScreenSize.width by
     * ScreenSize.height already turned to the camera's orientation.
     */
    public void autoFocus(Point point, Camera.AutoFocusCallback callback) {
        if (camera == null) {
            return;
        }
        Camera.Parameters params = camera.getParameters();
        // Focus areas are set only if the driver accepts at least one and the screen size is
        // known, which also keeps the divisions below from dividing by zero.
        if (params.getMaxNumFocusAreas() > 0 && ScreenSize.width > 0 && ScreenSize.height > 0) {
            // Maps 0..width onto -1000..1000: with width 1080, x 540 gives 540*2000/1080-1000 = 0,
            // the centre.
            int x = point.x * 2000 / ScreenSize.width - 1000;
            int y = point.y * 2000 / ScreenSize.height - 1000;
            // A square of side 200 around the point, clamped at the edges: x 0 gives -1000, so
            // left is clamp(-1100) = -1000 and right is -900.
            Rect area = new Rect(clamp(x - FOCUS_HALF), clamp(y - FOCUS_HALF), clamp(x + FOCUS_HALF), clamp(y + FOCUS_HALF));
            params.setFocusAreas(Collections.singletonList(new Camera.Area(area, 1000)));
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            camera.setParameters(params);
        }
        // Cancelling first drops any focus run still in progress, so the new run starts with this
        // area.
        camera.cancelAutoFocus();
        camera.autoFocus(callback);
    }

    public void takePicture(Camera.PictureCallback callback) {
        camera.takePicture(null, null, callback);
    }

    private static int clamp(int value) {
        return Math.max(-1000, Math.min(1000, value));
    }
}
