/*
 * Downloads XMPP contact avatars on one background worker thread, fed by a queue of contacts that
 * is filled from any caller. startDownloadingImage queues a contact, replacing an earlier queued
 * entry with the same JID, and starts a worker when none is registered. The worker takes contacts
 * oldest first, fetches each vCard, stores the image hash, vCard flag and avatar in the database,
 * then refreshes the cached photo and notifies the roster. A failed attempt is queued again until
 * the contact's per-contact retry budget runs out. The worker stops once the queue is empty or
 * once closePictureManagerThread unregisters it.
 */
package com.oblezo.android.engine.xmpp.photos;

import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.contact.XMPPContact;
import com.oblezo.android.engine.xmpp.db.XMPPContactsTable;
import com.oblezo.android.engine.xmpp.db.XMPPPresencesTable;
import com.oblezo.android.infra.photoloader.ContactPhotoLoader;
import com.oblezo.mvutil.Log;

import java.util.Stack;

public class XMPPPictureManager {
    private static final String TAG = "MVPicMan";
    private Stack<XMPPContact> downloadStack = new Stack<XMPPContact>();
    /**
     * The currently registered worker; the worker compares itself with this field to know whether
     * it should keep running, so clearing it ends the worker's outer loop.
     */
    private volatile Thread downloadImagesthread;
    private XMPPAdapter xmppAdapter;
  
    public XMPPPictureManager(XMPPAdapter xmppAdapter) {
        this.xmppAdapter = xmppAdapter;
    }

    public synchronized void startDownloadingImage(XMPPContact contact) {
        check(contact.getJID());
        // Three attempts in total: each download decrements this first, and a failure requeues the
        // contact only while the counter is still above zero (3→2, 2→1 requeue; 1→0 gives up).
        contact.downloadPictureCounter = 3;
        downloadStack.add(contact);
        if (downloadImagesthread == null) {
            startDownloadingImagesThread();
        }
    }
    
    /**
     * Removes only the first queued entry whose JID matches, so the contact added next takes its
     * place at the back of the queue instead of being downloaded twice.
     */
    private void check(String jid) {
        for (int i = 0; i < downloadStack.size(); i++) {
            if (jid.equals(downloadStack.get(i).getJID())) {
                downloadStack.remove(i);
                Log.d(TAG, "switch picture: "+jid);
                return;
            }
        }
        Log.d(TAG, "push userdetails "+jid);
    }
    
    public void closePictureManagerThread() {
        Log.d(TAG, "close picture manager");
        downloadStack.clear();
        Thread runningThread = downloadImagesthread;
        // The field is cleared before interrupting so the worker's loop check fails on its next
        // pass even if it was not blocked.
        downloadImagesthread = null;
        if (runningThread != null) {
            runningThread.interrupt();
        }
    }

    private void startDownloadingImagesThread() {
        downloadImagesthread = new Thread(new Runnable() {

            @Override
            public void run() {
                Thread thisThread = Thread.currentThread();

                // Loops again after stopIfIdle when a contact arrived between draining the queue
                // and checking, because stopIfIdle then leaves this thread registered.
                while (downloadImagesthread == thisThread) {
                    XMPPContact contact;
                    while ((contact = takeNext()) != null) {
                        if (!downloadAndSaveImage(contact)) {
                            Log.d(TAG, "vcard problem - push again userdetails "+contact.getJID());
                            if(contact.downloadPictureCounter>0) {
                                // Requeued at the back, so other waiting contacts are tried before
                                // this one is retried.
                                downloadStack.add(contact);
                            } else {
                                Log.d(TAG, "vcard problem - stop downloading - too much tries "+contact.getJID());
                            }
                        } else {
                            Log.d(TAG, "Download image finished for contact: " + contact.getJID());
                        }
                    }
                    stopIfIdle(thisThread);
                }
                Log.d(TAG, "Download images task finished");
            }
        });
        downloadImagesthread.start();
    }

    private synchronized XMPPContact takeNext() {
        synchronized (downloadStack) {
            // remove(0) takes the oldest entry, giving first-in first-out order even though the
            // container is a Stack.
            return downloadStack.isEmpty() ? null : downloadStack.remove(0);
        }
    }

    /**
     * Unregisters the worker only when nothing is queued. startDownloadingImage holds the same
     * lock, so a contact queued while the worker finishes is still downloaded: by this worker,
     * which loops again, or by the fresh one started after.
     */
    private synchronized void stopIfIdle(Thread worker) {
        if (downloadStack.isEmpty() && downloadImagesthread == worker) {
            downloadImagesthread = null;
        }
    }

    protected boolean downloadAndSaveImage(XMPPContact contact) {
        boolean rv = false;
        try {
            // Decremented before the attempt, so a thrown exception also uses up one retry.
            contact.downloadPictureCounter --;
            if (contact.downloadVcard()) {
                String jid = contact.getJID();

                XMPPPresencesTable.getInstance().setImageHash(jid,
                        contact.getImageHash());
                XMPPContactsTable.getInstance().setVcardTrue(jid);
                XMPPContactsTable.getInstance().setAvatar(jid, contact.avatar);
                // Looks the contact up again in the roster to get its record ID, which the photo
                // loader uses to refresh that contact's cached picture; any failure here,
                // including a missing roster entry, is caught below and counts as a failed
                // attempt.
                ContactPhotoLoader.updateContactPicture(Long.valueOf(xmppAdapter.getContactRoster().getContact(contact.getJID()).recordId));
                xmppAdapter.getContactRoster().contactsChanged(jid);
                rv = true;
            } 
        } catch (Exception e) {
            Log.e(TAG, "Download image Error: ", e);
        }
        return rv;
    }
}
