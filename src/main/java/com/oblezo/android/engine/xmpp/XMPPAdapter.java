/*
 * A singleton that owns one Smack connection and everything built on it. start stores the settings
 * and connects on a new thread; connect logs in, sends the first presence, finds the mcast rooms
 * service and resends stored unsent messages, while addListeners hooks up chats, roster,
 * subscriptions, invitations, file transfer and mcast stanzas. A failed connect or an error close
 * arms an alarm for XMPPAlarmReceiver, until stop with stopFailover clears the started flag. The
 * roster, message list, local user, picture manager and conference list are created once and each
 * receives this adapter.
 */
package com.oblezo.android.engine.xmpp;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.mv.muc.MVMucManager;
import com.mv.muc.MVMucMessage;
import com.mv.muc.MVMucProvider;
import com.mv.muc.MVMucRoom;
import com.oblezo.android.engine.xmpp.conference.XMPPConference;
import com.oblezo.android.engine.xmpp.conference.XMPPConferenceList;
import com.oblezo.android.engine.xmpp.contact.XMPPContact;
import com.oblezo.android.engine.xmpp.contact.XMPPContactRoster;
import com.oblezo.android.engine.xmpp.contact.XMPPLocalUser;
import com.oblezo.android.engine.xmpp.contentProvider.DBTables;
import com.oblezo.android.engine.xmpp.db.XMPPContactsTable;
import com.oblezo.android.engine.xmpp.db.XMPPMessagesTable;
import com.oblezo.android.engine.xmpp.db.XMPPMucsTable;
import com.oblezo.android.engine.xmpp.extras.XMPPPrefs;
import com.oblezo.android.engine.xmpp.messages.XMPPMessage;
import com.oblezo.android.engine.xmpp.messages.XMPPMessageList;
import com.oblezo.android.engine.xmpp.photos.XMPPPictureManager;
import com.oblezo.android.pico.contentsharing.ContentType;
import com.oblezo.mvutil.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.ChatState;
import org.jivesoftware.smackx.LastActivityManager;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.ChatStateExtension;
import org.jivesoftware.smackx.packet.DiscoverInfo;
import org.jivesoftware.smackx.packet.DiscoverItems;
import org.jivesoftware.smackx.packet.LastActivity;
import org.jivesoftware.smackx.packet.VCard;
import org.xmlpull.v1.XmlPullParser;

/**
 * The XMPP hub: opens the connection, wires the listeners (chats, roster, presence and
 * subscriptions, rooms, invitations, file transfer), and serves the screens: messages, roster
 * changes, rooms of the mcast service, vCards and last activity.
 */
public class XMPPAdapter {
	private static final String TAG = "XMPPAdapter";
	/**
	 * Returned by getAvatarHash for an empty photo element, so callers can tell "no avatar" apart
	 * from "no hash information" (null).
	 */
	private static final String NO_HASH = "NO_HASH";
	/**
	 * Marks the mcast rooms service among the server's items; startMucManager checks for it.
	 */
	private static final String MCAST_FEATURE = "urn:ixlator:xmpp:mcast";
	/**
	 * Checked on the domain at login to set invisibleAllowed.
	 */
	private static final String INVISIBLE_FEATURE = "urn:xmpp:invisible:0";

	/**
	 * Created lazily by getInstance under the class lock, so one adapter exists per process and
	 * the constructor's provider registration runs once.
	 */
	private static XMPPAdapter instance;

	public XMPPConnection xmppConnection;
	public XMPPCallbacks xmppCallbacks;
	/**
	 * Open chats by jid. getChat reads the map while the chat listener fills it, hence a
	 * concurrent map; stop clears it because the chats belong to the closed connection.
	 */
	public Map<String, Chat> chatMap = new ConcurrentHashMap<String, Chat>();
	/**
	 * Jid of the mcast rooms service, taken from the prefs or from discovery; while it is null,
	 * mvMucManager stays null too.
	 */
	public String mucHost;
	/**
	 * Texts for room notes, set through the setters at the end and joined to member names in the
	 * notes.
	 */
	public String newRoomMsg;
	private String leavingRoomMsg;
	private String joiningRoomMsg;
	private String roomNameChangeMsg;

	private final XMPPContactRoster contactRoster;
	private final XMPPMessageList messageList;
	private final XMPPLocalUser localUser;
	private final XMPPPictureManager pictureManager;
	private final XMPPConferenceList conferenceList;
	private final XMPPPrefs prefs = new XMPPPrefs();
	/**
	 * Built by startMucManager on each login that has a rooms host, and dropped by stop; every
	 * mcast call checks it for null and fails softly.
	 */
	private MVMucManager mvMucManager;

	private Context context;
	private String host;
	private String domain;
	private int port;
	private String localJid;
	private String password;
	private boolean tls;
	private XMPPConnection.CipherSuitesCallBack cipherSuitesCallBack;
	private int presencePeriod;
	private int priority;
	private int failover;
	private int keepAliveInterval;
	private boolean noCmms;
	/**
	 * True from start until stop with stopFailover; while it is false, connect, reopenConnection
	 * and the failover alarm do nothing.
	 */
	private boolean started;
	/**
	 * Result of the feature check made at each login; it keeps the last login's value after a
	 * disconnect.
	 */
	private boolean invisibleAllowed;

	/**
	 * Each helper gets this adapter so it can reach the connection and the other helpers; the
	 * parsers are registered before any connection exists.
	 */
	private XMPPAdapter() {
		contactRoster = new XMPPContactRoster(this);
		messageList = new XMPPMessageList(this);
		localUser = new XMPPLocalUser(this);
		pictureManager = new XMPPPictureManager(this);
		conferenceList = new XMPPConferenceList(this);
		registerProviders();
	}

	public static synchronized XMPPAdapter getInstance() {
		if (instance == null) {
			instance = new XMPPAdapter();
		}
		return instance;
	}

	/**
	 * The message extensions of the vendor protocol and the receipts are parsed by their own
	 * classes.
	 */
	private static void registerProviders() {
		// ProviderManager is process-wide, so these registrations hold for every connection made
		// later.
		ProviderManager pm = ProviderManager.getInstance();
		pm.addExtensionProvider("x", "urn:ixlator:xmpp:oob", new PacketExtensionProvider() {
			public PacketExtension parseExtension(XmlPullParser parser) {
				return new ContentSharingMessage(parser);
			}
		});
		pm.addExtensionProvider("x", "urn:ixlator:xmpp:contact", new PacketExtensionProvider() {
			public PacketExtension parseExtension(XmlPullParser parser) {
				return new ContactMessageExtension(parser);
			}
		});
		pm.addExtensionProvider("ac-location", "urn:ixlator:xmpp:location", new PacketExtensionProvider() {
			public PacketExtension parseExtension(XmlPullParser parser) {
				return new LocationMessageExtention(parser);
			}
		});
		PacketExtensionProvider receipts = new PacketExtensionProvider() {
			public PacketExtension parseExtension(XmlPullParser parser) {
				return new VerifyMessageExtension(parser);
			}
		};
		// Both receipt element names share one provider; VerifyMessageExtension tells them apart
		// by the element name.
		pm.addExtensionProvider(VerifyMessageExtension.REQUEST, VerifyMessageExtension.NAMESPACE, receipts);
		pm.addExtensionProvider(VerifyMessageExtension.RECEIVED, VerifyMessageExtension.NAMESPACE, receipts);
		MVMucProvider.register();
	}

	// ***********************************************************************
	// Connection
	// ***********************************************************************

	/**
	 * Connects and logs in on a new thread; the result goes to xmppCallbacks.setConnectionState.
	 * A failure is retried by XMPPAlarmReceiver after failover seconds (none when 0).
	 *
	 * @param presencePeriod    ms between the roster change notifications (0: none)
	 * @param keepAliveInterval ms between Smack's keep-alive spaces (0: none)
	 * @param noCmms            the roster comes from the XMPP server and not from CMMS
	 */
	public void start(Context context, String host, String domain, int port, String jid, String password, boolean tls,
			XMPPConnection.CipherSuitesCallBack cipherSuitesCallBack, int presencePeriod, int priority, int failover,
			int keepAliveInterval, boolean noCmms, XMPPCallbacks xmppCallbacks) {
		this.context = context;
		this.host = host;
		this.port = port;
		this.password = password;
		this.tls = tls;
		this.cipherSuitesCallBack = cipherSuitesCallBack;
		this.presencePeriod = presencePeriod;
		this.priority = priority;
		this.failover = failover;
		this.keepAliveInterval = keepAliveInterval;
		this.noCmms = noCmms;
		this.xmppCallbacks = xmppCallbacks;
		// The domain is stored here, lowercased, rather than next to the other fields; connect and
		// the jid helpers read it.
		setLocalJid(jid, domain);
		// Set before the thread starts, so the started check in connect passes.
		started = true;
		new Thread(new Runnable() {
			public void run() {
				connect();
			}
		}, "XMPPConnect").start();
	}

	/**
	 * Synchronized with stop and with other connects, so two threads never build connections at
	 * once; the guard makes a call after a successful login a no-op.
	 */
	private synchronized void connect() {
		if (!started || isConnected()) {
			return;
		}
		try {
			// SmackConfiguration is process-wide, so the interval also governs later connections;
			// a value of 0 or less becomes -1, which turns the keep-alive off.
			SmackConfiguration.setKeepAliveInterval(keepAliveInterval > 0 ? keepAliveInterval : -1);
			ConnectionConfiguration config = new ConnectionConfiguration(host, port, domain);
			config.setSecurityMode(tls ? ConnectionConfiguration.SecurityMode.required : ConnectionConfiguration.SecurityMode.disabled);
			// Smack's own reconnection is off; recovery goes through the failover alarm instead.
			config.setReconnectionAllowed(false);
			// The first presence is sent by hand after login, so it can carry the configured
			// priority.
			config.setSendPresence(false);
			XMPPConnection connection = new XMPPConnection(config, cipherSuitesCallBack);
			// Stored before connect, so the catch block can close a half-open connection and
			// isConnected sees the new object.
			xmppConnection = connection;
			connection.connect();
			// Listeners go on before login, so chats, roster pushes and presences that arrive
			// during login are not missed.
			addListeners(connection);
			// Logs in with the user part of the jid and a resource kept across logins; jid
			// 5551234@dom logs in as 5551234.
			connection.login(getNameFromJid(localJid), password, getResource());
			localUser.setLocalUser(localJid);
			invisibleAllowed = hasFeature(domain, INVISIBLE_FEATURE);
			Roster roster = connection.getRoster();
			if (noCmms) {
				// Without CMMS the server roster is the contact source, so its entries are loaded
				// as new contacts.
				contactRoster.newContacts(roster.getEntries());
			}
			Presence presence = localUser.setPresenceOnline();
			presence.setPriority(priority);
			sendMyPresenceToServer(presence);
			contactRoster.startPresenceTimer(presencePeriod);
			startMucManager(connection);
			// Runs last, once the connection is authenticated and mvMucManager exists, so
			// sendMessage can send both chat and room messages instead of storing them as unsent
			// again.
			resendNonSentMessages();
			Log.d(TAG, "connected as " + connection.getUser());
			xmppCallbacks.setConnectionState(true);
		} catch (Exception e) {
			Log.e(TAG, "connection failed: " + e);
			if (xmppConnection != null) {
				xmppConnection.disconnect();
			}
			setFailoverAlarm();
			xmppCallbacks.setConnectionState(false);
		}
	}

	private void addListeners(XMPPConnection connection) {
		connection.getChatManager().addChatListener(new MyChatListener(this));
		connection.addPacketListener(new MyPresenceSubscribeListener(this), new PresenceSubscribeFilter(this));
		Roster roster = connection.getRoster();
		// Manual mode means Smack neither accepts nor rejects subscription requests by itself;
		// MyPresenceSubscribeListener receives them through the filter above.
		roster.setSubscriptionMode(Roster.SubscriptionMode.manual);
		roster.addRosterListener(new MyRosterListener(this));
		MultiUserChat.addInvitationListener(connection, new MyInvitationListener(this));
		new FileTransferManager(connection).addFileTransferListener(new MyFileTransferListener());
		// stock Smack reads an mcast message as a Message; it is handed on as an MVMucMessage
		final XMPPConnection mucConnection = connection;
		// The filter and the listener each rebuild the MVMucMessage from the same Message, so
		// every mcast stanza is parsed twice; the result is fed back into the connection's
		// processPacket.
		connection.addPacketListener(new PacketListener() {
			public void processPacket(Packet packet) {
				mucConnection.processPacket(MVMucProvider.toMVMucMessage((Message) packet));
			}
		}, new PacketFilter() {
			public boolean accept(Packet packet) {
				return packet instanceof Message && MVMucProvider.toMVMucMessage((Message) packet) != null;
			}
		});
		// Only a close on error triggers the failover; a normal close, such as the one from stop,
		// leaves the connection down. The reconnection callbacks stay empty because Smack's
		// reconnection is off.
		connection.addConnectionListener(new ConnectionListener() {
			public void connectionClosed() {
			}

			public void connectionClosedOnError(Exception e) {
				Log.e(TAG, "connection closed on error: " + e);
				setFailoverAlarm();
				xmppCallbacks.setConnectionState(false);
			}

			public void reconnectingIn(int seconds) {
			}

			public void reconnectionSuccessful() {
			}

			public void reconnectionFailed(Exception e) {
			}
		});
	}

	/**
	 * The mcast rooms service is found once per user among the server's items by its feature and
	 * kept in XMPPPrefs; then the rooms of the user are asked for.
	 */
	private void startMucManager(XMPPConnection connection) {
		// The prefs are tried first. Discovery runs only when no host is stored and no earlier
		// discovery finished; a finished discovery sets the flag even when no item matched, so a
		// server without the service is asked only once for each user, while an XMPPException
		// leaves the flag clear and the next login tries again. If several items match, the last
		// one wins.
		mucHost = prefs.getMucHost();
		if (mucHost == null && !prefs.isMucQuearyAlredy()) {
			try {
				DiscoverItems items = ServiceDiscoveryManager.getInstanceFor(connection).discoverItems(domain);
				for (Iterator<DiscoverItems.Item> it = items.getItems(); it.hasNext();) {
					String item = it.next().getEntityID();
					if (hasFeature(item, MCAST_FEATURE)) {
						mucHost = item;
						prefs.setMucHost(mucHost);
					}
				}
				prefs.setMucQuearyAlredy(true);
			} catch (XMPPException e) {
				Log.e(TAG, "cannot discover the rooms service: " + e);
			}
		}
		if (mucHost != null) {
			// A new manager is made for each login and bound to this connection, and the user's
			// rooms are then requested.
			mvMucManager = new MVMucManager(connection, mucHost, new MyMucListener(this));
			mvMucManager.roomsQuerying();
		}
	}

	/**
	 * Any discovery error counts as the feature being absent.
	 */
	private boolean hasFeature(String jid, String feature) {
		try {
			DiscoverInfo info = ServiceDiscoveryManager.getInstanceFor(xmppConnection).discoverInfo(jid);
			return info.containsFeature(feature);
		} catch (XMPPException e) {
			return false;
		}
	}

	/**
	 * Generated once and kept in the prefs, so every login uses the same resource: "pico-"
	 * followed by the first 8 characters of a random UUID.
	 */
	private String getResource() {
		String resource = prefs.getXmppResource();
		if (resource == null) {
			resource = "pico-" + UUID.randomUUID().toString().substring(0, 8);
			prefs.setXmppResource(resource);
		}
		return resource;
	}

	private void setFailoverAlarm() {
		// Nothing is armed after stop with stopFailover, when failover is 0, or before start has
		// given a context.
		if (started && failover > 0 && context != null) {
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			// failover is in seconds, and multiplying by 1000L keeps the product a long: 30 gives
			// an alarm 30000 ms of elapsed time from now that wakes the device. A new alarm with
			// an equal PendingIntent replaces the earlier one, so repeated failures keep a single
			// alarm.
			alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + failover * 1000L, getAlarmIntent());
		}
	}

	private PendingIntent getAlarmIntent() {
		// Request code 0 and the same explicit intent give an equal PendingIntent every time,
		// which is what lets stop cancel the alarm set earlier.
		return PendingIntent.getBroadcast(context, 0, new Intent(context, XMPPAlarmReceiver.class), PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * Disconnects; with stopFailover no alarm reopens the connection. A connect under way is
	 * waited for: it ends, and reports, before the stop disconnects.
	 */
	public synchronized void stop(Context context, boolean stopFailover) {
		// Without stopFailover the started flag stays set, so an alarm or reopenConnection can
		// connect again.
		if (stopFailover) {
			started = false;
			if (this.context != null) {
				((AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE)).cancel(getAlarmIntent());
			}
		}
		contactRoster.stopPresenceTimer();
		pictureManager.closePictureManagerThread();
		XMPPConnection connection = xmppConnection;
		if (connection != null) {
			connection.disconnect();
		}
		chatMap.clear();
		mvMucManager = null;
		// Runs even when there was no connection, so the screens always end up showing offline.
		localUser.setPresenceOffline();
		if (xmppCallbacks != null) {
			xmppCallbacks.setConnectionState(false);
		}
	}

	/**
	 * Connects again with the settings of the last start, unless stopped or connected.
	 */
	public void reopenConnection() {
		// This check runs outside the lock; connect repeats it under the lock, so a race still
		// builds at most one connection.
		if (started && !isConnected()) {
			new Thread(new Runnable() {
				public void run() {
					connect();
				}
			}, "XMPPReconnect").start();
		}
	}

	public boolean isConnected() {
		XMPPConnection connection = xmppConnection;
		// Connected means the socket is up and login has succeeded; the field is read once because
		// a connect thread may replace it.
		return connection != null && connection.isConnected() && connection.isAuthenticated();
	}

	// ***********************************************************************
	// Local user and jids
	// ***********************************************************************

	/**
	 * The jid may be given without its domain. The tables and the prefs are switched to this user.
	 */
	public void setLocalJid(String jid, String domain) {
		// Example: jid "5551234" with domain "Dom" gives localJid "5551234@dom", and a jid that
		// already holds '@' is only lowercased. A null jid becomes an empty name, which gives
		// "@dom".
		this.domain = domain == null ? null : domain.toLowerCase();
		String local = jid == null ? "" : jid.toLowerCase();
		if (!local.contains("@") && this.domain != null) {
			local = local + "@" + this.domain;
		}
		localJid = local;
		// Done here, before connect, so whatever connect reads from the tables or prefs belongs to
		// this user.
		DBTables.getInstance().setLocalJid(localJid);
		prefs.setLocalUser(localJid);
	}

	public String getLocalJid() {
		return localJid;
	}

	public String getDomain() {
		return domain;
	}

	/**
	 * The domain of a jid: what follows the '@', without the resource.
	 */
	public String getDomain(String jid) {
		// Example: "a@dom/res" gives "dom"; a jid without '@', such as a server name, comes back
		// whole, minus its resource.
		String shortJid = getJidFromResource(jid);
		int at = shortJid.indexOf('@');
		return at == -1 ? shortJid : shortJid.substring(at + 1);
	}

	public String getMucHost() {
		return mucHost;
	}

	public int getDefaultPriority() {
		return priority;
	}

	/**
	 * Whether the server offers invisibility (XEP-0186); asked at login.
	 */
	public boolean isInvisibleAllowd() {
		return invisibleAllowed;
	}

	public XMPPContactRoster getContactRoster() {
		return contactRoster;
	}

	public XMPPMessageList getMessageList() {
		return messageList;
	}

	public XMPPLocalUser getLocalUser() {
		return localUser;
	}

	public XMPPPictureManager getPictureManager() {
		return pictureManager;
	}

	public XMPPConferenceList getConferenceList() {
		return conferenceList;
	}

	public Roster getRoster() {
		return xmppConnection.getRoster();
	}

	/**
	 * The bare jid in lower case: "User@Domain/res" gives "user@domain".
	 */
	public String getShortJid(String jid) {
		return jid == null ? null : getJidFromResource(jid).toLowerCase();
	}

	/**
	 * Everything before the first '/'.
	 */
	public String getJidFromResource(String fullJid) {
		int slash = fullJid.indexOf('/');
		return slash == -1 ? fullJid : fullJid.substring(0, slash);
	}

	/**
	 * The user part of a jid ("5551234@domain" gives "5551234"); a text without '@' is returned
	 * as it is.
	 */
	public String getNameFromJid(String jid) {
		if (jid == null) {
			return "";
		}
		int at = jid.indexOf('@');
		return at == -1 ? jid : jid.substring(0, at);
	}

	/**
	 * The jid of a user name (a phone number) on this domain.
	 */
	public String getJidFromName(String name) {
		// The whole result is lowercased: "Bob" gives "bob@dom".
		return name == null ? null : (name + "@" + domain).toLowerCase();
	}

	/**
	 * What follows the '/': the nickname in a room jid.
	 */
	public String getNameFromSlash(String jid) {
		int slash = jid.indexOf('/');
		return slash == -1 ? jid : jid.substring(slash + 1);
	}

	/**
	 * The room part of a room jid ("room@conference.domain/nick" gives "room").
	 */
	public String getRoomNameFromJid(String jid) {
		return getNameFromJid(getJidFromResource(jid));
	}

	/**
	 * The name shown for a room member, given as a jid or a user name: the contact's name when
	 * known, else the user name.
	 */
	public String getMucName(String jidOrName) {
		// A text with '@' is taken as a jid and shortened, any other text as a user name on this
		// domain; either way the lookup uses a lowercase bare jid.
		String jid = jidOrName.contains("@") ? getShortJid(jidOrName) : getJidFromName(jidOrName);
		XMPPContact contact = contactRoster.getContact(jid);
		return contact != null ? contact.getName() : getNameFromJid(jidOrName);
	}

	// ***********************************************************************
	// Messages
	// ***********************************************************************

	public void sendMessage(String jid, String body, boolean isGroup) {
		sendMessage(jid, body, isGroup, null);
	}

	/**
	 * Sends a chat message, or an mcast message to a room, with the attachment described by
	 * details (a location or shared content), and stores it as outgoing. While disconnected it is
	 * stored with the default id and sent at the next login.
	 */
	public void sendMessage(String jid, String body, boolean isGroup, ContentSharingMessage.ContentSharingMessageDetails details) {
		// Stays the default id when offline, when sending throws XMPPException, or when a room
		// message finds no rooms manager.
		String messageId = XMPPMessagesTable.DEFAULT_MESSAGE_ID;
		if (isConnected()) {
			try {
				if (isGroup) {
					messageId = sendMucMessage(jid, body, details);
				} else {
					Message message = new Message(jid, Message.Type.chat);
					message.setBody(body);
					if (details != null) {
						// A location detail becomes a location extension; any other content type
						// is sent as a content-sharing extension.
						message.addExtension(details.getDescription() == ContentType.LOCATION
								? new LocationMessageExtention(details.getLocation())
								: new ContentSharingMessage(details));
					}
					// Every one-to-one message asks for a delivery receipt.
					message.addExtension(new VerifyMessageExtension(true));
					getChat(jid).sendMessage(message);
					messageId = message.getPacketID();
				}
			} catch (XMPPException e) {
				Log.e(TAG, "cannot send message", e);
			}
		}
		// The message is stored in every case, sent or not, before any marking.
		messageList.addMessage(jid, localJid, body, true, true, localJid, messageId, isGroup, true, details);
		if (!XMPPMessagesTable.DEFAULT_MESSAGE_ID.equals(messageId)) {
			// Only a real id is marked sent, and it is lowercased for the lookup.
			messageList.markSentMessage(jid, messageId.toLowerCase());
		}
	}

	private String sendMucMessage(String groupId, String body, ContentSharingMessage.ContentSharingMessageDetails details) {
		// Without a rooms manager the room message is not sent and keeps the default id.
		if (mvMucManager == null) {
			return XMPPMessagesTable.DEFAULT_MESSAGE_ID;
		}
		if (details == null) {
			return mvMucManager.message(groupId, body);
		}
		if (details.getDescription() == ContentType.LOCATION) {
			double[] location = details.getLocation();
			// The first two entries of the location go to the manager in that order.
			return mvMucManager.location(groupId, body, location[0], location[1]);
		}
		return mvMucManager.oob(groupId, body, details.getDescription().toString(), details.getContentId(), details.getAccessToken());
	}

	private Chat getChat(String jid) {
		Chat chat = chatMap.get(jid);
		if (chat == null) {
			// MyChatListener stores the new chat in chatMap and listens to it
			chat = xmppConnection.getChatManager().createChat(jid, null);
		}
		return chat;
	}

	private void resendNonSentMessages() {
		// Stored unsent messages are read, deleted, then passed to sendMessage, which stores each
		// one again; a message that still can't be sent is stored once more with the default id
		// rather than twice. Only the conversation, body and group flag are resent.
		List<XMPPMessage> messages = XMPPMessagesTable.getInstance().getNoneSentMessages();
		XMPPMessagesTable.getInstance().deleteNonSentMessages();
		for (XMPPMessage message : messages) {
			sendMessage(message.conversationId, message.body, message.isGroupChat, null);
		}
	}

	/**
	 * Chat state notification: composing while typing, paused after.
	 */
	public void sendTypingMessage(String jid, boolean isTyping) {
		// Typing notices are dropped while offline, not stored.
		if (!isConnected()) {
			return;
		}
		try {
			Message message = new Message(jid, Message.Type.chat);
			message.addExtension(new ChatStateExtension(isTyping ? ChatState.composing : ChatState.paused));
			getChat(jid).sendMessage(message);
		} catch (XMPPException e) {
			Log.e(TAG, "cannot send typing", e);
		}
	}

	/**
	 * The conversation was seen: its incoming messages are marked read and its unread count reset.
	 */
	public void sendReadMessages(String jid) {
		// No packet is sent: each message is marked by its row id, then the count is reset.
		for (XMPPMessage message : XMPPMessagesTable.getInstance().getNoneReadMessages(jid)) {
			XMPPMessagesTable.getInstance().markReadMessage(message.id);
		}
		messageList.resetUnreadMessages(jid);
	}

	public boolean sendMyPresenceToServer(Presence presence) {
		if (!isConnected()) {
			return false;
		}
		// Returns false when offline, so the caller knows the presence did not go out.
		xmppConnection.sendPacket(presence);
		return true;
	}

	/**
	 * The avatar hash of a presence (XEP-0153): null when the presence carries none, "NO_HASH"
	 * when the contact has no avatar.
	 */
	public String getAvatarHash(Presence presence) {
		PacketExtension ext = presence.getExtension("x", "vcard-temp:x:update");
		if (ext instanceof DefaultPacketExtension) {
			// Example: a photo element holding "ab12" gives "ab12", an empty photo element gives
			// NO_HASH, and an update element without a photo gives null.
			String hash = ((DefaultPacketExtension) ext).getValue("photo");
			if (hash == null) {
				return null;
			}
			return hash.length() == 0 ? NO_HASH : hash;
		}
		return null;
	}

	/**
	 * Null when the vCard cannot be had.
	 */
	public VCard downloadVCard(String jid) {
		try {
			VCard vCard = new VCard();
			vCard.load(xmppConnection, jid);
			return vCard;
		} catch (Exception e) {
			Log.e(TAG, "cannot load vCard of " + jid + ": " + e);
			return null;
		}
	}

	/**
	 * Null when the server does not answer.
	 */
	public LastActivity getLastActivity(String jid) {
		try {
			return LastActivityManager.getLastActivity(xmppConnection, jid);
		} catch (Exception e) {
			Log.e(TAG, "cannot get last activity of " + jid + ": " + e);
			return null;
		}
	}

	// ***********************************************************************
	// Roster and subscriptions
	// ***********************************************************************

	/**
	 * Adds the user to the roster and asks for its presence.
	 */
	public boolean addUser(String jid, String name) {
		try {
			xmppConnection.getRoster().createEntry(jid, name, null);
			return true;
		} catch (Exception e) {
			Log.e(TAG, "cannot add " + jid + ": " + e);
			return false;
		}
	}

	public boolean removeUser(String jid) {
		try {
			Roster roster = xmppConnection.getRoster();
			RosterEntry entry = roster.getEntry(jid);
			if (entry != null) {
				// A jid not in the roster counts as success.
				roster.removeEntry(entry);
			}
			return true;
		} catch (Exception e) {
			Log.e(TAG, "cannot remove " + jid + ": " + e);
			return false;
		}
	}

	/**
	 * Stops both ways of the presence subscription with the user.
	 */
	public boolean unsubscribeContact(String jid) {
		if (!isConnected()) {
			return false;
		}
		// unsubscribe stops our view of their presence and unsubscribed stops theirs of ours; both
		// go out because the two directions are separate.
		Presence unsubscribe = new Presence(Presence.Type.unsubscribe);
		unsubscribe.setTo(jid);
		xmppConnection.sendPacket(unsubscribe);
		Presence unsubscribed = new Presence(Presence.Type.unsubscribed);
		unsubscribed.setTo(jid);
		xmppConnection.sendPacket(unsubscribed);
		return true;
	}

	/**
	 * Answers a subscription request; an accepted user is asked for its presence too unless it
	 * already shares it.
	 */
	public void enableSubscription(Presence presence, boolean enable) {
		String jid = getShortJid(presence.getFrom());
		// Only a subscribe request gets a subscribed or unsubscribed answer; other presences go
		// straight to the check below.
		if (presence.getType() == Presence.Type.subscribe) {
			Presence answer = new Presence(enable ? Presence.Type.subscribed : Presence.Type.unsubscribed);
			answer.setTo(jid);
			xmppConnection.sendPacket(answer);
		}
		if (enable) {
			RosterEntry entry = xmppConnection.getRoster().getEntry(jid);
			// A subscribe goes out unless the user's presence already comes to us (type to or
			// both) or a request is pending (status set). Example: an entry of type from with no
			// status gets a subscribe, and a missing entry always does.
			if (entry == null || (entry.getType() != RosterPacket.ItemType.to && entry.getType() != RosterPacket.ItemType.both
					&& entry.getStatus() == null)) {
				Presence subscribe = new Presence(Presence.Type.subscribe);
				subscribe.setTo(jid);
				xmppConnection.sendPacket(subscribe);
			}
		}
	}

	// ***********************************************************************
	// Rooms
	// ***********************************************************************

	/**
	 * Joins a standard (XEP-0045) room with the local jid as nickname.
	 */
	public void joinRoom(String room) {
		try {
			MultiUserChat muc = new MultiUserChat(xmppConnection, room);
			// Listeners are added before join, so the messages and participants the room sends on
			// entry are caught.
			muc.addMessageListener(new GroupChatMessageListener(this));
			muc.addParticipantListener(new GroupChatParticipantsListener(this));
			muc.join(localJid);
			conferenceList.addConference(new XMPPConference(room));
		} catch (XMPPException e) {
			Log.e(TAG, "cannot join " + room + ": " + e);
		}
	}

	/**
	 * A new mcast room with this subject; returns its group id (null while not connected).
	 */
	public String mvMucCreateRoom(String subject) {
		return mvMucManager == null ? null : mvMucManager.createRoom(subject);
	}

	public boolean mvMucInvite(String groupId, List<String> contacts) {
		// Members are recorded locally only after the manager reports success.
		if (mvMucManager == null || !mvMucManager.invite(groupId, contacts)) {
			return false;
		}
		for (String contact : contacts) {
			addMucContact(groupId, contact);
		}
		return true;
	}

	public boolean mvMucleaveRoom(String groupId) {
		return mvMucManager != null && mvMucManager.leaving(groupId);
	}

	public boolean mvMucSetSubject(String groupId, String subject) {
		return mvMucManager != null && mvMucManager.subject(groupId, subject);
	}

	public void putRoom(String groupId, String subject) {
		putRoom(groupId, subject, new ArrayList<String>());
	}

	/**
	 * Keeps the room and its members, and lists it among the contacts as a group.
	 */
	public void putRoom(String groupId, String subject, List<String> roster) {
		// The manager learns the room only while connected, but the contact and membership rows
		// are written either way.
		if (mvMucManager != null) {
			mvMucManager.putRoom(groupId, subject, roster);
		}
		XMPPContact room = new XMPPContact(groupId, subject);
		// The room appears among the contacts, built from its group id and subject and flagged as
		// a group.
		room.isGroup = true;
		XMPPContactsTable.getInstance().setContact(room);
		// A row with XMPPMucsTable.DUMMY is stored for the group, as well as one row per member.
		XMPPMucsTable.getInstance().setMuc(XMPPMucsTable.DUMMY, groupId);
		for (String member : roster) {
			addMucContact(groupId, member);
		}
		// The roster is told once, after all the rows are written.
		contactRoster.contactsChanged(groupId);
	}

	public MVMucRoom getMVMucRoom(String groupId) {
		return mvMucManager == null ? null : mvMucManager.getMVMucRoom(groupId);
	}

	public void addMucContact(String groupId, String jid) {
		// Stored by lowercase bare jid, so a full jid with a resource is kept in its bare form.
		XMPPMucsTable.getInstance().setMuc(getShortJid(jid), groupId);
	}

	public void sendReceiptMessage(MVMucMessage message) {
		if (mvMucManager != null) {
			mvMucManager.sendReceiptMessage(message);
		}
	}

	/**
	 * Notes in the room's conversation that a member left.
	 */
	public void addLeavigRoomMessage(String groupId, String subject, String name) {
		// Example: name "5551234" with a leaving text of "left" gives "5551234 left".
		addRoomNote(groupId, subject, name + " " + leavingRoomMsg);
	}

	/**
	 * Notes in the room's conversation that a member renamed it; returns the note.
	 */
	public String addRoomNameChangedMessage(String groupId, String subject, String name) {
		// Example: "5551234", a change text of "renamed the group to" and subject "Team" give
		// "5551234 renamed the group to Team".
		String msg = name + " " + roomNameChangeMsg + " " + subject;
		addRoomNote(groupId, subject, msg);
		return msg;
	}

	private void addRoomNote(String groupId, String subject, String msg) {
		// Stored as a group message of the room under a new random id, so a note never shares an
		// id with a real message.
		messageList.addMessage(groupId, subject, msg, false, true, groupId, UUID.randomUUID().toString(), true, true, null);
	}

	public void setNewRoomMsg(String newRoomMsg) {
		this.newRoomMsg = newRoomMsg;
	}

	public void setLeavingRoomMsg(String leavingRoomMsg) {
		this.leavingRoomMsg = leavingRoomMsg;
	}

	public void setJoiningRoomMsg(String joiningRoomMsg) {
		this.joiningRoomMsg = joiningRoomMsg;
	}

	public void setRoomNameChangeMsg(String roomNameChangeMsg) {
		this.roomNameChangeMsg = roomNameChangeMsg;
	}
}
