/*
 * A session is built with or without an engine session: a placed call brings one, an incoming call
 * claims a free one from CallManager's line map, and any other call gets one from startCall's
 * dial. Engine events then move the state forward (INPROGRESS, TRIING, REMOTE_RINGING or
 * EARLY_MEDIA, INCALL), while local control (accept, hold, mute, recording, video flags) goes to
 * the engine first and changes the flags only on success. Every way out (reject, hangUp, onClosed,
 * discard, cleanup, releaseResources) ends in close, which runs once under a lock on the finished
 * flag and then stops the media, writes the record and reports TERMINATED. The video flags are
 * combined in one place, applyVideoSending, which every media setter calls. The predicates at the
 * end let CallManager pick sessions from its list by line, id, engine session or state.
 */
package com.ellazo.manager;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

import com.ellazo.PortApplication;
import com.ellazo.database.ChatStore;
import com.ellazo.database.PortDatabase;
import com.portsip.PortSIPVideoRenderer;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Timer;

import app.contact2.Contact;
import app.contact2.ContactType;
import app.contact2.SipAccount;
import app.util2.AlertPlayer;
import app.util2.CallMediaType;
import app.util2.PrefixRule;
import app.util2.RetryTask;
import app.util2.SipUriUtils;
import app.util2.StringUtils;
import util.CollectionUtils;

/**
 * One SIP call on a line: its engine session, its state, its media flags and its history record.
 * It drives the engine through SipCallManager and tells its observers (CallManager and the
 * session list) of every change, with the current CallState as the notification's data.
 * <p>
 * Ids: getSessionId() is the engine session (negative while there is none, or the engine's error
 * code after a failed dial); getId() is the same id once the call has started and stays negative
 * before; getCallId() is the line, the key of the session in CallManager's line map.
 */
public class CallSession extends Observable {
    /** Call media codes; each is the ordinal of the matching CallMediaType. */
    public static final int AUDIO = 0;
    public static final int VIDEO = 1;
    public static final int AUDIO_VIDEO = 2;
    /** The codes the contact screen dials with: audio, video, and video to one chosen number. */
    public static final int AUDIO_CALL = AUDIO;
    public static final int VIDEO_CALL = VIDEO;
    /**
     * NUMBER_VIDEO_CALL has the same value as AUDIO_VIDEO, so a receiver cannot tell the two apart
     * by the code.
     */
    public static final int NUMBER_VIDEO_CALL = AUDIO_VIDEO;

    /** Delay before the retry task of an outgoing call that ended unanswered runs. */
    static final long RETRY_DELAY_MS = 5000;

    /**
     * Listed in the order a call usually passes through; only an incoming call that holds an
     * engine session starts in INCOMING, and terminate reports TERMINATING before close reports
     * TERMINATED.
     */
    public enum CallState {
        INCOMING,
        TRIING,
        INPROGRESS,
        REMOTE_RINGING,
        EARLY_MEDIA,
        INCALL,
        TERMINATING,
        TERMINATED
    }

    /**
     * The application context is kept, so a session that outlives a screen does not hold an
     * Activity.
     */
    final Context context;
    final SipCallManager manager;
    final RetryTask retryTask;
    final PrefixRule prefixRule;
    final String localParty;
    final String remoteParty;
    final String remoteDisplayName;
    final boolean incoming;
    /**
     * Assigned once in the constructor, so it is never null once the session exists.
     */
    final CallRecord record;
    CallMediaType mediaType;
    ContactType contactType;
    Contact contact;

    /**
     * Volatile so that a write on one thread, such as the main-looper callback of
     * forwardWhenUnanswered, is seen on the others; only the finished check in close also takes a
     * lock.
     */
    volatile long id;
    /**
     * Stays -1 until a session is known; after a failed dial it holds the engine's negative error
     * code.
     */
    volatile long sessionId = -1;
    volatile int line = -1;
    volatile CallState state;
    /**
     * active is set when the call starts and cleared in close; finished is set once and never
     * cleared, and isActive needs both.
     */
    volatile boolean active;
    volatile boolean finished;
    /**
     * Set once the engine holds a session for this call; close uses it with connected to decide
     * whether the retry runs.
     */
    volatile boolean dialed;
    volatile boolean connected;
    volatile boolean callout;
    /**
     * Null until connect sets it; getConnectTime hands out copies.
     */
    Calendar connectTime;

    /**
     * held is this side's hold and onHold is the remote side's; applyVideoSending stops video for
     * either.
     */
    volatile boolean held;
    volatile boolean onHold;
    volatile boolean muted;
    /**
     * ringing means this call plays the incoming ringtone, and ringback means it plays the
     * outgoing ringback loop.
     */
    volatile boolean ringing;
    volatile boolean ringback;

    volatile boolean audioActive;
    volatile boolean videoActive;
    volatile boolean localVideoOn;
    /**
     * True from the start, so video goes out as soon as the other conditions in applyVideoSending
     * hold.
     */
    volatile boolean videoEnabled = true;
    volatile boolean screenShared;
    volatile boolean shareMode;
    volatile boolean dialpadVisible;
    volatile boolean infoLoaded;

    volatile boolean recording;
    /**
     * Kept after stopRecord so that notifyMediaChange can restart the recording in the same
     * directory.
     */
    String recordDir;
    long recordStart;
    /**
     * -1 while no records row belongs to the running recording; stopRecord then writes no
     * duration.
     */
    long recordingRowId = -1;

    /**
     * callId is the engine session of a call its creator has already placed, or -1. An incoming
     * call with no session given takes over the engine session CallManager's line map holds for
     * it (see takeOverLine). The prefix rule, when given, rewrites the remote number. contactId is
     * the linked contact, or a value below 1 for none. The history record is built here, linked to
     * the call session of the default account and the remote party; CallManager stores it.
     */
    public CallSession(Context context, SipCallManager manager, RetryTask retryTask, long callId, PrefixRule prefixRule,
                    CallMediaType mediaType, String localParty, String remoteParty, String remoteDisplayName,
                    boolean incoming, ContactType contactType, int contactId) {
        // Only the application context is stored, so holding the session keeps no Activity alive.
        this.context = context.getApplicationContext();
        this.manager = manager;
        this.retryTask = retryTask;
        this.prefixRule = prefixRule;
        this.mediaType = mediaType;
        this.localParty = localParty;
        // The rule is applied once, here; the history record and the chat session below both get
        // the rewritten number.
        this.remoteParty = prefixRule != null ? prefixRule.applyRule(remoteParty) : remoteParty;
        this.remoteDisplayName = remoteDisplayName;
        this.incoming = incoming;
        this.callout = !incoming;
        this.contactType = contactType == null ? ContactType.NONE : contactType;
        this.id = callId;

        // A call placed as video starts with its video media, stream and camera on.
        boolean video = mediaType != CallMediaType.Audio;
        // For example, CallMediaType.Audio leaves all three flags false, while any other media
        // type sets all three.
        audioActive = video;
        videoActive = video;
        localVideoOn = video;

        // A placed call is already active and dialed, so a later startCall returns at its first
        // check; its line is the session id cast to int.
        if (callId >= 0) {
            sessionId = callId;
            line = (int) callId;
            active = true;
            dialed = true;
            // The line map is what takeOverLine and the lookups read, so the placed session is
            // registered before anything else can look for it.
            CallManager.getInstance().putCallId(callId, line);
        } else if (incoming) {
            takeOverLine();
        }
        // INCOMING needs both an incoming call and a claimed session; every other call starts in
        // INPROGRESS.
        state = incoming && sessionId >= 0 ? CallState.INCOMING : CallState.INPROGRESS;

        // With no default account there is no chat session, and the record is linked to session id
        // 0.
        SipAccount account = AccountManager.getDefaultAccount(this.context);
        ChatSession session = account == null ? null : ChatStore.getOrCreateCallSession(this.context,
                account.getRowId(), this.remoteParty, remoteDisplayName, this.contactType, contactId);
        record = new CallRecord(0, localParty, session == null ? 0 : session.getId(), remoteDisplayName, mediaType, callout);
        record.setStartTime(System.currentTimeMillis());
        record.setRemoteUri(this.remoteParty);
        record.setRemoteDisplayName(remoteDisplayName);
        record.setContactType(this.contactType);
        // A contactId of -1 is stored as 0, the value the check below treats as no contact.
        record.setRcontactId(Math.max(contactId, 0));
        if (session != null) {
            record.setRemoteId(session.getRemoteId());
            // Without a contact of its own, the call takes the one the remote party is linked to.
            if (contactId <= 0 && session.getRcontactId() > 0) {
                record.setRcontactId(session.getRcontactId());
                record.setContactType(session.getContactType());
                this.contactType = record.getContactType();
            }
        }
    }

    /**
     * The engine hands an incoming session over through CallManager's line map: PortSipService
     * maps the new session to its line before creating the call, and the one line whose session no
     * call holds yet belongs to this call.
     */
    private void takeOverLine() {
        CallManager callManager = CallManager.getInstance();
        // The first entry whose line and session no call holds wins; with none, line and sessionId
        // stay -1.
        for (Map.Entry<Integer, Long> entry : callManager.getLineCallIds().entrySet()) {
            if (callManager.findSessionByLine(entry.getKey()) == null
                    && callManager.findSessionByCallId(entry.getValue()) == null) {
                line = entry.getKey();
                sessionId = entry.getValue();
                return;
            }
        }
    }

    // ---- State and identifiers ----

    public CallState getState() {
        return state;
    }

    /**
     * True for an outgoing call the remote side has not answered.
     */
    public boolean isOutgoingState() {
        // For example, an outgoing call that is still ringing remotely is true; an incoming call
        // is false whether or not it was answered.
        return callout && !connected;
    }

    /**
     * True from the start of the call until it finishes.
     */
    public boolean isActive() {
        // finished is never cleared, so after close this stays false even if active were set
        // again.
        return active && !finished;
    }

    public long getId() {
        return id;
    }

    public long getSessionId() {
        return sessionId;
    }

    public int getCallId() {
        return line;
    }

    public void setCallout(boolean callout) {
        this.callout = callout;
    }

    public boolean isCallout() {
        return callout;
    }

    public String getRemoteParty() {
        return remoteParty;
    }

    /**
     * The user part of the remote address, e.g. "100" for "100@pbx.example".
     */
    public String getRemoteNumber() {
        return SipUriUtils.extractUri(remoteParty);
    }

    /**
     * The linked contact's name, else the remote display name, else the remote number; never null.
     */
    public String getDisplayName() {
        // A contact whose resolveName is empty falls through to the display name.
        if (contact != null) {
            String name = contact.resolveName();
            if (!StringUtils.isEmpty(name)) {
                return name;
            }
        }
        if (!StringUtils.isEmpty(remoteDisplayName)) {
            return remoteDisplayName;
        }
        String number = getRemoteNumber();
        return number == null ? "" : number;
    }

    /**
     * The moment the call connected; before that, the current time, so a timer shows zero.
     */
    public Calendar getConnectTime() {
        Calendar time = connectTime;
        // A copy is returned, so a caller changing it cannot move the stored connect time.
        return time != null ? (Calendar) time.clone() : Calendar.getInstance();
    }

    public CallRecord getCallRecord() {
        return record;
    }

    public boolean hasCallRecord() {
        return record != null;
    }

    public void setContact(Contact contact) {
        this.contact = contact;
    }

    /**
     * Marks the caller's details as loaded and lets the observers show them.
     */
    public void refreshDisplay() {
        // The flag is never cleared, so the observers see the details as loaded from then on.
        infoLoaded = true;
        notifyChange();
    }

    public boolean isInfoLoaded() {
        return infoLoaded;
    }

    public boolean isDialpadShown() {
        return dialpadVisible;
    }

    public void setDialpadVisible(boolean visible) {
        dialpadVisible = visible;
    }

    // ---- Lifecycle ----

    /**
     * Starts the call. An incoming session rings; any other call dials the remote party, and a
     * failed dial ends the call with the engine's code as its session id. A call CallManager does
     * not hold is refused instead: its incoming session is rejected (486) and nothing is dialed.
     */
    public void startCall(Context context) {
        // This guard also covers a call built with an engine session, which the constructor
        // already marked active.
        if (active || finished) {
            return;
        }
        // The call goes ahead only if CallManager's session list holds it; the check is made on a
        // snapshot of that list.
        boolean kept = CallManager.getInstance().createSessionList().snapshot().contains(this);
        if (sessionId >= 0) {
            // getId turns non-negative only here, so before startCall the id predicates cannot
            // find an incoming call under its session.
            id = sessionId;
            if (!kept) {
                manager.rejectCall(sessionId);
                // A refused call is closed with writeHistory false, so its history row gets no end
                // written.
                close(false, context);
                return;
            }
            active = true;
            // The ringing flag is set before refreshRinging, and stopAlerts later reads it to
            // decide who stops the ringtone.
            ringing = true;
            AlertPlayer.getInstance().refreshRinging();
            setState(CallState.INCOMING);
            return;
        }
        if (!kept) {
            close(false, context);
            return;
        }
        // The media code is the ordinal of the call's media type, which matches the AUDIO, VIDEO
        // and AUDIO_VIDEO codes.
        long result = manager.makeCall(dialTarget(), mediaType.ordinal());
        id = result;
        sessionId = result;
        // A failed dial closes with history, but no line map entry is removed, since the session
        // id is negative, and no retry runs, since dialed is still false.
        if (result < 0) {
            PortApplication.getLogger().log("CallSession", "dial " + remoteParty + " failed: " + result);
            close(true, context);
            return;
        }
        dialed = true;
        active = true;
        // When no line is known, the line becomes the session id, as the constructor does for a
        // placed call.
        if (line < 0) {
            line = (int) result;
        }
        CallManager.getInstance().putCallId(result, line);
        setState(CallState.INPROGRESS);
    }

    /**
     * The remote party as a SIP URI: "sip:" is added when it has no scheme.
     */
    private String dialTarget() {
        if (StringUtils.isEmpty(remoteParty) || SipUriUtils.extractScheme(remoteParty) != null) {
            return remoteParty;
        }
        return "sip:" + remoteParty;
    }

    /**
     * Rejects an incoming call that is not answered yet, otherwise hangs up; the call then ends.
     */
    public void reject(Context context) {
        end(context);
    }

    /**
     * Hangs up (an unanswered incoming call is rejected); the call then ends.
     */
    public void hangUp(Context context) {
        end(context);
    }

    public void endCall() {
        end(context);
    }

    /**
     * reject, hangUp and endCall all come here, so they behave the same; an incoming call in
     * INCOMING is always rejected rather than hung up.
     */
    private void end(Context context) {
        if (finished) {
            return;
        }
        // A call that never started only terminates locally, without an engine request.
        if (isActive()) {
            if (state == CallState.INCOMING) {
                manager.rejectCall(sessionId);
            } else {
                manager.hangUpAndStopVideo(sessionId, videoActive);
            }
        }
        terminate(context);
    }

    /**
     * TERMINATING is reported first. CallManager finishes calls that are not in an outgoing state
     * itself; any call still unfinished afterwards is finished here.
     */
    private void terminate(Context context) {
        if (finished) {
            return;
        }
        // Observers run on this thread, so if CallManager finishes the call while handling
        // TERMINATING, the close below returns at its finished check.
        setState(CallState.TERMINATING);
        close(true, context);
    }

    /**
     * Ends the call: media stops, its line leaves CallManager's map, the record gets its end (and
     * an unanswered incoming call is marked unseen), the history row is rewritten when
     * writeHistory is set, and TERMINATED is reported. An outgoing call that ended unanswered
     * schedules its retry task, if it has retries. A second call does nothing.
     */
    public void finish(boolean writeHistory) {
        close(writeHistory, context);
    }

    private void close(boolean writeHistory, Context context) {
        // Only the test and set of finished are under the lock, enough to let one caller through;
        // the rest runs outside it.
        synchronized (this) {
            if (finished) {
                return;
            }
            finished = true;
        }
        // Media stops while active is still true, because stopMedia releases the engine's windows
        // only for an active call.
        stopMedia();
        active = false;
        if (sessionId >= 0) {
            // The map entry is found by its session value, not by line.
            CallManager.getInstance().removeCallIdByValue(sessionId);
        }
        record.setEndTime(System.currentTimeMillis());
        // For example, an incoming call ended before it was answered is marked unseen, as a missed
        // call; an outgoing call never is.
        record.setUnseen(!callout && !connected);
        if (writeHistory) {
            // The record's end time and unseen flag are set either way, but without writeHistory
            // they stay in memory only.
            record.update(context);
        }
        // Because close runs once, the task is scheduled at most once, which java.util.Timer
        // requires of a TimerTask; the daemon timer thread does not keep the process alive.
        if (dialed && !connected && retryTask != null && retryTask.hasRetries()) {
            new Timer("call-retry", true).schedule(retryTask, RETRY_DELAY_MS);
        }
        // TERMINATED comes last, after the record is written and the retry scheduled.
        setState(CallState.TERMINATED);
    }

    /**
     * Drops a call CallManager refused before keeping it: a placed session is hung up, and the
     * history row stored at creation gets the call's end.
     */
    public void discard(Context context) {
        // Only an active call reaches the engine, so a call refused before it started is just
        // closed with its history written.
        if (isActive()) {
            manager.hangUpAndStopVideo(sessionId, videoActive);
        }
        close(true, context);
    }

    /**
     * Clears what the call leaves in the app, started or not: its dial pad and share flags, and
     * the call itself, which finishes with its history row written.
     */
    public void cleanup() {
        // The flags are cleared before close, so the TERMINATED report already carries them off.
        dialpadVisible = false;
        shareMode = false;
        close(true, context);
    }

    /**
     * Stops the call's media and releases what the engine holds for it (windows, recording), then
     * finishes it and lets go of every observer.
     */
    public void releaseResources() {
        // Observers are removed only after close, so they still get the TERMINATED report.
        contact = null;
        close(true, context);
        deleteObservers();
    }

    /**
     * Stops the call's ringtone or ringback (the ringtone keeps going while another call rings),
     * its recording, its video windows and its outgoing video.
     */
    public void stopMedia() {
        stopAlerts();
        if (recording) {
            stopRecord();
        }
        // The windows are released only while the session is active and real; inside close active
        // is still true at this point.
        if (active && sessionId >= 0) {
            manager.setRemoteVideoWindow(sessionId, null);
            manager.closeScreenWindow(sessionId);
            // Outgoing video is stopped only when the call has a video stream.
            if (videoActive) {
                manager.sendVideo(sessionId, false);
            }
        }
    }

    private void stopAlerts() {
        AlertPlayer player = AlertPlayer.getInstance();
        // The ringback belongs to this call alone, so it stops at once.
        if (ringback) {
            ringback = false;
            player.stopLoopRingtone();
        }
        if (ringing) {
            ringing = false;
            boolean otherRinging = false;
            // The ringtone is shared by every ringing call; for example, with two incoming calls,
            // rejecting one leaves it playing for the other.
            for (CallSession call : CallManager.getInstance().createSessionList().snapshot()) {
                if (call != this && call.ringing) {
                    otherRinging = true;
                    break;
                }
            }
            if (!otherRinging) {
                player.stopRinging();
            }
        }
    }

    // ---- Engine events (PortSipService) ----

    public void onTrying() {
        // Only the first state moves here; a trying report after ringing is ignored.
        if (isActive() && state == CallState.INPROGRESS) {
            setState(CallState.TRIING);
        }
    }

    /**
     * 183 (session progress) brings the remote side's own early media; any other provisional
     * answer means the remote phone rings, and the local ringback plays.
     */
    public void onRinging(int statusCode) {
        // For example, a 180 after a 183 is ignored, since EARLY_MEDIA is not among the states
        // accepted here.
        if (!isActive() || (state != CallState.INPROGRESS && state != CallState.TRIING
                && state != CallState.REMOTE_RINGING)) {
            return;
        }
        if (statusCode == 183) {
            // The local ringback is stopped so the remote side's early media can be heard.
            stopAlerts();
            setState(CallState.EARLY_MEDIA);
        } else {
            // The flag keeps repeated provisional answers from starting the loop again.
            if (!ringback) {
                ringback = true;
                AlertPlayer.getInstance().startLoopRingtone();
            }
            setState(CallState.REMOTE_RINGING);
        }
    }

    /**
     * The remote party answered our call; video stays only when the answer carries it.
     */
    public void onAnswered(boolean video) {
        // Incoming calls are excluded because they connect through accept.
        if (isActive() && !connected && state != CallState.INCOMING) {
            connect(video);
        }
    }

    /**
     * Forwards the call to target when it still rings after that many seconds (the account's
     * forwarding on no answer); the engine then drops the session, and the call ends.
     */
    public void forwardWhenUnanswered(String target, int seconds) {
        // The long multiplication keeps large delays from overflowing; for example, 20 seconds
        // gives 20000 ms.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // The state is checked when the delay ends, so a call answered or ended meanwhile is
            // not forwarded; only an engine result of 0 ends the call.
            if (state == CallState.INCOMING && manager.forwardCall(sessionId, target) == 0) {
                terminate(context);
            }
        }, seconds * 1000L);
    }

    /**
     * The engine closed the session: the remote party hung up or cancelled.
     */
    public void onClosed() {
        terminate(context);
    }

    /**
     * The remote party put the call on hold or took it off; video is not sent meanwhile.
     */
    public void onRemoteHold(boolean hold) {
        onHold = hold;
        applyVideoSending();
        notifyChange();
    }

    /**
     * The remote party started or stopped sharing its screen; the call screen follows.
     */
    public void onScreenShare(boolean shared) {
        screenShared = shared;
        notifyChange();
    }

    private void connect(boolean video) {
        // Alerts stop before connected is set, so no ringtone or ringback outlives the answer.
        stopAlerts();
        connected = true;
        connectTime = Calendar.getInstance();
        record.setConnected(true);
        record.setInCallTime(connectTime.getTimeInMillis());
        // Without video all three video flags are cleared; with video they are left as they were.
        if (!video) {
            audioActive = false;
            videoActive = false;
            localVideoOn = false;
        }
        setState(CallState.INCALL);
    }

    // ---- Call control ----

    /**
     * Answers an incoming call, with video only when asked and offered. Returns the engine's
     * result: 0 when the call was answered, which connects it.
     */
    public int accept(Context context, SurfaceView localVideo, boolean video) {
        // For example, asking for video on a call that offered none (videoActive false) answers
        // with audio only.
        boolean withVideo = video && videoActive;
        int result = manager.answerCall(sessionId, localVideo, withVideo);
        if (result == 0) {
            connect(withVideo);
        }
        return result;
    }

    public void hold() {
        if (held) {
            return;
        }
        // The flag changes only when the engine returns 0; a second hold or a resume without hold
        // does nothing.
        if (manager.holdCall(sessionId) == 0) {
            held = true;
            applyVideoSending();
            notifyChange();
        }
    }

    public void resume() {
        if (!held) {
            return;
        }
        if (manager.resumeCall(sessionId) == 0) {
            held = false;
            applyVideoSending();
            notifyChange();
        }
    }

    /**
     * Held locally.
     */
    public boolean isHeld() {
        return held;
    }

    /**
     * Holds (true) or resumes (false) the call through the engine.
     */
    public void setHeld(boolean held) {
        if (held) {
            hold();
        } else {
            resume();
        }
    }

    /**
     * Held by the remote party.
     */
    public boolean isOnHold() {
        return onHold;
    }

    /**
     * Sends one DTMF key ('0'-'9', '*', '#'); true when the engine took it.
     */
    public boolean sendDtmf(int method, char key, boolean playTone) {
        // A call that is not active sends nothing to the engine and returns false.
        return isActive() && manager.sendDtmf(sessionId, method, key, playTone);
    }

    public boolean isMuted() {
        return muted;
    }

    /**
     * Mutes or unmutes the microphone on this call; the flag follows only when the engine agrees.
     */
    public void setMuted(boolean muted) {
        // The engine is asked even for a call that is not active; the flag follows only on a 0
        // result.
        if (manager.muteCall(sessionId, muted) == 0) {
            this.muted = muted;
            notifyChange();
        }
    }

    // ---- Recording ----

    public boolean isRecording() {
        return recording;
    }

    /**
     * Records the call into dir, in a file named after the remote number and the start time
     * (".mp4" for a video call, ".wav" otherwise). A started recording is listed in the records
     * table under the record's call id, which then becomes the history row id, and the history
     * record is marked as having recordings. Nothing happens without a directory.
     */
    public void startRecord(Activity activity, String dir) {
        if (recording || StringUtils.isEmpty(dir)) {
            return;
        }
        // Both flags must be on for a video file; any other call is recorded as audio.
        boolean video = audioActive && videoActive;
        String number = getRemoteNumber();
        // For example, remote number 100 gives a name that starts with "100_" and the time in the
        // yyyyMMdd_HHmmss pattern; Locale.US keeps the digits ASCII.
        String fileName = (StringUtils.isEmpty(number) ? "call" : number) + "_"
                + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date())
                + (video ? ".mp4" : ".wav");
        // On any nonzero engine result nothing is changed and no row is written.
        if (manager.startRecord(sessionId, dir, fileName, video) != 0) {
            return;
        }
        recording = true;
        recordDir = dir;
        recordStart = System.currentTimeMillis();
        // A record with no call id yet takes its record id, so the records row below links to the
        // history row.
        if (record.callId <= 0) {
            record.callId = record.getRecordId();
        }
        record.setHasRecords(true);

        ContentValues values = new ContentValues();
        // For example, dir "rec" and dir "rec/" both give "rec/" followed by the file name.
        values.put("filename", dir + (dir.endsWith("/") ? "" : "/") + fileName);
        values.put("sipfrom", localParty);
        values.put("sipto", remoteParty);
        values.put("recordtime", recordStart);
        // The duration stays 0 until stopRecord writes it.
        values.put("duration", 0);
        values.put("sessionid", record.getCallId());
        values.put("mediatype", mediaType.ordinal());
        Uri uri = activity.getContentResolver().insert(PortDatabase.RecordsColumns.contentUri, values);
        // When the insert fails the row id stays -1, and stopRecord then writes no duration.
        recordingRowId = uri == null ? -1 : ContentUris.parseId(uri);
        notifyChange();
    }

    /**
     * Stops the recording and stores its duration (ms) in its records row.
     */
    public void stopRecord() {
        if (!recording) {
            return;
        }
        manager.stopRecord(sessionId);
        recording = false;
        if (recordingRowId > 0) {
            ContentValues values = new ContentValues();
            // For example, a recording started 65000 ms before the stop stores 65000.
            values.put("duration", System.currentTimeMillis() - recordStart);
            context.getContentResolver().update(
                    ContentUris.withAppendedId(PortDatabase.RecordsColumns.contentUri, recordingRowId), values, null, null);
            recordingRowId = -1;
        }
        // In close, finished is already set when stopRecord runs, so no change is reported ahead
        // of TERMINATED.
        if (!finished) {
            notifyChange();
        }
    }

    // ---- Media and video ----

    /**
     * True while this side runs the call's media as a video call (the media state); a plain audio
     * call reports false. The in-call screen takes a call as video only when this and
     * isVideoActive() both hold.
     */
    public boolean isAudioActive() {
        return audioActive;
    }

    /**
     * True while the call has a video stream with the remote side (the video state): offered by
     * an incoming call, or kept by the answer.
     */
    public boolean isVideoActive() {
        return videoActive;
    }

    /**
     * The camera is on for this call.
     */
    public boolean isLocalVideoOn() {
        return localVideoOn;
    }

    public boolean isVideoEnabled() {
        return videoEnabled;
    }

    /**
     * Allows or stops sending this call's video, whatever the camera state.
     */
    public void setVideoEnabled(boolean enabled) {
        videoEnabled = enabled;
        applyVideoSending();
    }

    /**
     * Binds the remote video of this call to renderer (null unbinds it), with the camera on or off.
     */
    public void applyVideoRenderer(boolean localVideoOn, PortSIPVideoRenderer renderer) {
        // The camera flag is stored even for a call that is not active; the window is bound only
        // while the session is live.
        this.localVideoOn = localVideoOn;
        if (isActive() && sessionId >= 0) {
            manager.setRemoteVideoWindow(sessionId, renderer);
        }
        applyVideoSending();
    }

    /**
     * Puts the call in video mode (video media and camera on) or audio mode.
     */
    public void applyVideoMode(boolean video) {
        // The video stream flag is left as it is; only the media and camera flags change.
        audioActive = video;
        localVideoOn = video;
        applyVideoSending();
    }

    /**
     * cameraOnly switches only the camera; otherwise the call's video media goes on or off, and
     * the camera with it.
     */
    public void setMediaState(boolean on, boolean cameraOnly) {
        // For example, setMediaState(false, true) turns only the camera off, while
        // setMediaState(false, false) also leaves video mode.
        if (!cameraOnly) {
            audioActive = on;
        }
        localVideoOn = on;
        applyVideoSending();
    }

    public void setVideoState(boolean on) {
        videoActive = on;
        applyVideoSending();
    }

    /**
     * The call's media changed to the CallMediaType of that ordinal. A running recording is
     * restarted into recordPath (its own directory when none is given) so it records the new media.
     */
    public void notifyMediaChange(Activity activity, int mediaType, String recordPath) {
        this.mediaType = CallMediaType.fromValue(mediaType);
        if (recording) {
            // The directory is chosen before stopRecord; the restarted recording gets a new file
            // and a new records row.
            String dir = StringUtils.isEmpty(recordPath) ? recordDir : recordPath;
            stopRecord();
            startRecord(activity, dir);
        }
        notifyChange();
    }

    /**
     * True while the remote party shares its screen.
     */
    public boolean isScreenShared() {
        return screenShared;
    }

    public boolean isShareMode() {
        return shareMode;
    }

    public void setShareMode(boolean shareMode) {
        this.shareMode = shareMode;
    }

    /**
     * Video goes out while the call has a video stream, the camera is on, video is enabled and
     * neither side holds the call.
     */
    private void applyVideoSending() {
        // For example, a held video call sends false, and resuming it sends true again if the
        // camera and the enable flag are still on.
        if (isActive() && sessionId >= 0 && videoActive) {
            manager.sendVideo(sessionId, localVideoOn && videoEnabled && !held && !onHold);
        }
    }

    // ---- Notifications ----

    void setState(CallState newState) {
        // The state is stored and reported even when it has not changed.
        state = newState;
        PortApplication.getLogger().log("CallSession", "line " + line + " session " + sessionId + " -> " + newState);
        setChanged();
        // Observers get the new state as the notification's data.
        notifyObservers(newState);
    }

    private void notifyChange() {
        setChanged();
        // Flag changes report the unchanged current state, so observers cannot tell them from a
        // state change by the data alone.
        notifyObservers(state);
    }

    // ---- Predicates for CallManager's lookups ----

    public static class AnyPredicate implements CollectionUtils.Predicate<CallSession> {
        /**
         * Matches every non-null session.
         */
        @Override
        public boolean evaluate(CallSession call) {
            return call != null;
        }
    }

    /**
     * Matches by line, the key CallManager's line map uses.
     */
    public static class LinePredicate implements CollectionUtils.Predicate<CallSession> {
        final int line;

        public LinePredicate(int line) {
            this.line = line;
        }

        @Override
        public boolean evaluate(CallSession call) {
            return call != null && call.getCallId() == line;
        }
    }

    /**
     * Matches by getId, which stays negative until the call starts, so a call that has not started
     * is found only under a negative key.
     */
    public static class CallIdPredicate implements CollectionUtils.Predicate<CallSession> {
        final long callId;

        public CallIdPredicate(long callId) {
            this.callId = callId;
        }

        @Override
        public boolean evaluate(CallSession call) {
            return call != null && call.getId() == callId;
        }
    }

    /**
     * The peer of a transfer is named by its engine session.
     */
    public static class PeerIdPredicate implements CollectionUtils.Predicate<CallSession> {
        final long peerId;

        public PeerIdPredicate(long peerId) {
            this.peerId = peerId;
        }

        @Override
        public boolean evaluate(CallSession call) {
            return call != null && call.getSessionId() == peerId;
        }
    }

    /**
     * A call that has started and not finished.
     */
    public static class ActivePredicate implements CollectionUtils.Predicate<CallSession> {
        @Override
        public boolean evaluate(CallSession call) {
            return call != null && call.isActive();
        }
    }

    /**
     * Only a call still ringing matches: once it connects its state is INCALL, and once it ends it
     * is TERMINATING or TERMINATED.
     */
    public static class IncomingPredicate implements CollectionUtils.Predicate<CallSession> {
        @Override
        public boolean evaluate(CallSession call) {
            return call != null && call.getState() == CallState.INCOMING;
        }
    }
}
