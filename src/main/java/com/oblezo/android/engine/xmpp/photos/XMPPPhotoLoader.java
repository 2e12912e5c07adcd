/*
 * Supplies contact photos for XMPP contacts to the shared photo loader as a Cursor read from the
 * XMPP contacts table, limited to the requested photo IDs and scoped to the signed-in account's
 * own JID.
 */
package com.oblezo.android.engine.xmpp.photos;

import android.content.Context;
import android.database.Cursor;

import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.db.XMPPContactsTable;
import com.oblezo.android.infra.photoloader.ContactPhotoLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class XMPPPhotoLoader implements ContactPhotoLoader.PhotoLoader {

    public static final String TYPE = "XMPP";
    
    @Override
    public Cursor loadPhoto(Context mContext, ArrayList<String> mPhotoIds, String type, HashMap<String, List<String>> ids) {
        // Only the photo ID list is used here; the context, type and ID map arguments are ignored.
        return XMPPContactsTable.getInstance().getPictures(mPhotoIds, XMPPAdapter.getInstance().getLocalJid());
    }

}
