package com.oblezo.sip.stack.dialog;

import com.oblezo.mvutil.Log;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.transport.TransportInfo;

/**
 * Thread that passes a delayed INVITE message to its dialog.
 */
class IncomingMessageThread extends Thread
{
	Dialog dialog;
	SipMessage message;
	TransportInfo ti;
	
	public IncomingMessageThread( Dialog dialog, SipMessage message, TransportInfo ti )
	{
		super( "IncomingMessageThread" );
		this.dialog = dialog;
		this.message = message;
		this.ti = ti;
	}

	@Override
	public void run()
	{
		try
		{
			/*
			 * If the dialog was terminated meantime, then discard the delayed
			 * INVITE message.
			 */
			if( dialog.getState() != DialogState.TERMINATED )
			{
				dialog.incomingMessage( message, ti );
				// Cleared only after the INVITE is processed without throwing; on an exception it
				// stays set.
				dialog.delayedInvite = false;
			}
		}
		catch( Throwable e )
		{
			Log.e( "Dialog", "cannot insert delayed INVITE", e );
		}
	}
}
