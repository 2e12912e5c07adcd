/*
 * Finds a code inside SMS text, either from messages as they arrive or from the device inbox, and
 * hands it back or writes it into an EditText. Each message body is tried against a list of regex
 * patterns in order. The first non-empty match is then narrowed by a second format pattern, and
 * that result is what callers get. The broadcast receiver lives in one static field, so adding it
 * again is a no-op until removeSmsBroadcastReceiver clears it.
 */
package com.oblezo.android.pico.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.widget.EditText;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.R;
import com.oblezo.mvutil.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmsReader {
	private static final String TAG = "SmsReader";
	
	/**
	 * Holds the single registered receiver, or null when none is registered; add and remove both
	 * test it before acting.
	 */
	private static BroadcastReceiver smsBroadcastReceiver = null;
	
	/**
	 * While a receiver is registered, later calls are ignored, so only the EditText from the first
	 * call gets filled in.
	 */
	public static void addSmsBroadcastReceiver(Context context, final EditText editText){
		if (smsBroadcastReceiver == null){
			
			smsBroadcastReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					Log.d(TAG, "addSmsBroadcastReceiver onReceive");
					// Pattern resources are read again on every broadcast rather than once at
					// registration.
					String[] pattern_values = 
							AndroidAdapter.getContext().getResources().getStringArray(R.array.sms_patterns_array);
					String pattern_uuid_format = 
							AndroidAdapter.getContext().getResources().getString(R.string.sms_pattern_uuid_format);
					Bundle bundle = intent.getExtras();
					if (bundle != null){
						List<IncomingSmsMessage> listIncomingSmsMessages = new ArrayList<IncomingSmsMessage>();
						// Each PDU becomes its own IncomingSmsMessage, so a body split across
						// several PDUs is matched part by part.
						Object[] pdusObj = (Object[]) bundle.get("pdus");
						for (int i=0; i<pdusObj.length; i++) {
							SmsMessage currentMessage = SmsMessage.createFromPdu((byte[]) pdusObj[i]);
							listIncomingSmsMessages.add(new IncomingSmsMessage(currentMessage));
						}
						
						String patternResult = getPatternFromSmsList(pattern_values, pattern_uuid_format, listIncomingSmsMessages);
						Log.d(TAG, "patternResult: " + patternResult);
	
						// An empty or null result leaves the EditText untouched; a failure in
						// setText is only logged.
						if (patternResult != null && !patternResult.equals("")){
							try{
								editText.setText(patternResult);
							} catch (Exception e) {
								Log.e(TAG, "error: " + e);
							}
						}
					}
				}

			};
			
			IntentFilter intentFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
			context.registerReceiver(smsBroadcastReceiver, intentFilter);
			
		}
	}
	
	public static void removeSmsBroadcastReceiver(Context context){
		if (smsBroadcastReceiver != null){
			context.unregisterReceiver(smsBroadcastReceiver);
			// Clearing the field lets a later addSmsBroadcastReceiver register a fresh receiver.
			smsBroadcastReceiver = null;
		}
	}
	
	public static String getPatternFromNativeSmsList(String[] patternList, String uuidFormatPattern){
		return getPatternFromSmsList(patternList, uuidFormatPattern, getNativeIncomingSmsMessages());		
	}	
	
	/**
	 * Returns the format-pattern match from the first message whose body matches any pattern in
	 * patternList, or null. With inbox messages sorted newest first, the newest matching message
	 * wins.
	 */
	public static String getPatternFromSmsList(String[] patternList, String uuidFormatPattern, List<IncomingSmsMessage> incomingSmsMessageList){
		String pick_code_str = null;
		
		for (IncomingSmsMessage incomingSmsMessage: incomingSmsMessageList){
			String patternResult = getSmsPattern(incomingSmsMessage, patternList);
			
			if (patternResult != null && !patternResult.equals("")){
				pick_code_str = getStringByPattern(patternResult, uuidFormatPattern);
				// The loop stops at the first message with a match even when the format pattern
				// then finds nothing, so the result can be null while older messages are never
				// tried.
				break;
			}
		}
		
		return pick_code_str;
	}
	
	private static List<IncomingSmsMessage> getNativeIncomingSmsMessages(){
		List<IncomingSmsMessage> incomingSmsMessageList = new ArrayList<IncomingSmsMessage>();
		
		Uri uriSMSURI = Uri.parse("content://sms/inbox");  
		// Sorted newest first, so the list returned keeps that order; the query may return a null
		// cursor, which gives an empty list.
		Cursor cur = AndroidAdapter.getContext().getContentResolver().query(uriSMSURI, new String[]{"_id", "address", "date", "body"}, null, null, "date desc");
		if (cur != null){
			if (cur.moveToFirst()){
				do{
					try{
						IncomingSmsMessage incomingSmsMessage = new IncomingSmsMessage();
						incomingSmsMessage.setAddress(cur.getString(cur.getColumnIndex("address")));
						incomingSmsMessage.setBody(cur.getString(cur.getColumnIndex("body")));
						incomingSmsMessage.setDate(cur.getString(cur.getColumnIndex("date")));
						
						String ttlThresholdMin = AndroidAdapter.getContext().getResources().getString(R.string.sms_pattern_ttl_threshold);
						// A threshold of "0" turns off the age filter and keeps every inbox
						// message.
						if (ttlThresholdMin.equals("0")){
							incomingSmsMessageList.add(incomingSmsMessage);
						} else {
							// Threshold minutes are turned into milliseconds before now: for "10",
							// cutoff = now - 10*60*1000 = now - 600000 ms, and a message dated
							// earlier than that is dropped.
							long ttlThreshold = new Date().getTime() - Long.valueOf(ttlThresholdMin)*60*1000;
							long smsDate = Long.valueOf(incomingSmsMessage.getDate());
							if (smsDate >= ttlThreshold){
								incomingSmsMessageList.add(incomingSmsMessage);
							}
						}
					} catch (Exception e) {
						// Any failure on one row, such as a non-numeric date or threshold, skips
						// only that message and the loop carries on.
						Log.e(TAG, "error reading sms: " + e);
					}
				}while (cur.moveToNext());
			}
			
			if (cur != null) {
				cur.close();
			}
		}
		
		return incomingSmsMessageList;
	}
	
	/**
	 * Patterns are tried in array order, and the first non-empty match decides the result; null
	 * means no pattern matched.
	 */
	private static String getSmsPattern(IncomingSmsMessage incomingSmsMessage, String[] patternList){
		for (String patternString: patternList){
			String patternResult = getStringByPattern(incomingSmsMessage.getBody(), patternString);
			if (patternResult != null && !patternResult.equals("")){
				return patternResult;
			}
		}
		
		return null;
	}
	private static String getStringByPattern(String strBody, String patternString)
	{
		String retPattern = null;

		if (strBody != null && patternString != null){
			Pattern pattern = Pattern.compile(patternString);
			Matcher matcher = pattern.matcher(strBody);
			// Returns the whole text of the first match found anywhere in the body, not a capture
			// group; null body, null pattern or no match all give null.
			if (matcher.find())
				retPattern = matcher.group();
		}

		return retPattern;
	}	
}
