/*
 * Saves the last combined login result as an encrypted serialized object under the app's database
 * directory and reads it back when the server cannot be reached. A static repeating timer counts
 * offline time in milliseconds, stores it in preferences and retries the connection when no call
 * is active. isTimeOutPassed compares that count with a limit given in seconds in a resource. Each
 * instance builds its own cipher pair, but the timer and the count are shared by all instances.
 */
package com.oblezo.android.pico.data;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.PhApp;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.mvutil.Log;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class OfflineMode {
	private static final String TAG = "OfflineMode";
	private static Timer connectionTimer = null;
	public static boolean connectionTimerUsed = false;
	private final String fileName = "clrw";
	private BCombinedLoginResultWrapper clrw;
	private byte[] keyBytes = "REPLACE_WITH_KEY".getBytes();
	private byte ivBytes[] = { 0x06, 0x1B, 0x22, 0x53, 0x1A, 0x76, 0x16, 0x07, 0x34, 0x18, 0x0A, 0x5C, 0x5A, 0x0D, 0x01, 0x2F };
	private SecretKey key = new SecretKeySpec(keyBytes, "AES");
	private IvParameterSpec IV = new IvParameterSpec(ivBytes);
	private Cipher cipher = null;
	private Cipher decipher = null;
	/**
	 * Offline time in milliseconds, shared by all instances; each constructor reloads it from
	 * preferences, replacing the value in memory.
	 */
	private static long currentTimeOutCount;

	public OfflineMode(BCombinedLoginResultWrapper clrw) {
		this.clrw = clrw;
		try {
			// CFB8 works on one byte at a time, so data of any length is encrypted without
			// padding.
			cipher = Cipher.getInstance("AES/CFB8/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, key, IV);
			decipher = Cipher.getInstance("AES/CFB8/NoPadding");
			decipher.init(Cipher.DECRYPT_MODE, key, IV);
		} catch (Exception e) {
			Log.d(TAG, "Could not get a cipher instance?!! " + e.toString());
			throw new RuntimeException();
		}
		currentTimeOutCount = Prefs.getCurrentTimeOutCount();
	}

	public void saveClrw(BCombinedLoginResultWrapper clrw) {
		Log.d(TAG, "cms is online save local file");
		String path = AndroidAdapter.getContext().getDatabasePath(fileName).getPath();

		FileOutputStream fileOut;
		try {
			File file = new File(path);
			// mkdirs creates the whole path, including a directory named after the file, and
			// delete then removes just that last directory, leaving the parent directories in
			// place for the stream.
			if (!file.exists()) {
				file.mkdirs();
				file.delete();
			}
			fileOut = new FileOutputStream(path);
		} catch (FileNotFoundException e1) {
			Log.w(TAG, "file not found :" + e1);
			return;
		}
		try {
			// Closing the object stream also closes the cipher and file streams, which flushes the
			// encrypted bytes to the file.
			CipherOutputStream cipherOut = new CipherOutputStream(fileOut, cipher);
			ObjectOutputStream objOut = new ObjectOutputStream(cipherOut);
			objOut.writeObject(clrw);
			objOut.close();

		} catch (IOException e) {
			Log.w(TAG, "file not saved :" + e);
		}
	}

	/**
	 * On any failure it logs and returns the wrapper this instance already holds, either the one
	 * from the constructor or the last one read; saving does not update that field.
	 */
	public BCombinedLoginResultWrapper readClrw() {

		Log.d(TAG, "cms is offline use local file");

		String path = AndroidAdapter.getContext().getDatabasePath(fileName).getPath();
		try {
			FileInputStream fin = new FileInputStream(path);
			CipherInputStream cipherIn = new CipherInputStream(fin, decipher);
			ObjectInputStream ois = new ObjectInputStream(cipherIn);
			clrw = (BCombinedLoginResultWrapper) ois.readObject();
			ois.close();

		} catch (Exception e) {
			Log.w(TAG, "file not loaded correctly :" + e);
		}
		return clrw;
	}

	public static boolean isConnectionTimerAlive() {
		return connectionTimer != null ? true : false;
	}

	/**
	 * cancel stops future runs and purge drops cancelled tasks; the used flag is set only when a
	 * timer was actually running.
	 */
	public static void closeTimer() {
		if (connectionTimer != null) {
			connectionTimer.cancel();
			connectionTimer.purge();
			connectionTimer = null;
			connectionTimerUsed = true;
		}
	}

	/**
	 * The period is given in seconds; the first run comes one period after scheduling and then
	 * repeats, e.g. 30 gives a run every 30000 ms. A call while a timer exists does nothing.
	 */
	public static void startTimer( int connectionTimerPeriod) {
		final long connectionTimerPeriodSec = connectionTimerPeriod * 1000;
		if (connectionTimer == null) {
			connectionTimer = new Timer();
			connectionTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					// Each run adds one whole period, so after 120 runs of 30 s the count is
					// 3600000 ms.
					currentTimeOutCount += connectionTimerPeriodSec;
					Prefs.setCurrentTimeOutCount(currentTimeOutCount);
					Log.d(TAG, "reconnecting to the cms");
					// Reconnecting is skipped during an active call, but the time is still
					// counted.
					if (!MVPhoneCommands.isActiveCall()) {
						MVPhoneCommands.clearAccounts();
						PhApp.reinitPhoneThread(AndroidAdapter.getContext());
					}
				}
			}, connectionTimerPeriodSec, connectionTimerPeriodSec);

		}
	}

	/**
	 * The resource value is in seconds: "3600" becomes 3600000 ms. If it cannot be parsed the
	 * limit stays 0, so any count counts as expired.
	 */
	public static boolean isTimeOutPassed() {
		long OffLineTimeoutPeriod = 0;
		try {
			OffLineTimeoutPeriod = Long.valueOf(AndroidAdapter.getContext().getString(R.string.offLine_timeout_period)) * 1000;
		} catch (NumberFormatException e) {
			Log.w(TAG, "error gettting offLine timeout period using 0" + e);
		}
		if (currentTimeOutCount >= OffLineTimeoutPeriod) {
			Log.d(TAG, "offline mode time has expired");
			return true;
		} else {
			Log.d(TAG, "offline mode time is at " + currentTimeOutCount + " out of " + OffLineTimeoutPeriod);
			return false;
		}

	}

	/**
	 * Stores the in-memory count, for example after the timer has changed it in this process.
	 */
	public static void saveCurrentTimeOutCount() {
		Prefs.setCurrentTimeOutCount(currentTimeOutCount);

	}

}
