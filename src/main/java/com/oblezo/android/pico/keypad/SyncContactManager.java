/*
 * Runs contact synchronisation on background threads. start launches one run and registers a
 * listener that launches another run on every native contacts change, and stop unregisters that
 * listener. A run takes the CMMS address book path when both the resource flag and the preference
 * allow it. Otherwise it calls syncContacts and then resetContacts from BaseSyncContacts.
 */
package com.oblezo.android.pico.keypad;

import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.addressbook.ContactContentObserver;
import com.oblezo.android.pico.paltel.CMMSAdderessBookRecords;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.resource.ResourceManager;
import com.oblezo.mvutil.Log;

public class SyncContactManager extends BaseSyncContacts {

    private static SyncContactManager instance;
    private static final String TAG ="SyncContactManager";

    /**
     * Guards start and stop so the listener is registered once.
     */
    private boolean started = false;

    private SyncContactManager() {

    }

    public static SyncContactManager getInstance() {
        if (instance == null) {
            instance = new SyncContactManager();

        }
        return instance;
    }


    public String getStringFromNumber(int number) {
        String local = ResourceManager.getLocalLanguage();
        return CharacterConvertor.getInstance().getAbcByLangAndNumber(local, number);
    }

    public synchronized void start() {
        if (!started) {
            started = true;
            startSyncContacts();
            ContactContentObserver.registerContactsChangedListener(contactsListener);

        }
    }

    /**
     * Does not stop a run already in progress; it only stops new runs from change notices.
     */
    public void stop() {
        if (started) {
            ContactContentObserver.unregisterContactsChangedListener(contactsListener);
            started = false;
        }
    }

    private synchronized void startSyncContacts() {
        Log.d(TAG, "sync contacts");
        // A new thread per call, so runs started by close change notices can overlap.
        Thread syncTrhead = new Thread(new Runnable() {

            @Override
            public void run() {
                syncContactsThread();

            }
        });
        syncTrhead.start();
    }


    private void syncContactsThread() {
        try {
            if (PicoUtils.getStringBoolean(R.string.cmms_enable)
                    && Prefs2.getBoolean(Prefs2.PF.PALTEL_ALLOW_ADDRESSBOOK)) {
                CMMSAdderessBookRecords.getInstance().syncAddressBookRecords();
            } else {
                syncContacts();
                resetContacts();
            }
        } catch (Throwable e) {
            Log.e(TAG, "sync problem", e);
        }
    }

    private ContactContentObserver.ContactsChangedListener contactsListener = new ContactContentObserver.ContactsChangedListener() {

        @Override
        public void contactsChanged() {
            Log.d(TAG, "update contacts from native");
            startSyncContacts();

        }
    };


}
