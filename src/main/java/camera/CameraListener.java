/*
 * Callback interface through which the camera reports zoom changes to its screen.
 */
package camera;

/**
 * Events of the camera for its screen.
 */
public interface CameraListener {

    interface CameraEventListener {
        void onZoomChanged(int zoomLevel);
    }
}
