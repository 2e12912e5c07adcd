/*
 * Links the user's account on one social network to the app's server through CmmsApi, syncs that
 * account's contacts into local tables, and unlinks it again. The class is one shared instance,
 * and each step runs as an AsyncTask: the server call runs in doInBackground, and preference and
 * listener updates run in onPostExecute. A successful connect stores the token and then starts the
 * contact sync. The sync pages through the contacts, stores each one and its thumbnail in
 * SocialContactsTable and mirrors it into XMPPContactsTable. The stored token decides whether sync
 * and disconnect contact the server at all.
 */
package com.oblezo.android.pico.social;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;

import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.ixlator.android.cmmsclient.data.JsonManagerException;
import com.ixlator.android.cmmsclient.data.SocialApplicationContact;
import com.ixlator.android.cmmsclient.data.SocialContactsResponse;
import com.oblezo.android.engine.xmpp.contact.XMPPContact;
import com.oblezo.android.engine.xmpp.db.XMPPContactsTable;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.preferences.Prefs2.PF;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.ui.GUIUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class SocialManager {

	private static final String TAG = "SocialManager";

	/**
	 * Never reassigned in the code shown, so every CmmsApi call here uses "FACEBOOK".
	 */
	private String socialType = "FACEBOOK";
	private String accessToken;
	private static SocialManager instance;
	private boolean disconnectFlag;
	private SocialGuiListener socialGuiListener;
	/**
	 * Used as both width and height, so thumbnails are resized to 50x50 before PNG encoding.
	 */
	private static final int PHOTO_SIZE = 50;
	// nativeEntryId that marks XMPP contacts created from social contacts
	private static final int SOCIAL_XMPP = -12345;
	private static final int ERROR_RELOGIN = 21;

	/**
	 * Backed by an ArrayList, so registering the same listener twice gives two notifications, and
	 * unregister removes only one occurrence.
	 */
	private final List<SocialChangedListener> socialChangedListeners = new ArrayList<SocialChangedListener>();

	public void registerSocialChangedListener(
			SocialChangedListener socialChangedListener) {
		socialChangedListeners.add(socialChangedListener);
	}

	public void unregisterSocialChangedListener(
			SocialChangedListener socialChangedListener) {
		socialChangedListeners.remove(socialChangedListener);
	}
	
	/**
	 * Called only from GetSocialContactsTask.onPostExecute, which runs after every sync attempt,
	 * including failed or aborted ones.
	 */
	private void socialChanged() {
		for (SocialChangedListener listener : socialChangedListeners)
			listener.socialChanged();

	}
	
	public String getSocialType() {
		return socialType;
	}
	
	/**
	 * Synchronized so that concurrent first callers all get the same lazily created instance.
	 */
	public static synchronized SocialManager getInstance(){
		if(instance == null){
			instance = new SocialManager();
		}
		return instance;
		
	}
	public void setLoginGuiListener(SocialGuiListener socialGuiListener) {
		this.socialGuiListener = socialGuiListener;
	}
	
	/**
	 * Reuses the token saved by an earlier successful connect; if none is stored, nothing runs and
	 * no listener is called.
	 */
	public void runConnectSocialNetwork(){
		Log.d(TAG, "runSonnectSocialNetwork");
		accessToken = Prefs2.getString(PF.FACEBOOK_TOKEN);
		if (accessToken != null) {
		new ConnectSocialNetworkTask().execute();
		}
	}
	/**
	 * The given token is saved to preferences only after the server accepts it, in
	 * ConnectSocialNetworkTask.onPostExecute.
	 */
	public void runConnectSocialNetwork(String accessToken){
		Log.d(TAG, "runSonnectSocialNetwork");
	
		this.accessToken = accessToken;
		new ConnectSocialNetworkTask().execute();
	}
	
	public void runGetSocialContactsTask(){
		Log.d(TAG, "runGetSocialContactsTask");
		// Passes after a successful connect, because onPostExecute saves the token before calling
		// this method.
		if (Prefs2.getString(PF.FACEBOOK_TOKEN) != null) {
		new GetSocialContactsTask().execute();
		}
	}
	
	public boolean isDisconnecting(){
		return disconnectFlag;
	}
	/**
	 * disconnectFlag stops a second disconnect from starting while one is running; it is reset
	 * in DisconnectSocialNetwork.onPostExecute. With no stored token, disconnect is reported
	 * as a success at once and the flag is cleared.
	 */
	public void runDisconnectSocialNetwork(){
		if (!disconnectFlag){
			disconnectFlag = true;
		Log.d(TAG, "runDisconnectSocialNetwork");
		if (Prefs2.getString(PF.FACEBOOK_TOKEN) != null) {
			new DisconnectSocialNetwork().execute();
		} else {
			if (socialGuiListener != null) {
				socialGuiListener.onDisconnectToSocial(true, 0);
			}
			disconnectFlag = false;
		}
		}
	}
	
	/**
	 * res stays false and errorCode stays -1 unless the call returns or throws
	 * JsonManagerException, so a success reports -1 as its code.
	 */
	private class ConnectSocialNetworkTask extends AsyncTask<Void, Void, Void>{

		private boolean res;
		private int errorCode = -1;
		

		@Override
		protected Void doInBackground(Void... params) {
			try {
				CmmsApi.connectSocialNetwork(socialType, accessToken);
				res =true;
			} catch (com.ixlator.android.cmmsclient.data.JsonManagerException e) {
				errorCode = e.getErrorCode();
				Log.e(TAG,"ConnectSocialNetworkTask error code: "+errorCode, e);
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			Log.d(TAG, "ConnectSocialNetworkTask: "+res);
			
			if (res) {
				Prefs2.setString(PF.FACEBOOK_TOKEN, accessToken);
				runGetSocialContactsTask();
			}
			else{
				SocialContactsTable.getInstance().clear();
				Prefs2.setString(PF.FACEBOOK_TOKEN, null);
			}
			// Runs after preferences are updated, so the listener sees the final token state.
			if (socialGuiListener != null) {
				socialGuiListener.onConnectToSocial(res, errorCode );
			}
		}
		
	}
	
	/**
	 * Flattens the nested social contact and the app-user fields into one record; the arguments
	 * follow the SocialContactDB constructor's order.
	 */
	private SocialContactDB getContactDB(SocialApplicationContact socialContact){
		return( new SocialContactDB(socialContact.getSocialContact().getSocialId(), socialContact.getSocialContact().getSocialType(),
				socialContact.getSocialContact().getFirstName(),socialContact.getSocialContact().getLastName(),
				socialContact.getSocialContact().getMiddleName(),socialContact.getSocialContact().getEmailAddress(), socialContact.getSocialContact().getImageUrl(),
				socialContact.getUserId(),socialContact.getPrimaryPhoneNumber(),socialContact.isBlockCall(),socialContact.isBlockChat(),
				socialContact.getVisibilityStatus(), socialContact.getUsername(), socialContact.getUserGraphNodeId(),
				socialContact.getSipUsername(),socialContact.getXmppUsername()));
		
		
	}
	private class GetSocialContactsTask extends AsyncTask<Void, Void, Void>{

		private SocialContactsResponse res;
		private int errorCode = -1;
		

		@Override
		protected Void doInBackground(Void... params) {
			try {
				String callbackId = "APPLICATION";
				// Pages start at 0 and the loop stops at the first page shorter than pageSize: 230
				// contacts take pages 0, 1 and 2 (100, 100, 30), while exactly 200 need a third,
				// empty page to stop.
				int pageSize = 100;
				int pageNumber = 0;
				boolean finished = false;
				// Pairs with removeAllOld at the end of the method, which runs only when every
				// page was fetched without error.
				SocialContactsTable.getInstance().markAllAsOld();
				while (!finished){
					// A null response ends the sync early, and removeAllOld is not run.
					res = CmmsApi.getSocialContactsPaging(socialType, callbackId,pageNumber,pageSize);
						if (res!=null){
							List<SocialApplicationContact> socialContacts =res.getApplicationUsers();
							String id,newUrl,oldUrl;
							for (SocialApplicationContact socialContact : socialContacts){
								id = socialContact.getSocialContact().getSocialId();
								newUrl = socialContact.getSocialContact().getImageUrl();
								// Read before setContact overwrites the record, so the comparison
								// below is against the previously stored URL.
								oldUrl = SocialContactsTable.getInstance().getPhotoUrl(id);
								SocialContactDB socialContactDb = getContactDB(socialContact);
								long photoId = SocialContactsTable.getInstance().setContact(socialContactDb);
									// A photo is fetched only for a new contact or a changed URL;
									// if newUrl is null, getPhoto returns null and null is stored.
									if(oldUrl==null||!oldUrl.equals(newUrl)){
										byte[] image = getPhoto(newUrl);
										
										SocialContactsTable.getInstance().setPhoto(id,image);
									}
									
									// Keyed by the contact's XMPP username; the SOCIAL_XMPP marker
									// is what isSocialXmppContact checks.
									XMPPContact contact = new XMPPContact(socialContactDb.xmppUsername, socialContactDb.getName());
									contact.cmmsData.nativeEntryId = SOCIAL_XMPP;
									// When setContact returns -1, the record id is read back by
									// social id and used as the photo id.
									if (photoId ==-1){
										socialContactDb = SocialContactsTable.getInstance().getContactBysocialId(id);
										photoId =  socialContactDb.recordId;
									}
									contact.cmmsData.nativePhotoId = photoId;
									
								contact.unknownContact = true;
								XMPPContactsTable.getInstance().setContact(contact);
							}
							pageNumber++;
							if (socialContacts.size()<pageSize){
								finished = true;
							}
						} else {
							return null;
						}
						
					}
					
				  
			} catch (com.ixlator.android.cmmsclient.data.JsonManagerException e) {
				errorCode = e.getErrorCode();
				
				Log.e(TAG, "GetSocialContactsTask",e);
				return null;
				
			}
			
			SocialContactsTable.getInstance().removeAllOld();
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// res holds only the last page fetched.
			Log.d(TAG, "getSocialContactsTask: "+res);
			socialChanged();
		}
		
	}

	/**
	 * Returns null for a null URL or a bitmap that fails to load; otherwise it returns the resized
	 * image as PNG bytes.
	 */
	private byte[] getPhoto(String url){
		byte[] thumbImage = null;
		if (url != null) {
		Bitmap bm = PicoUtils.loadBitmapFromURL(url);
		if (bm != null) {
			
			BitmapDrawable drawableImage = GUIUtils.resizeBitmap(bm, PHOTO_SIZE, PHOTO_SIZE);
			Bitmap bitmapZoom = drawableImage.getBitmap();
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			bitmapZoom.compress(Bitmap.CompressFormat.PNG, 100, stream);
			thumbImage = stream.toByteArray();
		}
		}
		return thumbImage;
	}
	private class DisconnectSocialNetwork extends AsyncTask<Void, Void, Void> {

		private boolean res;
		private int errorCode = -1;
		
		@Override
		protected Void doInBackground(Void... params) {
			

			try {
				CmmsApi.disconnectSocialNetwork(socialType);
				res  = true;
				
			} catch (com.ixlator.android.cmmsclient.data.JsonManagerException e) {
				errorCode = e.getErrorCode();
				Log.e(TAG, "DisconnectSocialNetwork errorCode: "+errorCode, e);
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			Log.d(TAG, "DisconnectSocialNetwork: "+res);
			// Local contacts and the token are cleared only when the server confirms, so a failed
			// disconnect keeps the token and can be retried.
			if (res){
				SocialContactsTable.getInstance().clear();
				Prefs2.setString(PF.FACEBOOK_TOKEN, null);
			}
			if (socialGuiListener != null) {
				socialGuiListener.onDisconnectToSocial(res, errorCode);
			}
			// Cleared after the listener call, so a runDisconnectSocialNetwork call made from
			// onDisconnectToSocial is ignored.
			disconnectFlag = false;
			
		}

	}
	public boolean isSocialXmppContact(XMPPContact contact){
		return contact.cmmsData.nativeEntryId == SOCIAL_XMPP;
	} 
	
	
	public interface SocialChangedListener {

		public void socialChanged();

	}
	
	

}
