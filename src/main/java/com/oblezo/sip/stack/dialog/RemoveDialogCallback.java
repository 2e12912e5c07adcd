/*
 * Single-method listener that receives the dialog being removed; it returns nothing, so it cannot
 * stop the removal.
 */
package com.oblezo.sip.stack.dialog;

/** Told when a dialog is removed. */
public interface RemoveDialogCallback
{
	void removeDialog(AbstractDialog dialog);
}
