/*
 * Holds the state of one call, keyed by a dialog id that is fixed when the object is built. The
 * other fields are the user id, original number, display name, CallState, and flags for
 * conference, which side placed the call, which side holds it, and mute. Each of these has a
 * setter, so callers keep one instance and update it as the call changes. Nothing in the class
 * checks the order of state changes or how the fields relate to each other.
 */
package com.oblezo.android.engine;

public class SessionCallInfo {
    public static final String SESSION_KEY = "SESSION_KEY";

	private final String dialogId;

	private String userId;
	private String originalPhoneNumber;
	private String displayName;
	private CallState callState;
	private boolean isInConference;
	private boolean iMakeTheCall;
	private boolean iMakeTheHold;
	private boolean mute = false;

	/**
	 * Only the id is set; the strings and callState stay null and every flag stays false until a
	 * setter runs.
	 */
	public SessionCallInfo(String dialogId) {
		this.dialogId = dialogId;
	}

	/**
	 * phoneNumberToCall is accepted but not stored; of the two numbers, only originalPhoneNumber
	 * is kept.
	 */
	public SessionCallInfo(String dialogId, String userId,
			String phoneNumberToCall, String originalPhoneNumber,
			String displayName, CallState callState) {
		this.dialogId = dialogId;
		this.userId = userId;
		this.originalPhoneNumber = originalPhoneNumber;
		this.displayName = displayName;
		this.callState = callState;
		isInConference = false;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getOriginalPhoneNumber() {
		return originalPhoneNumber;
	}

	public void setOriginalPhoneNumber(String originalPhoneNumber) {
		this.originalPhoneNumber = originalPhoneNumber;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public CallState getCallState() {
		return callState;
	}

	public void setCallState(CallState callState) {
		this.callState = callState;
	}

	public String getDialogId() {
		return dialogId;
	}

	public void setInConference(boolean isInConference) {

		this.isInConference = isInConference;
	}

	public boolean isInConference() {
		return isInConference;
	}

	/**
	 * Values held in callState; any value can follow any other, because setCallState does not
	 * check transitions.
	 */
	public enum CallState {
		OUTGOING_RING, INCOMING_RING, CONNECTED, TRANSFER

	}

	public boolean isiMakeTheCall() {
		return iMakeTheCall;
	}

	public void setiMakeTheCall(boolean iMakeTheCall) {
		this.iMakeTheCall = iMakeTheCall;
	}

	public boolean isiMakeTheHold() {
		return iMakeTheHold;
	}

	public void setiMakeTheHold(boolean iMakeTheHold) {
		this.iMakeTheHold = iMakeTheHold;
	}
	
	public void setMute(boolean mute)
	{
		this.mute = mute;
	}
	
	/**
	 * Reads the mute flag, which starts false and changes only through setMute.
	 */
	public boolean getMute()
	{
		return mute;
	}

}
