/*
 * Dumps the device log with logcat, gzips it to a file and hands it off in one of two ways: as an
 * email attachment through an ACTION_SEND intent, or as a multipart/form-data HTTP POST to an
 * upload URL. A single shared instance holds the upload URL, trigger flags and timer task, and
 * parseDebugInstructions sets them once. After that, callers read the trigger flags and call
 * readAndSendLog, or a SendLogTimerTask repeats the upload on SipTimer. Every send path runs
 * readLog first, because sendLog only reads the file that readLog has just written.
 */
package com.oblezo.android.pico.policy;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.miniphone.Phone;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.ui.GUIUtils;
import com.oblezo.sip.stack.util.MVRunnableTimerJob;
import com.oblezo.sip.stack.util.SipTimer;
import com.oblezo.ws.hostlynx.services.distribution.DebugInstruction;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BDebugInstruction;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class DebugInstructions 
{
	private static final String TAG = "di";
	/**
	 * Name of the gzip file in the app's private storage that readLog() writes and sendLog()
	 * uploads under the same name.
	 */
	private static String LOGCAT_FILE = "mv_log.txt.gz";
	/**
	 * Full SD-card path set by readLog(true) and read later by the email sendLog, so the email
	 * path must read the log before it sends.
	 */
	private static String emailLogFile;
	private static final int BUFFER_SIZE = 1024;
	private static final String BOUNDARY_TOKEN = "----------gL6KM7GI3cH2KM7Ij5GI3KM7Ij5ei4"; 
	private static final String BOUNDARY = "; boundary="+BOUNDARY_TOKEN;
	/**
	 * Each part delimiter is the boundary token with two leading dashes, as multipart requires.
	 */
	private static final String DATASTART = "------------gL6KM7GI3cH2KM7Ij5GI3KM7Ij5ei4";
	/**
	 * The closing delimiter also carries two trailing dashes, which end the multipart body.
	 */
	private static final String DATAEND = "------------gL6KM7GI3cH2KM7Ij5GI3KM7Ij5ei4--";
	private static final String CONTENT = "Content-Disposition: form-data; name=\"userfile\"; filename=\"";
	private static final String FILENAME_COMPLETION = "\"";
	private static final String CONTENT1 = "Content-Disposition: form-data; name=\"debugInformation\"";
	private static final String CONTENT2 = "Content-Type: application/octet-stream";
	private static final String LINE_END = "\r\n";
	
	private static final int MINUTE = 60 * 1000;
	
	/**
	 * 5 * 60000 = 300000 ms, the retry delay after a failed read or upload, or while a call
	 * session is active.
	 */
	private static final int SEND_LOG_FAILOVER_TIME = 5 *  MINUTE;	
	private static DebugInstructions instance;
	
	
	/**
	 * 30000 ms, used for both the connect timeout and the socket read timeout.
	 */
	private static final int CONNECTION_TIMEOUT = MINUTE / 2;
	private String uploadUrl;
	/**
	 * "-d" makes logcat dump its current buffer and exit, so the copy loop in readLog ends; "-v
	 * time" adds timestamps to each line.
	 */
	private final String[] LOGCAT_CMD={"logcat","-d","-v","time"};
	/**
	 * Makes parseDebugInstructions take effect once per instance; later calls are ignored even if
	 * they carry different instructions.
	 */
	private boolean parsed = false;
	/**
	 * Kept so stop() can cancel the repeating TIME-triggered upload.
	 */
	SendLogTimerTask timerTask;
	//Events
	private boolean manualTriggerEvent;
	private boolean callTriggerEvent;
	
	private DebugInstructions(){
		
	}
	
	/**
	 * Builds "<external storage>/download/mv_log.txt.gz". mkdir creates only the last directory.
	 * If that fails, it shows a toast and returns null. A null path then makes new File throw
	 * inside readLog, where it is caught, so readLog returns false.
	 */
	private static String getLogFile()
	{
		StringBuilder fileName = new StringBuilder(Environment.getExternalStorageDirectory().getAbsolutePath());
		fileName.append("/download/");
		File file = new File(fileName.toString());
		if(!file.exists())
		{
			boolean res = file.mkdir();
			if(!res)
			{
				GUIUtils.createToast(AndroidAdapter.getContext(),
						AndroidAdapter.getContext().getString(R.string.send_email_sdcard_error));
				Log.e(TAG, "Can't create download dir");
				return null;
			}
		}
		fileName.append("mv_log.txt.gz");
		Log.d(TAG, "logcat file = " + fileName.toString());
		return fileName.toString();
	}
	
    public static synchronized DebugInstructions getInstance(){
    	
    	if(instance == null)
    		instance = new DebugInstructions(); 
    	
    	return instance; 
    }
    
	public boolean readAndSendLog(final String mailTo, final String message, final String subject)
	{
		if(!readLog(true))
			return false;

		return sendLog(mailTo, message, subject);
	}
	
	/**
	 * Starts the email activity and returns false.
	 */
	private boolean sendLog(final String mailTo, final String message, final String subject)
	{
		Intent emailIntent2 = new Intent(android.content.Intent.ACTION_SEND);			
		emailIntent2.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { mailTo });
		emailIntent2.putExtra(android.content.Intent.EXTRA_TEXT,message); 
		emailIntent2.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		emailIntent2.setType("text/plain");	
		// The log file is attached only when the support_logs resource reads as true; otherwise
		// only the address, subject and text are sent.
		if(PicoUtils.getStringBoolean(R.string.support_logs))
		{	
			emailIntent2.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + emailLogFile));
		}
		// Needed when an activity is started from a Context that is not an Activity.
		emailIntent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		AndroidAdapter.getContext().startActivity(emailIntent2);
		return false;
	}

	/**
	 * A null instruction leaves parsed unset, so a later call can still apply real instructions.
	 * If the upload URL is empty, parsed is already true, so that instruction set is used up
	 * without any effect.
	 */
	public void parseDebugInstructions(BDebugInstruction debugInstruction)
	{
		if(debugInstruction == null)
		{
			Log.d(TAG, "no debug instructions");
			return;
		}
		
		if(parsed)
		{
			Log.d(TAG, "already parsed the debug instructions");
			return;
		}
		
		parsed = true;
		
		uploadUrl = debugInstruction.getUu();
		
		if(uploadUrl == null || uploadUrl.equals(""))
		{
			Log.d(TAG, "Upload url from debug instructions is not set");
			return;
		}

		parseDebugLevel(debugInstruction.getL());
		DebugInstruction.DebugUploadTriggerType type = debugInstruction.getUtt();

		
		switch (type) {
		case SIZE:
			Log.w(TAG, "Dumping by SIZE is not supported");
			break;
		case EVENT:
			DebugInstruction.DebugTriggerEvent triggerEvent = debugInstruction.getTe();
			parseTriggerEvent(triggerEvent);
			break;
		case TIME:
			// getMtm() is in minutes: for example, 15 gives 15 * 60000 = 900000 ms between
			// uploads.
			int timer = (debugInstruction.getMtm() * MINUTE);
			Log.d(TAG, "Timed task in msec: " + timer);
			timerTask = new SendLogTimerTask(timer);
			SipTimer.insert(new MVRunnableTimerJob(timerTask,false, true), timer);
			break;
		default:
			break;
	
		}		
	}
	
	/**
	 * Only sets a flag; callers poll isCallTriggerEvent/isManualTriggerEvent and call
	 * readAndSendLog() themselves.
	 */
	private void parseTriggerEvent(DebugInstruction.DebugTriggerEvent event)
	{
		switch (event) {
		case CALL:
			Log.d(TAG, "Call trigger event");
			callTriggerEvent = true;
			break;
		case MANUAL:
			Log.d(TAG, "Manual trigger event");
			manualTriggerEvent = true;
			break;

		default:
			break;
		}
	}
	
	/**
	 * Maps the server level to the local log threshold: ACTION to INFO, DEBUG to DEBUG, TRACE to
	 * VERBOSE, WARN to WARN, and any other value to ERROR.
	 */
	private void parseDebugLevel(DebugInstruction.DebugLevel level)
	{
		switch (level) {
		case DL_ACTION:
			Log.setLogLevel(Log.INFO);
			break;
		case DL_DEBUG:
			Log.setLogLevel(Log.DEBUG);
			break;
		case DL_TRACE:
			Log.setLogLevel(Log.VERBOSE);
			break;
		case DL_WARN:
			Log.setLogLevel(Log.WARN);
			break;
		default:
			Log.setLogLevel(Log.ERROR);
			break;
		}
		
	}
	
	/**
	 * Returns true when the background upload was started, not when it succeeded, and false
	 * without doing anything while any phone session is active. The work runs on a new thread
	 * because running logcat and doing network I/O block.
	 */
	public boolean readAndSendLog(){
		boolean ret = true;
		//If there in no sessions we store log and send it
		if(Phone.instance().getSessions().size() == 0)
		{
			Thread thread = new Thread(new Runnable() {				
				public void run() {
					
					//If after we broke send upload log we add log to queue
					if(readLog()){
						if (!sendLog()) {
							// Here this is the Runnable, so the same read-and-upload runs again on
							// SipTimer after 5 minutes, without checking for active sessions
							// again.
							SipTimer.insert(new MVRunnableTimerJob(this, false,
									true), SEND_LOG_FAILOVER_TIME);
						}
					}else{
						SipTimer.insert(new MVRunnableTimerJob(this, false,
								true), SEND_LOG_FAILOVER_TIME);
					}
				}
			});
			thread.start();
		}else{
			ret =  false;
		}
		return ret;
	}

	/**
	 * Builds the whole request body in memory: the multipart header, the raw gzip bytes, then a
	 * form field debugInformation=true and the closing delimiter. Returns false on any Throwable,
	 * including I/O or HTTP failures; an HTTP error status still counts as success.
	 */
	private boolean sendLog()
	{
		boolean ret = true;
		try{
			Log.d(TAG, "start of send log file, upload url = " + uploadUrl);
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters,  CONNECTION_TIMEOUT);
			HttpConnectionParams.setSoTimeout(httpParameters, CONNECTION_TIMEOUT);
			HttpClient httpClient = new DefaultHttpClient(httpParameters);
			
			HttpPost post = new HttpPost(uploadUrl);
		    post.addHeader("Content-Type", "multipart/form-data" + BOUNDARY);
		    post.addHeader("Accept",  "*/*");
		    post.addHeader("User-agent",  "DebugInformationUploader 1.0");

		    StringBuilder header = new StringBuilder();
		    header.append(LINE_END);
		    header.append(DATASTART);
		    header.append(LINE_END);
		    header.append(CONTENT);
		    header.append(LOGCAT_FILE);
		    header.append(FILENAME_COMPLETION);		    
		    header.append(LINE_END);
		    header.append(CONTENT2);
		    header.append(LINE_END);
		    header.append(LINE_END);	    
		    
	    	FileInputStream fileInputStream =
	    		AndroidAdapter.getContext().openFileInput(LOGCAT_FILE);	    	
	    	// available() gives the file size; the extra BUFFER_SIZE bytes leave room for the
	    	// header and footer around the file bytes.
	    	byte[] buffer = new byte[fileInputStream.available() + BUFFER_SIZE];
	    	
    		byte[] head = header.toString().getBytes();
    		int off = 0;
    		//Header
    		System.arraycopy(head, 0, buffer, off, head.length);
    		off += head.length;
    		//File content
    		BufferedInputStream bis = new BufferedInputStream(fileInputStream);
    		byte[] buf = new byte[BUFFER_SIZE];
    		int len = bis.read(buf, 0, BUFFER_SIZE);    		
    		while (len != -1) {
    			System.arraycopy(buf, 0, buffer, off, len);
    			off += len;
    			len = bis.read(buf, 0, BUFFER_SIZE);
    		}

    		bis.close();

    		StringBuilder footer = new StringBuilder();
    		footer.append(LINE_END);
    		footer.append(DATASTART);
    		footer.append(LINE_END);
    		footer.append(CONTENT1);
    		footer.append(LINE_END);
    		footer.append(LINE_END);
    		footer.append("true");
    		footer.append(LINE_END);
    		footer.append(DATAEND);
    		footer.append(LINE_END);

    		//End of request
    		byte[] end = footer.toString().getBytes();
    		System.arraycopy(end, 0, buffer, off, end.length);
    		Log.d(TAG, "total size = " + buffer.length);
    		ByteArrayEntity byteArray = new ByteArrayEntity(buffer);
    		post.setEntity(byteArray);
    		// Blocks until the response arrives or the 30-second timeouts expire.
    		HttpResponse response = httpClient.execute(post);
    		Log.d(TAG, "end of send log file, response was: " +response.getStatusLine().getStatusCode());    	    		
		}catch(Throwable e){
			ret = false;
			Log.e(TAG,"Oops",e);
		}
		return ret;
	}
	
	private boolean readLog()
	{
		return  readLog(false);
	}
	
	/**
	 * Runs logcat and copies its output in 1024-byte chunks through GZIPOutputStream. The output
	 * goes to the SD-card file when byEmail is true, or else to the private app file, which
	 * MODE_PRIVATE overwrites. Returns true only when the copy finishes and the stream closes,
	 * because closing writes the gzip trailer.
	 */
	private boolean readLog(boolean byEmail)
	{		
		boolean result = false;
		Process process = null;
		BufferedInputStream bis = null;
		
		try {
			process = Runtime.getRuntime().exec(LOGCAT_CMD);
		} catch (IOException e) {
			Log.e(TAG, "Oops", e);
			return result;
		}
		
		try {
			bis = new BufferedInputStream(process.getInputStream());
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "Oops", e);
			return result;
		}
			
		if( bis == null)
		{
			Log.d(TAG, "couldn't get reader for logcat");				
		}
	    else
	    {
	    	try 
	    	{	    		
	    		GZIPOutputStream out;
	    		
	    		//If log goes by email
	    		if(byEmail){
	    			emailLogFile = getLogFile();
	    			File file = new File(emailLogFile);
	    			FileOutputStream fos = new FileOutputStream(file);	    			
	    			out = new GZIPOutputStream(fos);	    			
	    		}else{
	    			FileOutputStream fos =
	    				AndroidAdapter.getContext().openFileOutput(LOGCAT_FILE,  Context.MODE_PRIVATE);
	    			 out = new GZIPOutputStream(fos);
	    		}
	    		
	    		
	    		byte[] buf = new byte[BUFFER_SIZE];
	    		Log.d(TAG, "start copy logcat");
	    		int len = bis.read(buf, 0, BUFFER_SIZE);    		
	    		while (len != -1) {
	    			out.write(buf, 0, len);
	    			len = bis.read(buf, 0, BUFFER_SIZE);
	    		}
	    		Log.d(TAG, "end copy logcat");
	    		bis.close();	    
	    		out.flush();
	    		out.close();	    		
	    		result = true;
	    	}
			catch (FileNotFoundException e) {
	    		GUIUtils.createToast(AndroidAdapter.getContext(),
						AndroidAdapter.getContext().getString(R.string.send_email_sdcard_error));
	    		
	    		Log.e(TAG,"",e);
	    	}catch (Exception e) {
				
				Log.e(TAG,"",e);	
			}

	    }
		return result;
	}
	
	public boolean isManualTriggerEvent() {
		return manualTriggerEvent;
	}

	public boolean isCallTriggerEvent() {
		return callTriggerEvent;
	}
	
	/**
	 * Only sets the task's flag: a run already queued still fires, sees the flag, logs and stops
	 * rescheduling.
	 */
	public void stop()
	{
		if(timerTask != null){
			timerTask.cancel();
		}
	}
	
	/**
	 * Repeating upload job. Each run reschedules itself: after `timer` ms on success, after 5
	 * minutes when a session is active or reading or sending fails. The chain ends only after
	 * cancel() or an exception.
	 */
	class  SendLogTimerTask  implements Runnable{
		
		private final static String TAG = "SendLogTask"; 
		final int timer;
		private boolean cancelled;
		
		SendLogTimerTask(final int timer){
			this.timer = timer;
			
		}
		
		public boolean cancel(){
			cancelled = true;
			return true;
		}

		public void run() {
			try {
				if(!cancelled){
					//If we have some sessions we cannot send logs
					//but register timer
					if(Phone.instance().getSessions().size() > 0){
						SipTimer.insert(new MVRunnableTimerJob(this, false,
								true), SEND_LOG_FAILOVER_TIME);
					}else{
						//If after we broke send upload log we add log to queue
						if(!readLog()){							
							SipTimer.insert(new MVRunnableTimerJob(this, false,
								true), SEND_LOG_FAILOVER_TIME);
						}else{
							
							if (!sendLog()) {
								SipTimer.insert(new MVRunnableTimerJob(this, false,
										true), SEND_LOG_FAILOVER_TIME);
							}else{
								SipTimer.insert(new MVRunnableTimerJob(this, false,
										true), timer);
							}
						}
					}
				}else{
					Log.d(TAG, "Send log client is cancelled");
				}
			} catch (Exception e) {
				Log.e(TAG, "TimerTask: Can't send log", e);
			}
			
		}
	}
}
