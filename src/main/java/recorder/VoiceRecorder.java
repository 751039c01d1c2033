/*
 * Drives one MediaRecorder through READY, PREPARED, RECORDING and STOPPED. Each public step acts
 * only from its expected state. Any failure goes through fail, which releases the MediaRecorder,
 * goes back to READY and posts a RecordError to the config's handler. startTime and stopTime are
 * kept so that getDuration can report the take's length.
 */
package recorder;

import android.media.MediaRecorder;
import android.os.SystemClock;
import android.util.Log;

/**
 * Records the microphone to an AMR file: setOutputFile, prepare and start, then stop (which
 * closes the file) and reset for the next take. Failures go to the config's callback, run on its
 * handler; a call that does not fit the current state does nothing.
 */
public class VoiceRecorder {
    private static final String TAG = "VoiceRecorder";

    public enum State {
        READY, PREPARED, RECORDING, STOPPED
    }

    public interface MediaRecorderCallback {
        void onError(RecordError error);
    }

    private final RecorderConfig config;
    private MediaRecorder recorder;
    private State state = State.READY;
    private String outputFile;
    private long startTime;
    private long stopTime;

    public VoiceRecorder(RecorderConfig config) {
        this.config = config;
    }

    public State getState() {
        return state;
    }

    public void setOutputFile(String path) {
        outputFile = path;
    }

    public String getOutputFile() {
        return outputFile;
    }

    /**
     * Builds a fresh MediaRecorder for each take. The output path must be set before this call,
     * because setOutputFile on the MediaRecorder is made here.
     */
    public void prepare() {
        if (state != State.READY) {
            return;
        }
        recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(outputFile);
            recorder.prepare();
            // The state moves only after prepare succeeds, so a failed prepare leaves READY
            // through fail.
            state = State.PREPARED;
        } catch (Exception e) {
            fail(e);
        }
    }

    public void start() {
        if (state != State.PREPARED) {
            return;
        }
        try {
            recorder.start();
            // The clock is read only once start has returned, so a failed start records no start
            // time.
            startTime = SystemClock.elapsedRealtime();
            state = State.RECORDING;
            if (config.debug) {
                Log.d(TAG, "recording to " + outputFile);
            }
        } catch (Exception e) {
            fail(e);
        }
    }

    /**
     * Ends the take and closes its file; the duration stays readable until reset.
     */
    public void stop() {
        if (state != State.RECORDING) {
            return;
        }
        // stopTime and STOPPED are set before the MediaRecorder is stopped. If stop throws, fail
        // then moves the state on to READY, and the duration reads 0.
        stopTime = SystemClock.elapsedRealtime();
        state = State.STOPPED;
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // stopped before any audio arrived: the file holds nothing
            fail(e);
        }
    }

    /**
     * Stops a running take, frees the recorder and makes it READY for the next one.
     */
    public void reset() {
        // stop does nothing unless RECORDING, so reset also works from PREPARED, STOPPED or after
        // a failure.
        stop();
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        startTime = stopTime = 0;
        state = State.READY;
    }

    /**
     * Whole seconds recorded so far, or of the stopped take; 0 before a take starts.
     */
    public int getDuration() {
        if (state == State.RECORDING) {
            // Worked through: 2500 ms since start gives 2, because the integer division drops the
            // part-second.
            return (int) ((SystemClock.elapsedRealtime() - startTime) / 1000);
        }
        return state == State.STOPPED ? (int) ((stopTime - startTime) / 1000) : 0;
    }

    private void fail(Exception e) {
        if (config.debug) {
            Log.d(TAG, "recorder failed", e);
        }
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        state = State.READY;
        // A SecurityException counts as a refused microphone, and every other exception as
        // RECORDER_FAILED.
        final RecordError error = new RecordError(e instanceof SecurityException
                ? RecordError.ErrorType.NO_PERMISSION : RecordError.ErrorType.RECORDER_FAILED);
        // Posting defers the callback until fail has returned and runs it on the handler's thread.
        // By then the recorder is already READY.
        config.handler.post(() -> config.callback.onError(error));
    }
}
