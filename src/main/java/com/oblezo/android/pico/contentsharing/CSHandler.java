/*
 * Runs content-sharing transfers (upload, thumbnail fetch, content download, delete) as AsyncTasks
 * that call CSManager in the background and then update the attached-message table and the message
 * list. A finished upload sends the XMPP message with the details CSManager filled in, on a new
 * thread. A thumbnail fetch reads a cached thumbnail from the table first, and once a thumbnail is
 * found it chains a content download if network policy allows. Audio and video transfers write
 * percentage progress into a shared static map keyed by record id. A copy of that map goes to
 * registered listeners at most once per interval, except when a transfer reaches 100.
 */
package com.oblezo.android.pico.contentsharing;

import android.net.Uri;
import android.os.AsyncTask;

import com.oblezo.android.engine.xmpp.ContentSharingMessage;
import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.db.XMPPAttachedMessageTable;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.network.NetworkUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CSHandler {
	public static final String TAG = "CSHandler";
	private static final int PROGRESS_UPDATE_INTERVAL = 1000;
	private static CSHandler instance;
	/**
	 * Shared by every task: the key is the record id narrowed to int and the value is a percent
	 * from 0 to 100. Entries stay until clearProgressMap finds every transfer done.
	 */
	private static Map<Integer, Integer> progresses = new HashMap<Integer, Integer>();
	private static final List<CSProgressesChangedListener> progressesChangedListeners = new ArrayList<CSProgressesChangedListener>();

	/**
	 * Creates the single instance lazily on the first call and returns the same one afterwards.
	 */
	public static CSHandler getInstanec() {
		if (instance == null) {
			instance = new CSHandler();
		}
		return instance;
	}

	private CSHandler() {

	}
	
	/**
	 * The list does not check for duplicates, so registering the same listener twice makes it
	 * receive two onChange calls per update.
	 */
	public static void registerProgressesChangedListener(CSProgressesChangedListener listener) {
		progressesChangedListeners.add(listener);
	}

	public static void unregisterProgressesChangedListener(CSProgressesChangedListener listener) {
		progressesChangedListeners.remove(listener);
	}
	
	/**
	 * Zero means no update has been delivered yet, which lets the very first progress call through
	 * regardless of the interval.
	 */
	private static long lastProgressUpdateTime = 0;

	/**
	 * Example with a 1000 ms interval: calls at t=1000 (passes, last is 0), t=1500 (skipped, only
	 * 500 ms elapsed) and t=2000 (passes). Passing finish=true skips the throttle, so the 100%
	 * value always reaches listeners. Each listener gets a fresh copy, so it can keep the map
	 * while transfers keep writing the static one.
	 */
	private static void progressesChanged(boolean finish) {
		long currentTime = System.currentTimeMillis();
		
		boolean update = (lastProgressUpdateTime == 0) || (currentTime - lastProgressUpdateTime >= PROGRESS_UPDATE_INTERVAL);

		if(finish || update) {
			lastProgressUpdateTime = currentTime;
			Map<Integer, Integer> copyProgresses = new HashMap<Integer, Integer>();
			
			for(int key: progresses.keySet()) {
				copyProgresses.put(key, progresses.get(key));
			}
			
			for (CSProgressesChangedListener listener : progressesChangedListeners) {
				listener.onChange(copyProgresses);
			}
		}
	}
	
	/**
	 * Clears only when every stored value is at least 100. A single unfinished transfer, say at
	 * 40, keeps all entries, including the finished ones. An empty map passes trivially.
	 */
	public static void clearProgressMap(){
		Collection<Integer> values = progresses.values();
		boolean clearMap = true;
		for (Integer integer : values) {
			if(integer<100){
				clearMap = false;
			}
		}
		if(clearMap){
			progresses.clear();
		}
	}
	
	public interface CSProgressesChangedListener {
		public void onChange(Map<Integer,Integer> progresses);
	}
	/**
	 * Upload content.
	 * 
	 * @param srcPath
	 *            The full path of the file
	 * @param jid
	 *            the destination jid
	 * @param isGroup
	 *            the is group
	 * @param msg
	 *            the message
	 * @param recordId
	 *            The record identifier
	 * @param type
	 *            the contnet type
	 */
	public void uploadContent(String srcPath, String jid,
			boolean isGroup, String msg, long recordId, ContentType type) {
		new UploadTask(srcPath, null, type, null, jid, isGroup,
				msg, recordId).execute();
	}

	/**
	 * Images and videos fetch a thumbnail first, and their download is chained from
	 * GetThumbnail.onPostExecute. Other types skip the thumbnail and download directly, but only
	 * if canDownloadContent allows it.
	 */
	public void getTunmnail(String contentId, String accessToken,
			long recordId, ContentType type,String conversationId) {
		if (type == ContentType.IMAGE || type == ContentType.VIDEO || type == ContentType.VIDEO_RECORDING) {
			new GetThumbnail(contentId, accessToken, recordId, type,conversationId)
					.execute();
		} else {
			if (canDownloadContent()) {
				getInstanec().getContent(contentId, accessToken, recordId,
						type,conversationId);
			}
		}
	}

	public void getContent(String contentId, String accessToken, long recordId,
			ContentType type,String conversationId) {
		// The folder is chosen per content type. It is passed to CSManager as the download
		// destination and is later turned into a Uri when the download succeeds.
		String folder = CSUtils.getPath(AndroidAdapter.getContext(), type);
		new GetContent(contentId, accessToken, folder, recordId,conversationId,type).execute();
	}

	public void deleteContent(String contentId, String accessToken) {
		new DeleteContent(contentId, accessToken).execute();
	}

	/**
	 * The upload task.
	 */
	private class UploadTask extends AsyncTask<Void, Void, Void> {
		
		/** The status code of the upload. */
		private int status = -1;

		/** The file path. */
		private String filePath;

		/** The description. */
		private String description;

		/** The content type. */
		private ContentType type;

		/** The media format of the content. */
		private String format;

		/**
		 * CSManager.uploadContent fills this, including the access token, on the background
		 * thread. onPostExecute later reads it on a separate thread.
		 */
		private ContentSharingMessage.ContentSharingMessageDetails details;

		/** The record id. */
		private long recordId;

		/** The jid of the message destination. */
		private String jid;

		/** The isGroup. */
		private boolean isGroup;

		/** The message. */
		private String msg;

		/**
		 * Instantiates a new upload task.
		 * 
		 * @param filePath
		 *            the source file path
		 * @param description
		 *            the description
		 * @param type
		 *            the content type
		 * @param format
		 *            the media format
		 * @param jid
		 *            the destination jid
		 * @param isGroup
		 *            the is group
		 * @param msg
		 *            the message
		 * @param recordId
		 *            the message id
		 */
		public UploadTask(String filePath, String description,
				ContentType type, String format, String jid, boolean isGroup,
				String msg, long recordId) {
			this.filePath = filePath;
			this.description = description;
			this.type = type;
			this.format = format;
			this.jid = jid;
			this.isGroup = isGroup;
			this.msg = msg;
			this.recordId = recordId;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The table write and the message send run off the UI thread, which is the thread
			// onPostExecute runs on.
			new Thread(new Runnable() {

				@Override
				public void run() {
					// Without an access token from the upload, no token is stored and no message
					// is sent. When a token exists, it is saved on the record before the message
					// goes out.
					if (details.getAccessToken() != null) {
						details.recordId = recordId;
						XMPPAttachedMessageTable.getInstance().setAccessToken(
								recordId, details.getAccessToken());
						XMPPAdapter
								.getInstance()
								.sendMessage(jid, msg, isGroup,
										details);
					}
				}
			}).start();
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				details = new ContentSharingMessage.ContentSharingMessageDetails();
				status = CSManager.getInstanec().uploadContent(
						filePath,
						description,
						type.getCSType(),
						format,
						details,
						getProgressListener(type,recordId));
				// Runs only if uploadContent returned without throwing, so a failed upload leaves
				// the description unset.
				details.setDescription(type);
			} catch (Throwable e) {
				Log.e(TAG, "CSHandler error", e);
			}
			return null;
		}
	}

	private class GetThumbnail extends AsyncTask<Void, Void, Void> {
		private int status = -1;

		private String contentId;

		private String accessToken;

		private CSThumbnailHolder holder;

		private long recordId;

		private ContentType type;
		
		private String conversationId;

		public GetThumbnail(String contentId, String accessToken,
				long recordId, ContentType type,String conversationId) {
			this.contentId = contentId;
			this.accessToken = accessToken;
			this.recordId = recordId;
			this.type = type;
			holder = new CSThumbnailHolder();
			this.conversationId = conversationId;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The thumbnail is stored, the list refreshed and the download chained only when a
			// thumbnail was obtained, whether cached or from the server. An image or video with no
			// thumbnail is therefore never downloaded here.
			if (holder.thumbnail != null) {
				XMPPAttachedMessageTable.getInstance().setThumbnail(recordId,
						holder.thumbnail);
				XMPPAdapter.getInstance().getMessageList().messageListChanged(conversationId);
				if (canDownloadContent()) {
					getInstanec().getContent(contentId, accessToken, recordId,
							type,conversationId);
				}
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// A thumbnail cached in the table avoids the server call. Otherwise CSManager
				// fills holder.thumbnail and returns a status.
				holder.thumbnail = XMPPAttachedMessageTable.getInstance()
						.getThumbnail(recordId);
				if (holder.thumbnail != null) {
					status = 200;
				} else {
					status = CSManager.getInstanec().getThumbnail(accessToken,
							contentId, holder);
				}
			} catch (Throwable e) {
				Log.e(TAG, "CSHandler error", e);
			}
			return null;
		}
	}

	private class GetContent extends AsyncTask<Void, Void, Void> {
		private int status = -1;

		private String contentId;

		private String accessToken;

		private long recordId;

		private String destination;

		private ContentType type;
		
		private String conversationId;

		public GetContent(String contentId, String accessToken,
				String destination, long recordId,String conversationId, ContentType type) {
			this.type = type;
			this.contentId = contentId;
			this.accessToken = accessToken;
			this.recordId = recordId;
			this.destination = destination;
			this.conversationId = conversationId;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Only a 200 status records the file on the message. Any other status, including the
			// -1 left when an exception is thrown, leaves the record untouched.
			if (status == 200) {
				Uri uri = CSUtils.getUriByFile(
						AndroidAdapter.getContext(), destination);
				XMPPAttachedMessageTable.getInstance().setContent(recordId, uri);
				CSUtils.setExtraInfo(AndroidAdapter.getContext(), type, recordId, uri);
				XMPPAdapter.getInstance().getMessageList().messageListChanged(conversationId);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				status = CSManager.getInstanec().getContent(accessToken,
						contentId, destination,getProgressListener(type, recordId) );
			} catch (Throwable e) {
				Log.e(TAG, "CSHandler error", e);
			}
			return null;
		}
	}

	private class DeleteContent extends AsyncTask<Void, Void, Void> {
		private int status = -1;

		private String contentId;

		private String accessToken;

		public DeleteContent(String contentId, String accessToken) {
			this.contentId = contentId;
			this.accessToken = accessToken;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				status = CSManager.getInstanec().deleteContent(accessToken,
						contentId);
			} catch (Throwable e) {
				Log.e(TAG, "CSHandler error", e);
			}
			return null;
		}
	}

	/**
	 * Returns null for every type except audio, video and video recording, so image transfers
	 * report no progress. Example: 512 of 2048 bytes gives 512*100/2048 = 25. The product is
	 * computed in long before the cast, so large byte counts do not overflow int.
	 */
	private CountingMultipartRequestEntity.ProgressListener getProgressListener(final ContentType type, final long recordId) {
		CountingMultipartRequestEntity.ProgressListener progressListener = null;
		if (type == ContentType.AUDIO || type == ContentType.VIDEO || type == ContentType.VIDEO_RECORDING) {
			progressListener = new CountingMultipartRequestEntity.ProgressListener() {
				@Override
				public void transferred(long transferred, long totalLength) {
					int progress = (int) (transferred * 100 / totalLength);
					progresses.put((int) recordId, progress);
					// Exactly 100 forces a listener notification even inside the throttle
					// interval.
					progressesChanged(progress == 100);
				}
			};
		}
		return progressListener;
	}

	/**
	 * With the 3G content-sharing preference off, downloads are allowed only on a Wi-Fi
	 * connection. With it on, any network type is allowed.
	 */
	private boolean canDownloadContent() {
		if (!Prefs2.getBoolean(Prefs2.PF.CONTENT_SHARING_3G_ENABLE)) {
			if (NetworkUtils.getNetworkType(AndroidAdapter.getContext()) != NetworkUtils.ConnectionState.WIFI_NETWORK) {
				return false;
			}
		}
		return true;
	}
}
