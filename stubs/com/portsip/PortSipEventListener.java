// Stand-in for the vendor SIP engine SDK (not available from any registry): keeps the state later calls read back and reports the events the real engine would send; no network, no media.
package com.portsip;

import java.util.Set;

/**
 * Events of PortSipSdk. All of them arrive on the Android main looper.
 */
public interface PortSipEventListener {

    // Registration (registerServer)
    void onRegisterSuccess(String reason, int code);

    void onRegisterFailure(String reason, int code);

    // Calls
    void onInviteIncoming(long sessionId, String callerDisplayName, String caller, String calleeDisplayName,
            String callee, String audioCodecs, String videoCodecs, boolean existsAudio, boolean existsVideo,
            String sipMessage);

    void onInviteTrying(long sessionId);

    void onInviteRinging(long sessionId, String statusText, int statusCode, String sipMessage);

    void onInviteAnswered(long sessionId, String callerDisplayName, String caller, String calleeDisplayName,
            String callee, String audioCodecs, String videoCodecs, boolean existsAudio, boolean existsVideo,
            String sipMessage);

    void onInviteClosed(long sessionId);

    // Hold set by the remote party
    void onRemoteHold(long sessionId);

    void onRemoteUnHold(long sessionId);

    // The remote party starts (true) or stops sharing its screen
    void onRemoteScreenShare(long sessionId, boolean shared);

    // Audio route
    void onAudioDeviceChanged(PortSipEnumDefine.AudioDevice audioDevice,
            Set<PortSipEnumDefine.AudioDevice> devices);

    // Out-of-dialog messages (SIP MESSAGE)
    void onSendOutOfDialogMessageSuccess(long messageId, String fromDisplayName, String from,
            String toDisplayName, String to);

    void onSendOutOfDialogMessageFailure(long messageId, String fromDisplayName, String from,
            String toDisplayName, String to, String reason, int code);

    void onRecvOutOfDialogMessage(String fromDisplayName, String from, String toDisplayName, String to,
            String mimeType, String subMimeType, byte[] messageData, int messageDataLength, String sipMessage);

    // Presence
    void onPresenceRecvSubscribe(long subscribeId, String fromDisplayName, String from, String subject);

    void onPresenceOnline(String fromDisplayName, String from, String stateText);

    void onPresenceOffline(String fromDisplayName, String from);
}
