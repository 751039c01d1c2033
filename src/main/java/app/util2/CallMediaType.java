/*
 * Names the media of a call and maps a stored number back to one of them.
 */
package app.util2;

/**
 * The media of a call. The ordinal is stored in newhistory.mediatype, so the order stays fixed.
 */
public enum CallMediaType {
    Audio, Video, AudioVideo;

    /**
     * The type stored as that ordinal; any other value reads as Audio.
     */
    public static CallMediaType fromValue(int value) {
        CallMediaType[] types = values();
        // Example: 2 gives AudioVideo, while -1 or 3 falls back to Audio.
        return value >= 0 && value < types.length ? types[value] : Audio;
    }
}
