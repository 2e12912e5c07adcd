package com.oblezo.android.pico.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.KeyEvent;

import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.ui.GUIUtils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A class that takes a implementation class - AsyncTaskExtended .
 * Instead of doing the onPostExecute and the onPreExecute in a seperate thread we do it in the main thread.
 */
public class MVAsyncTask<Params>{
	private static final String TAG = "MVAsyncTask";
	private Activity activity;
	private Handler handler;
	private String timeOutMessage;
	private String title;
	private String message;
	/**
	 * Static, so only one task can run at a time across all instances. execute does nothing while
	 * another task's thread is still set.
	 */
	private static volatile Thread backgroundThread;
	/**
	 * Timeout in milliseconds, 20000 by default. The constructor takes milliseconds, while
	 * setPeriod takes seconds.
	 */
	private int period = 20000;
	private final ProgressDialog pd;
	private final AsyncTaskExtended<Params> function;
	
	private Timer timer;
	
	public MVAsyncTask(Activity activity, AsyncTaskExtended function, int period){
		Log.d(TAG, "constructor");
		this.activity = activity;
		this.function = function;
		timer = new Timer();
		pd = new ProgressDialog(activity);
		
		// A value of -1 keeps the default, which is why the two-argument constructor passes -1.
		if (period != -1)
			this.period = period;
	}
	
	public MVAsyncTask(Activity activity, AsyncTaskExtended function){
		this(activity, function, -1);
	}	
	
	/**
	 * Runs on the UI thread when the timeout fires. It interrupts the worker so no postExecute is
	 * posted, closes the dialog and shows the timeout toast.
	 */
	private void cancel(){
		stopThread();
		if (pd != null)
			pd.cancel();
		
		GUIUtils.createToast(activity, timeOutMessage);
	}
	
	// make sure that this is run in the main thread because the TimerTask will post runnable to the same looper (main thread)
	protected void onPreExecute(){
		Log.d(TAG, "onPreExecute");
		
		pd.setTitle(title);
		pd.setMessage(message);
		pd.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// disable back key press while the progress dialog shows
		        return true;
			}
		});
		pd.show();
		pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				Log.d(TAG, "Dialog cancelled");
				// Cancelling the dialog stops the timeout. This includes the cancel in
				// postExecute, so a finished task shows no timeout toast.
				timer.cancel();
				timer.purge();
			}
		});
		
		Log.d(TAG, "timeout period is: " + (period/1000));
		
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				Log.d(TAG, "timeout");
				// Timer threads cannot touch the UI, so cancel is posted to the handler created in
				// execute.
				handler.post(new Runnable() {					
					@Override
					public void run() {
						cancel();
					}
				});
			}
		}, period);
	}
	
	protected Params runInBackground(Void ...voids){
		if (function != null){
			Log.d(TAG, "doInBackground");
			function.doInBackground();
		}
		
		return null;
	}
	
	/**
	 * When the activity is finishing, this skips the callback, the dialog cancel and the thread
	 * reset. The static thread then stays set, and later execute calls do nothing.
	 */
	protected void postExecute(Params result){ // this will be run on the UI thread
		if (!activity.isFinishing()){
			Log.d(TAG, "onPostExecute");
			function.onPostExecute(result);
			pd.cancel();
			backgroundThread = null;
		}
	}
	
	protected void preExecute(){
		if (!activity.isFinishing()){
			Log.d(TAG, "preExecute");
            function.onPreExecute();
		}
	}
	
	// same behavior as AsyncTask.execute but we stop the thread
	public void execute(){
		if (backgroundThread == null){
			// The handler binds to the calling thread's looper, so execute must be called on the
			// UI thread.
			handler = new Handler();
			onPreExecute();
			backgroundThread = new Thread(new Runnable() {
				public void run() {
					handler.post(new Runnable() { // do onPreExecete on the UI thread
						public void run() {
							preExecute();
						}
					});
					final Params params = runInBackground();

					// Thread.interrupted clears the flag as it reads it.
					if (!Thread.interrupted()) // when we stop the thread this flag will be set and we will not post a postExecute
						handler.post(new Runnable() { // do onPostExecute on the UI thread
							public void run() {
								postExecute(params);
							}
						});
				}
			});
			backgroundThread.start();
		}
	}
	
	private synchronized void stopThread() {
		if (backgroundThread != null) {
			Thread tempThread = backgroundThread;
			backgroundThread = null;
			tempThread.interrupt();
		}
	}
	
	public void setPeriod(int period){
		// Converts seconds to milliseconds, for example 15 gives 15000.
		this.period = period * 1000;
	}
	
	public void setTitle(String title){
		this.title = title;
	}
	
	public void setMessage(String message){
		this.message = message;
	}
	
	public void setTimeOutMessage(String message){
		this.timeOutMessage = message;
	}
}
