// Stand-in for the vendor SIP engine SDK (not available from any registry): keeps the state later calls read back and reports the events the real engine would send; no network, no media.
package com.portsip;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.portsip.PortSipEnumDefine.AudioDevice;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * SIP engine without network or media (a call recording is written as silence). Commands check their input against the kept state and
 * return 0 or a negative code. Events go to one listener, always posted to the main looper.
 * The remote party is played by receiveCall, remoteAnswer, remoteHangUp, remoteHold,
 * remoteScreenShare, receiveMessage, receivePresenceSubscribe and remotePresence.
 */
public class PortSipSdk {
    private static final int ERR_NOT_READY = -60099;       // not initialised or not registered
    private static final int ERR_UNKNOWN_SESSION = -60098; // unknown session or subscription id
    private static final int ERR_BAD_ARGUMENT = -60097;    // empty target, bad port, size or device
    private static final int ERR_WRONG_STATE = -60096;     // command does not fit the current state
    private static final int ERR_REFUSED = -60095;         // no free line, do-not-disturb or forwarded

    // The codecs a new engine offers
    private static final String AUDIO_CODECS = "PCMU,PCMA";
    private static final String VIDEO_CODECS = "H264";

    private enum CallState { INCOMING, TRYING, RINGING, CONNECTED }

    private static final class Session {
        final long id;
        final String remoteUri;
        final String remoteDisplayName;
        final boolean incoming;
        boolean video;
        CallState state;
        boolean held;
        boolean remoteHeld;
        boolean muteInAudio, muteOutAudio, muteInVideo, muteOutVideo;
        boolean sendingVideo;
        boolean inConference;
        String recordFile;
        long recordStart;
        PortSIPVideoRenderer remoteWindow, screenWindow;
        final StringBuilder tonesHeard = new StringBuilder();

        Session(long id, String remoteUri, String remoteDisplayName, boolean incoming, boolean video) {
            this.id = id;
            this.remoteUri = remoteUri;
            this.remoteDisplayName = remoteDisplayName;
            this.incoming = incoming;
            this.video = video;
        }
    }

    private static final class Subscription {
        final boolean incoming; // true: a watcher subscribed to us
        final String uri;
        final String displayName;
        final String subject;
        boolean accepted;
        String statusText;

        Subscription(boolean incoming, String uri, String displayName, String subject) {
            this.incoming = incoming;
            this.uri = uri;
            this.displayName = displayName;
            this.subject = subject;
        }
    }

    private interface Event {
        void send(PortSipEventListener listener);
    }

    private volatile PortSipEventListener listener;
    private Handler mainHandler;

    // Engine
    private Context context;
    private boolean callManagerCreated;
    private boolean initialized;
    private int maxLines;
    private String agent;

    // Target of the last transfer (REFER)
    private String referredTo;
    // Target the last unanswered call was forwarded to
    private String forwardedTo;

    // User given to setUser
    private String userName, displayName, authName, password, domain, server;
    private int serverPort;
    private String stunServer, outboundServer;
    private int stunPort, outboundPort;

    // Registration
    private boolean registered;
    private int registerGeneration;
    private int registerExpires, registerRetryTimes;

    // Calls and conference
    private final Map<Long, Session> sessions = new LinkedHashMap<>();
    private boolean conferenceActive;
    private boolean videoConference;
    private final Set<Long> conferenceMembers = new LinkedHashSet<>();
    private PortSIPVideoRenderer conferenceWindow;

    // Local video
    private int videoDeviceId;
    private PortSIPVideoRenderer localVideoWindow;
    private boolean localVideoMirror;

    // Audio route
    private AudioDevice currentAudioDevice = AudioDevice.EARPIECE;
    private final Set<AudioDevice> audioDevices = EnumSet.of(AudioDevice.EARPIECE, AudioDevice.SPEAKER_PHONE);

    // Presence, do-not-disturb and forwarding
    private final Map<Long, Subscription> subscriptions = new LinkedHashMap<>();
    private boolean doNotDisturb;
    private boolean forwardEnabled;
    private boolean forwardBusyOnly;
    private String forwardTo;

    // Codecs in the order given and media options (kept only; no media is made)
    private final Set<String> audioCodecs = new LinkedHashSet<>();
    private final Set<String> videoCodecs = new LinkedHashSet<>();
    private boolean echoCancellation, noiseReduction, autoGainControl, comfortNoise, voiceActivityDetection;
    private boolean earlyMedia;
    private int microphoneGain, speakerGain;
    private int rtpPort;
    private int videoWidth, videoHeight;
    private int srtpPolicy;

    private long nextSessionId = 1;
    private long nextSubscribeId = 1;
    private long nextMessageId = 1;

    public PortSipSdk() {
        resetMedia();
    }

    public void setEventListener(PortSipEventListener listener) {
        this.listener = listener;
    }

    // ---- Engine ----

    public synchronized void CreateCallManager(Context context) {
        this.context = context;
        callManagerCreated = true;
    }

    // Tears the engine down: sessions, registration, user and subscriptions are dropped
    public synchronized void DeleteCallManager() {
        callManagerCreated = false;
        initialized = false;
        context = null;
        registered = false;
        registerGeneration++;
        userName = displayName = authName = password = domain = server = null;
        stunServer = outboundServer = null;
        sessions.clear();
        conferenceActive = false;
        videoConference = false;
        conferenceMembers.clear();
        conferenceWindow = null;
        localVideoWindow = null;
        subscriptions.clear();
        doNotDisturb = false;
        forwardEnabled = false;
        forwardTo = null;
        referredTo = null;
        forwardedTo = null;
        currentAudioDevice = AudioDevice.EARPIECE;
        resetMedia();
    }

    /**
     * Apart from the port range check, only maxLines and agent have any effect. The transport,
     * local address and port, log, device layer, TLS and DNS arguments are not used, and no SIP
     * socket is opened. The real engine opens its SIP transport with these values.
     */
    public synchronized int initialize(int transport, String localIP, int localSipPort, int logLevel,
            String logPath, int maxLines, String agent, int audioDeviceLayer, int videoDeviceLayer,
            String tlsCertificatesRootPath, String tlsCipherList, boolean verifyTlsCertificate,
            String dnsServers) {
        if (!callManagerCreated) {
            return ERR_NOT_READY;
        }
        if (initialized) {
            return ERR_WRONG_STATE;
        }
        if (localSipPort < 0 || localSipPort > 65535 || maxLines < 1) {
            return ERR_BAD_ARGUMENT;
        }
        this.maxLines = maxLines;
        this.agent = agent;
        initialized = true;
        // The audio manager starts with the engine and reports its route
        reportAudioDevice();
        return 0;
    }

    // No licence can be checked here: every key is refused
    public synchronized int setLicenseKey(String key) {
        return ERR_REFUSED;
    }

    public synchronized int setUser(String userName, String displayName, String authName, String password,
            String userDomain, String sipServer, int sipServerPort, String stunServer, int stunServerPort,
            String outboundServer, int outboundServerPort) {
        if (!initialized) {
            return ERR_NOT_READY;
        }
        if (!validPort(sipServerPort) || !validPort(stunServerPort) || !validPort(outboundServerPort)) {
            return ERR_BAD_ARGUMENT;
        }
        this.userName = userName;
        this.displayName = displayName;
        this.authName = empty(authName) ? userName : authName;
        this.password = password;
        this.domain = userDomain;
        this.server = sipServer;
        this.serverPort = sipServerPort;
        this.stunServer = stunServer;
        this.stunPort = stunServerPort;
        this.outboundServer = outboundServer;
        this.outboundPort = outboundServerPort;
        // A new identity is not registered yet
        registered = false;
        registerGeneration++;
        return 0;
    }

    /**
     * Succeeds only when the server (setUser's server, else the domain) names this machine and a
     * user and password are set. The outcome is reported later: onRegisterSuccess("OK", 200),
     * onRegisterFailure("Request Timeout: server not reachable", 408) or
     * onRegisterFailure("Forbidden: no credentials", 403).
     */
    public synchronized int registerServer(int expires, int retryTimes) {
        if (!initialized) {
            return ERR_NOT_READY;
        }
        if (expires <= 0 || retryTimes < 0) {
            return ERR_BAD_ARGUMENT;
        }
        // The expiry and retry count are only stored and no refresh is ever scheduled. A success
        // therefore stays registered until a later setUser, registerServer, unRegisterServer or
        // DeleteCallManager changes it. A SIP engine would register again before the expiry it was
        // granted runs out.
        registerExpires = expires;
        registerRetryTimes = retryTimes;
        String host = empty(server) ? domain : server;
        final boolean ok;
        final String reason;
        final int code;
        if (!isLocalHost(host)) {
            ok = false;
            reason = "Request Timeout: server not reachable";
            code = 408;
        } else if (empty(userName) || empty(password)) {
            ok = false;
            reason = "Forbidden: no credentials";
            code = 403;
        } else {
            ok = true;
            reason = "OK";
            code = 200;
        }
        final int generation = ++registerGeneration;
        mainHandler().post(() -> {
            synchronized (PortSipSdk.this) {
                // A later setUser, register, unregister or teardown supersedes this answer
                if (generation != registerGeneration) {
                    return;
                }
                registered = ok;
            }
            if (ok) {
                deliver(l -> l.onRegisterSuccess(reason, code));
            } else {
                deliver(l -> l.onRegisterFailure(reason, code));
            }
        });
        return 0;
    }

    // Reports nothing
    public synchronized int unRegisterServer() {
        if (!initialized) {
            return ERR_NOT_READY;
        }
        registered = false;
        registerGeneration++;
        return 0;
    }

    // ---- Calls ----

    // Returns the new session id; trying and then ringing are reported
    public synchronized long call(String callee, boolean sendSdp, boolean videoCall) {
        if (!initialized || !registered) {
            return ERR_NOT_READY;
        }
        if (empty(callee)) {
            return ERR_BAD_ARGUMENT;
        }
        if (sessions.size() >= maxLines) {
            return ERR_REFUSED;
        }
        final Session s = newSession(callee.trim(), "", false, videoCall);
        s.state = CallState.TRYING;
        final long id = s.id;
        final String ringMessage = sipMessage("SIP/2.0 180 Ringing", s.remoteDisplayName, s.remoteUri,
                localUri());
        report(l -> l.onInviteTrying(id));
        mainHandler().post(() -> {
            boolean ringing;
            synchronized (PortSipSdk.this) {
                // Skipped when the call was answered or closed meanwhile
                ringing = sessions.get(id) == s && s.state == CallState.TRYING;
                if (ringing) {
                    s.state = CallState.RINGING;
                }
            }
            if (ringing) {
                deliver(l -> l.onInviteRinging(id, "Ringing", 180, ringMessage));
            }
        });
        return id;
    }

    // Incoming session only; it becomes connected, nothing is reported
    public synchronized int answerCall(long sessionId, boolean videoCall) {
        Session s = find(sessionId);
        if (s == null) {
            return missing();
        }
        if (s.state != CallState.INCOMING) {
            return ERR_WRONG_STATE;
        }
        s.video = s.video && videoCall;
        s.state = CallState.CONNECTED;
        return 0;
    }

    // Incoming session only; it is removed, nothing is reported
    public synchronized int rejectCall(long sessionId, int code) {
        Session s = find(sessionId);
        if (s == null) {
            return missing();
        }
        if (code < 400 || code > 699) {
            return ERR_BAD_ARGUMENT;
        }
        if (s.state != CallState.INCOMING) {
            return ERR_WRONG_STATE;
        }
        removeSession(sessionId);
        return 0;
    }

    public synchronized int hangUp(long sessionId) {
        Session s = find(sessionId);
        if (s == null) {
            return missing();
        }
        removeSession(sessionId);
        report(l -> l.onInviteClosed(sessionId));
        return 0;
    }

    public synchronized int hold(long sessionId) {
        return setHeld(sessionId, true);
    }

    public synchronized int unHold(long sessionId) {
        return setHeld(sessionId, false);
    }

    // Redirects an incoming session that is not answered yet; it is removed
    public synchronized int forwardCall(long sessionId, String forwardTo) {
        Session s = find(sessionId);
        if (s == null) {
            return missing();
        }
        if (empty(forwardTo)) {
            return ERR_BAD_ARGUMENT;
        }
        if (s.state != CallState.INCOMING) {
            return ERR_WRONG_STATE;
        }
        removeSession(sessionId);
        forwardedTo = forwardTo.trim();
        return 0;
    }

    // Blind transfer of a connected call
    public synchronized int refer(long sessionId, String referTo) {
        Session s = find(sessionId);
        if (s == null) {
            return missing();
        }
        if (empty(referTo)) {
            return ERR_BAD_ARGUMENT;
        }
        return refer(s, referTo);
    }

    // The call is handed on: the target is kept as the last one referred to
    private int refer(Session s, String referTo) {
        if (s.state != CallState.CONNECTED) {
            return ERR_WRONG_STATE;
        }
        // The target is only stored, and the session stays connected with no event. A real engine
        // sends a REFER request within the call and waits for the remote party to accept it.
        referredTo = referTo;
        return 0;
    }

    // Attended transfer: both sessions must exist and differ
    public synchronized int attendedRefer(long sessionId, long replaceSessionId, String referTo) {
        Session s = find(sessionId);
        Session replace = find(replaceSessionId);
        if (s == null || replace == null) {
            return missing();
        }
        if (empty(referTo) || sessionId == replaceSessionId) {
            return ERR_BAD_ARGUMENT;
        }
        return refer(s, referTo);
    }

    // Switches a connected call between audio and audio+video
    public synchronized int updateCall(long sessionId, boolean enableAudio, boolean enableVideo) {
        Session s = find(sessionId);
        if (s == null) {
            return missing();
        }
        if (!enableAudio && !enableVideo) {
            return ERR_BAD_ARGUMENT;
        }
        if (s.state != CallState.CONNECTED) {
            return ERR_WRONG_STATE;
        }
        // Only the session flags change: nothing is sent to the remote party and no event follows.
        // A real engine would send a re-INVITE so that the other side agrees to add or drop the
        // video stream.
        s.video = enableVideo;
        if (!enableVideo) {
            s.sendingVideo = false;
        }
        return 0;
    }

    public synchronized int muteSession(long sessionId, boolean muteIncomingAudio, boolean muteOutgoingAudio,
            boolean muteIncomingVideo, boolean muteOutgoingVideo) {
        Session s = find(sessionId);
        if (s == null) {
            return missing();
        }
        s.muteInAudio = muteIncomingAudio;
        s.muteOutAudio = muteOutgoingAudio;
        s.muteInVideo = muteIncomingVideo;
        s.muteOutVideo = muteOutgoingVideo;
        return 0;
    }

    // code: 0-9, 10 = '*', 11 = '#', 12-15 = A-D
    public synchronized int sendDtmf(long sessionId, int dtmfMethod, int code, int durationMs, boolean playTone) {
        Session s = find(sessionId);
        if (s == null) {
            return missing();
        }
        if (dtmfMethod < 0 || code < 0 || code > 15 || durationMs <= 0) {
            return ERR_BAD_ARGUMENT;
        }
        if (s.state == CallState.INCOMING) {
            return ERR_WRONG_STATE;
        }
        s.tonesHeard.append("0123456789*#ABCD".charAt(code));
        return 0;
    }

    // No media: every counter is zero
    public synchronized int getAudioStatistics(long sessionId, int[] stats) {
        return zeroStatistics(sessionId, stats);
    }

    public synchronized int getVideoStatistics(long sessionId, int[] stats) {
        return zeroStatistics(sessionId, stats);
    }

    // ---- Video ----

    public synchronized int setRemoteVideoWindow(long sessionId, PortSIPVideoRenderer renderer) {
        Session s = find(sessionId);
        if (s == null) {
            return missing();
        }
        s.remoteWindow = renderer;
        return 0;
    }

    public synchronized int sendVideo(long sessionId, boolean send) {
        Session s = find(sessionId);
        if (s == null) {
            return missing();
        }
        if (send && !s.video) {
            return ERR_WRONG_STATE;
        }
        s.sendingVideo = send;
        return 0;
    }

    public synchronized int setRemoteScreenWindow(long sessionId, PortSIPVideoRenderer renderer) {
        Session s = find(sessionId);
        if (s == null) {
            return missing();
        }
        s.screenWindow = renderer;
        return 0;
    }

    public synchronized void displayLocalVideo(boolean state, boolean mirror, PortSIPVideoRenderer renderer) {
        if (!initialized) {
            return;
        }
        localVideoWindow = state ? renderer : null;
        localVideoMirror = state && mirror;
    }

    public synchronized int setVideoDeviceId(int deviceId) {
        if (!initialized) {
            return ERR_NOT_READY;
        }
        if (deviceId < 0) {
            return ERR_BAD_ARGUMENT;
        }
        videoDeviceId = deviceId;
        return 0;
    }

    // ---- Conference ----

    public synchronized int createAudioConference() {
        if (!initialized) {
            return ERR_NOT_READY;
        }
        if (conferenceActive) {
            return ERR_WRONG_STATE;
        }
        conferenceActive = true;
        videoConference = false;
        return 0;
    }

    public synchronized int createVideoConference(PortSIPVideoRenderer renderer, int width, int height,
            boolean displayLocalVideo) {
        if (!initialized) {
            return ERR_NOT_READY;
        }
        if (width <= 0 || height <= 0) {
            return ERR_BAD_ARGUMENT;
        }
        if (conferenceActive) {
            return ERR_WRONG_STATE;
        }
        conferenceActive = true;
        videoConference = true;
        conferenceWindow = renderer;
        return 0;
    }

    public synchronized void destroyConference() {
        conferenceActive = false;
        videoConference = false;
        conferenceWindow = null;
        for (Long id : conferenceMembers) {
            Session s = sessions.get(id);
            if (s != null) {
                s.inConference = false;
            }
        }
        conferenceMembers.clear();
    }

    public synchronized int setConferenceVideoWindow(PortSIPVideoRenderer renderer) {
        if (!initialized) {
            return ERR_NOT_READY;
        }
        if (!conferenceActive) {
            return ERR_WRONG_STATE;
        }
        conferenceWindow = renderer;
        return 0;
    }

    public synchronized int joinToConference(long sessionId) {
        Session s = find(sessionId);
        if (s == null) {
            return missing();
        }
        if (!conferenceActive || s.state != CallState.CONNECTED) {
            return ERR_WRONG_STATE;
        }
        s.inConference = true;
        conferenceMembers.add(sessionId);
        return 0;
    }

    public synchronized int removeFromConference(long sessionId) {
        Session s = find(sessionId);
        if (s == null) {
            return missing();
        }
        if (!s.inConference) {
            return ERR_WRONG_STATE;
        }
        s.inConference = false;
        conferenceMembers.remove(sessionId);
        return 0;
    }

    // ---- Recording (a WAVE file of silence is written when the recording stops) ----

    public synchronized int startRecord(long sessionId, String recordFilePath, String recordFileName,
            boolean appendTimeStamp, int fileFormat, int audioRecordMode, int videoCodec, int videoRecordMode) {
        Session s = find(sessionId);
        if (s == null) {
            return missing();
        }
        if (empty(recordFilePath) || empty(recordFileName)) {
            return ERR_BAD_ARGUMENT;
        }
        if (s.recordFile != null) {
            return ERR_WRONG_STATE;
        }
        s.recordFile = recordFilePath + (recordFilePath.endsWith("/") ? "" : "/") + recordFileName;
        s.recordStart = SystemClock.elapsedRealtime();
        return 0;
    }

    public synchronized int stopRecord(long sessionId) {
        Session s = find(sessionId);
        if (s == null) {
            return missing();
        }
        if (s.recordFile == null) {
            return ERR_WRONG_STATE;
        }
        writeRecording(s);
        return 0;
    }

    // ---- Presence ----

    // Returns the new subscription id
    public synchronized long presenceSubscribe(String to, String subject) {
        if (!initialized || !registered) {
            return ERR_NOT_READY;
        }
        if (empty(to)) {
            return ERR_BAD_ARGUMENT;
        }
        long id = nextSubscribeId++;
        subscriptions.put(id, new Subscription(false, to.trim(), "", subject));
        return id;
    }

    // Ends one of our own subscriptions
    public synchronized int presenceTerminateSubscribe(long subscribeId) {
        Subscription sub = findSubscription(subscribeId, false);
        if (sub == null) {
            return initialized ? ERR_UNKNOWN_SESSION : ERR_NOT_READY;
        }
        subscriptions.remove(subscribeId);
        return 0;
    }

    // Accepts a watcher's subscription (from onPresenceRecvSubscribe)
    public synchronized int presenceAcceptSubscribe(long subscribeId) {
        Subscription sub = findSubscription(subscribeId, true);
        if (sub == null) {
            return initialized ? ERR_UNKNOWN_SESSION : ERR_NOT_READY;
        }
        sub.accepted = true;
        return 0;
    }

    public synchronized int presenceRejectSubscribe(long subscribeId) {
        Subscription sub = findSubscription(subscribeId, true);
        if (sub == null) {
            return initialized ? ERR_UNKNOWN_SESSION : ERR_NOT_READY;
        }
        subscriptions.remove(subscribeId);
        return 0;
    }

    // Sets the status text an accepted watcher sees
    public synchronized int setPresenceStatus(long subscribeId, String statusText) {
        Subscription sub = findSubscription(subscribeId, true);
        if (sub == null) {
            return initialized ? ERR_UNKNOWN_SESSION : ERR_NOT_READY;
        }
        if (!sub.accepted) {
            return ERR_WRONG_STATE;
        }
        sub.statusText = statusText == null ? "" : statusText;
        return 0;
    }

    // ---- Codecs and media options ----

    public synchronized int clearAudioCodecs() {
        return clear(audioCodecs);
    }

    // Codecs are offered in the order added; a codec added twice keeps its first place
    public synchronized int addAudioCodec(String name) {
        return add(audioCodecs, name);
    }

    public synchronized int clearVideoCodecs() {
        return clear(videoCodecs);
    }

    public synchronized int addVideoCodec(String name) {
        return add(videoCodecs, name);
    }

    public synchronized int setEchoCancellation(boolean state) {
        if (!initialized) {
            return ERR_NOT_READY;
        }
        echoCancellation = state;
        return 0;
    }

    public synchronized int setNoiseReduction(boolean state) {
        if (!initialized) {
            return ERR_NOT_READY;
        }
        noiseReduction = state;
        return 0;
    }

    public synchronized int setAutoGainControl(boolean state) {
        if (!initialized) {
            return ERR_NOT_READY;
        }
        autoGainControl = state;
        return 0;
    }

    public synchronized int setComfortNoise(boolean state) {
        if (!initialized) {
            return ERR_NOT_READY;
        }
        comfortNoise = state;
        return 0;
    }

    public synchronized int setVoiceActivityDetection(boolean state) {
        if (!initialized) {
            return ERR_NOT_READY;
        }
        voiceActivityDetection = state;
        return 0;
    }

    // Whether media the remote party sends before answering is played
    public synchronized int setEarlyMedia(boolean state) {
        if (!initialized) {
            return ERR_NOT_READY;
        }
        earlyMedia = state;
        return 0;
    }

    // Gains in percent of the unchanged level
    public synchronized int setMicrophoneGain(int percent) {
        if (!initialized) {
            return ERR_NOT_READY;
        }
        if (percent < 0) {
            return ERR_BAD_ARGUMENT;
        }
        microphoneGain = percent;
        return 0;
    }

    public synchronized int setSpeakerGain(int percent) {
        if (!initialized) {
            return ERR_NOT_READY;
        }
        if (percent < 0) {
            return ERR_BAD_ARGUMENT;
        }
        speakerGain = percent;
        return 0;
    }

    // First local port of the media streams; 0 lets the engine choose
    public synchronized int setRtpPort(int port) {
        if (!initialized) {
            return ERR_NOT_READY;
        }
        if (!validPort(port)) {
            return ERR_BAD_ARGUMENT;
        }
        rtpPort = port;
        return 0;
    }

    public synchronized int setVideoResolution(int width, int height) {
        if (!initialized) {
            return ERR_NOT_READY;
        }
        if (width <= 0 || height <= 0) {
            return ERR_BAD_ARGUMENT;
        }
        videoWidth = width;
        videoHeight = height;
        return 0;
    }

    // 0 plain RTP only, 1 SRTP offered, 2 SRTP required
    public synchronized int setSrtpPolicy(int policy) {
        if (!initialized) {
            return ERR_NOT_READY;
        }
        if (policy < 0 || policy > 2) {
            return ERR_BAD_ARGUMENT;
        }
        srtpPolicy = policy;
        return 0;
    }

    // ---- Do-not-disturb, forwarding, messages, audio ----

    // While set, incoming calls are refused
    public synchronized void setDoNotDisturb(boolean state) {
        doNotDisturb = state;
    }

    public synchronized int enableCallForward(boolean forBusyOnly, String forwardTo) {
        if (!initialized) {
            return ERR_NOT_READY;
        }
        if (empty(forwardTo)) {
            return ERR_BAD_ARGUMENT;
        }
        forwardEnabled = true;
        forwardBusyOnly = forBusyOnly;
        this.forwardTo = forwardTo.trim();
        return 0;
    }

    public synchronized int disableCallForward() {
        if (!initialized) {
            return ERR_NOT_READY;
        }
        forwardEnabled = false;
        forwardBusyOnly = false;
        forwardTo = null;
        return 0;
    }

    // Returns the new message id; the outcome is reported (failure when not registered)
    public synchronized long sendOutOfDialogMessage(String to, String mimeType, String subMimeType, boolean isSMS,
            byte[] message, int messageLength) {
        if (!initialized) {
            return ERR_NOT_READY;
        }
        if (empty(to) || empty(mimeType) || empty(subMimeType) || message == null || messageLength < 0
                || messageLength > message.length) {
            return ERR_BAD_ARGUMENT;
        }
        final long id = nextMessageId++;
        final String fromName = nz(displayName);
        final String from = localUri();
        final String target = to.trim();
        if (registered) {
            report(l -> l.onSendOutOfDialogMessageSuccess(id, fromName, from, "", target));
        } else {
            report(l -> l.onSendOutOfDialogMessageFailure(id, fromName, from, "", target,
                    "Request Timeout: not registered", 408));
        }
        return id;
    }

    // The device must be one of the available ones; the change is reported
    public synchronized int setAudioDevice(AudioDevice device) {
        if (!initialized) {
            return ERR_NOT_READY;
        }
        if (device == null || !audioDevices.contains(device)) {
            return ERR_BAD_ARGUMENT;
        }
        currentAudioDevice = device;
        reportAudioDevice();
        return 0;
    }

    /**
     * The phone's audio system: a wired headset or Bluetooth device is plugged in (true) or
     * removed; a removed device in use gives the route back to the earpiece. A running engine
     * reports the change.
     */
    public synchronized void plugAudioDevice(AudioDevice device, boolean plugged) {
        if (device != AudioDevice.WIRED_HEADSET && device != AudioDevice.BLUETOOTH) {
            return;
        }
        if (plugged) {
            audioDevices.add(device);
        } else {
            audioDevices.remove(device);
            if (currentAudioDevice == device) {
                currentAudioDevice = AudioDevice.EARPIECE;
            }
        }
        if (initialized) {
            reportAudioDevice();
        }
    }

    // ---- Remote party ----

    /**
     * A remote caller invites us. Returns the new session id, ERR_NOT_READY when not registered,
     * ERR_BAD_ARGUMENT for an empty caller, or ERR_REFUSED when the call is forwarded, refused by
     * do-not-disturb or finds no free line (the app then sees nothing).
     */
    public synchronized long receiveCall(String callerDisplayName, String caller, boolean video) {
        if (!initialized || !registered) {
            return ERR_NOT_READY;
        }
        if (empty(caller)) {
            return ERR_BAD_ARGUMENT;
        }
        boolean busy = sessions.size() >= maxLines;
        if ((forwardEnabled && (!forwardBusyOnly || busy)) || doNotDisturb || busy) {
            return ERR_REFUSED;
        }
        Session s = newSession(caller.trim(), nz(callerDisplayName), true, video);
        s.state = CallState.INCOMING;
        final long id = s.id;
        final String callee = localUri();
        final String calleeName = nz(displayName);
        final String callerUri = s.remoteUri;
        final String callerName = s.remoteDisplayName;
        final String message = sipMessage("INVITE " + callee + " SIP/2.0", callerName, callerUri, callee);
        final String audioList = String.join(",", audioCodecs);
        final String videoList = video ? String.join(",", videoCodecs) : "";
        report(l -> l.onInviteIncoming(id, callerName, callerUri, calleeName, callee, audioList, videoList, true,
                video, message));
        return id;
    }

    // The callee of one of our outgoing calls answers
    public synchronized void remoteAnswer(long sessionId) {
        Session s = find(sessionId);
        if (s == null || s.incoming || (s.state != CallState.TRYING && s.state != CallState.RINGING)) {
            return;
        }
        s.state = CallState.CONNECTED;
        final String caller = localUri();
        final String callerName = nz(displayName);
        final String callee = s.remoteUri;
        final String calleeName = s.remoteDisplayName;
        final boolean video = s.video;
        final String message = sipMessage("SIP/2.0 200 OK", callerName, caller, callee);
        final String audioList = String.join(",", audioCodecs);
        final String videoList = video ? String.join(",", videoCodecs) : "";
        report(l -> l.onInviteAnswered(sessionId, callerName, caller, calleeName, callee, audioList, videoList, true,
                video, message));
    }

    // The DTMF keys the remote party of the session has heard, in order ("" for an unknown session)
    public synchronized String remoteTonesHeard(long sessionId) {
        Session s = find(sessionId);
        return s == null ? "" : s.tonesHeard.toString();
    }

    // The remote party ends or cancels the call
    public synchronized void remoteHangUp(long sessionId) {
        if (find(sessionId) == null) {
            return;
        }
        removeSession(sessionId);
        report(l -> l.onInviteClosed(sessionId));
    }

    // The remote party puts a connected call on hold or takes it off hold
    public synchronized void remoteHold(long sessionId, boolean hold) {
        Session s = find(sessionId);
        if (s == null || s.state != CallState.CONNECTED) {
            return;
        }
        s.remoteHeld = hold;
        if (hold) {
            report(l -> l.onRemoteHold(sessionId));
        } else {
            report(l -> l.onRemoteUnHold(sessionId));
        }
    }

    // The remote party of a connected call starts or stops sharing its screen
    public synchronized void remoteScreenShare(long sessionId, boolean share) {
        Session s = find(sessionId);
        if (s == null || s.state != CallState.CONNECTED) {
            return;
        }
        report(l -> l.onRemoteScreenShare(sessionId, share));
    }

    // A SIP MESSAGE arrives; dropped when not registered
    public synchronized void receiveMessage(String fromDisplayName, String from, String mimeType,
            String subMimeType, byte[] data) {
        if (!initialized || !registered || empty(from)) {
            return;
        }
        final byte[] copy = data == null ? new byte[0] : data.clone();
        final String fromName = nz(fromDisplayName);
        final String sender = from.trim();
        final String to = localUri();
        final String toName = nz(displayName);
        final String mime = nz(mimeType);
        final String subMime = nz(subMimeType);
        final String message = sipMessage("MESSAGE " + to + " SIP/2.0", fromName, sender, to)
                .replace("\r\n\r\n", "\r\nContent-Type: " + mime + "/" + subMime
                        + "\r\nContent-Length: " + copy.length + "\r\n\r\n");
        report(l -> l.onRecvOutOfDialogMessage(fromName, sender, toName, to, mime, subMime, copy, copy.length,
                message));
    }

    // A watcher subscribes to our presence; returns the subscription id to accept or reject
    public synchronized long receivePresenceSubscribe(String fromDisplayName, String from, String subject) {
        if (!initialized || !registered) {
            return ERR_NOT_READY;
        }
        if (empty(from)) {
            return ERR_BAD_ARGUMENT;
        }
        final long id = nextSubscribeId++;
        final String fromName = nz(fromDisplayName);
        final String watcher = from.trim();
        final String text = nz(subject);
        subscriptions.put(id, new Subscription(true, watcher, fromName, text));
        report(l -> l.onPresenceRecvSubscribe(id, fromName, watcher, text));
        return id;
    }

    // A contact we subscribed to publishes its state (null stateText = offline)
    public synchronized void remotePresence(String fromDisplayName, String from, String stateText) {
        if (!initialized || !registered || empty(from)) {
            return;
        }
        boolean subscribed = false;
        // a subscription to a bare user means that user on the registered domain
        String user = from.trim().replaceFirst("^sips?:", "").split("@")[0];
        for (Subscription sub : subscriptions.values()) {
            if (!sub.incoming && (sub.uri.equalsIgnoreCase(from.trim()) || sub.uri.equalsIgnoreCase(user))) {
                subscribed = true;
                break;
            }
        }
        if (!subscribed) {
            return;
        }
        final String fromName = nz(fromDisplayName);
        final String contact = from.trim();
        if (stateText == null) {
            report(l -> l.onPresenceOffline(fromName, contact));
        } else {
            report(l -> l.onPresenceOnline(fromName, contact, stateText));
        }
    }

    // ---- Helpers ----

    private Handler mainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    // Never delivered inside the command: always posted to the main looper
    private void report(Event event) {
        mainHandler().post(() -> deliver(event));
    }

    private void deliver(Event event) {
        PortSipEventListener l = listener;
        if (l != null) {
            event.send(l);
        }
    }

    private void reportAudioDevice() {
        final AudioDevice current = currentAudioDevice;
        final Set<AudioDevice> devices = EnumSet.copyOf(audioDevices);
        report(l -> l.onAudioDeviceChanged(current, devices));
    }

    private Session newSession(String remoteUri, String remoteDisplayName, boolean incoming, boolean video) {
        Session s = new Session(nextSessionId++, remoteUri, remoteDisplayName, incoming, video);
        sessions.put(s.id, s);
        return s;
    }

    private Session find(long sessionId) {
        return initialized ? sessions.get(sessionId) : null;
    }

    // Code for a session that find() did not return
    private int missing() {
        return initialized ? ERR_UNKNOWN_SESSION : ERR_NOT_READY;
    }

    // A session that ends while recording closes its file
    private void removeSession(long sessionId) {
        Session s = sessions.remove(sessionId);
        if (s != null && s.recordFile != null) {
            writeRecording(s);
        }
        conferenceMembers.remove(sessionId);
    }

    /**
     * Writes the recording as the app asks for it (file format 1, WAVE): 8 kHz 16-bit mono PCM
     * silence, as long as the recording ran. A folder that cannot be written gets no file.
     */
    private static void writeRecording(Session s) {
        long samples = (SystemClock.elapsedRealtime() - s.recordStart) * 8;
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt((int) (36 + samples * 2))
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt((int) (samples * 2));
        try (FileOutputStream out = new FileOutputStream(s.recordFile)) {
            out.write(header.array());
            byte[] second = new byte[16000];
            for (long left = samples * 2; left > 0; left -= second.length) {
                out.write(second, 0, (int) Math.min(left, second.length));
            }
        } catch (IOException e) {
            // nothing recorded
        }
        s.recordFile = null;
    }

    private int setHeld(long sessionId, boolean held) {
        Session s = find(sessionId);
        if (s == null) {
            return missing();
        }
        if (s.state != CallState.CONNECTED) {
            return ERR_WRONG_STATE;
        }
        // Holding or resuming only sets this flag: nothing reaches the remote party and no event
        // is reported. A SIP engine puts a call on hold or resumes it by renegotiating the media
        // with a re-INVITE.
        s.held = held;
        return 0;
    }

    private int zeroStatistics(long sessionId, int[] stats) {
        if (find(sessionId) == null) {
            return missing();
        }
        if (stats == null) {
            return ERR_BAD_ARGUMENT;
        }
        Arrays.fill(stats, 0);
        return 0;
    }

    private int clear(Set<String> codecs) {
        if (!initialized) {
            return ERR_NOT_READY;
        }
        codecs.clear();
        return 0;
    }

    private int add(Set<String> codecs, String name) {
        if (!initialized) {
            return ERR_NOT_READY;
        }
        if (empty(name)) {
            return ERR_BAD_ARGUMENT;
        }
        codecs.add(name.trim());
        return 0;
    }

    // A new engine's codecs and media options
    private void resetMedia() {
        audioCodecs.clear();
        audioCodecs.addAll(Arrays.asList(AUDIO_CODECS.split(",")));
        videoCodecs.clear();
        videoCodecs.addAll(Arrays.asList(VIDEO_CODECS.split(",")));
        echoCancellation = noiseReduction = autoGainControl = comfortNoise = voiceActivityDetection = true;
        earlyMedia = false;
        microphoneGain = speakerGain = 100;
        rtpPort = 0;
        videoWidth = 352;
        videoHeight = 288;
        srtpPolicy = 0;
    }

    private Subscription findSubscription(long subscribeId, boolean incoming) {
        Subscription sub = initialized ? subscriptions.get(subscribeId) : null;
        return sub != null && sub.incoming == incoming ? sub : null;
    }

    private String localUri() {
        String host = empty(domain) ? nz(server) : domain;
        return "sip:" + nz(userName) + "@" + host;
    }

    private String sipMessage(String firstLine, String fromName, String from, String to) {
        return firstLine + "\r\nFrom: \"" + nz(fromName) + "\" <" + from + ">\r\nTo: <" + to + ">\r\n"
                + "User-Agent: " + nz(agent) + "\r\n\r\n";
    }

    /**
     * True when the text names this machine: localhost, ::1 or 127.x.y.z, optionally with a
     * sip: scheme, user part, port or parameters. Names are not resolved.
     */
    private static boolean isLocalHost(String address) {
        if (empty(address)) {
            return false;
        }
        String host = address.trim().toLowerCase(Locale.ROOT);
        if (host.startsWith("sips:")) {
            host = host.substring(5);
        } else if (host.startsWith("sip:")) {
            host = host.substring(4);
        }
        int at = host.lastIndexOf('@');
        if (at >= 0) {
            host = host.substring(at + 1);
        }
        int semicolon = host.indexOf(';');
        if (semicolon >= 0) {
            host = host.substring(0, semicolon);
        }
        if (host.startsWith("[")) {
            int end = host.indexOf(']');
            if (end < 0) {
                return false;
            }
            host = host.substring(1, end);
        } else if (host.indexOf(':') >= 0 && host.indexOf(':') == host.lastIndexOf(':')) {
            // host:port
            host = host.substring(0, host.indexOf(':'));
        }
        if (host.equals("localhost") || host.equals("::1")) {
            return true;
        }
        String[] parts = host.split("\\.", -1);
        if (parts.length != 4 || !parts[0].equals("127")) {
            return false;
        }
        for (String part : parts) {
            if (part.isEmpty() || part.length() > 3) {
                return false;
            }
            for (int i = 0; i < part.length(); i++) {
                if (part.charAt(i) < '0' || part.charAt(i) > '9') {
                    return false;
                }
            }
            if (Integer.parseInt(part) > 255) {
                return false;
            }
        }
        return true;
    }

    private static boolean validPort(int port) {
        return port >= 0 && port <= 65535;
    }

    private static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }
}
