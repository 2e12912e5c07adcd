package com.oblezo.android.pico.ui;

import android.app.ProgressDialog;
import android.content.Context;

import com.oblezo.mvutil.Log;

import java.util.Timer;
import java.util.TimerTask;

/**
 * An extension to regular progress dialog.
 * The idea is to add a timeout to the dialog that will enable it to hide itself in case of some time out.
 * Currently each dialog has its own timeout and we want to use the one that is here.
 * For support of old dialogs a method was added to set the timeout period. If different timeout period
 * is set it will override the default one.
 */
public class ProgressDialogExtended extends ProgressDialog{
	private static final String TAG = "ProgressDialogExtended";
	/**
	 * Despite the name, this holds milliseconds. It is static, so setTimeOutPeriod changes the
	 * timeout for every dialog.
	 */
	private static long progressTimeOutSec = 30000;
	private static Timer progressTimer  = null; // timer for dismissing the progress dialog and progress timer 	
	/**
	 * Only the most recently created dialog is kept. The timeout closes that one, whichever dialog
	 * started the timer.
	 */
	private static ProgressDialogExtended progressDialogExtended = null;
	
	/**
	 * @param context - the current context
	 */
	public ProgressDialogExtended(Context context) {
		super(context);
		progressDialogExtended = this;
		Log.d(TAG, "create ProgressDialogExtended");
	}
	
	/**
	 * @return last created ProgressDialogExtended
	 */
	public static ProgressDialogExtended getDialog() {
		return progressDialogExtended;
	}

	@Override
	public void show() {
		super.show();
		Log.d(TAG, "show");
		startProgressTimer();
	}
	
	@Override
	public void cancel() {
		super.cancel();
		Log.d(TAG, "cancel");
		closeTimer();
	}
	
	@Override
	public void dismiss() {
		super.dismiss();
		Log.d(TAG, "dismiss");
		closeTimer();
	}
	
	/**
	 * Allows overriding the default timeout period
	 * @param periodSec period in seconds
	 */
	public void setTimeOutPeriod(int periodSec) {
		Log.d(TAG, "setTimeOutPeriod: " + periodSec);
		// Seconds to milliseconds, for example 10 gives 10000. It takes effect only for a timer
		// started after this call.
		progressTimeOutSec = periodSec * 1000;
	}
	
	/**
	 * When initializing a progress dialog a timer is started that in case of timeout will call closeDialog()
	 */
	private void startProgressTimer(){
		Log.d(TAG, "startProgressTimer timeout is set at: " + (progressTimeOutSec/1000) + "sec");
		// A timer that is already running is not restarted, so showing a second dialog keeps the
		// first deadline.
		if(progressTimer == null){
			progressTimer = new Timer();
				// This is a repeating schedule, but closeDialog cancels the timer on the first run
				// through closeTimer.
				progressTimer.schedule(new TimerTask() {
					
					@Override
					public void run() {
						Log.d(TAG, "stop ProgressTimer");
						if(progressTimer != null)
							closeDialog();
					}
				}, progressTimeOutSec, progressTimeOutSec);
		}
	}
	
	/**
	 * Close the timer.
	 */
	private static void closeTimer(){
		Log.d(TAG, "closeTimer");
		if(progressTimer != null){
			progressTimer.cancel();
			progressTimer.purge();
			progressTimer = null;
		}
	}
	
	/**
	 * Closes the dialog
	 */
	private static void closeDialog(){
		Log.d(TAG, "closeDialog");
		if(getDialog() != null){
			// cancel already dismisses the dialog and closes the timer. The dismiss that follows
			// runs closeTimer again, which does nothing once the timer is null.
			getDialog().cancel();
			getDialog().dismiss();
		}
	}
}
