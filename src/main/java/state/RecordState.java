/*
 * Whether record.RecordController last saw the phone moving or still.
 */
package state;

/**
 * Motion state of the phone seen by record.RecordController: at rest or moving.
 */
public enum RecordState {
    NONE,
    MOVING
}
