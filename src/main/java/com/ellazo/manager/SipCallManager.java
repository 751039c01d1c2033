/*
 * Wraps the PortSip engine handle from PortSipEngine in one process-wide singleton. It passes call
 * control, presence, recording, video-window and messaging requests to the engine, mostly
 * returning its result codes unchanged. Some methods treat a session id of -1 as no session and
 * return 0, -1L, false or -60003 without calling the engine. Conference state is held in
 * conferenceActive, audioConference and conferenceJoined: the create methods set them only when
 * the engine returns 0 and do nothing while a conference is active, destroyConference clears
 * conferenceActive, and joinConference refuses while none is active. The camera choice kept in
 * frontCamera is reused by openLocalVideo and createVideoConference.
 */
package com.ellazo.manager;

import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceView;

import com.ellazo.PortApplication;
import com.portsip.PortSIPVideoRenderer;
import com.portsip.PortSipSdk;

import java.util.Observable;

import app.contact2.PortSipEngine;

import app.util2.AlertPlayer;
import app.util2.StringUtils;

public class SipCallManager extends Observable {
	/**
	 * Created eagerly when the class loads, so the engine is fetched on first use of the class.
	 */
	static SipCallManager instance = new SipCallManager();

	boolean conferenceJoined = false;
	boolean recordingEnabled = false;
	boolean localVideoEnabled = false;
	boolean frontCamera = true;
	boolean conferenceActive = false;
	boolean sharingScreen = false;
	boolean audioConference = false;
	boolean mediaFlag = false;

	private int lastState = -1;

	PortSipSdk sdk;

	private SipCallManager() {
		sdk = PortSipEngine.getInstance();
	}

	public static SipCallManager getInstance() {
		return instance;
	}

	/**
	 * Only the hangUp result is returned, so a failure while detaching the renderer or stopping
	 * outgoing video is not reported to the caller.
	 */
	public synchronized int hangUpAndStopVideo(long sessionId, boolean isVideoCall) {
		if (isVideoCall) {
			sdk.setRemoteVideoWindow(sessionId, null);
			sdk.sendVideo(sessionId, false);
		}
		return sdk.hangUp(sessionId);
	}

	/**
	 * A -1 session skips the engine and returns 0, the same code the other methods treat as
	 * success.
	 */
	public int resumeCall(long sessionId) {
		int ret = 0;

		if (sessionId != -1L) {
			ret = sdk.unHold(sessionId);
		}

		return ret;
	}

	public int forwardCall(long sessionId, String destination) {
		// Every space is removed, not only those at the ends, so " 555 12 34 " becomes "5551234";
		// a null destination throws before the session check.
		String forwardTo = destination.trim().replace(" ", "");
		int ret = 0;

		if (sessionId != -1L) {
			ret = sdk.forwardCall(sessionId, forwardTo);
		}

		return ret;

	}

	public int acceptPresence(long subId) {
		return sdk.presenceAcceptSubscribe(subId);
	}

	public int rejectPresence(long subId) {
		return sdk.presenceRejectSubscribe(subId);
	}

	public long subscribePresence(String toSipUri, String subject) {
		return sdk.presenceSubscribe(toSipUri, subject);
	}

	public int unsubscribePresence(long subId) {
		return sdk.presenceTerminateSubscribe(subId);
	}

	protected void removeFromConference(long sessionId) {
		sdk.removeFromConference(sessionId);
	}

	/**
	 * Each of these setters returns the value it was given, so a caller can store and test it in
	 * one expression.
	 */
	public boolean setLocalVideoEnabled(boolean enabled) {
		this.localVideoEnabled = enabled;
		return enabled;
	}

	public boolean setRecordingEnabled(boolean enabled) {
		this.recordingEnabled = enabled;
		return enabled;
	}

	public boolean setConferenceJoined(boolean enabled) {
		this.conferenceJoined = enabled;
		return enabled;
	}

	protected void setConferenceVideoWindow(PortSIPVideoRenderer localVideoWindow) {
		sdk.setConferenceVideoWindow(localVideoWindow);
	}

	public void setDoNotDisturb(boolean dnd) {
		sdk.setDoNotDisturb(dnd);
	}

	public int muteCall(long sessionId, boolean muted) {
		// Only the second of the four flags follows muted. The other three are always false.
		return sdk.muteSession(sessionId, false, muted, false, false);
	}

	public int setPresenceStatus(long subId, String statusText) {
		return sdk.setPresenceStatus(subId, statusText);
	}

	public synchronized void setRemoteVideoWindow(long sessionId, PortSIPVideoRenderer remoteVideoWindow) {
		sdk.setRemoteVideoWindow(sessionId, remoteVideoWindow);
	}

	public int sendVideo(long sessionId, boolean send) {
		return sdk.sendVideo(sessionId, send);
	}

	public int setUser(String extension, String displayName, String authName, String userPsw, String userDomain,
			String sipserver, int sipPort, String stunServer, int stunPort) {
		// The password and STUN settings are kept out of this log line.
		PortApplication.getInstance().log(
				"setUser",
				"userName=" + extension + "|authName=" + authName + "|userDomain=" + userDomain + "|SIPServer="
						+ sipserver + "|SIPServerPort" + sipPort);
		// The last two engine arguments are fixed as null and 5060, the standard SIP port.
		return sdk.setUser(extension, displayName, authName, userPsw, userDomain, sipserver, sipPort, stunServer,
				stunPort, null, 5060);
	}

	/**
	 * A null or empty path returns -60003 without reaching the engine; appendTimeStamp only
	 * changes the video-combine argument from -1 to 0x7D, and the other recording options are
	 * fixed.
	 */
	public int startRecord(long sessionId, String recordFilePath, String fileName, boolean appendTimeStamp) {
		if (null != recordFilePath && recordFilePath.length() > 0) {
			int videoCombinType = -1;
			if (appendTimeStamp) {
				videoCombinType = 0x7D;
			}
			return sdk.startRecord(sessionId, recordFilePath, fileName, false, 1,
					3, videoCombinType, 3);
		} else {
			return -60003;
		}
	}

	public void startMediaService() {
		AlertPlayer.getInstance().refreshRinging();

	}

	public void stopMediaService() {
		AlertPlayer.getInstance().startLoopRingtone();

	}

	public void stopRecord(long sessionId) {
		sdk.stopRecord(sessionId);
	}

	public void pauseMediaService() {
		AlertPlayer.getInstance().stopRinging();
	}

	public void resumeMediaService() {
		AlertPlayer.getInstance().stopLoopRingtone();

	}

	public void resetLocalVideo() {
		sdk.displayLocalVideo(false, false, null);

	}

	public void closeScreenWindow(long sessionId) {
		Log.d("screen-flash", "<<-----closeLocalVideo");

		sdk.setRemoteScreenWindow(sessionId, null);
	}

	public void createAudioConference() {
		if (conferenceActive) {
			return;
		}
		// A failed create leaves conferenceJoined as it was.
		if (sdk.createAudioConference() == 0) {
			setConferenceJoined(true);
			conferenceActive = true;
			audioConference = true;
		} else {
			conferenceActive = false;
			audioConference = false;
		}
	}

	public void createVideoConference(PortSIPVideoRenderer previewWindow, PortSIPVideoRenderer localVideoWindow,
			int videoWidth, int videoHeight) {
		if (conferenceActive) {
			return;
		}
		// On success the preview renderer also becomes the conference window, and the camera
		// preview opens only when localVideoWindow is given; on failure audioConference keeps its
		// earlier value.
		int iret = sdk.createVideoConference(previewWindow, videoWidth, videoHeight, true);
		if (iret == 0) {
			sdk.setConferenceVideoWindow(previewWindow);
			if (localVideoWindow != null) {
				displayLocalVideo(frontCamera, localVideoWindow);
			}
			setConferenceJoined(true);
			conferenceActive = true;
			audioConference = false;
		} else {
			conferenceActive = false;
		}

	}

	public void destroyConference() {
		if (conferenceActive) {
			sdk.setConferenceVideoWindow(null);
			sdk.destroyConference();
			conferenceActive = false;
		}

		// Runs even when no conference was active; conferenceJoined and audioConference are not
		// reset here.
		setLocalVideoEnabled(false);

	}

	public void openLocalVideo(PortSIPVideoRenderer localVideoWindow) {
		displayLocalVideo(frontCamera, localVideoWindow);
	}

	/**
	 * The flag is stored as the camera preference but is forced to false on a one-camera device,
	 * so flag=true with two cameras selects device 1 with hasCamera=true, while with one camera it
	 * selects device 0 with hasCamera=false. The preview is turned off first and then restarted on
	 * the chosen device.
	 */
	public void displayLocalVideo(boolean flag, PortSIPVideoRenderer localVideoWindow) {
		boolean hasCamera = false;
		frontCamera = flag;

		int numberOfCameras = Camera.getNumberOfCameras();
		// With a single camera only device 0 can be used
		if (numberOfCameras == 1) {
			frontCamera = false;
		}
		resetLocalVideo();

		if (frontCamera) {
			sdk.setVideoDeviceId(1);
			hasCamera = true;
		} else {

			sdk.setVideoDeviceId(0);
		}

		sdk.displayLocalVideo(true, hasCamera, localVideoWindow);

	}

	public void setRemoteScreenWindow(long videoSessionId, PortSIPVideoRenderer remoteVideoWindow) {
		sdk.setRemoteScreenWindow(videoSessionId, remoteVideoWindow);
	}

	public int disableCallForward() {
		return sdk.disableCallForward();
	}

	public int enableCallForward(boolean forBusyOnly, String forwardTo) {
		return sdk.enableCallForward(forBusyOnly, forwardTo);
	}

	public boolean isAudioConference() {
		return audioConference;
	}

	public boolean isConferenceActive() {
		return conferenceActive;
	}

	public boolean isLocalVideoEnabled() {
		return localVideoEnabled;
	}

	public boolean isFrontCamera() {
		return frontCamera;
	}

	/**
	 * localVideo is not used; isVideo alone decides whether video is answered.
	 */
	public int answerCall(long sessionId, SurfaceView localVideo, boolean isVideo) {
		if (sessionId == -1L) {
			return -60003;
		}
		return sdk.answerCall(sessionId, isVideo);
	}

	public int holdCall(long sessionId) {
		return sdk.hold(sessionId);
	}

	public int joinConference(long sessionId) {
		// Returns -60003 when no conference is active, the same code that startRecord returns for
		// a missing path.
		return isConferenceActive() ? sdk.joinToConference(sessionId) : -60003;
	}

	public long makeCall(String to, int callType) {
		if (!StringUtils.isEmpty(to)) {
			// VIDEO and AUDIO_VIDEO both request video, and any other type places an audio-only
			// call; a null or empty target returns -1L, the value the other methods read as no
			// session.
			boolean isVideo = callType == CallSession.VIDEO || callType == CallSession.AUDIO_VIDEO;
			return sdk.call(to, true, isVideo);
		}
		return -1L;
	}

	public synchronized int rejectCall(long sessionId) {
		// 486 is the SIP Busy Here response code.
		return sdk.rejectCall(sessionId, 486);
	}

	public void setVideoView(long sessionId, boolean isConnected, SurfaceView remoteVideo) {

	}

	public void endCall(long sessionId, boolean activeVideo) {
		sdk.hangUp(sessionId);
	}

	/**
	 * Ends the call with that engine session, answered or not; the engine then reports it closed.
	 */
	public int removeCall(Long sessionId) {
		return sdk.hangUp(sessionId);
	}

	public boolean isCallValid(long sessionId, int callType) {
		return sessionId != -1L;
	}

	public boolean sendDtmf(long sessionId, int dtmfMethod, char keyCode, boolean playTone) {
		boolean success = false;
		int dtmf = -1;
		if (sessionId != -1L) {
			// For example, '7' maps to 7, '*' to 10 and '#' to 11; any other character returns
			// false, as does a -1 session.
			if ('0' <= keyCode && keyCode <= '9') {
				dtmf = keyCode - '0';
			} else if (keyCode == '*') {
				dtmf = 10;
			} else if (keyCode == '#') {
				dtmf = 11;
			} else { // invalid
				return false;
			}
			int iret = sdk.sendDtmf(sessionId, dtmfMethod, dtmf, 160, playTone);
			if (iret == 0) {
				success = true;
			}
		}
		return success;
	}

	public long sendMessage(String destinationNumber, String text, boolean sendOutOfDialog, int sessionId) {
		// The type is fixed as text/plain and sessionId is not used; the body and its length both
		// come from encoding text in the platform default charset.
		return sdk.sendOutOfDialogMessage(destinationNumber, "text", "plain", sendOutOfDialog, text.getBytes(),
				text.getBytes().length);
	}
	
	public long sendMessageWithType(String destinationNumber, String contentType, boolean sendOutOfDialog, byte[] data) {
		String type = contentType;
		if (type == null) {
			type = "text/plain";
		}
		// "application/json" splits into "application" and "json"; a type without '/' throws at
		// parts[1].
		String[] parts = type.split("/");
		return sdk.sendOutOfDialogMessage(destinationNumber, parts[0], parts[1], sendOutOfDialog, data, data.length);
	}

}
