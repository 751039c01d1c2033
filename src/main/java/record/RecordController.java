/*
 * Turns accelerometer readings into motion events for one shared controller per application
 * context. start registers the controller with the SensorManager and stop unregisters it. Between
 * the two, every reading goes to the callback. When the summed change since the previous reading
 * crosses the threshold, the state flips, and the callback hears of the change. The state, the
 * previous reading and the callback are shared by all callers of getInstance.
 */
package record;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import state.RecordState;

/**
 * Watches the accelerometer while the camera screen is shown. Each reading is handed on as
 * orientation values; when the phone comes to rest after moving, a focus is asked for.
 */
public class RecordController implements SensorEventListener {

    public interface RecordCallback {
        void onFocusRequested();

        void onOrientationValues(float[] orientations);

        void onRecordStateChanged(RecordState state);
    }

    /** change of the summed axes (m/s²) between two readings that counts as moving */
    private static final float MOVE_THRESHOLD = 1.5f;

    private static RecordController instance;

    private final Context context;
    private final SensorManager sensorManager;
    private RecordCallback callback;
    private float[] last;
    private RecordState state = RecordState.NONE;

    private RecordController(Context context) {
        this.context = context;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * Holds the application context, not the caller's context. A new controller replaces the old
     * one only when that context differs, and the old controller's callback and listener
     * registration stay with the old object.
     */
    public static synchronized RecordController getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new RecordController(app);
        }
        return instance;
    }

    public void setCallback(RecordCallback callback) {
        this.callback = callback;
    }

    public void start() {
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // On a device without an accelerometer nothing is registered, so the callback is never
        // called.
        if (sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
        }
    }

    public void stop() {
        sensorManager.unregisterListener(this);
        // Clearing the previous reading makes the first reading after the next start only a
        // baseline, so a stale value cannot fake a movement.
        last = null;
        state = RecordState.NONE;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // The copy keeps the stored previous reading apart from the event's own array.
        float[] values = event.values.clone();
        if (last != null) {
            // Worked through: from (0, 0, 9.8) to (1, 0.5, 9.8) the delta is 1.5. That is not
            // above MOVE_THRESHOLD, so the state is NONE. A delta of 1.6 would give MOVING.
            float delta = Math.abs(values[0] - last[0]) + Math.abs(values[1] - last[1]) + Math.abs(values[2] - last[2]);
            RecordState now = delta > MOVE_THRESHOLD ? RecordState.MOVING : RecordState.NONE;
            if (now != state) {
                state = now;
                if (callback != null) {
                    callback.onRecordStateChanged(now);
                    // The focus is asked for only on the change from MOVING back to NONE, once per
                    // come-to-rest and not on every still reading.
                    if (now == RecordState.NONE) {
                        callback.onFocusRequested();
                    }
                }
            }
        }
        // The new reading is stored even when no callback is set, so the next comparison is always
        // against the newest reading.
        last = values;
        if (callback != null) {
            callback.onOrientationValues(values);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
