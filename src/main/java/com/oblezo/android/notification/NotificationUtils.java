/*
 * Posts and cancels the app's status-bar notifications: registration state, ongoing and missed
 * calls, incoming messages, XMPP messages and joiners, push state, commercial popups, MAC address
 * results and voicemail, plus a launcher badge count. One lazily created instance keeps a reused
 * compat builder and a first-call flag for the custom call notification, and a static
 * NotificationManager is fetched once from the app context. Each kind of notification has its own
 * fixed notify id, so posting again replaces the one already shown and the matching remove method
 * cancels it by that same id. Most builders use the legacy Notification constructor with
 * setLatestEventInfo, and the tap target is a PendingIntent whose request code is usually that
 * same id.
 */
package com.oblezo.android.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.ixlator.android.cmpnsclient.service.CmpnsService;
import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.contact.XMPPContact;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.BasePicoActivity;
import com.oblezo.android.pico.CallingActivity;
import com.oblezo.android.pico.ConnectedActivity;
import com.oblezo.android.pico.DialPadActivity;
import com.oblezo.android.pico.LaunchRecentsActivity;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.RecentCallsActivity;
import com.oblezo.android.pico.SplashActivity;
import com.oblezo.android.pico.keypad.CallsTable;
import com.oblezo.android.pico.login.BasePicoStart;
import com.oblezo.android.pico.login.ConnectionManager;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.receivers.CommercialMessageReceiver;
import com.oblezo.android.pico.receivers.MVPhoneDataStateListener;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.network.NetworkUtils;
import com.oblezo.ws.manager.CmsAttributeWrapper;

import java.util.List;

/**
 * Reached only through getInstance, because the constructor is private.
 */
public class NotificationUtils
{
	final static String TAG = "NotificationUtils";

	/**
	 * Set on the first getInstance call and returned by every later one.
	 */
	private static NotificationUtils instance;

	/**
	 * Reused by addCustomNotificationCall on ICE_CREAM_SANDWICH and later, so repeated updates go
	 * through one builder; it stays null until that first call.
	 */
	private NotificationCompat.Builder mBuilder;

	/**
	 * Cleared after the first builder call and never set back to true in this class, so the
	 * one-time builder settings are applied once per process.
	 */
	private boolean firstTime = true;

	/**
	 * Ids 171 to 180 are all distinct, so each kind of notification has its own slot; most methods
	 * also use the id as the PendingIntent request code.
	 */
	private final static int NOTIFICATION_ID = 171;

	private static final int NOTIFICATION_CALL = 172;

	private static final int NOTIFICATION_MISSEDCALL = 173;

	private final static int NOTIFICATION_INCOMING_MESSAGE = 174;

	private final static int NOTIFICATION_PUSH = 175;

	/**
	 * Every XMPP message notification is posted with this one id, so a message from one contact
	 * replaces the notification of another; only the request code varies per contact.
	 */
	private final static int NOTIFICATION_XMPP_NEW_MESSAGE = 176;

	private final static int NOTIFICATION_XMPP_NEW_JOINER = 177;

	/**
	 * Put under the NOTIFICATION_MESSAGE extra so SplashActivity receives this marker instead of a
	 * jid when opened from a joiner notification.
	 */
	public static final String XMPP_NEW_JOINER = "newJointer";

	/**
	 * Extra key that carries either the sender's jid or XMPP_NEW_JOINER to SplashActivity.
	 */
	public static final String NOTIFICATION_MESSAGE = "NOTIFICATION_MESSAGE";

	public static final String COMMERCIAL_POPUP = "COMMERCIAL_POPUP";

	private static final int NOTIFICATION_COMMERCIAL_POPUP = 178;
	
	private static final int NOTIFICATION_MAC_ID = 179;
	
	private static final int NOTIFICATION_NEW_VOICE_MAIL = 180;

	/**
	 * Static cache, so it is shared by all code in this class and survives across calls.
	 */
	private static NotificationManager notificationManager;

	private NotificationUtils()
	{

	}

	/**
	 * Synchronized so that two threads making the first call cannot create two instances.
	 */
	public static synchronized NotificationUtils getInstance()
	{
		if (instance == null)
			instance = new NotificationUtils();
		return instance;
	}

	/**
	 * Fetched from the app context on first use and cached; later calls return the same manager.
	 */
	private static NotificationManager getNotificationManager()
	{
		if (notificationManager == null)
			notificationManager = (NotificationManager)AndroidAdapter.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
		return notificationManager;
	}

	/**
	 * Shows the ongoing registration notification. Tapping it opens ConnectedActivity during an
	 * active call and SplashActivity otherwise, and the body text comes from
	 * getAppNotificationState.
	 */
	public void setRegisterState(boolean state)
	{
		Log.d(TAG, "login state=" + state);
		Context context = AndroidAdapter.getContext();
		int icon;
		Intent notify = null;
		if (MVPhoneCommands.isActiveCall())
		{
			notify = new Intent(context, ConnectedActivity.class);
			Log.d(TAG, "the call state is " + MVPhoneCommands.isActiveCall());
		}
		else
		{
			notify = new Intent(context, SplashActivity.class);
			notify.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		}
		notify.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		Log.d(TAG, "notify is: " + notify);
		String title = getAppNotificationState(context, state);
		// With flags 0, an existing PendingIntent for a matching intent is reused unchanged; the
		// ConnectedActivity and SplashActivity intents name different components, so each gets its
		// own.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, NOTIFICATION_ID, notify, 0);
		// Amber wins over the registration state; green and red are used only when the network is
		// not SIP ALG.
		if (MVPhoneCommands.isSipAlgNetwork)
		{
			icon = R.drawable.indicator_amber;
		}
		else if (state)
		{
			icon = R.drawable.indicator_green;
		}
		else
		{
			icon = R.drawable.indicator_red;
		}
		// A null ticker and a when of 0 post the notification without ticker text.
		Notification notifiction = new Notification(icon, null, 0);
		notifiction.setLatestEventInfo(context, AndroidAdapter.getContext().getString(R.string.desktop_name), title, pendingIntent);
		// Plain assignment replaces any other flags; the ongoing flag keeps the notification from
		// being cleared by the user.
		notifiction.flags = Notification.FLAG_ONGOING_EVENT;
		getNotificationManager().notify(NOTIFICATION_ID, notifiction);
	}

	public void removeRegisterState()
	{
		getNotificationManager().cancel(NOTIFICATION_ID);
	}

	/**
	 * Passes a null remoteUID, which leaves the intent without the RemoteUID extra and the content
	 * text empty.
	 */
	public void addNotificationCall(Class<?> activityClass)
	{
		addNotificationCall(activityClass, null);
	}

	/**
	 * Posts the ongoing call notification under NOTIFICATION_CALL; the target activity receives
	 * the remote UID under the "RemoteUID" extra when one is given.
	 */
	public void addNotificationCall(Class<?> activityClass, String remoteUID)
	{
		Log.d(TAG, "Add Call notification=");
		Context context = AndroidAdapter.getContext();
		Intent notify = new Intent(context, activityClass);
		if (remoteUID != null)
		{
			notify.putExtra("RemoteUID", remoteUID);
		}
		String conTo = "";
		if (remoteUID != null)
		{
			conTo = remoteUID;
		}
		notify.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		notify.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		// FLAG_CANCEL_CURRENT drops any earlier PendingIntent for request code 172, so the new
		// RemoteUID extra is what the tap delivers.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, NOTIFICATION_CALL, notify, PendingIntent.FLAG_CANCEL_CURRENT);
		final int icon = R.drawable.icon_connected_phone;

		Notification notifiction = new Notification(icon, null, 0);
		notifiction.setLatestEventInfo(context, AndroidAdapter.getContext().getString(R.string.app_name), conTo, pendingIntent);
		notifiction.flags = Notification.FLAG_ONGOING_EVENT;
		getNotificationManager().notify(NOTIFICATION_CALL, notifiction);
	}

	/**
	 * Posts the call notification under NOTIFICATION_CALL with a custom RemoteViews layout showing
	 * the icon, time, remote UID and app name, replacing any plain call notification. On
	 * ICE_CREAM_SANDWICH and later it goes through the shared builder with FLAG_UPDATE_CURRENT, so
	 * repeated calls, such as ones that update the time, refresh the existing PendingIntent's
	 * extras in place; older versions build a new Notification and PendingIntent on each call.
	 */
	@SuppressWarnings("deprecation")
	public void addCustomNotificationCall(Class<?> activityClass, String remoteUID, String time)
	{
		Context context = AndroidAdapter.getContext();
		RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.upc_call_notification);
		Intent notify = new Intent(context, activityClass);
		if (remoteUID != null)
		{
			notify.putExtra("RemoteUID", remoteUID);
		}
		String conTo = "";
		if (remoteUID != null)
		{
			conTo = remoteUID;
		}
		final int icon = R.drawable.icon_connected_phone;
		contentView.setImageViewResource(R.id.call_iv, icon);
		contentView.setTextViewText(R.id.time_tv, time);
		contentView.setTextViewText(R.id.name_tv, conTo);
		contentView.setTextViewText(R.id.app_name_tv, context.getString(R.string.app_name));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			if (mBuilder == null)
			{
				mBuilder = new NotificationCompat.Builder(context);
			}
			// The builder is kept across calls, so the alert-once and ongoing settings are applied
			// only on the first call. Every call refreshes the content intent with its RemoteUID
			// extra, the icon and the RemoteViews text, such as the elapsed time.
			if (firstTime)
			{
				// Needed to not vibrate and not make noise on every update
				mBuilder.setOnlyAlertOnce(true);
				// needed to keep the notification from being dismissed
				mBuilder.setOngoing(true);

				firstTime = false;
			}
			notify.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			notify.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			PendingIntent builderIntent = PendingIntent.getActivity(context, NOTIFICATION_CALL, notify, PendingIntent.FLAG_UPDATE_CURRENT);
			mBuilder.setContentIntent(builderIntent);
			mBuilder.setSmallIcon(icon);
			mBuilder.setContent(contentView);
			// getNotification is the deprecated name of the compat builder's build method.
			getNotificationManager().notify(NOTIFICATION_CALL, mBuilder.getNotification());
		}
		else
		{
			// Pre-ICE_CREAM_SANDWICH path: the RemoteViews become the whole contentView, so no
			// setLatestEventInfo text is needed.
			Notification notifiction = new Notification();
			notifiction.icon = icon;
			notifiction.contentView = contentView;
			notify.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			notify.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			PendingIntent pendingIntent = PendingIntent.getActivity(context, NOTIFICATION_CALL, notify, PendingIntent.FLAG_CANCEL_CURRENT);
			notifiction.contentIntent = pendingIntent;
			notifiction.flags = Notification.FLAG_ONGOING_EVENT;
			getNotificationManager().notify(NOTIFICATION_CALL, notifiction);
		}
	}

	/**
	 * Posts an auto-cancelling missed-call notification. When the app is CLOSED the tap goes
	 * through SplashActivity, which is given RecentCallsActivity as the first activity to show and
	 * is kept out of recents; otherwise it opens LaunchRecentsActivity.
	 */
	public void addNotificationMissedCall(String remoteUID)
	{
		Log.d(TAG, "Add Missed Call notification=");
		Context context = AndroidAdapter.getContext();
		LoginManager.AppLoginState currLoginState = LoginManager.getAppState();
		boolean closedApp = currLoginState == LoginManager.AppLoginState.CLOSED;
		Class<?> cls = closedApp ? SplashActivity.class : LaunchRecentsActivity.class;
		Intent notify = new Intent(context, cls);
		notify.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		notify.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		if (closedApp)
		{
			notify.putExtra("first_activity_to_display", RecentCallsActivity.class.getName());
			notify.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		}
		PendingIntent pendingIntent = PendingIntent.getActivity(context, NOTIFICATION_MISSEDCALL, notify, PendingIntent.FLAG_CANCEL_CURRENT);
		final int icon = R.drawable.icon_missed_call;
		// Chooses the text: with a count of 0 or 1 the message is the missed-call label, ": " and
		// the remote UID; with a count of 3 it becomes "3 " plus the plural label, and the UID is
		// dropped.
		int missedCallsCount = CallsTable.getInstance().getMissedCallsCount();
		String title = context.getString(R.string.desktop_name);
		String msg = context.getString(R.string.app_notification_missed_call) + ": " + remoteUID;
		if (missedCallsCount > 1)
		{
			title = context.getString(R.string.desktop_name);
			msg = String.valueOf(missedCallsCount) + " " + context.getString(R.string.app_notification_missed_calls);
		}
		if (BasePicoActivity.checkIfRTLView())
			msg = "   " + msg;
		@SuppressWarnings("deprecation")
		Notification notifiction = new Notification(icon, null, System.currentTimeMillis());
		notifiction.setLatestEventInfo(context, title, msg, pendingIntent);
		// Auto-cancel removes the notification when it is tapped; plain assignment replaces any
		// other flags.
		notifiction.flags = Notification.FLAG_AUTO_CANCEL;
		getNotificationManager().notify(NOTIFICATION_MISSEDCALL, notifiction);
	}

	/**
	 * Fixed title and text; tapping opens DialPadActivity and removes the notification.
	 */
	public void addNotificationIncomingMessage()
	{
		Log.d(TAG, "Add Incoming Message notification=");
		Context context = AndroidAdapter.getContext();
		Intent notify = new Intent(context, DialPadActivity.class);
		notify.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		notify.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, NOTIFICATION_INCOMING_MESSAGE, notify, PendingIntent.FLAG_CANCEL_CURRENT);
		final int icon = R.drawable.icon_incoming_message;
		String title = context.getString(R.string.notification_incoming_message_label_title);
		String msg = context.getString(R.string.notification_incoming_message_label_msg);
		Notification notifiction = new Notification(icon, null, 0);
		notifiction.setLatestEventInfo(context, title, msg, pendingIntent);
		notifiction.flags = Notification.FLAG_AUTO_CANCEL;
		getNotificationManager().notify(NOTIFICATION_INCOMING_MESSAGE, notifiction);
	}

	public void removeNotificationMissedCall()
	{
		getNotificationManager().cancel(NOTIFICATION_MISSEDCALL);
	}

	/**
	 * Leaves the call notification in place while a call is active, so callers can invoke this
	 * during teardown without hiding a live call.
	 */
	public void removeNotificationCall()
	{
		if (!MVPhoneCommands.isActiveCall())
		{
			getNotificationManager().cancel(NOTIFICATION_CALL);
		}
	}

	public void removeNotificationIncomingMessage()
	{
		getNotificationManager().cancel(NOTIFICATION_INCOMING_MESSAGE);
	}

	/**
	 * Builds the registration body text. For example, registered on Wi-Fi gives the registered
	 * label, " ", the SSID label, ": " and the network name; when unregistered, the unregistered
	 * label is returned whatever the network.
	 */
	private String getAppNotificationState(Context context, boolean isRegister)
	{
		String appState = context.getString(R.string.app_notification_body_unregistered);
		if (isRegister == true)
		{
			/* Display connection state */
			ConnectionManager.ConnectionState networkType = ConnectionManager.getNetworkType();
			switch (networkType)
			{
				// Unknown types fall through to NO_CONNECTION, so a registered phone with no
				// connection keeps the unregistered text.
				default:
				case NO_CONNECTION:
					break;
				case MOBILE_NETWORK:
					/* Check connection speed */
					/* 2G */
					if (MVPhoneDataStateListener.getInstance().is3gLowQuality())
					{
						appState = context.getString(R.string.app_notification_body_registered) + " " +
								context.getString(R.string.app_notification_body_2g) +
								": " + NetworkUtils.returnNetworkName(context, false);
					}
					else
					{
						/* 3G or 4G */
						appState = context.getString(R.string.app_notification_body_registered) + " " +
								context.getString(R.string.app_notification_body_3g) +
								": " + NetworkUtils.returnNetworkName(context, false);
					}
					break;
				case WIFI_NETWORK:
					appState = context.getString(R.string.app_notification_body_registered) + " " +
							context.getString(R.string.app_notification_body_ssid) +
							": " + NetworkUtils.returnNetworkName(context);
					break;
			}
		}
		return appState;
	}

	/**
	 * Requires both xmppUIEnabled and the xmpp_enable resource equal to "1"; otherwise nothing is
	 * posted. Tapping opens SplashActivity with the sender's jid under NOTIFICATION_MESSAGE.
	 */
	public void addNotificationXMPPNewMessage(String jid, String message)
	{
		if(BasePicoStart.xmppUIEnabled())
		{
			Context pContext = AndroidAdapter.getContext();
			if(pContext.getString(R.string.xmpp_enable).equals("1"))
			{
				NotificationManager lNM;
				final int icon = R.drawable.pico_small_logo_green;
				Notification notifiction = new Notification(icon, null, 0);
				Intent lNotify = new Intent(pContext, SplashActivity.class);
				lNotify.putExtra(NOTIFICATION_MESSAGE, jid);
	
				int newMessageId = NOTIFICATION_XMPP_NEW_MESSAGE;
				// per-contact request code so each contact keeps its own pending intent
                int lJidValue = getValue(jid);
	
				// For example, jid "ab" gives 1*97 + 2*98 = 293, so the request code is 176 + 293
				// = 469; FLAG_CANCEL_CURRENT then replaces only that contact's earlier
				// PendingIntent.
				PendingIntent pendingIntent = PendingIntent.getActivity(pContext, newMessageId + lJidValue, lNotify,PendingIntent.FLAG_CANCEL_CURRENT);
				notifiction.contentIntent = pendingIntent;
	
				// The local jid is refreshed from preferences before the roster is queried.
				XMPPAdapter.getInstance().setLocalJid(
						Prefs2.getString(Prefs2.PF.XMPP_LOCAL_USERNAME),
						Prefs2.getString(Prefs2.PF.XMPP_DOMAIN));
				XMPPContact lContact = XMPPAdapter.getInstance().getContactRoster().getContact(jid);
				// The name derived from the jid is used unless the roster has the contact, in
				// which case the roster name wins.
				String name = XMPPAdapter.getInstance().getNameFromJid(jid);
				if (lContact != null)
					name = lContact.getName();
	
				notifiction.setLatestEventInfo(pContext, name, message, pendingIntent);
				notifiction.icon = icon;
				lNM = (NotificationManager)pContext.getSystemService(Context.NOTIFICATION_SERVICE);
				lNM.notify(newMessageId, notifiction);
				// The notification sets no sound of its own, so the sound is played separately
				// after posting.
				PicoUtils.playNitificationSound();
			}
		}
	}

	/**
	 * Returns the sum of each character times its 1-based position; null and "" give 0. Different
	 * strings can yield the same value, and very long strings wrap around int.
	 */
	private int getValue(String name)
	{
		int valueOfString = 0;
		if(name != null)
		{
			int len = name.length();
			for (int i = 0; i < len; i++) 
			{
				valueOfString += (i + 1) * name.charAt(i) ;
			}
		}
		return valueOfString;
	}
	
	/**
	 * Checks only the xmpp_enable resource, not xmppUIEnabled. The fixed request code with
	 * FLAG_CANCEL_CURRENT means each new joiner replaces the previous PendingIntent.
	 */
	public void addNotificationXMPPNewJoiner(String message)
	{
		Context pContext = AndroidAdapter.getContext();
		if(pContext.getString(R.string.xmpp_enable).equals("1"))
		{
			NotificationManager lNM;
			final int icon = R.drawable.pico_small_logo_green;
			Notification notifiction = new Notification(icon, null, 0);
			Intent lNotify = new Intent(pContext, SplashActivity.class);
			lNotify.putExtra(NOTIFICATION_MESSAGE, XMPP_NEW_JOINER);

			PendingIntent pendingIntent = PendingIntent.getActivity(pContext, NOTIFICATION_XMPP_NEW_JOINER, lNotify,PendingIntent.FLAG_CANCEL_CURRENT);
			notifiction.contentIntent = pendingIntent;

			notifiction.setLatestEventInfo(pContext, AndroidAdapter.getContext().getString(R.string.desktop_name), message, pendingIntent);
			notifiction.icon = icon;
			lNM = (NotificationManager)pContext.getSystemService(Context.NOTIFICATION_SERVICE);
			lNM.notify(NOTIFICATION_XMPP_NEW_JOINER, notifiction);

			PicoUtils.playNitificationSound();
		}
	}

	/**
	 * Cancels the shared message id, which removes whichever contact's message notification is
	 * showing.
	 */
	public void removeNotificationXMPP()
	{
		getNotificationManager().cancel(NOTIFICATION_XMPP_NEW_MESSAGE);
	}

	public void removeNotificationXMPPNewJoiner()
	{
		getNotificationManager().cancel(NOTIFICATION_XMPP_NEW_JOINER);
	}

	/**
	 * Shown only when the c2dm_push_state_enable resource is "1". The PendingIntent wraps an empty
	 * Intent with no component; the icon is green for SUCCESS and red for any other state, and the
	 * text is the state's toString.
	 */
	public void addNotificationPush(CmpnsService.PushState state)
	{
		Context context = AndroidAdapter.getContext();
		String show_push_state = context.getString(R.string.c2dm_push_state_enable);
		if (show_push_state.equals("1"))
		{
			int icon;
			PendingIntent pendingIntent = PendingIntent.getActivity(context, NOTIFICATION_PUSH, new Intent(), PendingIntent.FLAG_CANCEL_CURRENT);
			if (state == CmpnsService.PushState.SUCCESS)
			{
				icon = R.drawable.pico_small_logo_green;
			}
			else
			{
				icon = R.drawable.pico_small_logo_red;
			}
			Notification notifiction = new Notification(icon, null, 0);
			notifiction.setLatestEventInfo(context,
					"Push state", state.toString(),
					pendingIntent);
			notifiction.flags = Notification.FLAG_ONGOING_EVENT;
			getNotificationManager().notify(NOTIFICATION_PUSH, notifiction);
		}
	}

	public void removeNotificationPush()
	{
		getNotificationManager().cancel(NOTIFICATION_PUSH);
	}

	/**
	 * Tapping sends a broadcast to CommercialMessageReceiver instead of opening an activity, and
	 * auto-cancel removes the notification. commercialObj must be non-null, because its title and
	 * message are read directly.
	 */
	public void addNotificationCommercialPopup(CommercialMessageObject commercialObj)
	{
		Context pContext = AndroidAdapter.getContext();
		final int icon = R.drawable.push_message_notification_icon;
		Notification notifiction = new Notification(icon, null, 0);
		Intent lNotify = new Intent(pContext, CommercialMessageReceiver.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(pContext, NOTIFICATION_COMMERCIAL_POPUP, lNotify, PendingIntent.FLAG_CANCEL_CURRENT);
		notifiction.contentIntent = pendingIntent;
		notifiction.setLatestEventInfo(pContext, commercialObj.getTitle(), commercialObj.getMsg(), pendingIntent);
		notifiction.icon = icon;
		NotificationManager lNM = (NotificationManager)pContext.getSystemService(Context.NOTIFICATION_SERVICE);
		notifiction.flags = Notification.FLAG_AUTO_CANCEL;
		lNM.notify(NOTIFICATION_COMMERCIAL_POPUP, notifiction);
	}

	public void removeNotificationCommercialPopup()
	{
		getNotificationManager().cancel(NOTIFICATION_COMMERCIAL_POPUP);
	}

	public void removeNotificationMac()
	{
		getNotificationManager().cancel(NOTIFICATION_MAC_ID);
	}	
	
	/**
	 * Both outcomes use the same icon and differ only in their title, text and ticker strings. The
	 * notification is stamped with the current time, and no content intent or flags are set.
	 */
	@SuppressWarnings("deprecation")
	public void showMacNotification(boolean isSucess)
	{
		CharSequence contentTitle;
		CharSequence contentText;
		CharSequence ticker;
		int icon ;
		if(isSucess)
		{
			icon = R.drawable.alert_icon;
			contentText = AndroidAdapter.getContext().getString(R.string.mac_address_subtext_sucess);
			contentTitle = AndroidAdapter.getContext().getString(R.string.mac_address_notification_success);
			ticker = AndroidAdapter.getContext().getString(R.string.mac_address_ticker_success);
		}
		else
		{
			icon = R.drawable.alert_icon;
			contentText = AndroidAdapter.getContext().getString(R.string.mac_address_subtext_fail);
			contentTitle = AndroidAdapter.getContext().getString(R.string.mac_address_notification_fail);
			ticker = AndroidAdapter.getContext().getString(R.string.mac_address_ticker_fail);
		}
		Notification notification = new Notification(icon, ticker, System.currentTimeMillis());
		notification.setLatestEventInfo(AndroidAdapter.getContext(), contentTitle, contentText, null);
		getNotificationManager().notify(NOTIFICATION_MAC_ID, notification);

	}
	
	public void removeNotificationNewVoicemail()
	{
		getNotificationManager().cancel(NOTIFICATION_NEW_VOICE_MAIL);
	}
	
	/**
	 * With isMessageWaiting false the voicemail notification is cancelled. Otherwise tapping opens
	 * CallingActivity with the voicemail number, taken from CmsAttributeWrapper or, when that
	 * returns null, from the voice_mail_number resource.
	 */
	@SuppressWarnings("deprecation")
	public void showNotificationNewVoicemail(boolean isMessageWaiting, long newMessagesCount)
	{
		if (!isMessageWaiting)
		{
			Log.d(TAG, "No notification is shown message count < 0");
			removeNotificationNewVoicemail();
		}
		else
		{
			Context context = AndroidAdapter.getContext();
			final int icon = R.drawable.ic_stat_communication_voicemail;
			Notification notifiction = new Notification(icon, null, 0);
			Intent intent = new Intent(context, CallingActivity.class);
			String number = CmsAttributeWrapper.getInstance().getVoiceMailNumber();
			if(number == null){
				number = AndroidAdapter.getContext().getString(R.string.voice_mail_number);
			}
			intent.putExtra("phone_number", number);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			PendingIntent pendingIntent = PendingIntent.getActivity(context, NOTIFICATION_NEW_VOICE_MAIL, intent, PendingIntent.FLAG_CANCEL_CURRENT);
			notifiction.contentIntent = pendingIntent;
			String title = AndroidAdapter.getContext().getString(R.string.new_voicemail_title);
			String msgStart = AndroidAdapter.getContext().getString(R.string.new_voicemail_msg1);
			String msgEnd = "";
			String msg = "";
			
			// A count of 2 gives msg1, " 2 " and the plural msg3; a count of 1 uses msg2. A count
			// of 0 or less shows the no-count text followed by the number.
			if(newMessagesCount > 0)
			{
				if(newMessagesCount == 1){
					msgEnd = AndroidAdapter.getContext().getString(R.string.new_voicemail_msg2);
				}else{
					msgEnd = AndroidAdapter.getContext().getString(R.string.new_voicemail_msg3);
				}
				msg = msgStart + " " + newMessagesCount + " " + msgEnd;
			}else{
				 msg = AndroidAdapter.getContext().getString(R.string.new_voicemail_msg_no_count)+ " " + number;
			}
			
			
			
			notifiction.setLatestEventInfo(context, title, msg, pendingIntent);
			notifiction.icon = icon;
			NotificationManager lNM;
			lNM = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			lNM.notify(NOTIFICATION_NEW_VOICE_MAIL, notifiction);
		}
		
	}
	

	/**
	 * Sends a badge count of 0.
	 */
	public void resetBadge()
	{
		setBadge(0);
	}


	/**
	 * Does nothing unless the show_badge resource is true. It broadcasts the BADGE_COUNT_UPDATE
	 * action with the count, this package and its launcher activity; launchers that listen for
	 * that action read these extras. If no launcher activity is found, nothing is sent.
	 */
	public void setBadge(int badgeCount)
	{
		Context context = AndroidAdapter.getContext();
		if(PicoUtils.getStringBoolean(R.string.show_badge))
		{
			String launcherClassName = getLauncherClassName(context);
			if (launcherClassName == null) {
				return;
			}
			Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
			intent.putExtra("badge_count", badgeCount);
			intent.putExtra("badge_count_package_name", context.getPackageName());
			intent.putExtra("badge_count_class_name", launcherClassName);
			context.sendBroadcast(intent);
		}
	}
     
	/**
	 * Queries every MAIN/LAUNCHER activity on the device and returns the first one whose package
	 * matches this app's, compared ignoring case, or null if there is none.
	 */
	private String getLauncherClassName(Context pContext)
	{
        PackageManager pm = pContext.getPackageManager();
         
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
         
        List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);
        for (ResolveInfo resolveInfo : resolveInfos)
        {
            String pkgName = resolveInfo.activityInfo.applicationInfo.packageName;
            if (pkgName.equalsIgnoreCase(pContext.getPackageName()))
            {
            	return resolveInfo.activityInfo.name;
            }
        }
        return null;
    }
}
