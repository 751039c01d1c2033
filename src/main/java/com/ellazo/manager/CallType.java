package com.ellazo.manager;

import java.util.Observable;

/**
 * One SIP call on a line.
 */
public class CallType extends Observable {
    /** Call media codes; each is the ordinal of the matching CallMediaType. */
    public static final int AUDIO = 0;
    public static final int VIDEO = 1;
    public static final int AUDIO_VIDEO = 2;
}
