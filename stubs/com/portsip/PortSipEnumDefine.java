// Stand-in for the vendor SIP engine SDK (not available from any registry): keeps the state later calls read back and reports the events the real engine would send; no network, no media.
package com.portsip;

/**
 * Constants shared by the engine and the app.
 */
public class PortSipEnumDefine {

    // Audio routes the engine can play a call through
    public enum AudioDevice {
        SPEAKER_PHONE,
        WIRED_HEADSET,
        EARPIECE,
        BLUETOOTH,
        NONE
    }
}
