/*
 * The callback through which the renderer's colour filter reports being switched on or off.
 */
package filter;

/**
 * Events of the camera renderer's colour filter.
 */
public interface CameraListener {

    interface CameraEventListener {
        void onFilterChanged(boolean enabled);
    }
}
