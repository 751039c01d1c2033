/*
 * Keeps the process-wide set of live SIP call sessions and decides what happens to them as a
 * group: it creates incoming and outgoing sessions, writes a call-history row for each one and
 * enforces the limit on how many calls run at once. Sessions register this manager as their
 * observer, so state changes reported through update() drive removal and conference teardown. Most
 * bulk operations lock the session list and iterate a snapshot, so sessions can be removed while
 * the loop runs. It also tracks which audio devices are available and picks a route when at most
 * one call exists. A separate map links line numbers to call ids.
 */
package com.ellazo.manager;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.ellazo.database.PortDatabase;
import com.portsip.PortSIPVideoRenderer;
import com.portsip.PortSipEnumDefine;
import com.portsip.PortSipEnumDefine.AudioDevice;

import app.contact2.ContactType;
import app.contact2.CursorUtils;
import app.contact2.PortSipEngine;
import app.util2.AlertPlayer;
import app.util2.CallMediaType;
import util.CollectionUtils;
import app.util2.PrefixRule;
import app.util2.RetryTask;
import util.SessionList;

import exceptions.CallInProgressException;
import exceptions.TooManyCallsException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

public class CallManager implements Observer{
	/**
	 * Line number to call id. It is not guarded by the session lock, and getLineCallIds hands out
	 * this live map.
	 */
	protected HashMap<Integer, Long> lineCallIds = new HashMap<Integer, Long>();
	protected SessionList<CallSession> sessions;
	Set<AudioDevice> availableDevices = new HashSet<PortSipEnumDefine.AudioDevice>();
	AudioDevice currentAudioDevice = AudioDevice.EARPIECE;
	/**
	 * audioRouteDirty starts true so that the first updateAudioRoute call picks a route.
	 * getSessionCount clears manualAudioRoute once no sessions remain.
	 */
	boolean audioRouteDirty = true, audioChanged = true, manualAudioRoute = false;
	/**
	 * Created when the class initializes, so getInstance never returns null.
	 */
	private static CallManager instance = new CallManager();
	public static int maxCallCount = 2;
	
	
	volatile CallSession focusedSession;
	volatile boolean conferenceEnabled;

	private CallManager(){
		// sessions has no initializer, so it is null here; createSessionList assigns the field
		// itself as well as returning it.
		if(sessions == null){
			sessions =createSessionList();
		}
	}
	
	boolean anyInCall = false;

	/**
	 * Rows are ordered newest first by start time, so the first row is the latest call for this
	 * local party. The result is null when there are no rows, and the cursor is closed either way.
	 */
	public static CallRecord findLatestCallRecord(Context context, String localParty){
		Cursor cursor = CursorUtils.query(context.getContentResolver(), PortDatabase.ViewHistoryColumns.contentUri, null, "localparty=?", new String[]{localParty}, "starttime DESC");
		CallRecord record = null;
		if(CursorUtils.moveToFirst(cursor)){
			record = CallRecord.fromHistoryCursor(cursor);
		}
		CursorUtils.close(cursor);
		return record;
	}
	public static int getMaxCallCount(){
		return maxCallCount;
	}

	public void putCallId(long callId,int lineNumber){
		this.lineCallIds.put(lineNumber, callId);
	}

	// hang up all active calls, stopping media and cleaning up each session
	public void endAllCalls(){
		synchronized (sessions) {
			for(CallSession call : sessions.snapshot()){
				call.stopMedia();
				if(call.isActive()){
					call.endCall();
				}
				call.cleanup();
			}
		}
	}

	public void removeCallId(int lineNumber){
		this.lineCallIds.remove(lineNumber);
	}

	/**
	 * Scans for the first entry holding callId and removes only that one. The -1 sentinel means a
	 * match stored under a negative line number is left in place.
	 */
	public void removeCallIdByValue(long callId){
		Iterator<Map.Entry<Integer, Long>> iter = this.lineCallIds.entrySet().iterator();  
		int lineNumber=-1;
		while (iter.hasNext()) {  
			Map.Entry<Integer, Long> entry = iter.next();  
			Integer lineId = entry.getKey();  
			long value=entry.getValue();

			if(callId==value){
				lineNumber=lineId;
				break;
			} 
		}  
		if(lineNumber>-1){
			this.lineCallIds.remove(lineNumber);
		}
	}

	public void sendDtmfAll(int method, char key, boolean playTone) {
		synchronized (sessions) {
			for(CallSession call : sessions.snapshot()){
				if(call!=null) call.sendDtmf(method, key, playTone);
			}
		}
	}

	/**
	 * Enabling is refused once the session count reaches the limit. For example, with maxCallCount
	 * 2 and two sessions, it returns false and the flag is unchanged. Disabling always succeeds.
	 */
	public boolean setConferenceEnabled(boolean value){
		if(value && getSessionCount() >= getMaxCallCount())
			return false;
		conferenceEnabled = value;
		return true;
	}

	public void setManualAudioDevice(AudioDevice audioDevice){
		PortSipEngine engine = PortSipEngine.getInstance();
		manualAudioRoute = true;
		if(engine.isInitialized())
			engine.setAudioDevice(audioDevice);
	}

	/**
	 * currentDevice and availableDevices report device state, and this method only records it and
	 * raises flags. A change in the device set marks the route dirty so that updateAudioRoute
	 * re-evaluates it.
	 */
	public void updateAudioDevices(AudioDevice currentDevice, Set<AudioDevice> availableDevices){
		if (currentAudioDevice != currentDevice) {
			currentAudioDevice = currentDevice;
			audioChanged = true;
		}

		if (! sameDeviceSets(this.availableDevices , availableDevices)) {
			audioRouteDirty = true;
		}

		// The set is replaced in place, so callers holding the reference from getAvailableDevices
		// see the new contents.
		this.availableDevices.clear();
		this.availableDevices.addAll(availableDevices);
	}

	/**
	 * Equal sizes plus containsAll means the two sets are equal. For example, {EARPIECE,
	 * BLUETOOTH} against {EARPIECE, SPEAKER_PHONE} has the same size but fails containsAll. A null
	 * on either side counts as different.
	 */
	private static boolean sameDeviceSets(Set<AudioDevice> devices1, Set<AudioDevice> devices2){
		if(devices1==null || devices2==null){
			return false;
		}else{
			if(devices1.size()!=devices2.size()){
				return false;
			}else{
				return devices1.containsAll(devices2);
			}
		}


	}

	public void setLocalVideoRenderer(PortSIPVideoRenderer videoView){
		// No session has id -1, so every session's renderer is detached before the view becomes
		// the conference window.
		setVideoRendererForCall(-1L, null);
		SipCallManager.getInstance().setConferenceVideoWindow(videoView);
	}

	/**
	 * Acts only with at most one session and a dirty flag. The flag is cleared even when the
	 * engine is not initialized, so that pass is skipped until the device set changes again.
	 */
	void updateAudioRoute(){
		if(getSessionCount() <= 1 && audioRouteDirty){
			PortSipEngine engine = PortSipEngine.getInstance();
			AudioDevice newDevice;
			audioRouteDirty = false;

			if(engine.isInitialized()){			
				// preferred order: wired headset, bluetooth, earpiece, speaker phone
				if(availableDevices.contains(AudioDevice.WIRED_HEADSET)){
					newDevice = AudioDevice.WIRED_HEADSET;
				}else if(availableDevices.contains(AudioDevice.BLUETOOTH)){
					newDevice = AudioDevice.BLUETOOTH;
				}else if(availableDevices.contains(AudioDevice.EARPIECE)){
					newDevice = AudioDevice.EARPIECE;
				}else if(availableDevices.contains(AudioDevice.SPEAKER_PHONE)){
					newDevice = AudioDevice.SPEAKER_PHONE;
				}else{
					newDevice = AudioDevice.EARPIECE;
				}

				// currentAudioDevice is not changed here; it changes only through
				// updateAudioDevices.
				if(currentAudioDevice != newDevice){
					engine.setAudioDevice(newDevice);
				}
			}
		}
	}


	public boolean setVideoForAll(boolean enabled){
		synchronized(sessions) {
			for(CallSession call : sessions.snapshot()){
				if(	call != null && call.isVideoEnabled() != enabled )
					call.setVideoEnabled(enabled);
			}
			// Returns the requested value, not the outcome of the individual calls.
			return enabled;
		}
	}

	public void setMutedForAll(boolean muted){
		synchronized(sessions) {
			for(CallSession call : sessions.snapshot()){
				if(call != null && call.isMuted() != muted)
					call.setMuted(muted);
			}
		}
	}

	/**
	 * Puts every call in the conference just created or held; a held call is resumed to join it.
	 */
	public void joinConference(){
		synchronized(sessions) {
			for(CallSession call : sessions.snapshot()){
				if(call.isActive()){
					call.resume();
					SipCallManager.getInstance().joinConference(call.getSessionId());
				}
			}
		}
	}

	// show video from this user, if not null
	public void setVideoRendererForCall(long callId, PortSIPVideoRenderer videoView ){
		synchronized(sessions) {
			CallSession video = null;
			for(CallSession call : sessions.snapshot()){
				if(call != null){
					if(call.getId() != callId){
						call.applyVideoRenderer( call.isLocalVideoOn(), null);
					} else {
						video = call;
					}
				}
				if(video != null)
					video.applyVideoRenderer(video.isLocalVideoOn(), videoView);
			}
		}
	}

	public static CallManager getInstance(){
		return instance;
	}

	public void setFocusedSession(CallSession focusedSession){
		this.focusedSession = focusedSession;
	}

	/**
	 * Every session not yet active is started. Ringing and the looping ringtone are then stopped
	 * outside the lock.
	 */
	public void refreshSessions(Context context){
		synchronized(sessions){
			// start inactive sessions
			for(CallSession call : sessions.snapshot()){

				if(! call.isActive()){
					call.startCall(context);
				}
			}
		}
		AlertPlayer.getInstance().stopRinging();
		AlertPlayer.getInstance().stopLoopRingtone();
	}
	
	//end all calls other than 'call'
	public void endOtherCalls(CallSession exception){
		synchronized(sessions){
			for(CallSession call : sessions.snapshot()){
				// Identity comparison: only the exact instance passed in is kept.
				if(call.isActive() && call != exception)
					call.endCall();
			}
		}
	}
	/**
	 * Each session's media is stopped and active calls are ended before its resources are
	 * released.
	 */
	public void releaseAll(){
		synchronized(sessions){
			for(CallSession call : sessions.snapshot()){
				call.stopMedia();
				if( call.isActive() )
					call.endCall();
				call.releaseResources();
			}
			
		}
	}

	/**
	 * The observer is registered before the session is listed, so state changes from the start
	 * reach update().
	 */
	public void addSession(CallSession call){
		synchronized (sessions) {
			call.addObserver(this);
			sessions.add(call);
		}
	}
	
	/**
	 * The count is discarded; the call matters only for getSessionCount's side effect of clearing
	 * manualAudioRoute when no sessions remain.
	 */
	void checkCallCount(){
		getInstance().getSessionCount();
	}
	private void removeSession(CallSession call){
		synchronized(sessions){
			sessions.remove(call);
		}
	}
	
	public void clearSessions(){
		if(sessions != null){
			synchronized(sessions){
				sessions.clear();
			}
		}
	}

	public void clearLineCallIds(){
		this.lineCallIds.clear();
	}

	/**
	 * Full teardown on logout, whatever the login state: every call is ended and released, then
	 * the session list, the line map, the focused session and the conference flag are cleared.
	 */
	public void release(Context context){
		// releaseAll must run before clearSessions, because it ends the calls it finds in the
		// list.
		releaseAll();
		clearSessions();
		clearLineCallIds();
		focusedSession = null;
		conferenceEnabled = false;
		anyInCall = false;
		SipCallManager.getInstance().destroyConference();
	}

	public CallSession findFirstSession(){
		synchronized(sessions){
			return CollectionUtils.find(sessions.snapshot(), new CallSession.AnyPredicate());
		}
	}

	public Set<AudioDevice> getAvailableDevices(){
		return availableDevices;
	}

	public CallSession findSessionByLine(int lineNumber){
		synchronized(sessions){
			return CollectionUtils.find(sessions.snapshot(), new CallSession.LinePredicate(lineNumber));
		}
	}

	public CallSession findSessionByCallId(long callId){
		synchronized(sessions){
			return CollectionUtils.find(sessions.snapshot(), new CallSession.CallIdPredicate(callId));
		}
	}
	/**
	 * The first session other than call (the other line of two), or null.
	 */
	public CallSession findOtherSession(CallSession call){
		synchronized(sessions){
			for(CallSession other : sessions.snapshot()){
				if(other != call)
					return other;
			}
			return null;
		}
	}
	public CallSession findSessionByPeerId(long peerId){
		synchronized(sessions){
			return CollectionUtils.find(sessions.snapshot(), new CallSession.PeerIdPredicate(peerId));
		}
	}

	/**
	 * Besides counting, this resets manualAudioRoute when the list is empty.
	 */
	public int getSessionCount(){
		int sessionCount = 0;
		synchronized(sessions){
			sessionCount = sessions != null ? sessions.snapshot().size() : 0;
		}
		if(sessionCount == 0)
			manualAudioRoute = false;

		return sessionCount;
	}
	public AudioDevice getCurrentAudioDevice(){
		return currentAudioDevice;
	}

	public CallSession findActiveSession(){
		synchronized(sessions){
			return CollectionUtils.find(sessions.snapshot(), new CallSession.ActivePredicate());
		}
	}

	public SessionList<CallSession> createSessionList() {
		if(sessions==null){
			sessions = new SessionList<CallSession>(true);
		}
		return sessions;
	}

	public CallSession findIncomingSession(){
		synchronized(sessions){
			return CollectionUtils.find(sessions.snapshot(), new CallSession.IncomingPredicate());
		}
	}

	public HashMap<Integer, Long> getLineCallIds() {
		return lineCallIds;
	}

	@Override
	public void update(Observable observable, Object data) {

		if (observable instanceof CallSession) {
			CallSession call = (CallSession) observable;
			if (call.getState() == CallSession.CallState.INCALL && ! anyInCall) {
				anyInCall = true;
			} else if (call.getState() == CallSession.CallState.TERMINATING && ! call.isOutgoingState()) {
				anyInCall = false;
				checkCallCount();
				call.finish(true);
			} else if(call.getState() == CallSession.CallState.TERMINATED){
				removeSession(call);

				if(getSessionCount() <= 1){
					SipCallManager.getInstance().destroyConference();
				}
			}
		}


	}

	public Long getLineCallId(int line ){
		return lineCallIds.get(line);
	}
	
	public CallSession getFocusedSession(){
		return focusedSession;
	}
	
	/**
	 * Only active sessions other than the given instance are put on hold.
	 */
	public void holdOtherSessions(CallSession exception){
		synchronized(sessions){
			for(CallSession call : sessions.snapshot()){
				if(call.isActive() && call != exception){
					call.hold();
				}
			}
		}
	}

	/**
	 * The session is built and its history row inserted before the checks run. If an incoming
	 * session exists or the limit is already reached, the new session is discarded and an
	 * exception is thrown. Otherwise it is listed and marked as outgoing.
	 */
	public CallSession createOutgoingCall(Context context, SipCallManager manager, RetryTask retryTask, long callId,String localParty,String remoteParty,String remoteDisplayName,int callType,ContactType contactType,int lineNumber) throws CallInProgressException, TooManyCallsException {
		CallSession call = new CallSession(context, manager, retryTask, callId, null, CallMediaType.fromValue(callType), localParty, remoteParty, remoteDisplayName, false, contactType, lineNumber);
	
		
		call.applyVideoMode(call.isLocalVideoOn());
		
		CallRecord record = call.getCallRecord();
		ContentValues contentValues = record.toContentValues();
		// The group index is computed against the existing history and stored in the _group column
		// with the row.
		int group = record.computeGroupIndex(context.getContentResolver());
		contentValues.put("_group", group);
		Uri uri = context.getContentResolver().insert(PortDatabase.NewhistoryColumns.contentUri, contentValues);
		// The row id parsed from the returned URI is kept on the record. When insert returns null,
		// no id is set.
		if(uri!=null) record.setRecordId((int)ContentUris.parseId(uri));
		
		if(findIncomingSession() != null){
			call.discard(context);
			throw new CallInProgressException();
		}		
	
		// For example, with the limit 2 and two sessions listed, the third outgoing call is
		// rejected.
		if(getMaxCallCount() <= getSessionCount() ){
			call.discard( context);
			throw new TooManyCallsException();
		}
	
		addSession(call);
		call.setCallout(true);
		return call;
	}

	public CallSession createIncomingCall(Context context, SipCallManager manager, int accountId, String localParty,String remoteDisplayName,String remoteParty,int callType, ContactType contactType,int lineNumber)  throws TooManyCallsException{
		PrefixRule prefixRule = null;
		// Rules for this account, highest priority first, so the first match found wins.
		Cursor prefixCursor = CursorUtils.query(context.getContentResolver(), PortDatabase.CallruleColumns.contentUri, null, "accountid=?", new String[]{accountId+""}, "rulepriority DESC");
		while ( CursorUtils.moveToNext(prefixCursor)){
			PrefixRule rule = PrefixRule.fromCursor(prefixCursor);
			String matcher = rule.getMatcher();

			// take the first rule, by priority, that passes hasPrefix() and whose
			// matcher is empty or starts the remote number; otherwise no rule is used

			if( rule.hasPrefix()
					&& (!TextUtils.isEmpty(matcher)
					&& remoteParty.startsWith(matcher) ||  TextUtils.isEmpty(matcher) )){
				prefixRule = rule;
				break;
			}
		}
		CursorUtils.close(prefixCursor);
		if(maxCallCount > getSessionCount() ){
			// 从当前通话数目，判断是否可以继续呼入，如果可以继续呼入，则创建一个呼入来话
			CallSession call =  new CallSession(context, manager,null, -1, prefixRule, CallMediaType.fromValue(callType), localParty, remoteParty, remoteDisplayName, true, contactType, lineNumber);
			// The session is added before it is started, so its state changes are observed and it
			// is counted against the limit.
			addSession(call);
			if (call.getId() < 0){
				call.startCall(context);	
			} 
			
			call.setCallout(false);

			// 每次生成一个呼叫窗口的同时，添加一条呼叫记录
			CallRecord record = call.getCallRecord();
			ContentValues contentValues = record.toContentValues();
			int group = record.computeGroupIndex(context.getContentResolver());
			contentValues.put("_group", group);
			Uri uri = context.getContentResolver().insert(PortDatabase.NewhistoryColumns.contentUri, contentValues);
			if(uri!=null) record.setRecordId((int)ContentUris.parseId(uri));

			return call;

		}else{
			//最大并发呼叫数超过限制，对该来话做拒接处理
			CallSession call =  new CallSession(context, manager,null, -1, prefixRule, CallMediaType.fromValue(callType), localParty, remoteParty, remoteDisplayName, true, contactType, lineNumber);
			call.startCall(context);
			
			//生成该条呼叫记录
			CallRecord record = call.getCallRecord();
			ContentValues contentValues = record.toContentValues();
			int group = record.computeGroupIndex(context.getContentResolver());
			contentValues.put("_group", group);
			Uri uri = context.getContentResolver().insert(PortDatabase.NewhistoryColumns.contentUri, contentValues);
			if(uri!=null) record.setRecordId((int)ContentUris.parseId(uri));

			throw new TooManyCallsException();
		}
	}
}
