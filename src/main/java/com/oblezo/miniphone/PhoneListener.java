/*
 * Callbacks the Phone makes to the application for accounts and sessions: registration, incoming
 * and redirected calls, dialog state and progress, PRACKs, re-INVITEs, media negotiation and
 * termination.
 */
package com.oblezo.miniphone;

import com.oblezo.sip.stack.dialog.DialogState;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;

/**
 * Receives everything the Phone reports to the application: registration state, incoming calls,
 * call progress, media (re)negotiation and call termination.
 */
public interface PhoneListener {

	/** A new incoming call; retrySession is the session it replaces (Replaces header), or null. */
	void incomingSession(Session session, Session retrySession);

	void loginInProgress(Account account);

	/** reason is 1 for a local change, otherwise the registration failure reason. */
	void loginStateChanged(Account account, int newState, int prvState, int reason, SipResponse sipResponse);

	/** The session ended; reason tells why, sipMessage is the message that ended it, if any. */
	void terminated(Session session, int reason, SipMessage sipMessage);

	/** The RTP parameters were (re)negotiated; sdpNegotiation tells at which step. */
	void changedRTP(Session session, int sdpNegotiation, boolean isInitialInvite);

	/**
	 * Reports both the old and the new dialog state of the session.
	 */
	void sessionStateChanged(Session session, DialogState prevState, DialogState newState);

	void incomingPRACK(Session session, SipRequest prack, SipResponse response);

	void callProgress(Session session, int statusCode, SipResponse response);

	/**
	 * isReinvite tells which kind of offer failed; failReason and the response tell why.
	 */
	void reinviteFail(Session session, boolean isReinvite, int failReason, SipResponse response);

	void incomingReinvite(Session session, boolean needResp);

	/** Chooses one of the redirect targets of a 3xx; returns its index, or -1 to follow none. */
	int redirectConfirmation(Session session, String[] proposedTargets);
}
