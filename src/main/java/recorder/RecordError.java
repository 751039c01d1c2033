/*
 * Carries why a recording failed, as one ErrorType passed to the recorder callback.
 */
package recorder;

/**
 * Why a recording failed.
 */
public class RecordError {
    public enum ErrorType {
        /** The microphone was refused to the app. */
        NO_PERMISSION,
        /** The recorder failed for another reason. */
        RECORDER_FAILED
    }

    private final ErrorType type;

    public RecordError(ErrorType type) {
        this.type = type;
    }

    public ErrorType getType() {
        return type;
    }
}
