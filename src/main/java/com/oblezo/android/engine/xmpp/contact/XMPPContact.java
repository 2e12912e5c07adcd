/*
 * Models one roster contact: in-memory fields that mirror rows in the contacts, presence, group
 * and phone tables, plus the DBObject hooks that convert those rows. setPresence folds an incoming
 * Smack presence into the shared XMPPPresence, starts or clears an avatar download, and then
 * either stores the presence or removes it when the contact is offline. insertToDB writes the
 * contact row, then the presence, then the group rows. setValues fills the fields from database
 * columns and then reloads the highest-priority stored presence.
 */
package com.oblezo.android.engine.xmpp.contact;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.contentProvider.DBBaseTable;
import com.oblezo.android.engine.xmpp.contentProvider.DBColumn;
import com.oblezo.android.engine.xmpp.contentProvider.DBObject;
import com.oblezo.android.engine.xmpp.db.XMPPContactsTable;
import com.oblezo.android.engine.xmpp.db.XMPPGroupsTable;
import com.oblezo.android.engine.xmpp.db.XMPPPhonesTable;
import com.oblezo.android.engine.xmpp.db.XMPPPresencesTable;
import com.oblezo.android.engine.xmpp.extras.InvisiblePresence;
import com.oblezo.android.engine.xmpp.extras.XMPPPhoneNumber;
import com.oblezo.android.engine.xmpp.extras.XMPPUtils;
import com.oblezo.android.engine.xmpp.extras.XMPPUtils.XMPPShowType;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.keypad.SyncContactsTable;
import com.oblezo.android.pico.social.SocialContactsTable;
import com.oblezo.android.pico.social.SocialManager;
import com.oblezo.mvutil.Log;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Presence.Mode;
import org.jivesoftware.smack.packet.Presence.Type;
import org.jivesoftware.smack.packet.RosterPacket.ItemStatus;
import org.jivesoftware.smack.packet.RosterPacket.ItemType;
import org.jivesoftware.smackx.packet.CMMSData;
import org.jivesoftware.smackx.packet.VCard;

public class XMPPContact extends DBObject
{
	public static final String TAG = "XMPPContact";
	
	public String jid;
	public String name;
	private final XMPPAdapter xmppAdapter;
	public final XMPPPresence presence;
	public ItemType type;

	public boolean unknownContact;
	public boolean favorite;
	public long recordId;

	public byte[] avatar;
	public List<XMPPPhoneNumber> phoneNumbers = new ArrayList<XMPPPhoneNumber>();
	public List<String> groups = new ArrayList<String>();

	public boolean isTyping;
	public boolean participant;
	public int downloadPictureCounter;

	public long lastMsgDate;
	public int unreadMessages;
	public String lastMsgText;
	public int lastMsgStatus;
	public CMMSData cmmsData = new CMMSData();
	public boolean isGroup = false;

	/**
	 * Used by createNewObject when rows are read. The presence starts empty and the type defaults
	 * to from until setValues overwrites them.
	 */
	public XMPPContact(XMPPAdapter xmppAdapter)
	{
		this.xmppAdapter = xmppAdapter;
		this.presence = new XMPPPresence();
		this.type = ItemType.from;
	}
	
	public XMPPContact(String jid, String name, ItemType type, List<String> groups)
	{
		this.jid = jid;
		this.name = name;
		this.groups = groups;
		this.type = type;
		this.xmppAdapter = XMPPAdapter.getInstance();
		this.presence = new XMPPPresence(xmppAdapter.getLocalJid(), jid);
	}
	
	public XMPPContact(String jid, String name)
	{
		this.jid = jid;
		this.name = name;
		this.xmppAdapter = XMPPAdapter.getInstance();
		this.presence = new XMPPPresence(xmppAdapter.getLocalJid(), jid);
		// A contact built from jid and name alone uses its bare jid as the resource and appears
		// available.
		this.presence.resource = jid;
		this.presence.showType = XMPPShowType.AVAILABLE;
		this.type = ItemType.from;
	}
	
	public long getCmmsPhotoId()
	{
		// A zero photo id is reported as -1, and -1 passes through unchanged, so callers see -1
		// whenever there is no photo.
		return cmmsData.nativePhotoId == 0 ? -1 : cmmsData.nativePhotoId;
	}

	public void setPresence(Presence presence)
	{
		// The show type is derived first from the packet and the subscription type. An error
		// presence then overrides it and keeps the previous status text.
		this.presence.showType = XMPPUtils.getShowTypeFromPresence(presence, type);
		
		if (presence.getType() == Type.error)
		{
			this.presence.showType = XMPPShowType.ERROR;
		}
		else
		{
			this.presence.statusStr = presence.getStatus();
		}

		// A null sender keeps the resource already set; the two-argument overload relies on this.
		if (presence.getFrom() != null)
		{
			this.presence.resource = presence.getFrom();
		}
		this.presence.priority = presence.getPriority();

		String hash = xmppAdapter.getAvatarHash(presence);
		// A null or empty hash changes nothing about the avatar. A hash equal to the stored one
		// causes no download. For example, with "ab" stored, a presence carrying "ab" is ignored,
		// while one carrying "cd" stores "cd" and starts a download.
		if (hash != null && !hash.equals(""))
		{
			if (!hash.equals("NO_HASH"))
			{
				if (!hash.equals(this.presence.imageHash))
				{
					this.presence.imageHash = hash;
					xmppAdapter.getPictureManager().startDownloadingImage(this);
				}
			}
			else
			{
				// no avatar, delete it
				XMPPPresencesTable.getInstance().setImageHash(jid, this.getImageHash());
				XMPPContactsTable.getInstance().removeAvatar(jid);
			}
		}

		// jid not connect remove precens form db
		if (this.presence.showType == XMPPShowType.OFFLINE)
		{
			// Only this resource's presence row is removed; rows for the contact's other resources
			// stay.
			XMPPPresencesTable.getInstance().removePresenceByResource(jid, this.presence.resource);
			XMPPContactsTable.getInstance().setShowType(jid, XMPPShowType.OFFLINE);
		}
		else
		{
			insertPresenceToDB();
		}
	}

	public void setPresence(Presence jabberPresence, String resourceJid)
	{
		presence.resource = resourceJid;
		// Clears the packet's sender so the inner call keeps resourceJid instead of overwriting
		// it. This changes the caller's packet.
		jabberPresence.setFrom(null);
		setPresence(jabberPresence);
	}

	public void insertToDB()
	{
		XMPPContactsTable.getInstance().setContact(this);
		insertPresenceToDB();
		// The local user's own entry gets no group rows.
		if(!TextUtils.equals(jid, xmppAdapter.getLocalJid()))
		{
			setGroupsToDB();
		}
	}
	
	public void insertPresenceToDB()
	{
		XMPPPresencesTable.getInstance().setPresence(presence);
		XMPPContactsTable.getInstance().setShowType(jid, presence.showType);
	}

	private void setGroupsToDB()
	{
		if (!groups.isEmpty())
		{
			for (String group : groups)
			{
				XMPPGroupsTable.getInstance().setGroup(jid, group);
			}
		}
		else
		{
			// A contact with no groups is filed under the default group name.
			XMPPGroupsTable.getInstance().setGroup(jid, XMPPUtils.getDefaultGroupName());
		}
	}
	
	
	public String getJID()
	{
		return jid;
	}

	public String getName()
	{
		// With no usable name, the jid is used; either value goes through getNameFromJid before it
		// is returned.
		if (name == null || name.equals(""))
		{
			return XMPPAdapter.getInstance().getNameFromJid(jid);
		}
		return XMPPAdapter.getInstance().getNameFromJid(name);
	}

	public Bitmap getImage()
	{
		Bitmap icon = XMPPContactsTable.getInstance().getAvatarBitmap(jid);
		if (XMPPContactsTable.getInstance().getAvatarBitmap(jid) == null)
		{
			icon = BitmapFactory.decodeResource(AndroidAdapter.getContext().getResources(), XMPPUtils.getDefaultContactPic());
		}
		return icon;
	}
	
	public byte[] getImageByte()
	{
		// Social contacts take their photo from the social table, and all other contacts from the
		// stored avatar.
		return SocialManager.getInstance().isSocialXmppContact(this) ? SocialContactsTable.getInstance().getPhotoByJid(jid)
								: XMPPContactsTable.getInstance().getAvatar(jid);
	}

	public String getImageHash()
	{
		if (presence.imageHash == null)
			return "";
		return presence.imageHash;
	}

	public String getStatusStr()
	{
		// With no custom status, the show type's own text is used.
		if (presence.statusStr == null || presence.statusStr.equals(""))
			return presence.showType.getStatusTypeAsString();
		return presence.statusStr;
	}
	
	public String getCleanStatus()
	{
		return presence.statusStr;
	}

	public XMPPShowType getShowType()
	{
		// Reports OFFLINE whenever the adapter is disconnected or the contact is unknown, whatever
		// presence is stored.
		return XMPPAdapter.getInstance().isConnected() && !unknownContact ? presence.showType : XMPPShowType.OFFLINE;
	}

	public void updateContact(String name, ItemStatus itemStatus, ItemType itemType, List<String> groups)
	{
		this.name = name;
		this.type = itemType;
		this.groups = groups;
		insertToDB();
	}

	public boolean downloadVcard()
	{
		boolean ret = false;
		VCard vc = xmppAdapter.downloadVCard(jid);
		
		String [] phoneTypes ={"VOICE" 	//: A voice telephone number 
							   ,"FAX"  		//: A facsimile telephone number
							   ,"PAGER" 	//: A pager number
							   ,"MSG" 		//: A telephone number with leaving a message capability
							   ,"CELL" 		//: A mobile telephone number 
							   ,"VIDEO" 	//: A video conferencing telephone number
							   ,"BBS" 		//: A bulletin board system telephone number
							   ,"MODEM" 	//: A modem connected telephone number
							   ,"ISDN" 		//: A ISDN service telephone number
							   ,"PCS" 		//: A personal communication services telephone number
							   ,"PREF" 		//: A preferred-use telephone number
								};
		
		if (vc != null)
		{
			Log.d(TAG, jid + ": vCard not null");
			ret = true;

			// Stored phones are cleared before they are rewritten, so numbers missing from the new
			// vCard disappear. Only the table is updated; phoneNumbers keeps its old list until
			// setPhoneNumbers reloads it.
			XMPPPhonesTable.getInstance().removePhonesByContact(jid);

			// Each type is tried as both home and work, so up to 22 numbers can be stored.
			for(String phoneType : phoneTypes)
			{
				setPhone(vc, phoneType, true);
				setPhone(vc, phoneType, false);
			}
			this.avatar = vc.getAvatar();

		}
		else
		{
			// Without a vCard, the stored phones and the avatar are left as they were.
			Log.d(TAG, jid + ": vCard null");

			ret = false;
		}
		return ret;
	}
	
	private void setPhone(VCard vc, String tag, boolean isHome)
	{
		String phone;
		String gadu;
 		if (isHome)
 		{
 			phone = vc.getPhoneHome(tag);
 			gadu = "Home";
 		}
 		else
 		{
 			phone = vc.getPhoneWork(tag);
 			gadu = "Work";
 		}
 		
 		if (phone != null)
 		{
 			XMPPPhonesTable.getInstance().setPhone(new XMPPPhoneNumber(phone,tag,gadu,jid, xmppAdapter.getLocalJid()));
 		}
	}

	public List<XMPPPhoneNumber> getPhoneNumbers()
	{
		List<XMPPPhoneNumber> phones = phoneNumbers;
		// When the list is empty, returns a new one-entry list that uses the jid as the number
		// with the label "Jid"; the field itself stays empty. getRealPhoneNumbers returns the
		// field unchanged.
		if (phoneNumbers.isEmpty())
		{
			phones = new ArrayList<XMPPPhoneNumber>();
			phones.add(new XMPPPhoneNumber(jid, "Jid", "", jid, xmppAdapter.getLocalJid()));
		}
		return phones;
	}

	public List<XMPPPhoneNumber> getRealPhoneNumbers()
	{
		return phoneNumbers;
	}
	
	public void setPhoneNumbers()
	{
		phoneNumbers = XMPPPhonesTable.getInstance().getPhonesBycontact(jid);
	}
	
	public Drawable getIconMode()
	{
		return XMPPUtils.getIconMode(getShowType(), type, unknownContact);
	}

	public Presence getPresence()
	{
		XMPPShowType showType = getShowType();
		Mode mode = XMPPUtils.getModeFromShowType(showType);
		Type type = XMPPUtils.getTypeFromShowType(showType);
		String statusString = getStatusStr();
		int priority = this.presence.priority;
		// When the show type maps to no Smack type, an InvisiblePresence is built instead of a
		// standard Presence.
		return type == null ? new InvisiblePresence(statusString, priority) : new Presence(type, statusString, priority, mode);
	}

	public void setResource(String resourceJid)
	{
		this.presence.resource = resourceJid;
	}
	

	@Override
	public DBObject createNewObject() 
	{
		return new XMPPContact(XMPPAdapter.getInstance());
	}

	@Override
	public ContentValues getValues() 
	{
		final ContentValues cv = new ContentValues();
		
		cv.put("LOCAL_JID", DBBaseTable.turnStrToEmpty(xmppAdapter.getLocalJid()));
		cv.put("contactJid", DBBaseTable.turnStrToEmpty(getJID()));
		cv.put("contactName", DBBaseTable.turnStrToEmpty(getName()));
		
		if(type != null)
		{
			cv.put("type", type.toString());
		}
		// The old flag is reset on every write. isTyping is written only when the contact shows
		// offline, and then as false; otherwise the values leave that column out.
		cv.put("old", false);
		if (getShowType() == XMPPShowType.OFFLINE)
		{
			cv.put("isTyping", false);
		}
		cv.put("UNKNOWN_CONTACT", unknownContact);
		long photoId = -1;
		// A native id of -1 means no linked native entry. The photo id comes from cmmsData unless
		// it is -1, in which case it is looked up by native id; for example, entry 42 with photo
		// -1 queries SyncContactsTable for entry 42.
		if (this.cmmsData.nativeEntryId != -1)
		{
			cv.put("NATIVE_ID", this.cmmsData.nativeEntryId);

			photoId = this.cmmsData.nativePhotoId != -1 ? this.cmmsData.nativePhotoId
					: SyncContactsTable.getInstance().getNAtivePhotoId(this.cmmsData.nativeEntryId);

			cv.put("NATIVE_PHOTO_ID", photoId);
		}

		if (cmmsData.sipUserName != null)
		{
			cv.put("SIP_USER_NAME", cmmsData.sipUserName);
		}
		cv.put("IS_GROUP", isGroup);

		return cv;
	}

	@Override
	public void setValues(List<DBColumn> columns) 
	{
		for (DBColumn dbColumn : columns) 
		{

			// Each value is cast to the type its column stores: booleans arrive as Integer and go
			// through intToBoolean, and _id arrives as Integer and is widened to long. Unknown
			// columns are ignored.
			if (dbColumn.columnName.equals("contactJid"))
			{
				jid = (String) dbColumn.columnValue;
			}
			else if (dbColumn.columnName.equals("contactName"))
			{
				name = (String) dbColumn.columnValue;
			}
			else if (dbColumn.columnName.equals("type"))
			{
				String temp = (String) dbColumn.columnValue;
				if (temp != null)
				{
					// valueOf throws on a name that is not an ItemType constant.
					type = ItemType.valueOf(temp);
				}
			}
			else if (dbColumn.columnName.equals("isTyping"))
			{
				isTyping = intToBoolean((Integer) dbColumn.columnValue);
			}
			else if (dbColumn.columnName.equals("UNREAD_MESSAGES"))
			{
				unreadMessages = (Integer) dbColumn.columnValue;
			}
			else if (dbColumn.columnName.equals("LAST_MESSAGE_TIME"))
			{
				lastMsgDate = (Long) dbColumn.columnValue;
			}
			else if (dbColumn.columnName.equals("LAST_MESSAGE_TEXT"))
			{
				lastMsgText = (String) dbColumn.columnValue;
			}
			else if (dbColumn.columnName.equals("LAST_MESSAGE_STATUS"))
			{
				lastMsgStatus = (Integer) dbColumn.columnValue;
			}
			else if (dbColumn.columnName.equals("FAVORITE"))
			{
				favorite = intToBoolean((Integer) dbColumn.columnValue);
			}
			else if (dbColumn.columnName.equals("UNKNOWN_CONTACT"))
			{
				unknownContact = intToBoolean((Integer) dbColumn.columnValue);
			}
			else if (dbColumn.columnName.equals("NATIVE_ID"))
			{
				cmmsData.nativeEntryId = (Long) dbColumn.columnValue;
			}
			else if (dbColumn.columnName.equals("NATIVE_PHOTO_ID"))
			{
				cmmsData.nativePhotoId = (Long) dbColumn.columnValue;
			}
			else if (dbColumn.columnName.equals("SIP_USER_NAME"))
			{
				cmmsData.sipUserName = (String) dbColumn.columnValue;
			}
			else if (dbColumn.columnName.equals("IS_GROUP"))
			{
				isGroup = intToBoolean((Integer) dbColumn.columnValue);
			}
			else if(dbColumn.columnName.equals("_id"))
			{
				recordId = Long.valueOf((Integer) dbColumn.columnValue);
			}
		}
		// The presence lookup is keyed by this jid, so the contactJid column must already have
		// been read for the right presence to load.
		presence.jid = jid;
		XMPPPresencesTable.getInstance().getPresenceByPriority(presence);
	}

	public void setFavorite(boolean favIn)
	{
		this.favorite = favIn;
		// Updates both the field and the stored row.
		XMPPContactsTable.getInstance().setFavorite(jid, favIn);
	}

	public Presence getSavedPresence()
	{
		// Refreshes the presence from the table before building the packet, so it reflects the
		// highest-priority stored resource.
		XMPPPresencesTable.getInstance().getPresenceByPriority(presence);
		return this.getPresence();
	}

}
