package com.oblezo.sip.stack.dialog;

import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.transport.TransportInfo;
import com.oblezo.sip.stack.util.MVTimerJob;

/**
 * Timer job for delayed INVITE requests.
 * Each delayed INVITE request perform in a new thread.
 */
public class DelayedInviteJob extends MVTimerJob
{
	/**
	 * The INVITE is handed to a fresh thread so the timer thread never blocks on dialog
	 * processing.
	 */
	Dialog dialog;
	SipMessage message;
	TransportInfo ti;

	public DelayedInviteJob( Dialog dialog, SipMessage message, TransportInfo ti )
	{
		super( false, false );
		this.dialog = dialog;
		this.message = message;
		this.ti = ti;
	}

	@Override
	public long process()
	{
		IncomingMessageThread thread = new IncomingMessageThread( dialog, message, ti );
		thread.start();
		// Returning 0 after starting the thread, so the job runs once.
		return 0;
	}
}
