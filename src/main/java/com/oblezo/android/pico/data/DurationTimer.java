/*
 * Tracks the calls in progress, keyed by call id, and runs one background thread that once a
 * second works out the elapsed time of the current call and of one other call. It passes both
 * texts to the registered listener and refreshes the call notification. Adding a session starts
 * the thread if none is running, and the thread exits once the session map is empty. All of this
 * state is static, so the whole app shares one timer.
 */
package com.oblezo.android.pico.data;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.notification.NotificationUtils;
import com.oblezo.android.pico.CallingActivity;
import com.oblezo.android.pico.ConnectedActivity;
import com.oblezo.android.pico.IncomingCallActivity;
import com.oblezo.miniphone.Session;
import com.oblezo.mvutil.GeneralUtils;
import com.oblezo.mvutil.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class DurationTimer {

	/**
	 * Receives the formatted elapsed time of the current call and of one other call; when only one
	 * call is tracked, both arguments carry the same text.
	 */
	public interface DurationTimerListener {
		public void onTime(String textActive, String textPassive);
	}

	private static String TAG = "DurationTimer";
	private static final int PERIOD = 1000;
	private static Thread thread;
	/**
	 * Keys are dialog call ids; while this map is non-empty the worker loop keeps running.
	 */
	private static HashMap<String, Session> sessions = new HashMap<String, Session>();
	private static ArrayList<DurationTimerListener> dtListeners = new ArrayList<DurationTimerListener>();
	/**
	 * Call id of the session shown as active; it is reset to null whenever the map becomes empty.
	 */
	private static String currentCallId;

	/**
	 * The list is cleared first, so a new registration replaces any earlier listener and at most
	 * one is held.
	 */
	public static void registerDurationTimerListener(DurationTimerListener listener) {
		dtListeners.clear();
		dtListeners.add(listener);
	}

	/**
	 * When the engine reports no sessions at all, every listener is dropped, not just the one
	 * passed in.
	 */
	public static void unregisterDurationTimerListener(DurationTimerListener listener) {
		dtListeners.remove(listener);
		if (MVPhoneCommands.getSessions().isEmpty()) {
			dtListeners.clear();
		}
	}

	private static void onTime(String textActive, String textPassive) {
		for (DurationTimerListener l : dtListeners) {
			l.onTime(textActive, textPassive);
		}
	}

	/**
	 * Does nothing while a worker exists; the worker sets this field back to null when it ends, so
	 * a later session can start a fresh one.
	 */
	private static void setDurationCallTime() {
		if (thread != null)
			return;
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (!sessions.isEmpty()) {
						try {
							// One timestamp is taken per tick, so both offsets and the sleep
							// adjustment use the same instant.
							long currentTime = System.currentTimeMillis();

							Session currentSession = getCurrentSession();
							if (currentSession != null) {
								long offsetTime = currentTime - MVPhoneCommands.getCallStartTime(currentSession);
								String textActive = GeneralUtils.convertTime(offsetTime);
								// Defaults to the active text so listeners get a value even with a
								// single call.
								String textPassive = textActive;

								Session passiveSession = getPassiveSession();
								if (passiveSession != null) {
									offsetTime = currentTime - MVPhoneCommands.getCallStartTime(passiveSession);
									textPassive = GeneralUtils.convertTime(offsetTime);
								}
								onTime(textActive, textPassive);

								// The notification target follows the call phase: an incoming call
								// wins over an outgoing one, and anything else counts as
								// connected.
								Class<?> cls = null;
								if (MVPhoneCommands.isIncomingCall()) {
									cls = IncomingCallActivity.class;
								} else if (MVPhoneCommands.isCalling()) {
									cls = CallingActivity.class;
								} else {
									cls = ConnectedActivity.class;
								}
								NotificationUtils.getInstance().addCustomNotificationCall(cls,
										MVPhoneCommands.getUserName(currentSession).getUserName(), textActive);

								// Subtracts the time this tick took, e.g. 120 ms of work gives an
								// 880 ms sleep; if the work took a full period or more, it sleeps
								// a whole period instead.
								long sleepTime = PERIOD - System.currentTimeMillis() + currentTime;
								if (sleepTime <= 0) {
									sleepTime = PERIOD;
								}
								// An interrupt just ends the sleep; the loop stops only when the
								// session map is empty.
								try {
									Thread.sleep(sleepTime);
								} catch (InterruptedException e) {
									// Ignore
								}
							}
						} catch (Throwable t) {
							// An error in one tick is logged and the loop carries on with the next
							// tick.
							Log.e(TAG, "Thread", t);
						}
					}
					thread = null;
					Log.d(TAG, "finish");
				} catch (Throwable t) {
				}
			}
		});
		thread.start();
	}

	/**
	 * The first session added to an empty map becomes current; a call id that is already tracked
	 * is ignored and does not touch the worker.
	 */
	public static synchronized void addSession(Session session) {
		String callId = session.getDialog().getDialogId().getCallId();
		if (sessions.isEmpty()) {
			currentCallId = callId;
		}
		if (!sessions.containsKey(callId)) {
			sessions.put(callId, session);
			setDurationCallTime();
		}
	}

	/**
	 * Without a dialog id there is no call id to remove by, so such sessions are left alone.
	 */
	public static void removeSession(Session session) {
		if (session.getDialog() == null || session.getDialog().getDialogId() == null) {
			return;
		}
		sessions.remove(session.getDialog().getDialogId().getCallId());
		if (sessions.isEmpty()) {
			currentCallId = null;
		}
	}

	/**
	 * The interrupt wakes a sleeping worker, and clearing the map makes its loop condition fail so
	 * it finishes.
	 */
	public static synchronized void cancelTimerDuration() {
		if (thread != null) {
			thread.interrupt();
			thread = null;
		}
		currentCallId = null;
		sessions.clear();
		Log.d(TAG, "cancelTimerDuration");
	}

	/**
	 * A lone session is always treated as current, whatever key was set before. So is the first
	 * tracked session, in hash-map order, when the current key no longer maps to a session.
	 */
	private static Session getCurrentSession() {
		if (!sessions.isEmpty() && !sessions.containsKey(currentCallId)) {
			currentCallId = sessions.keySet().iterator().next();
		}
		return currentCallId == null ? null : sessions.get(currentCallId);
	}

	/**
	 * Returns the first key that differs from the current one, in hash-map order; with three or
	 * more calls only one of the others is reported, and with no current id it returns null.
	 */
	private static Session getPassiveSession() {
		Session session = null;
		if (currentCallId != null) {
			Set<String> keys = sessions.keySet();
			for (String key : keys) {
				if (!key.equals(currentCallId)) {
					session = sessions.get(key);
					break;
				}
			}
		}
		return session;

	}

	/**
	 * The key is not checked; if it maps to no session, the next lookup of the current session
	 * replaces it with the first tracked one.
	 */
	public static void setCurrentSession(String key) {
		DurationTimer.currentCallId = key;
	}

}
