/*
 * A single ContentObserver that, after start() registers it on the native contacts URI including
 * descendant URIs, forwards every change to a static list of listeners. stop() unregisters it. The
 * listeners are static, so they remain registered across stop and start.
 */
package com.oblezo.android.pico.addressbook;

import android.database.ContentObserver;
import android.os.Handler;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.infra.nativecontacts.NativeContactAdapter;
import com.oblezo.mvutil.Log;

import java.util.ArrayList;

public class ContactContentObserver extends ContentObserver {

	private static final String TAG = "ContactContentObserver";

	private static ContactContentObserver instance;

	private static Handler handler;

	public interface ContactsChangedListener {
		public void contactsChanged();
	}

	private static ArrayList<ContactsChangedListener> contactsChangedListeners = new ArrayList<ContactsChangedListener>();

	private ContactContentObserver(Handler handler) {
		super(handler);
	}

	public void start() {

		AndroidAdapter.getContext().getContentResolver().
		registerContentObserver(NativeContactAdapter.getInstance().CONTACTS_CONTENT_URI, 
				true, this);
	}

	public void stop() {
		AndroidAdapter.getContext().getContentResolver().unregisterContentObserver(this);
	}

	/**
	 * The Handler is created on whichever thread first calls this method. That thread needs a
	 * Looper, and onChange is then delivered on it.
	 */
	public static synchronized ContactContentObserver getInstance() {
		if (ContactContentObserver.instance == null) {			
			handler = new Handler();
			ContactContentObserver.instance = new ContactContentObserver(handler);
		}
		return ContactContentObserver.instance;
	}

	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);

		Log.d(TAG, "contacts changed " + selfChange);

		// Listeners are called in registration order on the handler thread, and a listener
		// registered twice is called twice.
		for (ContactsChangedListener listener: contactsChangedListeners) {
			listener.contactsChanged();
		}
	}

	public static void registerContactsChangedListener(ContactsChangedListener listener) {
		contactsChangedListeners.add(listener);
	}

	public static void unregisterContactsChangedListener(ContactsChangedListener listener) {
		contactsChangedListeners.remove(listener);
	}

}
