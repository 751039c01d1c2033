/*
 * Runs the SIP engine for the default account and keeps the app's login, call, chat and presence
 * state in step with it. Intents carry commands into onStartCommand: register, unregister, reject
 * a ringing call or store a push token. The service listens to the shared engine's events: the
 * registration outcome sets the login state through AccountManager, call events go to the
 * CallSession that CallManager finds for the session id, and out-of-dialog messages go to
 * ChatStore or to PushMessageHandler. Login state 0 is the only one from which register starts; it
 * moves to 2 while registering and to 1 on success, and failure or unregister puts it back to 0.
 */
package com.ellazo.manager;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.ellazo.PortApplication;
import com.ellazo.database.ChatStore;
import com.ellazo.ui.PortActivityLogin;
import com.ellazo.ui.PortIncallActivity;

import com.openvox.voxcon.R;
import com.portsip.PortSipEnumDefine;
import com.portsip.PortSipEventListener;

import java.util.Random;
import java.util.Set;

import app.contact2.AppConfig;
import app.contact2.ContactRepository;
import app.contact2.ContactType;
import app.contact2.NotificationHelper;
import app.contact2.PortSipEngine;
import app.contact2.SipAccount;
import app.util2.FileUtils;
import app.util2.PresenceStatus;
import app.util2.ServerApi;
import app.util2.SipUriUtils;
import exceptions.TooManyCallsException;

/**
 * Keeps the SIP engine: registers the default account, unregisters, and turns the engine's
 * events into the app's state.
 */
public class PortSipService extends Service implements PortSipEventListener {
    /**
     * Intent actions that onStartCommand handles; any other action does nothing.
     */
    public static final String ACTION_REGIEST = "com.openvox.app.action.REGIEST";
    public static final String ACTION_UNREGIEST = "com.openvox.app.action.UNREGIEST";
    public static final String ACTION_REJECT = "com.openvox.app.action.REJECT";
    /** A new push token (extra "token") from PortFirebaseMessagingService. */
    public static final String ACTION_TOKEN = "com.openvox.app.action.TOKEN";
    /** Where the push token is kept, in AppConfig's settings. */
    public static final String PUSH_TOKEN = "push_token";
    /** Seconds a registration lasts before the engine refreshes it. */
    static final int REGISTER_EXPIRES = 90;

    /**
     * The shared engine singleton; onCreate makes this service its only event listener.
     */
    PortSipEngine engine;
    /**
     * Receives incoming out-of-dialog SIP messages the same way it handles pushes.
     */
    PushMessageHandler messageHandler;

    public static void start(Context context, Intent intent) {
        context.startService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        engine = PortSipEngine.getInstance();
        engine.setEventListener(this);
        messageHandler = new PushMessageHandler(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, so it matches no command.
        String action = intent == null ? null : intent.getAction();
        if (ACTION_REGIEST.equals(action)) {
            register();
        } else if (ACTION_UNREGIEST.equals(action)) {
            unregister();
        } else if (ACTION_REJECT.equals(action)) {
            // A missing CALLID extra gives -1, which finds no call, so only the notification is
            // cancelled.
            reject(intent.getIntExtra("CALLID", -1));
        } else if (ACTION_TOKEN.equals(action)) {
            // Stores the token as given, which is null if the extra is missing.
            AppConfig.getInstance().putString(this, PUSH_TOKEN, intent.getStringExtra("token"));
        }
        // The service is not recreated after being killed unless something starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Ensures the engine is released and the login state reset when the service goes away.
        unregister();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Starts the engine for the default account and registers it; the outcome arrives as an
     * engine event. Logging in while logged in or logging in does nothing.
     */
    void register() {
        AccountManager manager = AccountManager.getInstance();
        if (manager.getLoginState() != 0) {
            return;
        }
        SipAccount account = AccountManager.getDefaultAccount(this);
        if (account == null || !account.isValid()) {
            manager.setLoginState(0, getString(R.string.login_input_tips));
            return;
        }
        // Set before any engine work, so a second register call during this attempt returns early
        // at the state check.
        manager.setLoginState(2, null);
        AppConfig config = AppConfig.getInstance();
        // "ncnnc" picks log level 2 when on and 0 when off; logs go to the app's external "log"
        // folder.
        boolean logging = config.getBoolean(this, "ncnnc", getResources().getBoolean(R.bool.debug_default));
        // nextInt(50000) gives 0 to 49999, so the local SIP port is 10000 to 59999, for example
        // 10000 + 23456 = 33456.
        int localPort = 10000 + new Random().nextInt(50000);
        int ret = engine.initialize(this, account.getTransport(), "0.0.0.0", localPort, logging ? 2 : 0,
                FileUtils.getExternalFilesDir(this, "log"), 8, getString(R.string.app_name), 0, 0, "", "",
                config.getBoolean(this, "qewgf", getResources().getBoolean(R.bool.tls_cert)), "");
        // Runs after initialize whatever its result.
        settings.SettingsStore.applySettings(this, engine);
        // Each step runs only when the one before returned 0, so ret holds the first non-zero
        // code.
        if (ret == 0) {
            ret = SipCallManager.getInstance().setUser(account.getUserName(), account.getDisplayName(), account.getAuthor(),
                    account.getPassword(), account.getDomain(), account.getRealm(), account.getPort(),
                    account.isStunEnabled() ? account.getStunServer() : "", account.getStunPort());
        }
        if (ret == 0) {
            ret = engine.registerServer(REGISTER_EXPIRES, 0);
        }
        if (ret != 0) {
            // Any failing step releases the engine, and the login state goes back to 0 with that
            // code formatted into login_failed.
            engine.release();
            manager.setLoginState(0, getString(R.string.login_failed, ret));
        }
    }

    /**
     * Rejects the ringing call on that line (the incoming-call notification's reject button).
     */
    void reject(int callId) {
        // The notification is cancelled even when no call is found on that line.
        NotificationHelper.getInstance(this).cancelCallNotification(this);
        CallSession call = CallManager.getInstance().findSessionByLine(callId);
        if (call != null) {
            call.reject(this);
        }
    }

    void unregister() {
        // The engine is unregistered and released only when it is initialized, so a repeated
        // unregister only clears the notification and foreground state.
        if (engine.isInitialized()) {
            engine.unRegisterServer();
            engine.release();
        }
        NotificationHelper.getInstance(this).cancelAppNotification(this);
        // Leaves the foreground and removes the ongoing notification shown on registration.
        stopForeground(STOP_FOREGROUND_REMOVE);
        // The state is reset only when it is not already 0, so it does not change twice.
        if (AccountManager.getInstance().getLoginState() != 0) {
            AccountManager.getInstance().setLoginState(0, null);
        }
    }

    @Override
    public void onRegisterSuccess(String reason, int code) {
        SipAccount account = AccountManager.getDefaultAccount(this);
        // Hands the registered account to ServerApi before the state becomes logged in.
        ServerApi.setAccount(account);
        // Registered, the service stays in the foreground with its ongoing notification.
        Intent open = new Intent(this, PortActivityLogin.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        NotificationHelper.getInstance(this).showOngoingNotification(this, R.drawable.ic_notification,
                getString(R.string.app_name), getString(R.string.notify_registered, account.getUri()), open);
        // Becomes 1 only after the ongoing notification is shown.
        AccountManager.getInstance().setLoginState(1, null);
    }

    @Override
    public void onRegisterFailure(String reason, int code) {
        // A failed registration frees the engine, so the next register starts from initialize
        // again.
        engine.release();
        AccountManager.getInstance().setLoginState(0, reason);
    }

    @Override
    public void onInviteIncoming(long sessionId, String callerDisplayName, String caller, String calleeDisplayName,
                                 String callee, String audioCodecs, String videoCodecs, boolean existsAudio,
                                 boolean existsVideo, String sipMessage) {
        CallManager callManager = CallManager.getInstance();
        SipAccount account = AccountManager.getDefaultAccount(this);
        // The session's line is its id; the new call takes the session over from the line map.
        callManager.putCallId(sessionId, (int) sessionId);
        try {
            // With no default account the row id is -1 and the callee's own SIP URI is taken as
            // the local one.
            CallSession call = callManager.createIncomingCall(this, SipCallManager.getInstance(),
                    account == null ? -1 : account.getRowId(),
                    account == null ? SipUriUtils.extractSipUri(callee) : account.getUri(),
                    callerDisplayName, SipUriUtils.extractSipUri(caller),
                    existsVideo ? CallSession.VIDEO : CallSession.AUDIO, ContactType.NONE, -1);
            // The ringing call shows its notification (answer, video, reject) and the call screen.
            Intent open = new Intent(this, PortIncallActivity.class).putExtra("CALLID", call.getCallId())
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            NotificationHelper.getInstance(this).showIncomingCallNotification(this, call.getCallId(),
                    R.drawable.ic_notification, getString(existsVideo ? R.string.string_Video : R.string.string_audio),
                    call.getDisplayName(), open);
            // The call screen opens for the new call as well as its notification.
            PortApplication.getInstance().showCallView(call.getCallId());
            // Forwarding on no answer (mode 2) hands the call on once it has rung the account's delay.
            if (account != null && account.getForwardMode() == 2 && !TextUtils.isEmpty(account.getForwardTo())) {
                call.forwardWhenUnanswered(account.getForwardTo(), account.getForwardTime());
            }
        } catch (TooManyCallsException e) {
            // Over the call limit the call has rejected its session; it is kept only in history.
        }
    }

    @Override
    public void onInviteTrying(long sessionId) {
        // Events for a session id that CallManager does not know are dropped; the handlers below
        // all follow this rule.
        CallSession call = CallManager.getInstance().findSessionByCallId(sessionId);
        if (call != null) {
            call.onTrying();
        }
    }

    @Override
    public void onInviteRinging(long sessionId, String statusText, int statusCode, String sipMessage) {
        CallSession call = CallManager.getInstance().findSessionByCallId(sessionId);
        if (call != null) {
            call.onRinging(statusCode);
        }
    }

    @Override
    public void onInviteAnswered(long sessionId, String callerDisplayName, String caller, String calleeDisplayName,
                                 String callee, String audioCodecs, String videoCodecs, boolean existsAudio,
                                 boolean existsVideo, String sipMessage) {
        CallSession call = CallManager.getInstance().findSessionByCallId(sessionId);
        if (call != null) {
            call.onAnswered(existsVideo);
        }
    }

    @Override
    public void onInviteClosed(long sessionId) {
        CallSession call = CallManager.getInstance().findSessionByCallId(sessionId);
        if (call != null) {
            call.onClosed();
        }
    }

    @Override
    public void onRemoteHold(long sessionId) {
        CallSession call = CallManager.getInstance().findSessionByCallId(sessionId);
        if (call != null) {
            call.onRemoteHold(true);
        }
    }

    @Override
    public void onRemoteUnHold(long sessionId) {
        CallSession call = CallManager.getInstance().findSessionByCallId(sessionId);
        if (call != null) {
            call.onRemoteHold(false);
        }
    }

    @Override
    public void onRemoteScreenShare(long sessionId, boolean shared) {
        CallSession call = CallManager.getInstance().findSessionByCallId(sessionId);
        if (call != null) {
            call.onScreenShare(shared);
        }
    }

    @Override
    public void onAudioDeviceChanged(PortSipEnumDefine.AudioDevice audioDevice, Set<PortSipEnumDefine.AudioDevice> devices) {
        CallManager callManager = CallManager.getInstance();
        // Device changes are always recorded, even when the route is left as the user picked it.
        callManager.updateAudioDevices(audioDevice, devices);
        // A route the user picked is kept; otherwise the preferred available device is taken.
        if (!callManager.manualAudioRoute) {
            callManager.updateAudioRoute();
        }
        Intent intent = new Intent("com.openvox.app.action.AUDIODEVICE");
        // setPackage limits the broadcast to this app's own receivers.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    @Override
    public void onSendOutOfDialogMessageSuccess(long messageId, String fromDisplayName, String from,
                                                String toDisplayName, String to) {
        // messageId is the id the engine gave the message when it was sent, so the matching stored
        // message becomes SUCCESS.
        ChatStore.updateMessageStatus(this, messageId, ChatMessage.MessageStatus.SUCCESS);
    }

    @Override
    public void onSendOutOfDialogMessageFailure(long messageId, String fromDisplayName, String from,
                                                String toDisplayName, String to, String reason, int code) {
        // The same id lookup marks the sent message Failed.
        ChatStore.updateMessageStatus(this, messageId, ChatMessage.MessageStatus.Failed);
    }

    @Override
    public void onRecvOutOfDialogMessage(String fromDisplayName, String from, String toDisplayName, String to,
                                         String mimeType, String subMimeType, byte[] messageData,
                                         int messageDataLength, String sipMessage) {
        // A SIP message carries no id of its own, so it gets a random one, as a push without one does.
        messageHandler.handlePushMessage(fromDisplayName, from, toDisplayName, to, mimeType, subMimeType, messageData,
                messageDataLength, sipMessage, new Random().nextLong(), System.currentTimeMillis(), false);
    }

    @Override
    public void onPresenceRecvSubscribe(long subscribeId, String fromDisplayName, String from, String subject) {
        // Incoming presence subscriptions are kept by SubscriptionManager under the engine's
        // subscribe id.
        SubscriptionManager.getInstance().addSubscribe(this, subscribeId, fromDisplayName, from, subject);
    }

    @Override
    public void onPresenceOnline(String fromDisplayName, String from, String stateText) {
        // The peer's URI, taken from the From header, keys the presence entry.
        ContactRepository.getInstance().putPresence(SipUriUtils.extractUri(from), presenceOf(stateText));
    }

    @Override
    public void onPresenceOffline(String fromDisplayName, String from) {
        // Going offline needs no status text; the peer is simply marked OFFLINE.
        ContactRepository.getInstance().putPresence(SipUriUtils.extractUri(from), PresenceStatus.OFFLINE);
    }

    /**
     * The presence a peer's status text names: the texts this app sends (cmd_presence_*).
     */
    PresenceStatus presenceOf(String stateText) {
        // texts and states are parallel arrays, so the status at each index belongs to the text at
        // the same index.
        int[] texts = {R.string.cmd_presence_online, R.string.cmd_presence_away, R.string.cmd_presence_busy,
                R.string.cmd_presence_nodisturb};
        PresenceStatus[] states = {PresenceStatus.ONLINE, PresenceStatus.AWAY, PresenceStatus.BUSY,
                PresenceStatus.NO_DISTURB};
        for (int i = 0; i < texts.length; i++) {
            // The match ignores case, so any casing of the cmd_presence_away text gives AWAY; a
            // null stateText matches nothing.
            if (getString(texts[i]).equalsIgnoreCase(stateText)) {
                return states[i];
            }
        }
        // Any text this app does not send reads as offline.
        return PresenceStatus.OFFLINE;
    }
}
