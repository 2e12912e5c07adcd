/*
 * Translates between Smack presence data and the app's XMPPShowType, and picks status text and
 * icons from Android resources. getShowTypeFromPresence reduces an incoming Presence (mode, type
 * and roster relation) to a show type, falling back on getPresenceTypeFromPresence when no mode is
 * set. getIconMode and getStatusTypeAsString render a show type for display. getModeFromShowType
 * and getTypeFromShowType map a show type back to Smack values for outgoing presence. Resource
 * lookups go through AndroidAdapter's context.
 */
package com.oblezo.android.engine.xmpp.extras;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.R;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Presence.Mode;
import org.jivesoftware.smack.packet.Presence.Type;
import org.jivesoftware.smack.packet.RosterPacket.ItemType;

public class XMPPUtils {
	public enum XMPPShowType {
		AVAILABLE,
		CHAT,
		BRB,
		AWAY,
		DND,
		INVISIBLE,
		OFFLINE,
		ERROR;

		/**
		 * INVISIBLE has no case here, so it yields null text.
		 */
		public String getStatusTypeAsString()
		{
			String statusText = null;
			switch (this)
			{
			case AVAILABLE:
				// same text as CHAT
				statusText = AndroidAdapter.getContext().getString(
						R.string.available);
				break;
			case CHAT:
				statusText = AndroidAdapter.getContext().getString(
						R.string.available);
				break;
			case BRB:
				statusText = AndroidAdapter.getContext().getString(R.string.brb);
				break;
			case AWAY:
				statusText = AndroidAdapter.getContext().getString(R.string.away);
				break;
			case DND:
				statusText = AndroidAdapter.getContext().getString(R.string.dnd);
				break;
			case OFFLINE:
				statusText = AndroidAdapter.getContext().getString(
						R.string.offline);
				break;
			case ERROR:
				statusText = AndroidAdapter.getContext().getString(
						R.string.error_in_contact);
				break;
			}
			return statusText;
		}
	}
	public enum PresenceType
	{
		/**
		 * Each constant carries a fixed code from 0 to 2, returned by getPresenceType.
		 */
		AVAILABLE(0), UNAVAILABLE(1), ERROR(2);

		private final int type;

		PresenceType(int type)
		{
			this.type = type;
		}

		public int getPresenceType()
		{
			return type;
		}
	}
	/**
	 * Get contact ICON mode
	 * 
	 * @param showType
	 * @param rosterType
	 * @param notSubscribed
	 * @return Drawable
	 */
	public static Drawable getIconMode(XMPPShowType showType, ItemType rosterType, boolean notSubscribed)
	{
		Drawable icon = null;
		// notSubscribed takes priority, so the unknown icon is shown whatever showType is.
		if(notSubscribed)
		{
			icon = AndroidAdapter.getContext().getResources().getDrawable(R.drawable.icon_unknown);
		}
		else{
			if (showType != null) {
				// isOnline marks the cases whose icon may be replaced below. OFFLINE, and ERROR
				// through default, set it false.
				boolean isOnline = true;
				switch (showType)
				{
				case CHAT:
					icon = AndroidAdapter.getContext().getResources()
					.getDrawable(R.drawable.status_available);
					break;
				case AVAILABLE:
					icon = AndroidAdapter.getContext().getResources()
					.getDrawable(R.drawable.status_available);
					break;
				case BRB:
					icon = AndroidAdapter.getContext().getResources()
					.getDrawable(R.drawable.status_brb);
					break;
				case AWAY:
					icon = AndroidAdapter.getContext().getResources()
					.getDrawable(R.drawable.status_away);
					break;
				case DND:
					icon = AndroidAdapter.getContext().getResources()
					.getDrawable(R.drawable.status_dnd);
					break;
				case INVISIBLE:
					icon = AndroidAdapter.getContext().getResources()
					.getDrawable(R.drawable.status_invisible);
					break;
				case OFFLINE:
					icon = AndroidAdapter.getContext().getResources()
					.getDrawable(R.drawable.status_offline);
					isOnline = false;
					break;
				default:
					isOnline = false;
				}

				// An offline or error contact whose roster relation is from or none gets the error
				// or unknown icon instead. For ERROR with any other relation no icon was set, so
				// the result is null; for example, ERROR with ItemType.both returns null.
				if (!isOnline)
				{
					if (rosterType == ItemType.from
							|| rosterType == ItemType.none)
					{
						if (showType == XMPPShowType.ERROR)
							icon = AndroidAdapter.getContext().getResources()
							.getDrawable(R.drawable.icon_error);
						else
							icon = AndroidAdapter.getContext().getResources()
							.getDrawable(R.drawable.icon_unknown);
					}						
				}
			}
			else // showType == null
			{
				// A null showType gives the offline icon without looking at rosterType.
				icon = AndroidAdapter.getContext().getResources()
				.getDrawable(R.drawable.status_offline);
			}
		}

		return icon;
	}

	/**
	 * Remove subscription notification in status bar
	 */
	public static void removeSubscriptionsNotifications()
	{		

	}

	public static XMPPShowType getShowTypeFromPresence(Presence presence, ItemType rosterType)
	{
		XMPPShowType showType;
		// Without a presence the contact counts as OFFLINE. Otherwise the mode decides first, then
		// InvisiblePresence, then an error type, and each later check overrides the earlier one.
		if (presence == null)
		{
			showType = XMPPShowType.OFFLINE;
		}
		else
		{
			Mode presenceMode = presence.getMode();
			if (presenceMode == null)
			{
				// With no mode, availability comes from type and roster relation; for example,
				// type available with relation none gives UNAVAILABLE, hence OFFLINE.
				PresenceType presenceType = getPresenceTypeFromPresence(presence, rosterType);
				if (presenceType == PresenceType.AVAILABLE)
					showType = XMPPShowType.AVAILABLE;
				else
					showType = XMPPShowType.OFFLINE;
			}
			else
			{
				switch (presenceMode)
				{
				case chat:
					showType = XMPPShowType.CHAT;
					break;
				case available:
					showType = XMPPShowType.AVAILABLE;
					break;
				case away:
					showType = XMPPShowType.AWAY;
					break;
				// xa maps to BRB, and getModeFromShowType maps BRB back to xa, so these modes
				// round-trip.
				case xa:
					showType = XMPPShowType.BRB;
					break;
				case dnd:
					showType = XMPPShowType.DND;
					break;

				default:
					showType = XMPPShowType.AVAILABLE;
				}
			}

			if (presence instanceof InvisiblePresence){
				showType = XMPPShowType.INVISIBLE;

			}

			// Checked last, so an error presence reports ERROR even when it is an
			// InvisiblePresence.
			if (presence.getType() == Presence.Type.error)
				showType = XMPPShowType.ERROR;
		}

		return showType;
	}

	public static Mode getModeFromShowType(XMPPShowType showType)
	{
		// INVISIBLE, OFFLINE and ERROR have no case and return null. Switching on a null showType
		// throws NullPointerException.
		Mode mode = null;
		switch (showType)
		{
		case AVAILABLE:
			mode = Mode.available;
			break;
		case CHAT:
			mode = Mode.chat;
			break;
		case BRB:
			mode = Mode.xa;
			break;
		case AWAY:
			mode = Mode.away;
			break;
		case DND:
			mode = Mode.dnd;
			break;
		}
		return mode;
	}

	public static Type getTypeFromShowType(XMPPShowType showType)
	{
		Type presenceType;
		switch (showType)
		{
		// All five visible states are sent as available and differ only in mode. OFFLINE and ERROR
		// fall to default and become unavailable.
		case AVAILABLE:
			presenceType = Presence.Type.available;
			break;
		case CHAT:
			presenceType = Presence.Type.available;
			break;
		case BRB:
			presenceType = Presence.Type.available;
			break;
		case AWAY:
			presenceType = Presence.Type.available;
			break;
		case DND:
			presenceType = Presence.Type.available;
			break;
		case INVISIBLE:
			// Presence.Type has no invisible value: null stands for it, see InvisiblePresence.
			presenceType = null;
			break;
		default:
			presenceType = Presence.Type.unavailable;
		}
		return presenceType;
	}

	public static PresenceType getPresenceTypeFromPresence(Presence presence, ItemType rosterType)
	{
		Type type = presence.getType();
		PresenceType presenceType;
		// Only a from, to or both relation maps the presence type. Any other relation gives ERROR
		// for an error presence and UNAVAILABLE otherwise.
		if (rosterType == ItemType.from || rosterType == ItemType.to || rosterType == ItemType.both)
		{
			switch (type)
			{
			case available:
				presenceType = PresenceType.AVAILABLE;
				break;
			case unavailable:
				presenceType = PresenceType.UNAVAILABLE;
				break;
			// Subscription requests and approvals count as available. Unsubscribing, being
			// unsubscribed and errors count as unavailable.
			case subscribe:
				presenceType = PresenceType.AVAILABLE;
				break;
			case subscribed:
				presenceType = PresenceType.AVAILABLE;
				break;
			case unsubscribe:
				presenceType = PresenceType.UNAVAILABLE;
				break;
			case unsubscribed:
				presenceType = PresenceType.UNAVAILABLE;
				break;
			case error:
				presenceType = PresenceType.UNAVAILABLE;
				break;
			default:
				presenceType = PresenceType.AVAILABLE;
			}
		}
		else
		{
			if (presence.getType() == Type.error)
				presenceType = PresenceType.ERROR;
			else
				presenceType = PresenceType.UNAVAILABLE;

		}
		return presenceType;
	}	

	public static String getDefaultGroupName(){
		// Returns a fixed group name.
		return "DefaultGroupName";
	}

	public static int getDefaultContactPic(){
		// Returns 0 as the picture resource id.
		return 0;
	}

	public static Bitmap getContactDefaultImage(){
		// Returns null, so callers must handle a missing bitmap.
		return null;
	}
}
