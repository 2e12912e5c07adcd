package com.oblezo.sip.stack.dialog;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.transport.TransportErrorInterface;
import com.oblezo.sip.stack.transport.TransportInfo;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Abstract class from which derive INVITE and non-INVITE dialog.
 */
public abstract class AbstractDialog implements TransportErrorInterface
{
	/** Dialog identifier */
	DialogId dialogId;
	
	/** List of other table identifiers */
	ArrayList<DialogId> tableIds = new ArrayList<DialogId>();
	
	/** IPv6 dialog or not */
	boolean ipv6;
	
	/** Encryption enabled for this dialog or not */
	boolean encrypted;
	
	/** State of a dialog */
	DialogState state = DialogState.CREATED;
	
	/** Reason of a dialog switching state (for more details) */
	DialogSubstate switchStateReason = DialogSubstate.INIT;
	
	/** Callback for dialog state change */
	transient DialogStateChangedCallback dialogStateChangedCallback;
	
	/** User data object, can be used by user to bound object to dialog */
	transient Object userData;
	
	/**
	 * Second user-data slot, independent of userData; never read by the dialog itself.
	 */
	transient Object userData2;
	
	/**
	 * Holds the timestamp (in milliseconds) at which the OPEN state started;
	 * once the TERMINATED state is reached it holds the elapsed work time instead.
	 */
	long workTime;

	
	/**
	 * True when the dialog runs over IPv6; the flag is only read here and is set from within the
	 * package.
	 */
	public boolean isIPv6()
	{
		return ipv6;
	}

	/**
	 * Set RTP encryption flag for dialog.
	 * @param encrypted true to mark the dialog as encrypted
	 */
	public void setEncrypted( boolean encrypted )
	{
		this.encrypted = encrypted;
	}

	/**
	 * Get RTP encryption flag for dialog.
	 * @return Is encrypted or not.
	 */
	public boolean getEncrypted()
	{
		return encrypted;
	}

	/**
	 * Set dialog state change callback.
	 * @param callback callback invoked on every state change
	 */
	public void setDialogStateChangedCallback( DialogStateChangedCallback callback )
	{
		dialogStateChangedCallback = callback;
	}

	/**
	 * Get set dialog state change callback.
	 * @return the state change callback, or null if none is set
	 */
	public DialogStateChangedCallback getDialogStateChangedCallback()
	{
		return dialogStateChangedCallback;
	}

	
	/**
	 * The following helpers manage every id under which DialogManager has registered this dialog;
	 * callers hold the dialogsTable lock.
	 */
	boolean isIdsEmpty()
	{
		return tableIds.size() == 0;
	}
	
	void clearIds()
	{
		tableIds.clear();
	}
	
	Iterator<DialogId> iteratorIds()
	{
		return tableIds.iterator();
	}
	
	void addIds( DialogId did )
	{
		tableIds.add( did );
	}
	
	boolean idsContains( DialogId did )
	{
		return tableIds.contains( did );
	}

	/**
	 * Get Dialog state.
	 * @return current dialog state
	 */
	public DialogState getState()
	{
		return state;
	}

	/**
	 * Get reason of dialog switching it state.
	 * Remember that at the beginning the reason is INIT.
	 * @return Reason of dialog switching its state.
	 */
	public DialogSubstate getSwitchStateReason()
	{
		return switchStateReason;
	}

	/**
	 * Set dialog state.
	 * @param state new dialog state
	 * @param reason reason of the state change
	 */
	public void setState( DialogState state, DialogSubstate reason )
	{
		// The previous state is captured before overwriting so the callback can report the
		// transition.
		DialogState prevState = this.state;
		this.state = state;
		this.switchStateReason = reason;
		
		/* Start counting work time on OPEN, stop it on TERMINATED */
		if( state == DialogState.OPEN )
			startWorkTime();
		else if( state == DialogState.TERMINATED )
			stopWorkTime();
		
		/* Invoke dialog state changed callback if set */
		DialogStateChangedCallback cb = this.dialogStateChangedCallback;
		// The field is copied to a local first so a concurrent reset to null cannot cause a null
		// call between check and invoke.
		if( cb != null )
			cb.dialogStateChanged( this, prevState, state, reason );
	}

	/**
	 * Dialog identifier.
	 * @return Dialog identifier.
	 */
	public DialogId getDialogId()
	{
		return dialogId;
	}

	/**
	 * User data object.
	 * This can be used for binding Dialog with some another object.
	 * @return Returns previously set object.
	 */
	public Object getUserData()
	{
		return userData;
	}

	/**
	 * User data object.
	 * This can be used for binding Dialog with some another object.
	 * @param userData object to bind
	 */
	public void setUserData( Object userData )
	{
		this.userData = userData;
	}

	/**
	 * User data object.
	 * This can be used for binding Dialog with some another object.
	 * @return Returns previously set object.
	 */
	public Object getUserData2()
	{
		return userData2;
	}

	/**
	 * User data object.
	 * This can be used for binding Dialog with some another object.
	 * @param userData2 object to bind
	 */
	public void setUserData2( Object userData2 )
	{
		this.userData2 = userData2;
	}

	/**
	 * Compute and save timestamp when work time started.
	 */
	private void startWorkTime()
	{
		// Only the first OPEN sets the start; a later re-entry to OPEN keeps the original
		// timestamp.
		if( workTime == 0 )
			workTime = System.currentTimeMillis();
	}
	
	/**
	 * Replace the start timestamp with the elapsed work time.
	 */
	private void stopWorkTime()
	{
		// Values at or above 1e12 ms are taken as an absolute start timestamp, smaller ones as an
		// already computed duration, so a second TERMINATED does not subtract again and a dialog
		// never opened keeps 0.
		if( workTime >= 1000000000000L )
			workTime = System.currentTimeMillis() - workTime;
	}

	/**
	 * Returns total time from dialog work.
	 * @return Total work time in milliseconds
	 */
	public int getWorkTime()
	{
		// While running, elapsed time is computed live. The cast to int overflows after about 24.8
		// days (2^31 ms).
		return workTime > 1000000000000L
				? (int) ( System.currentTimeMillis() - workTime )
				: (int) workTime;
	}

	
	/**
	 * True once a duration is stored or the dialog never opened (0); false while the start
	 * timestamp is still held.
	 */
	public boolean isWorkTimeFilled()
	{
		return workTime >= 0L && workTime <= 1000000000000L;
	}
	
	/**
	 * Called by DialogManager.removeDialog before the dialog's ids are dropped from the table.
	 */
	public abstract void clean();
	
	public abstract void incomingMessage( SipMessage msg, TransportInfo ti )
		throws SipException;

	public abstract void timeoutCallback();

	@Override
	public abstract void transportError( Throwable error );
}
