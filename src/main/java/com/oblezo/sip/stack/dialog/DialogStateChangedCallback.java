/*
 * Listener that gets the dialog, its old and new state, and the substate that gives the cause.
 */
package com.oblezo.sip.stack.dialog;

/** Told of each state change of a dialog. */
public interface DialogStateChangedCallback
{
	void dialogStateChanged(AbstractDialog dialog, DialogState oldState, DialogState newState, DialogSubstate reason);
}
