/*
 * Drives the SIP phone engine for the Android client through one static facade over the Phone
 * singleton. It configures SIP, TLS, transport, codecs and accounts, then places, answers, holds,
 * transfers and ends calls. The same class is the PhoneListener that gets the engine's call and
 * registration callbacks. The rest of the app names a call by its Call-ID string, and each Session
 * carries a SessionCallInfo under the "SESSION_KEY" property for ring state, mute, hold and
 * conference flags. Static fields hold the shared state: the last network settings, the
 * registration flag, the current session, the mute state and the SIP ALG timing. initPhone must
 * run before setNet, updateAccount and login.
 */
package com.oblezo.android.engine;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Build;

import com.oblezo.android.infra.AlarmScheduledExecutorService;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.infra.LockManager;
import com.oblezo.android.infra.RingManager;
import com.oblezo.android.infra.codec.CodecUtils;
import com.oblezo.android.media.AcAudioManager;
import com.oblezo.android.media.AudioEngineConnection;
import com.oblezo.android.media.AudioRTPSession;
import com.oblezo.android.media.MediaRTPSessions;
import com.oblezo.android.media.RTPSession;
import com.oblezo.android.media.VideoRTPSession;
import com.oblezo.android.media.service.IAudioEngineService;
import com.oblezo.android.notification.NotificationUtils;
import com.oblezo.android.pico.BasePicoActivity;
import com.oblezo.android.pico.BuildInfo;
import com.oblezo.android.pico.ConnectedActivity;
import com.oblezo.android.pico.IncomingCallActivity;
import com.oblezo.android.pico.PhApp;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.PopUpActivity;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.VideoBaseActivity;
import com.oblezo.android.pico.addressbook.AddressBookUtils;
import com.oblezo.android.pico.bluetooth.Bluetooth;
import com.oblezo.android.pico.c2dm.C2dmUtils;
import com.oblezo.android.pico.codec.CodecManager;
import com.oblezo.android.pico.data.DurationTimer;
import com.oblezo.android.pico.data.SipContact;
import com.oblezo.android.pico.genericlogin.LoginClassification;
import com.oblezo.android.pico.intentservice.ConnectivityService;
import com.oblezo.android.pico.keypad.CallEntry;
import com.oblezo.android.pico.keypad.CallsTable;
import com.oblezo.android.pico.login.BasePicoStart;
import com.oblezo.android.pico.login.ConnectionManager;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.preferences.PrefsArrayWrapper;
import com.oblezo.android.pico.receivers.OutCallReceiver;
import com.oblezo.android.pico.remote.RemoteClientManager;
import com.oblezo.android.pico.trustmanager.TlsTrustManager;
import com.oblezo.android.pico.uicallbacks.CallBackHandler;
import com.oblezo.miniphone.Account;
import com.oblezo.miniphone.IncomingMessageCallback;
import com.oblezo.miniphone.MWICallback;
import com.oblezo.miniphone.MWIParser;
import com.oblezo.miniphone.MiniphoneUtils;
import com.oblezo.miniphone.Phone;
import com.oblezo.miniphone.PhoneListener;
import com.oblezo.miniphone.RegistrationClient;
import com.oblezo.miniphone.ReinviteDoneCallback;
import com.oblezo.miniphone.STUNCallback;
import com.oblezo.miniphone.STUNSessionType;
import com.oblezo.miniphone.Session;
import com.oblezo.miniphone.TransferCallbacks;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.device.DeviceUtils;
import com.oblezo.mvutil.network.NetworkUtils;
import com.oblezo.mvutil.ui.GUIUtils;
import com.oblezo.sdp.SDPException;
import com.oblezo.sdp.SDPUtil;
import com.oblezo.sdp.util.CryptoAttr;
import com.oblezo.sdp.util.OfferAnswerUtil;
import com.oblezo.sdp.util.SupportedCodec;
import com.oblezo.sdp.util.UsingCodec;
import com.oblezo.sip.resolver.SipDnsResolver;
import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.SipUserAgent;
import com.oblezo.sip.stack.dialog.Dialog;
import com.oblezo.sip.stack.dialog.DialogState;
import com.oblezo.sip.stack.message.Diversion;
import com.oblezo.sip.stack.message.From;
import com.oblezo.sip.stack.message.Replaces;
import com.oblezo.sip.stack.message.SipAddress;
import com.oblezo.sip.stack.message.SipHeader;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.message.SipURL;
import com.oblezo.sip.stack.message.auth.DigestCredential;
import com.oblezo.sip.stack.transaction.ClientInviteTransaction;
import com.oblezo.sip.stack.transport.TlsTransport;
import com.oblezo.sip.stack.transport.Transport;
import com.oblezo.sip.stack.transport.TransportInfo;
import com.oblezo.sip.stack.transport.TransportManager;
import com.oblezo.sip.stack.util.SipConfiguration;
import com.oblezo.sip.stack.util.SipTimer;
import com.oblezo.ws.hostlynx.services.distribution.DistributionEnums.DtmfSendMode;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCodec;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BSimplifiedBasicClientConfiguration;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BSipConfiguration;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.Codec;
import com.oblezo.ws.manager.CmsAttributeWrapper;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class MVPhoneCommands implements PhoneListener
{
	/**
	 * Property key under which accept and callProgress store the connect time in epoch
	 * milliseconds; getCallStartTime reads it back and yields -1 when it is absent, so a call that
	 * never connected is logged with zero duration.
	 */
	public static final String SESSION_PROPERTY_CALL_START_TIME = "session_property_call_start_time";
	private static final String TAG = "PhoneCommands";

	/**
	 * Network settings last applied by setNet; isNetChanged compares new values against these so
	 * the listen point is rebuilt only when something differs, and clearNet resets the local host
	 * and transport.
	 */
	private  static InetAddress lastLocalHost;
	private  static Transport lastTransport;
	private  static InetAddress lastDnsHost1;
	private  static InetAddress lastDnsHost2;

	/**
	 * Written only through setRegisteredState, so the outgoing-call interception filter always
	 * follows it.
	 */
	private  static boolean isRegistered;

	/**
	 * SIP 486 Busy Here, used both as the reject code and as the close status code for hangups.
	 */
	private static final int BUSY_SIGNAL = 486;

	/**
	 * Session the UI treats as current; assigned only through setCurrentSession, which swaps in
	 * the engine's first session when given null.
	 */
	private static Session currentSession = null;

	/**
	 * Reset to null by every terminated callback.
	 */
	public static String transferModeNumber;

	/**
	 * When set, a received call is logged as missed in addCallToDB, which then clears the flag;
	 * terminated also leaves isSipAlgNetwork alone while it is set.
	 */
	public static boolean channelNotActiveFlag;

	static SipHeader sipHeader;
	static SipMessage sipMessage;

	public static boolean isRegistered()
	{
		return isRegistered;
	}

	/**
	 * Toggling the flag also switches OutCallReceiver's interception filter, so native outgoing
	 * calls are intercepted only while registered.
	 */
	public static void setRegisteredState(boolean connected)
	{
		isRegistered = connected;
		OutCallReceiver.setCallInterceptionIntentFilter(isRegistered);
	}

	public static Session getCurrentSession()
	{
		Log.e(TAG, "getCurrentSession: " + currentSession);
		return currentSession;
	}

	/**
	 * A null argument picks the engine's first session if any, so after one call ends the
	 * remaining call becomes current. Setting the same session again fires activeCallsChange;
	 * switching to a different session does not notify.
	 */
	public static void setCurrentSession(Session session)
	{
		if (null == session)
		{
			List<Session> sessions = phone.getSessions();
			if (0 < sessions.size())
			{
				session = sessions.get(0);
			}
		}

		Log.e(TAG, "setCurrentSession: " + session);
		if (currentSession == session)
		{
			CallBackHandler.activeCallsChange();
		}
		currentSession = session;
	}

	/**
	 * Single listener instance, built in the static initializer and registered with the engine in
	 * initPhone; hangup and hangupAll call its terminated method directly so a local hangup runs
	 * the same cleanup as an engine-reported end.
	 */
	private static MVPhoneCommands mvPhoneCommands;
	private MVPhoneCommands()
	{
	}

	static
	{
		mvPhoneCommands = new MVPhoneCommands();
	}

	private static Phone phone = Phone.instance();
	/**
	 * Monitor that changedRTP notifies once renegotiated media has been applied, including the
	 * early return taken when audio is closed by a hold.
	 */
	private static final Object holdUnholdFlag = new Object();


	/**
	 * Counts every engine session, including ringing and held ones.
	 */
	public static boolean isAllredyInActiveCall()
	{
		// at least one session = in active call
		return getSessions().size() > 0;
	}

	public static boolean isInMultipleCallMode()
	{
		List<String> sessions = getSessions();
		return sessions.size() > 1;
	}

	/**
	 * A null account list yields null, but an empty list throws inside get(0), and that or any
	 * other failure is turned into IllegalStateException.
	 */
	public static Account getAccount()
	{
		try
		{
			return phone.getAccounts() == null ? null : phone.getAccounts().get(0);
		}
		catch (Throwable sipExc)
		{
			throw new IllegalStateException("account did not set");
		}
	}

	public static void clearAccounts()
	{
		try
		{
			phone.clearAccounts();
		}
		catch (Throwable e)
		{
			Log.e(TAG, " clearAccounts() error = : " + e);
		}
	}

	public static boolean muteState = false;

	/**
	 * In a conference every session is muted so nothing from this side reaches the mix; otherwise
	 * only the first active session is muted, held ones allowed via getActiveSession(true).
	 * muteState keeps the requested value even when no session was found.
	 */
	public static void setMute(boolean isMute)
	{
		if (isInConference())
		{
			//mute all sessions
			List<Session> sessions = phone.getSessions();
			for (Session s : sessions)
			{
				setMute(s, isMute);
			}
		}
		else //mute only active call
		{
			Session session = getActiveSession(true);
			setMute(session, isMute);
		}
		
		muteState = isMute;
	}

	/**
	 * The flag is stored in SessionCallInfo first so initRtpSessions can reapply it after
	 * renegotiation rebuilds the RTP sessions; a failure there, such as no call info attached, is
	 * logged and the live media is still muted.
	 */
	public static void setMute(Session session, boolean mute)
	{
		Log.d(TAG, "Setmute: " + mute);
		if (session != null)
		{
			try
			{
				SessionCallInfo callInfo = getSessionCallInfo(session);
				Log.d(TAG, "callInfo: " + mute);
				callInfo.setMute(mute);
				callInfo = getSessionCallInfo(session);
				Log.d(TAG, "callInfo2: " + callInfo.getMute());
			}
			catch (Exception e)
			{
				Log.d(TAG, "oops" + e.getMessage());
			}
			MediaRTPSessions sessions = (MediaRTPSessions) session.getMedia();
			if (sessions != null)
			{
				List<RTPSession> rtpSessions = sessions.getRTPSessionsList();
				for (RTPSession s : rtpSessions)
				{
					s.setMute(mute);
					muteState = mute;
				}
			}
		}
	}

	public static void sendDtmf(String dialogId, int dtmfIndex)
	{
		// Looks the session up by Call-ID; an unknown id sends nothing and skips the range check.
		Session currentSession = getSession(dialogId);
		if (currentSession != null)
		{
			MediaRTPSessions sessions = (MediaRTPSessions) currentSession.getMedia();
			RTPSession rtpSession = null;
			if (sessions != null)
			{
				// If the media holds several audio RTP sessions, the last one in the list is used.
				List<RTPSession> rtpSessions = sessions.getRTPSessionsList();
				for (RTPSession tmpRTPSession : rtpSessions)
				{
					if (tmpRTPSession instanceof AudioRTPSession)
					{
						rtpSession = tmpRTPSession;
					}
				}
			}

			// DTMF index cannot differ from [0, 15].
			if (!((dtmfIndex >= 0) && (dtmfIndex <= 15)))
			{
				throw new IllegalArgumentException("wrong dtmfIndex " + dtmfIndex);
			}

			// With no audio RTP session nothing is sent. The mode picks in-band or out-of-band RTP
			// DTMF through the boolean flag, or a SIP INFO request; an INFO that fails is logged
			// and dropped.
			if (rtpSession != null)
			{
				DtmfSendMode dsm = getDtmfSendModeFromCMS(false);
				switch (dsm)
				{
					case RTP_INBAND:
						rtpSession.sendDtmf(dtmfIndex, false);
						break;
					case RTP_OUTOFBAND:
						rtpSession.sendDtmf(dtmfIndex, true);
						break;
					case SIP_INFO:
						try
						{
							currentSession.sendInfoDtmf(dtmfIndex, 200);
						}
						catch (SipException exc)
						{
							Log.e(TAG, "Error sending DTMF in SIP MESSAGE", exc);
						}
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Starts the call of a session that makeCall prepared without starting it; a start that throws
	 * frees the session before the exception goes on.
	 */
	private static void startCalling(Session session) throws SipException
	{
		try
		{
			session.startCalling();
		}
		catch (SipException e)
		{
			phone.freeSession(session);
			throw e;
		}
	}

	/**
	 * Decides the DTMF mode from the first active unheld session, not from the session the digit
	 * is for. With no DTMF codec negotiated now or before (and useCurrentDtmfCodecs false) the
	 * tone goes in-band; with no client configuration it goes out-of-band; otherwise the
	 * configured mode wins. Any exception, including no active session, falls back to in-band.
	 */
	private static DtmfSendMode getDtmfSendModeFromCMS(boolean useCurrentDtmfCodecs)
	{
		try
		{
			Session currentSession = getActiveSession();
			List<UsingCodec> dtmfNow = currentSession.getUsingDtmfCodecs(true);
			List<UsingCodec> dtmfPrev = currentSession.getUsingDtmfCodecs(false);
			if ((dtmfNow.size() == 0) && (!useCurrentDtmfCodecs) && (dtmfPrev.size() == 0))
			{
				return DtmfSendMode.RTP_INBAND;
			}
			if (LoginManager.getClrw() == null || LoginManager.getClrw().getCc() == null || LoginManager.getClrw().getCc().getDsm() == null)
			{
				return DtmfSendMode.RTP_OUTOFBAND;
			}

			return LoginManager.getClrw().getCc().getDsm();
		}
		catch (Exception exc)
		{
			return DtmfSendMode.RTP_INBAND;
		}
	}

	/**
	 * Null-safe address equality; two nulls count as equal.
	 */
	private static boolean equalsHost(InetAddress host1, InetAddress host2)
	{
		return host1 == null ? (host2 == null) : host1.equals(host2);
	}

	private static boolean isInitialized = false;

	public static boolean isPhoneInitialized()
	{
		return isInitialized;
	}

	/**
	 * True once setNet has applied a network and clearNet has not run since.
	 */
	public static boolean isNetInitialized()
	{
		return lastLocalHost != null;
	}

	/**
	 * Unlike getAccount this is not wrapped, so a failure in getAccounts propagates.
	 */
	public static boolean isAccountSet()
	{
		return phone.getAccounts().size() > 0;
	}

	/**
	 * The transport is compared by reference; any difference in local address, transport or either
	 * DNS server counts as a change.
	 */
	private static boolean isNetChanged(Transport transport, InetAddress localHost, InetAddress dnsHost1, InetAddress dnsHost2)
	{
		return !equalsHost(localHost, lastLocalHost) || (lastTransport != transport)
		|| !equalsHost(dnsHost1, lastDnsHost1) || !equalsHost(dnsHost2, lastDnsHost2);
	}

	/**
	 * Clears the engine listen point and forgets host and transport, so the next setNet with a
	 * real host always counts as changed and rebinds.
	 */
	public static void clearNet() throws SipException
	{
		phone.setListenPoint(null, 0, null);
		lastLocalHost = null;
		lastTransport = null;
	}

	/**
	 * @param transport
	 * @param localHost
	 * @param dnsHost1
	 * @param dnsHost2
	 * @return true - if network interfase is changed, false - if old interface active
	 * @throws SipException
	 */
	public static boolean setNet(Transport transport, InetAddress localHost, InetAddress dnsHost1, InetAddress dnsHost2) throws SipException
	{
		// Returns false and touches nothing when all four values match the last applied ones;
		// otherwise it reinstalls the trust manager, listen point, account transport info and DNS
		// list.
		boolean bRet = false;
		if (isNetChanged(transport, localHost, dnsHost1, dnsHost2))
		{
			Log.d(TAG, "init transport=" + transport + " localHost=" + localHost + " dnsHost=" + dnsHost1 + "," + dnsHost2);
			//init tls
			if (!PicoUtils.getStringBoolean(R.string.use_native_trust_manager))
			{
				TlsTransport.setCustomTrustManager(new TlsTrustManager());
			}

			// The source port comes from CMS. Empty or absent gives 0. A single number is used as
			// is. Anything that fails to parse is read as "low-high": "5060-5070" gives 5060 +
			// nextInt(10), so 5060 to 5069, with the high bound excluded. A value that matches
			// neither form throws out of setNet.
			String srcPortStr = CmsAttributeWrapper.getInstance().getSipSrcPort();
			int srcPort = -1;
			if (srcPortStr != null && !srcPortStr.equals(""))
			{
				try
				{
					srcPort = Integer.valueOf(srcPortStr);
				}
				catch (Throwable e)
				{
					//support for range
					String[] arr = srcPortStr.split("-");
					srcPort = Integer.valueOf(arr[0]) + new Random().nextInt(Integer.valueOf(arr[1]) - Integer.valueOf(arr[0]));
				}
			}
			if (srcPort == -1)
			{
				srcPort = 0;
			}
			phone.setListenPoint(localHost, srcPort, transport);
			// Runs after the listen point changes so the accounts' proxy transport info is reset
			// against the new one.
			phone.resetAccountsProxyTI();

			// The DNS list goes into the "dns.server" system property as a comma list: primary,
			// secondary if present, then the configured extra servers. With no primary the
			// property is left as it was.
			if (dnsHost1 != null)
			{
				String dnsHosts = dnsHost1.getHostAddress();
				if (dnsHost2 != null)
				{
					dnsHosts += "," + dnsHost2.getHostAddress();
				}

				//add the fallback dns servers (a setting; 8.8.8.8,8.8.4.4 in the original)
				dnsHosts += "," + AndroidAdapter.getContext().getString(R.string.extra_dns_servers);

				System.setProperty("dns.server", dnsHosts);
			}

			// Stored only after every step succeeded, so a step that throws leaves the old values
			// and the next setNet call tries again.
			lastLocalHost = localHost;
			lastTransport = transport;
			lastDnsHost1 = dnsHost1;
			lastDnsHost2 = dnsHost2;

			bRet = true;
		}

		return bRet;
	}

	/**
	 * Global SipConfiguration values and the listener callbacks are set before phone.init(), and
	 * per-phone options after it. isInitialized is set only at the very end, so any exception
	 * leaves the phone reported as not initialized.
	 */
	public static void initPhone() throws SipException
	{
		SipConfiguration.setUdpQueueMaxSize(200);
		SipConfiguration.setMinUdpParsers(2);
		SipConfiguration.setMaxUdpParsers(10);
		SipConfiguration.setMaxTcpConnections(10);
		SipConfiguration.setMaxTlsConnections(10);
		SipConfiguration.setTimerThreads(5);
		SipConfiguration.setViaRPortCheck(true);

		if (PicoUtils.getStringBoolean(R.string.set_use_qop_without_quotes))
		{
			DigestCredential.setUseQopWithoutQuotes(true);
		}

		// The CMS register expiry in seconds times 3000 becomes the TCP keep-alive in
		// milliseconds: 60 gives 180000. The -1 result (no CMS value, value 0, or override active)
		// leaves the keep-alive at its default.
		int registerExpires = getSipRegisterExpiresFromCms();
		if (registerExpires != -1)
		{
			registerExpires *= 3000;
			Log.d(TAG, "setTcpKeepAlive: " + registerExpires + "millisec");
			SipConfiguration.setTcpKeepAlive(registerExpires);
		}

		// The udp_traffic_class resource must hold an integer string, or initPhone throws
		// NumberFormatException.
		String tos = AndroidAdapter.getContext().getResources().getString(R.string.udp_traffic_class);
		int toss = Integer.valueOf(tos);
		SipConfiguration.setUdpTrafficClass(toss);

		SipConfiguration.setNatTraversalContact(true);

		SipDnsResolver.setTimeout(10);
		TransportManager.setResolver(new SipDnsResolver());

		// When enabled, SIP timers run on the alarm-based executor with a max delay of 0 instead
		// of the engine's own scheduler.
		if (PicoUtils.getStringBoolean(R.string.use_alarm_schedule))
		{
			SipTimer.setCustomScheduledExecutorService(AlarmScheduledExecutorService.getSelf());
			SipTimer.setMaxDelayMs(0);
		}

		initTls();

		phone.setPhoneListener(mvPhoneCommands);
		phone.setTransferCallbacks(transferCallbacks);
		phone.setSTUNCallback(stunCallBack);

		// The same limit that call and incomingSession check before adding a session.
		phone.setMaxOpenSessions(PicoUtils.getMaxNrOfSipSessions());

		updateVideoCodacList();

		phone.setCallIdWithoutIP(true);

		phone.init();

		phone.setUseNewKeysForEachReinvite(PicoUtils.getStringBoolean(R.string.srtp_key_per_stream));

		//set random rtp first port
		Random random = new Random();
		// The port range is halved and the random offset doubled, so the offset is always even.
		// With bounds 10000 and 20000, range is 5000, the offset is an even number from 0 to 9998,
		// and the first port lands between 10000 and 19998. A range below 1 makes nextInt throw.
		int rtp_first_port_range = Integer.valueOf(AndroidAdapter.getContext().getString(R.string.rtp_first_port_range));
		int rtp_last_port_range = Integer.valueOf(AndroidAdapter.getContext().getString(R.string.rtp_last_port_range));
		int range = (rtp_last_port_range - rtp_first_port_range) / 2;
		int rtp_diff = random.nextInt(range) * 2;

		rtp_first_port_range += rtp_diff;
		Phone.instance().setRtpFirstPort(rtp_first_port_range);

		phone.setAlwaysCallChangedRTP(false);
		// Remote ptime is honoured only when CMS enables it.
		phone.setIgnoreRemotePTime(!CmsAttributeWrapper.getInstance().getEnableRemotePTime());

		Log.d("TAG", "ignore remote ptime = " + !CmsAttributeWrapper.getInstance().getEnableRemotePTime());

		phone.setAllowUpdate(true);

		// Only the exact string "1" turns this on.
		String addToTag = AndroidAdapter.getContext().getString(R.string.add_to_tag_to_ringing);
		phone.setAddToTagInRinging(addToTag.equals("1"));

		String desktopName = AndroidAdapter.getContext().getString(R.string.desktop_name);
		// User-Agent becomes "MV-<desktop>-<versionName>.<build>-Android-<release>". Dashes and
		// spaces in the OS release are turned into underscores, so dashes only separate fields; a
		// release "4.4 W" becomes "4.4_W".
		String appVersion = DeviceUtils.getVersionName(AndroidAdapter.getContext()) + "." + AndroidAdapter.getContext().getString(R.string.build_number);
		String deviceType = Build.VERSION.RELEASE.replace('-', '_').replace(' ', '_');
		String DevicePlatform = "Android";
		Phone.setUserAgent("MV" + "-" + desktopName + "-" + appVersion + "-" + DevicePlatform + "-" + deviceType);

		setRegistrationFailoverDelay();

		// The engine runs this when it wants the network reset; errors from reinitNetwork are
		// logged so they never reach the engine thread.
		phone.setResetNetworkConnection(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						PhApp.reinitNetwork(AndroidAdapter.getContext());
					}
					catch (Throwable e)
					{
						Log.e(TAG, "cannot reset network connection", e);
					}
				}
			});

		// "0" leaves the engine expiry alone; any other value is used as the REGISTER expiry,
		// falling back to 45 when it is not a number. While the override is active
		// getSipRegisterExpiresFromCms returns -1, so CMS values are ignored.
		String reExStr = AndroidAdapter.getContext().getResources().getString(R.string.override_register_expires);
		if (!"0".equals(reExStr))
		{
			int re = 45;
			try
			{
				re = Integer.parseInt(reExStr);
			}
			catch (NumberFormatException nfe)
			{
				Log.e(TAG, "wrong format of 'override_register_expires' flag, must be number");
			}
			RegistrationClient.setOverrideExpires(re);
		}

		phone.setIncomingMessageCallback(incomingMessageCallback);
		isInitialized = true;
	}

	/**
	 * Handles incoming SIP MESSAGE requests with a one-deep duplicate check. The SIP_MESSAGE_ID
	 * header body is compared with the last stored id, the new id is stored, and the message goes
	 * on only if the ids differ. For ids 17, 17, 42, 17 the second is dropped and the others pass.
	 * Messages without the header are ignored.
	 */
	private static IncomingMessageCallback incomingMessageCallback = new IncomingMessageCallback()
	{
		public void incomingMessage(Account account, SipMessage sipMessage)
		{
			Log.d(TAG, "incomingMessage account: " + account + " sipmessage: " + sipMessage);
			try
			{
				String SipMessageCallIDKey=Prefs2.getString(Prefs2.PF.LAST_SIP_MESSAGE_CALLID);
				SipHeader sipMessageHeader = sipMessage.getHeader(SIP_MESSAGE_ID, true);
				if(sipMessageHeader != null)
				{
					Prefs2.setString(Prefs2.PF.LAST_SIP_MESSAGE_CALLID, sipMessageHeader.getBody());
					if (SipMessageCallIDKey == null || !SipMessageCallIDKey.equals(sipMessageHeader.getBody()))
					{
						RemoteClientManager.handleSipMessage(sipMessage);
					}
				}

			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

		}
	};

	/**
	 * Only rebuilds when video is enabled; otherwise the engine's supported video list is left as
	 * it was.
	 */
	public static void updateVideoCodacList()
	{
		if (Prefs2.getBoolean(Prefs2.PF.VIDEO_ENABLED))
		{
			phone.clearSupportedVideoCodecs();
			List<SupportedCodec> videoCodecList = CodecUtils.parseSupportedCodecList(R.array.supported_video_codec_list);
			for (SupportedCodec coded : videoCodecList)
			{
				phone.addSupportedVideoCodec(coded);
			}
		}

	}

	/**
	 * Completion hook for reinviteWithVideo: the UI is told about video only if the re-INVITE that
	 * was sent actually carries active video.
	 */
	private static ReinviteDoneCallback reinviteWithVideoDoneCallback = new ReinviteDoneCallback()
	{
		@Override
		public void reinviteDone(Session session)
		{
			if (MVPhoneCommands.hasActiveVideo(session.getReinviteRequest(true)))
			{
				CallBackHandler.reinviteAction(true, true);
			}
		}
	};

	private static ReinviteDoneCallback reinviteDoneCallback = new ReinviteDoneCallback()
	{
		@Override
		public void reinviteDone(Session session)
		{
			CallBackHandler.sipStateChange(DialogState.OPEN);
		}
	};

	private static TransferCallbacks transferCallbacks = new TransferCallbacks()
	{
		// Our leg of the transferred call is hung up first, with the 486 close code and full
		// terminated cleanup, and then the UI is told; getSessionDialogId still reads the Call-ID
		// from the freed session object.
		public void transferSuccessCallback(Session session, SipRequest notifyRequest)
		{
			Log.d(TAG, "transfer success");

			MVPhoneCommands.hangupCall(getSessionDialogId(session));
			CallBackHandler.onTransfer(getSessionDialogId(session), CallBackHandler.TransferState.SUCCESS);
		}

		// Setting TRANSFER makes isInTransferCallState report true until a success or failure
		// callback.
		public void transferProgressCallback(Session session, int statusCode, boolean isFinal, SipMessage response)
		{
			Log.d(TAG, "transfer progress");
			SessionCallInfo callInfo = getSessionCallInfo(session);
			callInfo.setCallState(SessionCallInfo.CallState.TRANSFER);

			CallBackHandler.onTransfer(getSessionDialogId(session), CallBackHandler.TransferState.PROGRESS);
		}

		// Handles a REFER from the far end: the current call is held if it is not already, then a
		// new call goes to the Refer-To target. The stored name is lowercased, loses its first
		// "sip:" and is cut at the last "?", so "sip:Bob@host?Replaces=x" becomes "bob@host". Any
		// failure answers the transferor with a NOTIFY carrying 480.
		public void transferIncomingREFERCallback(Session currentSession, String referTo, String displayName, Map<String, List<SipHeader>> extraHeaders, SipRequest refer)
		{
			Log.d(TAG, "transfer incoming");
			Session newSession;
			if (currentSession.isHoldFlag() == false)
			{
				Log.d(TAG, "session is active - set on hold ");
				String dId = currentSession.getDialog().getDialogId().getCallId();
				setHold(true, dId, null);
			}

			Account account = currentSession.getAccount();
			String userName = referTo.toLowerCase().replaceFirst("sip:", "");
			int indexOfQuestionMark = userName.lastIndexOf("?");
			if (indexOfQuestionMark != -1)
			{
				userName = userName.substring(0, indexOfQuestionMark);
			}
			try
			{
				newSession = phone.makeCall(account, referTo, displayName, null, extraHeaders, Prefs2.getBoolean(Prefs2.PF.VIDEO_ENABLED), false);
				String dialogId = null;
				Dialog dialog = newSession.getDialog();
				if (dialog != null && dialog.getDialogId() != null)
				{
					dialogId = dialog.getDialogId().getCallId();
				}
				// Before a response arrives the session may have no dialog id, so the INVITE's
				// Call-ID is used; getSessionDialogId makes the same choice, so later lookups by
				// this id match.
				if (dialogId == null)
				{
					dialogId = newSession.getInitialRequest().getCallId();
				}
				SessionCallInfo callInfo = new SessionCallInfo(dialogId);
				callInfo.setUserId(referTo);
				callInfo.setDisplayName(userName);
				callInfo.setCallState(SessionCallInfo.CallState.TRANSFER);
				newSession.setProperty("SESSION_KEY", callInfo);
				newSession.setUserData(userName);

				// The two sessions are linked before the new call starts, so the engine can report
				// the new call's progress back on the referred session.
				phone.setTransfer(currentSession, newSession);
				startCalling(newSession);

			}
			catch (Throwable e)
			{
				currentSession.sendReferNotify(480, null);
			}
		}

		// The call goes back to CONNECTED and is taken off hold, undoing the hold made when the
		// transfer began.
		public void transferFailedCallback(Session session, int statusCode, boolean isFinal, SipMessage sipMessage)
		{
			Log.d(TAG, "transfer faild");
			SessionCallInfo callInfo = getSessionCallInfo(session);
			callInfo.setCallState(SessionCallInfo.CallState.CONNECTED);
			setHold(false, getSessionDialogId(session), null);
			CallBackHandler.onTransfer(getSessionDialogId(session), CallBackHandler.TransferState.FAIL);
		}
	};

	private static STUNCallback stunCallBack = new STUNCallback()
	{
		// For outgoing sessions a STUN timeout, bad response or send failure returns false, which
		// skips the call, and is reported to the UI; success and unknown codes return true
		// silently. Incoming INVITEs and re-INVITEs always report success and proceed.
		public boolean stunResponse(Session session, STUNSessionType sessionType, int resultID)
		{
			Log.d(TAG, "Stun response = " + resultID);
			boolean result = true;
			CallBackHandler.StunResult stunResult = CallBackHandler.StunResult.SUCCESS;
			if (sessionType != STUNSessionType.INCOMING_INVITE && sessionType != STUNSessionType.INCOMING_REINVITE)
			{

				switch (resultID)
				{
					case STUNCallback.SUCCESS: //success
						stunResult = CallBackHandler.StunResult.SUCCESS;
						break;

					case STUNCallback.RESPONSE_TIMEOUT: //timeout
						result = false; //skip this call
						stunResult = CallBackHandler.StunResult.RESPONSE_TIMEOUT;
						break;

					case STUNCallback.BAD_RESPONSE: //bad response
						result = false; //skip this call
						stunResult = CallBackHandler.StunResult.BAD_RESPONSE;
						break;

					case STUNCallback.CANNOT_SEND_REQUEST: //cannot send request
						result = false; //skip this call
						stunResult = CallBackHandler.StunResult.CANNOT_SEND_REQUEST;
						break;

					default:
						result = true;
						stunResult = CallBackHandler.StunResult.SUCCESS;
						break;
				}

				if (stunResult != CallBackHandler.StunResult.SUCCESS)
				{
					CallBackHandler.onStunResponse(session, stunResult);
				}
			}
			else
			{
				CallBackHandler.onStunResponse(session, stunResult);
			}

			return result;
		}
	};

	/**
	 * A failover delay is set only when CMS gave one (not -1) and the resource minimum is
	 * positive; the larger of the two wins. CMS 5 and minimum 10 give 10. Otherwise the engine
	 * default is left alone.
	 */
	private static void setRegistrationFailoverDelay()
	{
		int cmsFailoverDelay = CmsAttributeWrapper.getInstance().getRegistrationFailoverDelay();
		int minForceFailoverDelay = Integer.valueOf(AndroidAdapter.getContext().getString(R.string.min_registration_failover_delay));

		if (cmsFailoverDelay != -1 && minForceFailoverDelay > 0)
		{
			if (minForceFailoverDelay > cmsFailoverDelay)
			{
				cmsFailoverDelay = minForceFailoverDelay;
			}
			RegistrationClient.setFailoverDelay(cmsFailoverDelay);
		}
	}

	/**
	 * Key store and trusted certificates are named by raw resource ids turned into strings, so the
	 * Android context is set first. The key store is PKCS12 and the cert store BKS, and the bytes
	 * from BuildInfo.getKSP serve as password for both stores and the key.
	 */
	private static void initTls()
	{
		byte[] b = BuildInfo.getKSP();
		String pass = new String(b);

		SipConfiguration.setAndroidContext(AndroidAdapter.getContext());
		SipConfiguration.setTlsKeyStore(Integer.toString(R.raw.key), pass, pass);
		SipConfiguration.addTlsTrusted(Integer.toString(R.raw.certs), pass);

		SipConfiguration.setTlsKeyStoreFormat("PKCS12");
		SipConfiguration.setTlsCertStoreFormat("BKS");

		String tlsNeedClientAuth = AndroidAdapter.getContext().getString(R.string.use_tls_mutual_authentication);
		SipConfiguration.setTlsNeedClientAuth(Boolean.valueOf(tlsNeedClientAuth));
	}

	public static void setPredefinedRoute(String route) throws SipException
	{
		SipUserAgent.setPredefinedRoute(route);
	}

	/**
	 * Audio codecs are cleared before any check, so a missing login result, configuration or
	 * default list leaves the phone with no audio codecs. The network-specific lists are used only
	 * when both Wi-Fi and mobile lists are non-empty; with no connection the cleared list stays
	 * empty.
	 */
	public static void setCodecsForCms(boolean rtpCompression)
	{
		phone.clearSupportedAudioCodecs();
		BCombinedLoginResultWrapper clrw = LoginManager.getClrw();
		if (clrw == null)
		{
			Log.e(TAG, "setCodecsForCms(): CombinedLoginResultWrapper is null!");
			return;
		}

		BSimplifiedBasicClientConfiguration cc = clrw.getCc();
		if (cc == null)
		{
			Log.e(TAG, "setCodecsForCms(): SimplifiedBasicClientConfiguration is null!");
			return;
		}
		List<BCodec> codecs = null;
		codecs = CodecManager.getInstance().getCodecsDefault();

		if (codecs == null)
		{
			Log.e(TAG, "setCodecsForCms(): codec list from CMS is null!");
			return;
		}
		else
		{
			List<BCodec> codecsWifi;
			List<BCodec> codecs3g;

			codecsWifi = CodecManager.getInstance().getCodecsWifi();
			codecs3g = CodecManager.getInstance().getCodecs3g();

			if (codecsWifi == null || codecsWifi.size() == 0 || codecs3g == null || codecs3g.size() == 0)
			{
				Log.e(TAG, "use default codec list");
				setCodecsFromList(codecs, rtpCompression);
			}
			else
			{
				switch (ConnectionManager.getNetworkType())
				{
					case WIFI_NETWORK:
						Log.d(TAG, "wifi connection reset wifi codedc list");
						setCodecsFromList(codecsWifi, rtpCompression);
						break;
					case MOBILE_NETWORK:
						Log.d(TAG, "3g connection reset 3g codedc list");
						setCodecsFromList(codecs3g, rtpCompression);
						break;
					case NO_CONNECTION:
						Log.d(TAG, "no connection no need to set codedc list");
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Rebuilds the audio and DTMF codec lists from configured codecs, in list order. A codec is
	 * skipped if the engine cannot run it (wideband is always false here) or the build's supported
	 * list lacks it. Missing payload type, fmtp and ptime come from the build defaults. A mime
	 * containing "telephone-event" goes to the DTMF list and the rest to the audio list.
	 */
	public static void setCodecsFromList(List<BCodec> codecs, boolean rtpCompression)
	{
		phone.clearSupportedAudioCodecs();
		phone.clearSupportedDtmfCodecs();

		BCodec codec;
		boolean wideband = false;

		List<SupportedCodec> supportedCodecList = CodecUtils.parseSupportedCodecList(R.array.supported_codec_list);

		int defaultPTime = -1;
		for (int i = 0; i < codecs.size(); i++)
		{
			codec = null;
			Object obj = codecs.get(i);
			// Entries may arrive as raw maps rather than codec objects, so they are converted
			// before use.
			if (obj instanceof HashMap<?, ?>)
			{
				//convert hashMap to codec
				codec = hashMapToCodec((HashMap<String, String>) obj);
			}
			else
			{
				codec = codecs.get(i);
			}

			String mimeName = codec.getCdc();

			if (!CodecUtils.isSupportedByEngine(mimeName, wideband))
			{
				Log.w(TAG, "Codec " + mimeName + " is not supported by the client's voice engine");
				continue;
			}

			// Key used to match the build's supported list, formed as standard name and clock
			// rate, such as "PCMU/8000".
			String mime = OfferAnswerUtil.getStandardMimeName(mimeName) + "/" + OfferAnswerUtil.getClockRate(mimeName);
			SupportedCodec defaultSupportedCodec = CodecUtils.getDefaultSupportedCodec(supportedCodecList, mime);
			if (defaultSupportedCodec == null)
			{
				Log.w(TAG, "Codec " + mime + " is not supported by this client"
					+ " (not specified in its configuration list). This can only be changed by recompiling the client!");
				continue;
			}

			int pt = codec.getPt();
			// 0 and -1 both mean unset, so a configured payload type 0 is replaced by the build's
			// preferred type.
			if (pt == 0 || pt == -1)
			{
				pt = defaultSupportedCodec.getPreferredPt();
			}
			SupportedCodec supportedCodec = new SupportedCodec(mime, pt);

			String fmtp = codec.getPr();
			if (fmtp == null || fmtp.equals(""))
			{
				fmtp = defaultSupportedCodec.getFmtp();
			}
			else
			{
				// A configured fmtp may have "annexb=no" removed when the resource says so, and
				// always loses any "fmtp=" prefix; if that leaves an empty string, no fmtp is set.
				if (PicoUtils.getStringBoolean(R.string.remove_annexb_no))
				{
					fmtp = fmtp.replace("annexb=no", "");
				}

				fmtp = fmtp.replace("fmtp=", "");
			}
			if (fmtp != null && !fmtp.equals(""))
			{
				supportedCodec.setFmtp(fmtp);
			}

			int pTime = codec.getPtm();
			if (pTime == 0)
			{
				pTime = defaultSupportedCodec.getPTime();
			}
			// The first accepted codec's ptime, after default fill-in, becomes the SDP default. If
			// the first accepted codec has ptime 30 and later ones 20, the SDP uses 30; skipped
			// codecs never count.
			if (defaultPTime == -1)
			{
				defaultPTime = pTime;
			}

			supportedCodec.setPTime(pTime);

			// The CMS SRTP setting wins; only when CMS gives none is the resource default used.
			// With SRTP on, each codec gets a crypto attribute limited to AES_CM_128_HMAC_SHA1_32.
			Boolean useSRTPFromCms = CmsAttributeWrapper.getInstance().isSRTPEnabled();

			if (useSRTPFromCms == null)
			{
				useSRTPFromCms = PicoUtils.getStringBoolean(R.string.enable_srtp);
			}
			if (useSRTPFromCms)
			{
				//add crypto tag to sdp and restrict the crypto suites
				supportedCodec.setCrypto();
				supportedCodec.updateCryptoSuites(new CryptoAttr.Suite[] { CryptoAttr.Suite.AES_CM_128_HMAC_SHA1_32 });
			}

			if (mime.contains("telephone-event"))
			{
				Log.d(TAG, "Adding supported DTMF codec: " + supportedCodec.toString());
				phone.addSupportedDtmfCodec(supportedCodec);
			}
			else
			{
				Log.d(TAG, "Adding supported Audio codec: " + supportedCodec.toString());
				phone.addSupportedAudioCodec(supportedCodec);
			}
			Log.d(TAG, "Added supported Codec: " + supportedCodec.toString());
		}

		if (CmsAttributeWrapper.getInstance().getEnablePTimeForSDP() && defaultPTime != -1)
		{
			Log.d(TAG, "SDP default ptime is set to: " + defaultPTime);
			phone.setSupportedAudioPTime(defaultPTime);
		}
	}

	/**
	 * Reads the keys "cdc", "pr", "pt" and "ptm". A missing pt or ptm becomes 0, which
	 * setCodecsFromList then replaces with build defaults; a non-numeric value throws
	 * NumberFormatException out of setCodecsFromList.
	 */
	private static Codec hashMapToCodec(Map<String, String> map)
	{
		Codec codec = new Codec();
		codec.setCdc(map.get("cdc"));
		codec.setPr(map.get("pr"));

		String str = null;
		try
		{
			str = map.get("pt");
		}
		catch (Exception exc)
		{

		}
		if (str == null)
		{
			codec.setPt(0);
		}
		else
		{
			codec.setPt(Integer.valueOf(str));
		}

		str = null;
		try
		{
			str = map.get("ptm");
		}
		catch (Exception exc)
		{

		}
		if (str == null)
		{
			codec.setPtm(0);
		}
		else
		{
			codec.setPtm(Integer.valueOf(str));
		}

		return codec;
	}

	public static void updateAccount(String userName, String userId, String password, String displayName, String proxyDomain, Transport transport, String proxyIP,
		int proxyPort) throws SipException
	{
		boolean useOutBoundProxy = PicoUtils.getStringBoolean(R.string.use_out_bound_proxy);
		// The account is rebuilt first, because updateStunServer and updateRegisterExpires both
		// work on the account returned by getAccount.
		Phone.updateAccount(userName, userId, password, displayName, proxyDomain, false, transport, proxyIP, proxyPort, useOutBoundProxy);
		updateStunServer();

		updateRegisterExpires();
	}

	/**
	 * Needs a CMS STUN host that resolves; getByName is a blocking DNS lookup on the caller's
	 * thread, and an unknown host is logged and leaves the account untouched. Turning off the STUN
	 * preference clears both SIP and RTP STUN use but still records the server on the account.
	 */
	public static void updateStunServer()
	{
		String stunServer = CmsAttributeWrapper.getInstance().getStunHost();
		if (stunServer != null && !stunServer.equals(""))
		{

			int stunPort = CmsAttributeWrapper.getInstance().getStunPort();
			int stunTiemout = CmsAttributeWrapper.getInstance().getStunTimeout();

			InetAddress stunServerIp = null;

			try
			{
				stunServerIp = InetAddress.getByName(stunServer);
			}
			catch (UnknownHostException exc)
			{
				Log.e(TAG, "Unknow host: " + stunServer + " ", exc);
			}

			if (stunServerIp != null)
			{
				boolean useSip = CmsAttributeWrapper.getInstance().isStunSipEnabled();
				boolean useRtp = CmsAttributeWrapper.getInstance().isStunRtpEnabled();

				if (Prefs2.getBoolean(Prefs2.PF.STUN_ENABLED) == false)
				{
					useSip = false;
					useRtp = false;

				}
				Log.e(TAG, "useSip: " + useSip);
				Log.e(TAG, "useRtp: " + useRtp);

				Account account = getAccount();
				if (account != null)
				{
					account.setStunServer(new InetSocketAddress(stunServerIp, stunPort), stunTiemout, useSip, useRtp);
					Phone.updateAccount(account);
				}
			}
		}
	}

	public static boolean sendMessage(String to, byte[] body, String contentType)
	{
		// Sends without extra headers, so no SIP_MESSAGE_ID is added and a receiver running
		// incomingMessageCallback ignores the message.
		return sendMessage(to, body, contentType, null);
	}

	/**
	 * Returns false with no account or on any failure. When a header list is given, a
	 * SIP_MESSAGE_ID header with a random value from 0 to 9998 is appended to the caller's own
	 * list; receivers use it to drop repeated deliveries.
	 */
	public static boolean sendMessage(String to, byte[] body, String contentType,List<SipHeader> extraHeaders)
	{
		Log.d(TAG, "send message " + to);

		if (!isAccountSet())
		{
			return false;
		}

		try
		{

			if(extraHeaders!=null)
			{
				Random rn = new Random();
				int SipMessageID = rn.nextInt(9999);
				extraHeaders.add(new SipHeader(SIP_MESSAGE_ID, String.valueOf(SipMessageID)));
			}
			phone.sendMessage(getAccount(), to, body, contentType, null, extraHeaders, null);
		}
		catch (Throwable e)
		{
			Log.e(TAG, "send message error", e);
			return false;
		}

		return true;
	}

	public static void updateRegisterExpires()
	{
		// Applied only when CMS gives a non-zero expiry and no resource override is active.
		int registerExpires = getSipRegisterExpiresFromCms();
		if (registerExpires != -1)
		{
			getAccount().setRegisterExpires(registerExpires);
		}
	}

	/**
	 * Returns -1 when the login result or SIP configuration is missing (any exception), when the
	 * resource override is active, or when CMS gives 0; otherwise the CMS expiry cast to int.
	 */
	private static int getSipRegisterExpiresFromCms()
	{
		int registerExpires = -1;

		BSipConfiguration sc;
		try
		{
			sc = LoginManager.getClrw().getAcc().getSc();
		}
		catch (Exception e)
		{
			Log.d(TAG, "can't update RegisterExpires from cms");
			return registerExpires;
		}

		String reExStr = AndroidAdapter.getContext().getResources().getString(R.string.override_register_expires);
		if ("0".equals(reExStr))
		{
			if (sc.getRe() != 0)
			{
				registerExpires = (int) sc.getRe();
			}
		}
		return registerExpires;
	}

	public static boolean call(String uri, String origDialedNumberURI)
	{
		// Audio-only call.
		return call(uri, origDialedNumberURI, false);
	}

	public static boolean call(String uri, String origDialedNumberURI, boolean videoEnabled)
	{

		// Places an outgoing call and returns whether it was started. It fails without sending
		// anything when the session limit is reached or no account is set.
		if (isReachedMaxSessions())
		{
			return false;
		}

		Log.d(TAG, "call " + uri + " originalNumber " + origDialedNumberURI);

		if (!isAccountSet())
		{
			return false;
		}

		// Before the first call the device ring, vibrate and ringer settings are saved so
		// terminated can restore them when the last call ends.
		if (getSessions().size() < 1)
		{
			saveAudioSettings();
			saveNativeSettings();
		}

		try
		{
			// Every active unheld call is put on hold before dialing, so only the new call carries
			// live audio.
			setAllSessionsOnHold();

			// stop out going ring and music
			RingManager.stopMusic();

			Map<String, List<SipHeader>> extraHeaders = null;

			// The CLIP header goes only on the initial INVITE; the REINVITE key gets an empty
			// list.
			if (CmsAttributeWrapper.getInstance().isClipHeaderEnabled())
			{
				extraHeaders = new HashMap<String, List<SipHeader>>();
				List<SipHeader> sipHeaders = new ArrayList<SipHeader>();
				sipHeaders.add(new SipHeader("X-AC-CLIP ", "enabled"));
				extraHeaders.put("INVITE", sipHeaders);
				extraHeaders.put("REINVITE", new ArrayList<SipHeader>());
			}

			// makeCall only prepares the session; the call info is attached before startCalling,
			// so callbacks fired by the start can already find it.
			Session session = phone.makeCall(getAccount(), uri, null, extraHeaders, null, videoEnabled, false);
			String dialogId = null;
			Dialog d = session.getDialog();
			if (d != null && d.getDialogId() != null)
			{
				dialogId = d.getDialogId().getCallId();
			}
			if (dialogId == null)
			{
				dialogId = session.getInitialRequest().getCallId();
			}
			SessionCallInfo callInfo = new SessionCallInfo(dialogId);
			callInfo.setUserId(origDialedNumberURI);
			callInfo.setOriginalPhoneNumber(null);
			callInfo.setCallState(SessionCallInfo.CallState.OUTGOING_RING);
			callInfo.setDisplayName(uri);
			callInfo.setiMakeTheCall(true);
			session.setProperty("SESSION_KEY", callInfo);
			session.setProperty(ORIGINAL_NUMBER, origDialedNumberURI);
			// INVITE timeout comes from the CMS SIP ALG setting; the other two timeouts are passed
			// as 0.
			session.setCallTimeouts(CmsAttributeWrapper.getInstance().getSipAlgInviteTimeout(), 0, 0);
			startCalling(session);
			session.setProperty(ORIGINAL_NUMBER, origDialedNumberURI);

			terminatedCallFlag = false;
		}
		catch (SipException sipExc)
		{
			// A SipException whose message contains "stun", in any case, still counts as a placed
			// call and is left to the STUN callback.
			if (sipExc != null && sipExc.getMessage() != null && sipExc.getMessage().toLowerCase().contains("stun"))
			{
				return true;
			}
			Log.e(TAG, "error during call", sipExc);
			return false;
		}
		catch (Throwable e)
		{
			Log.e(TAG, "error during call", e);
			return false;
		}

		return true;
	}

	public static boolean callWithReplace(String replaceCallFrom, String replaceCallTo, String replaceCallID, String uriToCall, String phones)
	{
		return callWithReplace(replaceCallFrom, replaceCallTo, replaceCallID, uriToCall, phones,false);
	}

	private static String currentSessionUserNamePushCall;
	/**
	 * Places a call that takes over another dialog. The INVITE carries a Replaces header built
	 * from the given call id and to/from values, plus the device registration id as
	 * X-Application-Token. Only the first active call is held here, and no session limit is
	 * checked. The phones text is kept in currentSessionUserNamePushCall, which
	 * getNameFromSipAddress uses while push call state is on.
	 */
	public static boolean callWithReplace(String replaceCallFrom, String replaceCallTo, String replaceCallID, String uriToCall, String phones,boolean videoEnabled)
	{
		Log.d(TAG, "call with replace replaceCallFrom: " + replaceCallFrom + " replaceCallTo: " + replaceCallTo + " replaceCallID: " + replaceCallID + " phoneNumber: "
			+ uriToCall + " toDisplayName: " + phones);

		if (!isAccountSet())
		{
			Log.d(TAG, "account is not set");
			return false;
		}

		if (getSessions().size() < 1)
		{
			saveAudioSettings();
			saveNativeSettings();
		}

		try
		{
			Session activeSession = getActiveSession();
			if (activeSession != null)
			{
				//put the active session on hold
				hold(activeSession, true, null);
			}

			String registerId = Prefs.getDeviceRegistrationID();
			Log.d(TAG, "registerId: " + registerId);

			currentSessionUserNamePushCall = phones;
			Map<String, List<SipHeader>> extraHeaders = new HashMap<String, List<SipHeader>>();
			List<SipHeader> sipHeaders = new ArrayList<SipHeader>();
			sipHeaders.add(new Replaces(replaceCallID, replaceCallTo, replaceCallFrom, false));
			sipHeaders.add(new SipHeader("X-Application-Token", registerId));
			extraHeaders.put("INVITE", sipHeaders);
			extraHeaders.put("REINVITE", new ArrayList<SipHeader>());
			

			if (LoginClassification.getLoginBrandingType() == LoginClassification.LoginBrandingType.GVT_CLIENT)
			{
				// For this branding type the target is rebuilt from the stored login number: "+55"
				// is prefixed and every "+5541" is then removed. A stored "4133334444" becomes
				// "+554133334444" and then "33334444".
				uriToCall = "+55" + Prefs2.getString(Prefs2.PF.GVT_LOGIN_PHONE_NUMBER);
				uriToCall = uriToCall.replace("+5541", "");
			}
			
			// Set before makeCall so the 100rel choice applies to this INVITE.
			phone.setSupported100Rel(PicoUtils.getStringBoolean(R.string.supported100rel));

			Session session = phone.makeCall(getAccount(), uriToCall, null, extraHeaders, null, videoEnabled, false);
			session.setProperty(ORIGINAL_NUMBER, currentSessionUserNamePushCall);

			String dialogId = null;
			Dialog d = session.getDialog();
			if (d != null && d.getDialogId() != null)
			{
				dialogId = d.getDialogId().getCallId();
			}
			if (dialogId == null)
			{
				dialogId = session.getInitialRequest().getCallId();
			}
			SessionCallInfo callInfo = new SessionCallInfo(dialogId);
			callInfo.setUserId(phones);
			callInfo.setOriginalPhoneNumber(null);
			callInfo.setCallState(SessionCallInfo.CallState.OUTGOING_RING);
			callInfo.setDisplayName(phones);
			callInfo.setiMakeTheCall(true);
			session.setProperty("SESSION_KEY", callInfo);

			session.setCallTimeouts(CmsAttributeWrapper.getInstance().getSipAlgInviteTimeout(), 0, 0);
			startCalling(session);

			terminatedCallFlag = false;
		}
		catch (Throwable e)
		{
			Log.e(TAG, "error during call", e);
			return false;
		}

		return true;
	}

	public static boolean accept(Session session)
	{

		// Looks the session up again by its Call-ID.
		return accept(getSessionDialogId(session));
	}

	public static boolean accept(String dialogId)
	{
		// Answers a ringing call and returns whether it was answered. It returns false when the
		// Call-ID matches no session or when accepting throws; in the latter case other calls have
		// already been put on hold.
		boolean result = false;

		Log.d(TAG, "accept " + dialogId);
		/*
		 * Answer incoming call while on incoming call from another user: 1. Accept new call 2. Put all other calls on hold 3. Stop any out-of-call audio heard. The note above applies if: 1. the incoming call
		 * is one of the active calls (it may be one of the on-hold calls) 2. another call is currently in progress
		 */

		Session inSession = getSession(dialogId);
		if (inSession == null)
		{
			Log.d(TAG, "session is null");
			return result;
		}

		// Other active calls are held and this one unheld; that only happens when more than one
		// session exists.
		setAllSessionsOnHoldExcept(inSession);

		/*Still on process current call. Stop ringing and stop beeping */
		RingManager.stopIncomingCallRinging(false);
		AcAudioManager.getInstance().stopIncomingCallBeeping();
		RingManager.stopOutgoingCallRinging(getUserId(dialogId));
		RingManager.stopRingingMP();

		try
		{
			// Video is accepted only when the user turned it on in the video activity state.
			inSession.accept(VideoBaseActivity.videoStateByUser == VideoBaseActivity.VideoStateByUser.OPTION_ENABLED_USER_ENABLED);

			SessionCallInfo callInfo = getSessionCallInfo(inSession);
			callInfo.setCallState(SessionCallInfo.CallState.CONNECTED);
			inSession.setProperty(SESSION_PROPERTY_CALL_START_TIME, System.currentTimeMillis());

			DurationTimer.addSession(inSession);

			// The accepted call is made current and unmuted, so a mute left from an earlier call
			// does not carry over.
			setCurrentSession(inSession);

			setMute(inSession, false);

			CallBackHandler.establishedCall(dialogId);

			result = true;
		}
		catch (Throwable e)
		{
			Log.e(TAG, "accept", e);
			result = false;
		}

		return result;
	}

	public static void ringing()
	{
		Log.d(TAG, "ringing");
		// Sends ringing for the first active unheld session; with none, a warning is logged.
		Session session = getActiveSession();
		ringing(session);
	}

	private static void ringing(Session session)
	{
		if (session == null)
		{
			Log.w(TAG, "no incoming call for ringing");
		}
		else
		{
			try
			{
				session.ringing();
			}
			catch (Throwable e)
			{
				Log.e(TAG, "ringing", e);
			}
		}
	}

	public static void reject(String uid)
	{
		// Rejects with 486 Busy Here.
		reject(uid, BUSY_SIGNAL);
	}

	public static void reject(String uid, int code)
	{
		Session session = getSession(uid);

		Log.d(TAG, " reject session:" + session);

		// Leaving push call state happens even when the session is not found. If the push call was
		// not in the foreground the app is restarted; otherwise push mode is turned off and login
		// settings are reloaded.
		if (Prefs.getPushModeCallState())
		{
			Prefs.setPushModeCallState(false);
			if (!Prefs2.getBoolean(Prefs2.PF.PUSH_CALL_IN_FOREGROUND))
			{
				Prefs.setAppOpen(false);
				PicoUtils.restartApplication(true);
			}
			else
			{
				Prefs.setPushMode(false);
				Prefs2.setBoolean(Prefs2.PF.PUSH_CALL_IN_FOREGROUND, false);
				LoginManager.initClrwSettings();
			}

		}

		/*stop ringing and beeping*/
		RingManager.stopIncomingCallRinging(isActiveCall());
		RingManager.stopRingingMP();
		AcAudioManager.getInstance().stopIncomingCallBeeping();

		if (session != null)
		{
			reject(session, code);
		}
	}

	private static void reject(Session session, int code)
	{
		try
		{
			// The session's user data is the uid RingManager uses to key the outgoing ring tone.
			String uid = (String) session.getUserData();

			/*stop outgoing call ring*/
			RingManager.stopOutgoingCallRinging(uid);

			session.reject(code);
		}
		catch (Throwable e)
		{
			Log.e(TAG, "reject", e);
		}
	}

	public static boolean hasActiveVideo(SipMessage message)
	{
		boolean ret = false;
		try
		{
			// Checks the body's SDP against the phone's supported video codecs; an SDP parse error
			// counts as no video.
			ret = SDPUtil.hasActiveVideo(message.getBodyAsBytes(), phone.supportedVideoCodecs);
		}
		catch (SDPException e)
		{
			Log.e(TAG, "Oops; ", e);
		}
		return ret;
	}

	/**
	 * Turns on video codecs and sends a re-INVITE through the engine's hold(false, ...) call so
	 * the new offer includes video; the done callback tells the UI once it completes. Returns
	 * false only if that call throws SipException.
	 */
	public static boolean reinviteWithVideo(Session session)
	{
		boolean result = true;
		try
		{
			session.setUseVideoCodecs(true);
			session.hold(false, false, reinviteWithVideoDoneCallback);
		}
		catch (SipException e)
		{
			result = false;
		}
		return result;
	}

	public static void login()
	{
		// Registers the account when every policy gate passes and returns silently at the first
		// gate that fails. XMPP is started before any gate. When the network is not allowed and
		// home-and-go is on, a failure popup is shown and login stops; with home-and-go off the
		// flow goes on to the connection policy check. Push call state or no account also skips
		// registration.
		Log.d(TAG, "login");

		BasePicoStart.startXMPP();

		if (Prefs.getEnableApllicationOnModeChange())
		{
			if (!ConnectionManager.isLocalConnectionPolicyEnabled() || ConnectionManager.checkLocalConnectionPolicy(Prefs.getLocalConnectionPolicy()))
			{
				ConnectivityManager connectivityManager = (ConnectivityManager) AndroidAdapter.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

				if (!ConnectionManager.isNetworkAllowed(connectivityManager))
				{
					if (Prefs2.getBoolean(Prefs2.PF.HOME_AND_GO_ENABLED))
					{
						Log.d(TAG, "This newtork is not allowed");
						Intent intent = new Intent(AndroidAdapter.getContext(), PopUpActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra("popup_option", PopUpActivity.PopupType.MAC_ADDRESS_FAILED);
						AndroidAdapter.getContext().startActivity(intent);
						return;
					}
				}
				else
				{
					if (Prefs2.getBoolean(Prefs2.PF.HOME_AND_GO_ENABLED))
					{
						Log.d(TAG, "This newtork is allowed");
						Intent intent = new Intent(AndroidAdapter.getContext(), PopUpActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra("popup_option", PopUpActivity.PopupType.MAC_ADDRESS_OK);
						AndroidAdapter.getContext().startActivity(intent);
					}
				}
				if (ConnectivityService.checkConnectionPolicy(connectivityManager))
				{
					if (ConnectionManager.checkVoipPolicy())
					{
						if (!Prefs.getPushModeCallState())
						{
							if (isAccountSet())
							{

								C2dmUtils.addPushScenarioHeaders();

								phone.login(getAccount(), true);

								// These engine options are set only after a successful login call.
								// The session timer is turned off when the resource is "0". UDP
								// keep-alive is given in seconds and converted to milliseconds:
								// "25" gives 25000, a non-numeric value falls back to 30 seconds,
								// and "0" leaves the engine default.
								phone.setSupported100Rel(PicoUtils.getStringBoolean(R.string.supported100rel));
								String supportedtimer = AndroidAdapter.getContext().getResources().getString(R.string.supportedtimer);

								if ("0".equals(supportedtimer))
								{
									phone.setModeSessionTimer(false, false, 0, false, 0, false, false);
								}

								String udpKeepAlive = AndroidAdapter.getContext().getResources().getString(R.string.udp_keep_alive);
								if (!"0".equals(udpKeepAlive))
								{
									int interval = 30; //secs
									try
									{
										interval = Integer.parseInt(udpKeepAlive);
									}
									catch (NumberFormatException nfe)
									{
										Log.e(TAG, "wrong format of 'udp_keep_alive' flag, must be number");
									}
									Log.d(TAG, "udp Keep Alive: " + interval);
									RegistrationClient.setUdpKeepAlive(interval * 1000);
								}

								setNOFailoverREloginCode();
								Log.d(TAG, "login finished");
							}
						}
					}
				}
			}
		}
	}

	public static void setNOFailoverREloginCode()
	{
		// Every entry of the resource array must parse as an integer, or NumberFormatException
		// escapes.
		String[] flagValues = AndroidAdapter.getContext().getResources().getStringArray(R.array.no_failover_relogin_codes);
		int[] noFailoverReloginCodes = new int[flagValues.length];
		for (int i = 0; i < flagValues.length; i++)
		{
			noFailoverReloginCodes[i] = Integer.parseInt(flagValues[i]);
		}
		RegistrationClient.setNoFailoverReloginCodes(noFailoverReloginCodes);
	}

	public static void logout()
	{
		Log.d(TAG, "logout");

		// XMPP stops even when no account is set; unregistering goes through login(account,
		// false).
		BasePicoStart.stopXMPP();
		if (isAccountSet())
		{
			phone.login(getAccount(), false);
		}

	}

	public static void setLogoutCallback(int timeout, Runnable runWhenDone)
	{
		Log.d(TAG, "setLogoutCallback");
		// With no account, runWhenDone runs at once on the caller's thread; otherwise the timeout
		// and callback go to the engine's logout.
		if (!isAccountSet())
		{
			runWhenDone.run();
		}
		else
		{
			phone.logout(getAccount(), timeout, runWhenDone);
		}
	}

	public static String resolve(String host) throws SipException
	{
		// Resolves host through the SIP transport manager on the caller's thread, logs the time
		// taken in milliseconds and returns the transport info's string form; failures throw
		// SipException.
		Log.d(TAG, "dns resolve:" + host);
		long time = System.currentTimeMillis();
		TransportInfo ti = TransportManager.getTI(false, new SipURL(host));
		long deltaTime = System.currentTimeMillis() - time;
		Log.d(TAG, "time=" + deltaTime + " ti=" + ti.toString());
		return ti.toString();
	}

	public static boolean isIncomingCall()
	{
		// True when some session is a server-opened dialog in EARLY or OPENING whose call info is
		// INCOMING_RING. The scan stops at the first session lacking call info, call state or a
		// dialog.
		boolean isIncoming = false;
		List<Session> sessions = phone.getSessions();

		SessionCallInfo callInfo;
		for (Session session : sessions)
		{
			callInfo = getSessionCallInfo(session);
			if (callInfo == null)
			{
				break;
			}
			if (callInfo.getCallState() == null)
			{
				break;
			}

			Dialog dialog = session.getDialog();
			if (dialog == null)
			{
				break;
			}

			DialogState state = dialog.getState();
			if ((state == DialogState.EARLY || state == DialogState.OPENING) && dialog.isOpenAsServer())
			{
				if (callInfo.getCallState() == SessionCallInfo.CallState.INCOMING_RING)
				{
					isIncoming = true;
					break;
				}
			}
		}
		return isIncoming;
	}

	public static boolean isCalling()
	{
		// True when some session is a client-opened dialog still in EARLY or OPENING, meaning an
		// outgoing call not yet answered; incomingSession uses this to refuse calls while dialing.
		boolean isCalling = false;
		List<Session> sessions = phone.getSessions();

		for (Session session : sessions)
		{
			Dialog dialog = session.getDialog();
			if (dialog == null)
			{
				break;
			}
			DialogState state = dialog.getState();
			if ((state == DialogState.EARLY || state == DialogState.OPENING) && dialog.isOpenAsClient())
			{
				isCalling = true;
				break;
			}
		}
		return isCalling;
	}

	public static boolean isHold()
	{

		Session session = getActiveSession();
		if (session == null)
		{
			return false;
		}
		else
		{
			return session.isHoldFlag();
		}
	}

	public static boolean isLoudspeaker()
	{
		// Asks the remote audio engine service; when it is unavailable or the call fails the
		// answer is false.
		boolean isLoudspeaker = false;

		try
		{
			IAudioEngineService audioEngineService = AudioEngineConnection.getService();
			if (audioEngineService != null)
			{
				isLoudspeaker = audioEngineService.isLoudspeaker();
			}
			else
			{
				Log.w(TAG, "The Audio Engine Service is unavailable (crashed?)");
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "Could not check speaker status", e);
		}

		return isLoudspeaker;
	}

	/**
	 * -1 means not saved, and restoreNativeSettings skips a -1 value.
	 */
	private static int lastRingMode = -1;
	private static int lastvibrateMode = -1;

	/**
	 * Captured when the first call starts and restored by terminated when the last session ends.
	 */
	private static void saveNativeSettings()
	{
		try
		{
			AudioManager audioManager = (AudioManager) AndroidAdapter.getContext().getSystemService(Context.AUDIO_SERVICE);
			lastRingMode = audioManager.getRingerMode();
			lastvibrateMode = audioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private static void restoreNativeSettings()
	{
		try
		{
			AudioManager audioManager = (AudioManager) AndroidAdapter.getContext().getSystemService(Context.AUDIO_SERVICE);
			if (lastRingMode != -1)
			{
				audioManager.setRingerMode(lastRingMode);
			}
			if (lastvibrateMode != -1)
			{
				audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, lastvibrateMode);
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Kept in Prefs, so the saved ring and vibrate states outlast the process.
	 */
	public static void saveAudioSettings()
	{
		Prefs.setDeviceRingState(RingManager.getDeviceRingState(AndroidAdapter.getContext()));
		Prefs.setDeviceVibrateState(RingManager.getDeviceVibrateState(AndroidAdapter.getContext()));
	}

	// PhoneListener implementation ---

	public void callProgress(Session session, int statusCode, SipResponse response)
	{
		// Any progress first stops held music. A 200 marks the call connected: video state from
		// the answer SDP, start time, duration timer, ConnectedActivity launch, current session,
		// unmute and UI notice. 180 to 189 set the ring speaker, 180 with no SDP and no media
		// starts local ringback, and 183 stops it for early media. Other codes are only logged.
		Log.d(TAG, "CALLBACK: call progress " + session + " statusCode=" + statusCode);

		RingManager.stopMusic();

		if ((statusCode == 200))
		{
			if (hasActiveVideo(response))
			{
				VideoBaseActivity.videoStateByUser = VideoBaseActivity.VideoStateByUser.OPTION_ENABLED_USER_ENABLED;
			}
			else
			{
				VideoBaseActivity.videoStateByUser = VideoBaseActivity.VideoStateByUser.OPTION_DISABLED;
			}
			SessionCallInfo callInfo = getSessionCallInfo(session);
			callInfo.setCallState(SessionCallInfo.CallState.CONNECTED);

			session.setProperty(SESSION_PROPERTY_CALL_START_TIME, System.currentTimeMillis());

			DurationTimer.addSession(session);

			NotificationUtils.getInstance().setRegisterState(isRegistered);
			String uid = (String) session.getUserData();
			RingManager.stopOutgoingCallRinging(uid);

			Log.d(TAG, "OUTGOING SESSION IS OPEN");

			// Arms the one-shot flag so terminated writes this call to the call log once.
			PhApp.addCurrentCallToDB = true;
			PicoUtils.homePressed = false;
			Intent ringCalling = new Intent(AndroidAdapter.getContext(), ConnectedActivity.class);
			ringCalling.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			terminatedCallFlag = false;
			AndroidAdapter.getContext().startActivity(ringCalling);
			// Connect time read by terminated to decide whether the network still counts as SIP
			// ALG affected.
			sipAlgCallStartTime = System.currentTimeMillis();
			String dialogId = getSessionDialogId(session);
			setCurrentSession(session);

			setMute(session, false);
			CallBackHandler.establishedCall(dialogId);
		}
		else if(statusCode >= 180 && statusCode < 190)
		{

			if (RingManager.isRinging())
			{
				RingManager.setSpeaker(AcAudioManager.getInstance().getOutOfCallSpeakerState());
			}
			String uid = (String) session.getUserData();
			if (statusCode == 180)
			{
				boolean res = false;
				try
				{
					res = MiniphoneUtils.hasSDPBody(response);
				}
				catch (SipException e)
				{
				}

				if (!res)
				{
					Log.d(TAG, "180 without sdp body");

					MediaRTPSessions tmpRtpSessions = (MediaRTPSessions) session.getMedia();
					if (tmpRtpSessions == null)
					{
						Log.d(TAG, "180 without sdp body and without previous media");
						RingManager.startOutgoingCallRinging(uid, AcAudioManager.getInstance().getOutOfCallSpeakerState());
					}
				}
			}
			if (statusCode == 183)
			{
				RingManager.stopOutgoingCallRinging(uid);
				CallBackHandler.earlyMedia();

			}
		}
		else
		{
			Log.d(TAG, "callProgress statuscode = " + statusCode);
		}
		Log.d(TAG, "callProgress end");
	}

	/**
	 * True after a call ends, false whenever a call is placed, connected or rings in; only the
	 * flag is kept here.
	 */
	public static boolean terminatedCallFlag = false;

	public void changedRTP(Session session, int sdpNegotiation, boolean isInitialInvite)
	{
		// Runs when negotiated media changes. Audio and DTMF lists are compared with the previous
		// ones; a change closes the RTP sessions and either marks a hold (no audio) or reuses or
		// creates the media holder. A changed non-empty video list swaps in a fresh video RTP
		// session. If anything changed the sessions are started, and the hold monitor is always
		// notified.
		Log.d(TAG, "CALLBACK: changedRTP " + session);
		List<UsingCodec> audioNow = session.getUsingAudioCodecs(true);
		List<UsingCodec> audioPrev = session.getUsingAudioCodecs(false);
		List<UsingCodec> dtmfNow = session.getUsingDtmfCodecs(true);
		List<UsingCodec> dtmfPrev = session.getUsingDtmfCodecs(false);
		List<UsingCodec> videoNow = session.getUsingVideoCodecs(true);
		List<UsingCodec> videoPrev = session.getUsingVideoCodecs(false);

		if (videoNow == null)
		{
			Log.d(TAG, "No video codecs");
		}
		else
		{
			Log.d(TAG, videoNow.size() + " video codecs found");
		}

		MediaRTPSessions rtpSessions;
		if (!audioNow.equals(audioPrev) || !dtmfNow.equals(dtmfPrev))
		{
			Log.d(TAG, "rtp parameters changed");
			rtpSessions = (MediaRTPSessions) session.getMedia();
			if (rtpSessions != null)
			{
				rtpSessions.closeAllSessions();
			}
			String dialogId = getSessionDialogId(session);
			// An empty audio list means the far end or this side has held the call; the hold flag
			// is set and the method returns before any media or video is started.
			if (audioNow.size() == 0)
			{
				int numberOfSessions = getSessions().size();

				Log.d(TAG, "audio is closed (on hold)");
				if (session.isHoldFlag() == false)
				{
					session.setHoldFlag(true);
				}

				synchronized (holdUnholdFlag)
				{
					holdUnholdFlag.notify();
				}
				return;
			}
			else
			{
				try
				{
					if (session.isHoldFlag())
					{
						session.setHoldFlag(false);
					}
				}
				catch (Throwable e)
				{
					Log.e(TAG, "hold->hormal error", e);
				}
			}
			// A session without media gets a new holder with one audio RTP session; an existing
			// holder is reinitialised in place after closeAllSessions above.
			if (rtpSessions == null)
			{
				rtpSessions = new MediaRTPSessions();
				rtpSessions.addRTPSession(new AudioRTPSession());
			}
			else
			{
				Log.d(TAG, "reinit rtp sessions");
				rtpSessions.reinitSessions();
			}
			session.setMedia(rtpSessions);
		}
		else
		{
			Log.d(TAG, "audio and dtmf are not changed");
		}

		if (videoNow != null && !videoNow.equals(videoPrev))
		{
			if (videoNow != null && videoNow.size() > 0)
			{
				Log.d(TAG, "Adding video rtp session");
				// The holder set by the audio branch or an earlier negotiation is reused.
				rtpSessions = (MediaRTPSessions) session.getMedia();
				// remove any previous video session, otherwise the list would hold two video sessions
				for (RTPSession rtpSession : rtpSessions.getRTPSessionsList())
				{
					if (rtpSession instanceof VideoRTPSession)
					{
						//we have prev video RTP session -> remove it
						Log.d(TAG, "remove prev video session");
						rtpSessions.removeRTPSession(rtpSession);
					}
				}
				rtpSessions.addRTPSession(new VideoRTPSession());
				session.setMedia(rtpSessions);
			}
			else
			{
				Log.d(TAG, "Not adding video rtp session");
			}
		}

		// Sessions restart only if some list changed, so a re-INVITE with identical codecs leaves
		// running media alone.
		if (!audioNow.equals(audioPrev) || !dtmfNow.equals(dtmfPrev) || (videoNow != null && !videoNow.equals(videoPrev)))
		{
			Log.d(TAG, "at lest on of the session changed init the new session");
			initRtpSessions(session, isInitialInvite);
		}

		synchronized (holdUnholdFlag)
		{
			holdUnholdFlag.notify();
		}

	}

	private void initRtpSessions(Session session, boolean isInitialInvite)
	{
		// Starts each RTP session with the first negotiated codec of its kind. changedRTP returns
		// before this when audio has just become empty.
		List<UsingCodec> audioNow = session.getUsingAudioCodecs(true);
		List<UsingCodec> dtmfNow = session.getUsingDtmfCodecs(true);
		List<UsingCodec> videoNow = session.getUsingVideoCodecs(true);
		MediaRTPSessions rtpSessions = (MediaRTPSessions) session.getMedia();

		UsingCodec outCodec;
		UsingCodec dtmfOutCodec;

		for (RTPSession rtpSession : rtpSessions.getRTPSessionsList())
		{
			dtmfOutCodec = null;
			if (rtpSession.rtpSessionType == RTPSession.RTPSessionType.AUDIO)
			{
				AudioRTPSession audioRtpSession = (AudioRTPSession) rtpSession;
				// Audio takes the first DTMF codec too when one was negotiated; setAudioInCall
				// runs only for the initial INVITE, not for re-INVITEs.
				outCodec = audioNow.get(0);
				if (dtmfNow.size() != 0)
				{
					dtmfOutCodec = dtmfNow.get(0);
				}
				if (isInitialInvite)
				{
					audioRtpSession.setAudioInCall();
				}
			}
			else
			{
				if (rtpSession.rtpSessionType != RTPSession.RTPSessionType.VIDEO || videoNow.size() <= 0)
					//only a video session with a negotiated video codec is started
				{
					continue;
				}
				Log.d(TAG, "video codec detected");
				outCodec = videoNow.get(0);
			}

			try
			{
				//stop outgoing call ring and play
				AcAudioManager.AudioRoute oldRoute = AcAudioManager.getInstance().getCurrentAudioRoute();
				Log.d(TAG, "old route = " + oldRoute);

				String uid = (String) session.getUserData();
				RingManager.stopOutgoingCallRinging(uid);

				// start session
				rtpSession.start(outCodec, dtmfOutCodec, RTPSession.DuplexMode.BOTH, false);

				SessionCallInfo callInfo = getSessionCallInfo(session);
				// In a conference, starting one session re-adds every session's audio RTP to the
				// conference, so a call rebuilt after hold rejoins the mix.
				if (callInfo.isInConference())
				{
					List<String> sessions = getSessions();
					for (String sessionId : sessions)
					{
						Session s = getSession(sessionId);
						MediaRTPSessions tmpRtpSessions = (MediaRTPSessions) s.getMedia();
						if (tmpRtpSessions != null)
						{
							List<RTPSession> rtpSessionList = tmpRtpSessions.getRTPSessionsList();
							for (RTPSession tmpRtp : rtpSessionList)
							{
								if (tmpRtp.rtpSessionType == RTPSession.RTPSessionType.AUDIO)
								{
									((AudioRTPSession) tmpRtp).addToConference();
								}
							}
						}
					}
				}
				Log.d(TAG, "CallInfo mute = " + callInfo.getMute());
				// A mute stored in call info is reapplied, since the freshly started RTP session
				// begins unmuted.
				if (callInfo.getMute())
				{
					setMute(session, true);
				}

				// If starting the session moved the audio route, the route from before the start
				// is put back.
				AcAudioManager.AudioRoute newRoute = AcAudioManager.getInstance().getCurrentAudioRoute();
				if (newRoute != oldRoute)
				{
					AcAudioManager.getInstance().setAudioRoute(oldRoute);
				}
				Log.d(TAG, "newRoute route = " + newRoute);

			}
			catch (Throwable e)
			{
				// A session that fails to start is closed and the call's media dropped, so the
				// next changedRTP builds new media; other sessions in this loop still start.
				Log.e(TAG, "start rtp session error", e);
				rtpSession.close();
				session.setMedia(null);
			}
		}
	}

	public void incomingPRACK(Session session, SipRequest prack, SipResponse response)
	{
		// PRACKs are only logged.
		Log.d(TAG, "CALLBACK: incomingPRACK " + session);
	}

	public void incomingReinvite(Session session, boolean needResp)
	{
		// A re-INVITE offering active video turns on video codecs so the answer includes them, and
		// the UI is told; other re-INVITEs get no action here.
		Log.d(TAG, "CALLBACK: incomingReinvite " + session + " isReinvite: " + needResp);
		if (hasActiveVideo(session.getReinviteRequest(needResp)))
		{
			//set video codecs
			session.setUseVideoCodecs(true);
			CallBackHandler.reinviteAction(false, true);
		}
	}

	private String getSessionCallId(Session session)
	{
		// Returns an empty string when the session has no dialog or dialog id; used as the key in
		// the missed-call id list.
		String callId = "";
		try
		{
			callId = session.getDialog().getDialogId().getCallId();
		}
		catch (Exception exc)
		{
			Log.w(TAG, "session call id is null");
		}
		return callId;
	}

	public void loginInProgress(Account account)
	{
		Log.d(TAG, "CALLBACK: loginInProgress " + account);
	}

	public static void loginStateChanged(int newState, int prvState)
	{
		// Engine state 1 means registered; every other value counts as unregistered, and the
		// previous state is not used.
		loginStateChanged(newState == 1);
	}

	public static void loginStateChanged(boolean newState)
	{
		// Registration changes are ignored entirely during an active call, so flag, notification
		// and GUI update only once no unheld call exists. A registered report always releases the
		// wakeup timer lock, even with no change. The message waiting callback is installed on
		// each change to registered when the resource enables it.
		boolean prevState = isRegistered();


		Log.d(TAG, "loginStateChanged , " + "newState: " + newState + " prevState: " + prevState);

		if (isActiveCall())
		{
			Log.d(TAG, "ignore register state during active call");
			return;
		}
		if (newState)
		{
			LockManager.releaseWakeupTimerLock();
		}
		if (newState != prevState)
		{

			setRegisteredState(newState);
			NotificationUtils.getInstance().setRegisterState(newState);
			if (newState && PicoUtils.getStringBoolean(R.string.message_waiting_indicator))
			{
				phone.setMWICallback(new MWICallback()
				{
					public void mwiNotification(Account account, MWIParser mwi)
					{
						Log.d(TAG, "MWI notification received");
						Log.d(TAG, "Message waiting = : " + mwi.hasMsgWaiting());
						Log.d(TAG, "New voice messages = : " + mwi.getNewVoiceMsgCount());
						Log.d(TAG, "Old voice messages  = : " + mwi.getOldVoiceMsgCount());
						Log.d(TAG, "New urgent messages = : " + mwi.getNewVoiceUrgentMsgCount());
						Log.d(TAG, "Old urgent messages = : " + mwi.getOldVoiceUrgentMsgCount());
						NotificationUtils.getInstance().showNotificationNewVoicemail(mwi.hasMsgWaiting(), mwi.getNewVoiceMsgCount());
					}
				});
			}
		}

		CallBackHandler.loginStateChangedGUI();
	}

	@Override
	public void loginStateChanged(Account account, int newState, int prvState, int reason, SipResponse sipResponse)
	{
		// The billing header is saved first; if verifiyConnection forced a logout it has already
		// reported the unregistered state, so the normal state update is skipped. The response
		// callback always runs.
		Log.d(TAG, "CALLBACK: loginStateChanged " + account + " newState=" + Account.getStateName(newState) + " prevState=" + Account.getStateName(prvState));

		saveBillingR(sipResponse);

		boolean isChanged =	verifiyConnection(newState);

		if (!isChanged)
		{
			loginStateChanged(newState, prvState);
		}
		
		CallBackHandler.loginStateChangeResponse();
	}

	private boolean verifiyConnection(int newState)
	{
		// Only a report of state 1 is checked. The registration is dropped when
		// application-on-mode-change is off, the network is not allowed, the local policy fails,
		// or with no local policy the connection policy fails (recording the network type). Only
		// when all of those pass is the VoIP policy checked. On drop, unregistered is reported,
		// the flag cleared and logout run.
		boolean isRegistered = (newState == 1) ? true : false;
		boolean isChanged = false;
		if (isRegistered)
		{
			if (!Prefs.getEnableApllicationOnModeChange())
			{
				isChanged = true;
			}
			else
			{
				ConnectivityManager connectivityManager = (ConnectivityManager) AndroidAdapter.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

				if (!ConnectionManager.isNetworkAllowed(connectivityManager))
				{
					isChanged = true;
				}
				if (ConnectionManager.isLocalConnectionPolicyEnabled())
				{
					if (!ConnectionManager.checkLocalConnectionPolicy(Prefs.getLocalConnectionPolicy()))
					{
						isChanged = true;
					}
				}
				else if (!ConnectivityService.checkConnectionPolicy(connectivityManager))
				{
					Prefs.setConnectionType(NetworkUtils.getNetworkTypeAsInt(connectivityManager));
					isChanged = true;
				}
			}

			if (!isChanged)
			{
				if (!ConnectionManager.checkVoipPolicy())
				{
					isChanged = true;
				}
			}

			if (isChanged)
			{
				loginStateChanged(0, 0);
				setRegisteredState(false);
				MVPhoneCommands.logout();
			}
		}

		return isChanged;
	}

	/**
	 * Header name shared by sendMessage, which adds it, and incomingMessageCallback, which uses it
	 * to drop repeats.
	 */
	private static final String SIP_MESSAGE_ID = "SIP_MESSAGE_ID";
	/**
	 * The header name comes from a resource, and an empty name turns this off. Only a REGISTER
	 * response carrying that header updates the stored text; otherwise the previous value stays.
	 */
	private void saveBillingR(SipResponse sipResponse)
	{
		try
		{
			String header = AndroidAdapter.getContext().getString(R.string.billing_sip_register_header);
			if (header == null || header.equals(""))
			{
				return;
			}
			String message = null;

			if (sipResponse != null)
			{
				SipHeader sipHeader = sipResponse.getHeader(header, true);
				if (sipHeader != null)
				{
					message = sipHeader.getBody();
				}
			}

			if (message != null)
			{
				Prefs2.setString(Prefs2.PF.BILLING_LAST_SIP_MESSAGE, message);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public int redirectConfirmation(Session session, String[] proposedTargets)
	{
		// Returns 0 for every redirect without looking at the proposed targets.
		Log.d(TAG, "CALLBACK: redirectConfirmation " + session);
		return 0;
	}

	/**
	 * Set when a call ends with reason 1; cleared when a call ended while the channel was active
	 * after lasting longer than the CMS RTP timeout plus the resource interval.
	 */
	public static boolean isSipAlgNetwork = false;
	public static long sipAlgCallStartTime = -1;

	public void terminated(Session session, int reason, SipMessage sipMessage)
	{
		// Called by the engine and directly by hangup and hangupAll with reasons 5 and 6. It
		// unmutes, closes media and runs SIP ALG bookkeeping. When no calls remain it restores
		// device audio state; otherwise a single held survivor is unheld and made current. It then
		// logs the call and, unless another call is ringing in, plays a closing tone and tells the
		// UI.
		Log.d(TAG, "CALLBACK: terminated " + session);
		Log.d(TAG, "CALLBACK: terminated reason " + reason);
		Log.d(TAG, "CALLBACK: terminated SipMessage " + sipMessage);

		//set mute to false
		setMute(session, false);

		MediaRTPSessions sessions = (MediaRTPSessions) session.getMedia();
		if (sessions != null)
		{
			sessions.closeAllSessions();
		}
		terminatedCallFlag = true;
		transferModeNumber = null;

		long algIntetval = Long.valueOf(AndroidAdapter.getContext().getString(R.string.alg_interval));
		long algTimeout = CmsAttributeWrapper.getInstance().getSipAlgRtpTimeout();
		// Call length in seconds since connect. With a CMS timeout of 30 and an interval of 10, a
		// 45 second call exceeds 40 and clears the SIP ALG flag.
		long callTime = (System.currentTimeMillis() - sipAlgCallStartTime) / 1000;
		if (channelNotActiveFlag == false && callTime > (algTimeout + algIntetval))
		{
			isSipAlgNetwork = false;
		}
		sipAlgCallStartTime = -1;

		String uid = (String) session.getUserData();
		RingManager.stopOutgoingCallRinging(uid);

		session.setMedia(null);

		// The ended session is already freed here, so an empty list means this was the last call
		// and every device setting saved at call start is restored.
		if (getSessions().isEmpty())
		{
			Log.d(TAG, "CALLBACK: terminated: no sessions");
			RingManager.stopRingingMP();

			LockManager.releaseProximitySensorScreenLock(); //in case of was not stoped
			Bluetooth.close();
			RingManager.restoreMusic();
			DurationTimer.cancelTimerDuration();
			NotificationUtils.getInstance().removeNotificationCall();
			RingManager.setSpeaker(false);
			restoreNativeSettings();
			AcAudioManager.getInstance().setOutOfCallSpeakerState(false);
			AcAudioManager.getInstance().setCurrentAudioRoute(AcAudioManager.AudioRoute.HEADSET);
			muteState = false;

			NotificationUtils.getInstance().setRegisterState(isRegistered());
		}
		else
		{
			
			Log.d(TAG, "CALLBACK: terminated, sessions size: " +  getSessions().size());
			
			DurationTimer.removeSession(session);
			// A single remaining held call is taken off hold and becomes current, so the user
			// returns to it without extra steps.
			if (getSessions().size() == 1)
			{
				Session sessionHold = getSession(getSessions().get(0));

				if (sessionHold.isHoldFlag())
				{

					setHold(false, getSessions().get(0), null);

				}
				MVPhoneCommands.setCurrentSession(null);
			}
		}
		
		BasePicoActivity.acquireActiveCallLock();
		GUIUtils.disableKeyguard(AndroidAdapter.getContext());
		BasePicoActivity.releaseActiveCallLock();
		GUIUtils.enableKeyguard(AndroidAdapter.getContext());
		// add current call to db

		addCurrentCallToDB(session);
		// While another call is still ringing in, the incoming call screen is left in place.
		if (getIncomingSessionId() != null)
		{
			Log.e(TAG, "there is an active incoming call don't close the screen");
		}
		else
		{
			GUIUtils.enableKeyguard(AndroidAdapter.getContext());

			int statusCode = 0;
			SipResponse sipResponse = null;
			if (sipMessage instanceof SipResponse)
			{
				try
				{
					sipResponse = (SipResponse) sipMessage;
					statusCode = sipResponse.getStatusCode();
				}
				catch (Exception exc)
				{
				}
			}
			final SipResponse finalSipResponse = sipResponse;

			// For reason 4, and for a 486 response, the UI is ended from the tone's completion
			// listener, so the call screen stays until the hang-up or busy tone finishes; every
			// other end closes at once.
			if (reason == 4)
			{
				if (PicoUtils.getStringBoolean(R.string.use_hang_up_tone))
				{
					//play hang up tone
					MediaPlayer.OnCompletionListener listener = new MediaPlayer.OnCompletionListener()
					{
						@Override
						public void onCompletion(MediaPlayer mp)
						{
							endGUIandAudioManger(finalSipResponse, reason, null);
						}
					};
					RingManager.startRingingMP("hangup_tone.wav", false, AcAudioManager.getInstance().getOutOfCallSpeakerState(), listener);
				}
				else
				{
					endGUIandAudioManger(finalSipResponse, reason, null);
				}
			}
			else
			{
				if (statusCode == BUSY_SIGNAL)
				{
					//play busy tone
					MediaPlayer.OnCompletionListener listener = new MediaPlayer.OnCompletionListener()
					{
						@Override
						public void onCompletion(MediaPlayer mp)
						{
							endGUIandAudioManger(finalSipResponse, reason, null);
						}
					};
					RingManager.startRingingMP("busy_tone.wav", false, AcAudioManager.getInstance().getOutOfCallSpeakerState(), listener);
				}
				else
				{
					endGUIandAudioManger(sipResponse, reason, session);
				}
			}
			CallBackHandler.loginStateChangedGUI();

			// A reason 1 end marks the network as SIP ALG affected.
			if (reason == 1)
			{
				isSipAlgNetwork = true;
			}

			removeConference();
			GUIUtils.stopVibrator();
		}
	}

	private void endGUIandAudioManger(SipResponse finalSipResponse, int reason, Session session)
	{
		// The SIP response goes to the UI only for reason 3; other reasons pass null.
		CallBackHandler.terminateCall((reason == 3 ? finalSipResponse : null), reason);

		/*Still on process current call. Stop ringing and stop beeping*/
		RingManager.stopIncomingCallRinging(isActiveCall());
		RingManager.stopRingingMP();
		AcAudioManager.getInstance().stopIncomingCallBeeping();

	}

	public void reinviteFail(Session session, boolean isReinvite, int failReason, SipResponse response)
	{
		// Clears the engine's previous-codec lists, the ones changedRTP compares against, after a
		// failed re-INVITE.
		session.clearPrevUsingCodecs();
	}

	// Phone setting messages ---
	public static void setEncryptAllOutgoing(boolean encryptAllOutgoing)
	{
		TransportManager.setEncryptAllOutgoing(encryptAllOutgoing);
	}

	/**
	 * Sets the volume on every audio RTP session of the call; dialogId must name a session that
	 * has media.
	 */
	public static void setVolume(String dialogId, int volume)
	{
		Session session = getSession(dialogId);
		MediaRTPSessions sessions = (MediaRTPSessions) session.getMedia();
		for (RTPSession rtpSession : sessions.getRTPSessionsList())
		{
			if (rtpSession instanceof AudioRTPSession)
			{
				((AudioRTPSession) rtpSession).setVolume(volume);
			}
		}
	}

	//GSM call handle---

	private static boolean inGSMCall = false;

	public static boolean isInGSMCall()
	{
		return inGSMCall;
	}

	public static void setInGSMCall(boolean isInGSMCall)
	{
		inGSMCall = isInGSMCall;
	}

	private void addCurrentCallToDB(Session session)
	{
		try
		{
			// The number comes from the resolved contact; a push call with no original number
			// falls back to the contact name, and anything still null is logged as an empty
			// string.
			SipContact userName = getUserName(session);
			String phoneNumber = userName.getOriginalPhoneNumber();

			if (phoneNumber == null && Prefs.getPushModeCallState())
			{
				//this if push call -> we will not have original number here so we will take it from userName
				phoneNumber = userName.getUserName();
			}
			if (phoneNumber == null)
			{
				phoneNumber = "";
			}
			addCallToDB(session, phoneNumber, userName.getUserName());
		}
		catch (Exception e)
		{
			Log.e(TAG, "addCurrentCallToDB error", e);
		}
	}

	private void addCallToDB(Session session, String phoneNumber, String fullName)
	{
		// Logs a call once, through a one-shot flag armed on outgoing connect and incoming ring. A
		// call that never connected gets equal start and end times. DIALED maps to outgoing,
		// RECEIVED to incoming or missed, MISSED to missed. Unknown numbers become "Anonymous",
		// and push call state forces incoming. The Call-ID goes to the missed-call id list for
		// every logged call, whatever its type.
		if (PhApp.addCurrentCallToDB)
		{
			PhApp.addCurrentCallToDB = false;
			long callStartTime = getCallStartTime(session);
			long callEndTime = System.currentTimeMillis();
			if (callStartTime == -1)
			{
				callStartTime = callEndTime;
			}
			MiniphoneUtils.CallType sessionCallType = MiniphoneUtils.getTerminatedCallType(session);
			int callType = PhApp.CALLTYPEALL;

			String name = AddressBookUtils.getNameByPhoneNumber(phoneNumber);

			if (sessionCallType == MiniphoneUtils.CallType.DIALED)
			{
				callType = PhApp.CALLTYPEOUTGOING;
			}
			else if (sessionCallType == MiniphoneUtils.CallType.RECEIVED)
			{
				if (channelNotActiveFlag)
				{
					callType = PhApp.CALLTYPEMISSED;
					channelNotActiveFlag = false;
				}
				else
				{
					callType = PhApp.CALLTYPEINCOMING;
				}
			}
			else if (sessionCallType == MiniphoneUtils.CallType.MISSED)
			{
				callType = PhApp.CALLTYPEMISSED;
			}
			if (AddressBookUtils.isUnknownNumber(phoneNumber))
			{
				phoneNumber = "Anonymous";
			}

			if (Prefs.getPushModeCallState())
			{
				callType = PhApp.CALLTYPEINCOMING;
			}

			CallsTable.getInstance().addCall(new CallEntry(phoneNumber, callStartTime, callEndTime, callType, fullName));
			PrefsArrayWrapper.getMissedCallCallID().addStringToList(getSessionCallId(session));
		}
	}

	private static final String ORIGINAL_NUMBER = "original_number";

	public static SipContact getUserName(Session session)
	{
		// Returns the far party of the call: if the From user equals the account's user name this
		// side placed the call and the To contact is used, otherwise From. When Diversion headers
		// exist and the From contact has a non-empty name, that contact is returned at once. A
		// failure reading the request gives an empty contact.
		if (session == null)
		{
			return null;
		}
		SipAddress remoteParty2 = null;
		SipAddress remoteParty = null;

		Diversion[] diversions = null;

		try
		{
			remoteParty2 = session.getInitialRequest().getFrom();
			remoteParty = session.getInitialRequest().getTo();

			diversions = session.getInitialRequest().getDiversions();
		}
		catch (Exception e)
		{
			Log.e(TAG, "sip error", e);
			return new SipContact("", "");
		}

		SipContact proxyUser = null;
		SipContact sipContactFrom = getNameFromSipAddress(session, remoteParty2);
		SipContact sipContactTo = getNameFromSipAddress(session, remoteParty);

		if (diversions != null && diversions.length > 0)
		{
			Diversion diversion = diversions[0];
			SipContact sipContactDiversion = getNameFromSipAddress(session, remoteParty2);
			if (sipContactDiversion != null)
			{
				if (!(sipContactDiversion.getUserName().equals("")))
				{
					return sipContactDiversion;
				}
			}
		}
		if (sipContactFrom != null && sipContactTo != null)
		{
			Log.d("TAG", "frm:" + sipContactFrom + " to" + sipContactTo);
			Log.d("TAG", "getAccount:" + getAccount().getUserName() + " user name:" + remoteParty2.getNameAddress().getAddress().getUserName());
			proxyUser = (getAccount().getUserName().equals(remoteParty2.getNameAddress().getAddress().getUserName()) ? sipContactTo : sipContactFrom);
		}
		else
		{
			proxyUser = new SipContact("Anonymous", "Anonymous");
		}
		return proxyUser;
	}

	/**
	 * Builds a contact from a SIP address. The number is the URI user, or the push call name in
	 * push state. The original number is the ORIGINAL_NUMBER property or else the URI user. The
	 * name is the address book match, or the SIP display name when the lookup just returns the
	 * number, then the original number, then "". For "Alice" <sip:1001@host> not in the book this
	 * gives number 1001 and name Alice.
	 */
	private static SipContact getNameFromSipAddress(Session session, SipAddress sipAddress)
	{
		SipContact sipContact = new SipContact();
		String phoneNumber = null;
		String fullUserName = null;
		String originalNumber = "";

		if (Prefs.getPushModeCallState())
		{
			phoneNumber = currentSessionUserNamePushCall;
			originalNumber = currentSessionUserNamePushCall;
		}
		else
		{
			phoneNumber = sipAddress.getNameAddress().getAddress().getUserName();
			if (phoneNumber == null)
			{
				phoneNumber = "";
			}
		}

		if (session.getProperty(ORIGINAL_NUMBER) != null)
		{
			originalNumber = String.valueOf(session.getProperty(ORIGINAL_NUMBER));
		}
		else
		{
			originalNumber = sipAddress.getNameAddress().getAddress().getUserName();
		}

		fullUserName = AddressBookUtils.getNameByPhoneNumber(originalNumber);

		if (fullUserName.equals(originalNumber))
		{
			fullUserName = sipAddress.getNameAddress().getDisplayName();
		}

		if (phoneNumber == null || phoneNumber.trim().equals(""))
		{
			phoneNumber = sipAddress.getNameAddress().getAddress().getUserName();

			if (phoneNumber == null)
			{
				phoneNumber = "";
			}
		}
		sipContact.setPhoneNumber(phoneNumber);

		sipContact.setOriginalPhoneNumber(originalNumber);

		if (fullUserName == null || fullUserName.trim().equals(""))
		{
			fullUserName = sipContact.getOriginalPhoneNumber();
		}

		if (fullUserName == null)
		{
			fullUserName = "";
		}

		// Quotes around a display name are removed so the UI shows the bare name.
		fullUserName = PicoUtils.stripLeadingAndTrailingQuotes(fullUserName);
		sipContact.setUserName(fullUserName);

		return sipContact;
	}

	public void incomingSession(Session incomingSession, Session retrySession)
	{
		// Handles a new incoming call. It is rejected busy while dialing out or when the limit is
		// reached. With a retry session that is not itself ringing in, the retry is hung up and
		// the new call answered at once. Otherwise the call is rejected busy and logged missed
		// during a GSM call or while another call is unanswered, or else it rings and
		// IncomingCallActivity opens.
		Log.d(TAG, "CALLBACK: incomingSession " + incomingSession);

		//In case that we are in calling mode, we consider that this is not a valid incoming session
		if (isCalling())
		{
			Log.i(TAG, "can't recive calls during the act of calling another");
			try
			{
				incomingSession.reject(BUSY_SIGNAL);
			}
			catch (SipException e)
			{
				Log.e(TAG, "reject error", e);
			}
			return;
		}

		// The engine already counts the incoming session. With a limit of 2, one existing call
		// gives 1 and is allowed; two existing calls give 2 and are rejected.
		int currentSessionNumber = getSessions().size() - 1; //- for incoming session

		if (currentSessionNumber >= PicoUtils.getMaxNrOfSipSessions())
		{
			Log.i(TAG, "reached the limit of sessions");
			try
			{
				incomingSession.reject(BUSY_SIGNAL);
			}
			catch (SipException e)
			{
				Log.e(TAG, "reject error", e);
			}

			return;
		}

		Log.d("BBB", "Sessions size = " + getSessions().size());
		// Settings are saved only when this incoming call is the only session, matching the
		// first-call save in call.
		if (getSessions().size() < 2) //the current session is already instantiated.
		{
			saveAudioSettings();
			saveNativeSettings();
		}

		From from;
		SipContact callerSipCintact;
		try
		{
			from = incomingSession.getInitialRequest().getFrom();
			callerSipCintact = getNameFromSipAddress(incomingSession, from);
		}
		catch (Exception e)
		{
			Log.e(TAG, "reject error", e);
			return;
		}
		String str = from.getNameAddress().getAddress().toString();
		// The caller's URI, lowercased with the first "sip:" removed: "sip:Alice@host" becomes
		// "alice@host"; this is stored as user id and, on auto-accept, as user data.
		String user = str.toLowerCase().replaceFirst("sip:", "");

		Log.d(TAG, "incoming session user=" + user);

		if (retrySession != null && !isIncomingCall(retrySession))
		{
			hangupCall(retrySession);

			SessionCallInfo callInfo = new SessionCallInfo(incomingSession.getDialog().getDialogId().getCallId());
			callInfo.setUserId(user);
			callInfo.setDisplayName(user);
			callInfo.setCallState(SessionCallInfo.CallState.INCOMING_RING);
			incomingSession.setProperty("SESSION_KEY", callInfo);
			incomingSession.setUserData(user);
			MVPhoneCommands.accept(incomingSession);
		}
		else
		{
			String fullUserName = AddressBookUtils.getNameByPhoneNumber(callerSipCintact.getPhoneNumber());
			SessionCallInfo callInfo = new SessionCallInfo(incomingSession.getDialog().getDialogId().getCallId());
			callInfo.setUserId(user);
			callInfo.setDisplayName(fullUserName);
			callInfo.setCallState(SessionCallInfo.CallState.INCOMING_RING);
			incomingSession.setProperty("SESSION_KEY", callInfo);

			// if there is GSM call return busy signal
			if (isInGSMCall())
			{
				Log.i(TAG, "incoming call during GSM call");
				try
				{
					// A rejected call is still written to the call log as missed with zero
					// duration, and its Call-ID goes to the missed-call list.
					incomingSession.reject(BUSY_SIGNAL);
					long time = System.currentTimeMillis();
					CallsTable.getInstance().addCall(new CallEntry(callerSipCintact.getPhoneNumber(), time, time, PhApp.CALLTYPEMISSED, callerSipCintact.getUserName()));
					PrefsArrayWrapper.getMissedCallCallID().addStringToList(getSessionCallId(incomingSession));
				}
				catch (SipException e)
				{
					Log.e(TAG, "cannot get From", e);
				}
			}
			else if (MiniphoneUtils.hasOtherNotAnsweredSession(incomingSession))
			{
				try
				{
					long time = System.currentTimeMillis();
					incomingSession.reject(BUSY_SIGNAL);
					CallsTable.getInstance().addCall(new CallEntry(callerSipCintact.getPhoneNumber(), time, time, PhApp.CALLTYPEMISSED, callerSipCintact.getUserName()));
					PrefsArrayWrapper.getMissedCallCallID().addStringToList(getSessionCallId(incomingSession));
				}
				catch (Throwable e)
				{
					Log.e(TAG, "reject error", e);
				}
			}
			else
			{
				RingManager.stopMusic();
				// A ringing response goes out before the incoming call screen opens.
				ringing(incomingSession);

				Log.d(TAG, "not in call unloack phone");
				BasePicoActivity.acquireActiveCallLock();
				GUIUtils.disableKeyguard(AndroidAdapter.getContext());

				Log.d(TAG, "start session incoming call");
				try
				{
					PhApp.addCurrentCallToDB = true;
					Log.i(TAG, "incoming call from :" + callerSipCintact);

					terminatedCallFlag = false;
					IncomingCallActivity.resetParams();
					Intent incHistoryCalling = new Intent(AndroidAdapter.getContext(), IncomingCallActivity.class);
					incHistoryCalling.putExtra("callee", callerSipCintact.getUserName());
					incHistoryCalling.putExtra("callee_number", callerSipCintact.getPhoneNumber());

					try
					{
						if (Prefs2.getBoolean(Prefs2.PF.VIDEO_ENABLED))
						{
							// The video flag is read only when video is enabled; a failure reading
							// it leaves the extra unset.
							incHistoryCalling.putExtra("video_in_sdp", hasActiveVideo(incomingSession.getInitialRequest()));
						}
					}
					catch (Exception exc)
					{
					}

					incHistoryCalling.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					LockManager.releaseProximitySensorScreenLock(); //in case that is not closed
					LockManager.releaseActiveCallLock(); //in case that is not closed								

					AndroidAdapter.getContext().startActivity(incHistoryCalling);

				}
				catch (Exception exc)
				{
					Log.e(TAG, "cannot start intent", exc);
				}

			}
		}

	}

	public static String getUserId(String uid)
	{
		// The session's user data, or null when no session has this Call-ID.
		Session session = getSession(uid);
		return session == null ? null : (String) session.getUserData();
	}

	public static String getActiveSessionID()
	{
		// Unlike getSessionDialogId there is no initial-request fallback, so a call whose dialog
		// id is not yet known gives null.
		Session session = getActiveSession();

		String id = null;
		if (session != null && session.getDialog() != null && session.getDialog().getDialogId() != null)
		{
			id = session.getDialog().getDialogId().getCallId();
		}
		return id;
	}

	public static List<SessionCallInfo> getSessionCallInfoList()
	{
		return getSessionCallInfoListExcept(null);
	}

	public static List<SessionCallInfo> getSessionCallInfoListExcept(SessionCallInfo excludeSession)
	{
		// Lists call info only for sessions that are both held and active and not TERMINATED,
		// leaving out the one whose dialog id matches excludeSession.
		List<SessionCallInfo> list = new ArrayList<SessionCallInfo>();

		SessionCallInfo callInfo;

		Log.d("PhoneCommands", "getting all sessions");

		for (Session session : phone.getSessions())
		{
			if (!(session.isHoldFlag() && session.isActive()))
			{
				Log.d("PhoneCommands", "Not adding active session");
				continue;
			}
			Log.d("PhoneCommands", "Adding hold session");
			DialogState state;
			state = session.getState();
			if (state != DialogState.TERMINATED)
			{
				callInfo = (SessionCallInfo) session.getProperty("SESSION_KEY");
				if (excludeSession == null || !excludeSession.getDialogId().equals(callInfo.getDialogId()))
				{
					list.add(callInfo);
				}
			}
		}
		return list;
	}

	public static SessionCallInfo getSessionCallInfo(String uid)
	{
		Session session = getSession(uid);
		return getSessionCallInfo(session);
	}

	private static SessionCallInfo getSessionCallInfo(Session session)
	{
		// Null-safe: a null session or one without call info gives null.
		return session != null ? (SessionCallInfo) session.getProperty("SESSION_KEY") : null;
	}

	public static String getIncomingSessionId()
	{
		// First session in INCOMING_RING state; every session must carry call info for this scan.
		for (String sessionId : getSessions())
		{
			if (getSessionCallInfo(sessionId).getCallState() == SessionCallInfo.CallState.INCOMING_RING)
			{
				return sessionId;
			}
		}
		return null;
	}

	public static String getOutgoingSessionId()
	{
		for (String sessionId : getSessions())
		{
			if (getSessionCallInfo(sessionId).getCallState() == SessionCallInfo.CallState.OUTGOING_RING)
			{
				return sessionId;
			}
		}
		return null;
	}

	public static boolean isReachedMaxSessions()
	{
		// Counts ringing and held sessions too.
		return 	getSessions().size() >= PicoUtils.getMaxNrOfSipSessions(); 
	}

	public static void mergeSessions()
	{
		// Marks every session as in conference and unholds the held ones; when the unhold
		// renegotiation restarts media, initRtpSessions adds each call's audio to the conference.
		List<Session> sessions = phone.getSessions();
		for (Session s : sessions)
		{
			SessionCallInfo callInfo = getSessionCallInfo(s);
			callInfo.setInConference(true);
			if (s.isHoldFlag())
			{
				Log.d("PhoneCommands", "session is OnHold");
				hold(s, false, null);
			}
		}

	}

	public static void splitSessions(String activeDialog)
	{
		// Clears the conference flag on every session, takes each audio RTP session out of the
		// conference, and holds every call except activeDialog.
		List<Session> sessions = phone.getSessions();
		for (Session s : sessions)
		{
			SessionCallInfo callInfo = getSessionCallInfo(s);
			callInfo.setInConference(false);
			MediaRTPSessions rtpSessions = (MediaRTPSessions) s.getMedia();
			if (rtpSessions == null)
				continue;
			List<RTPSession> rs = rtpSessions.getRTPSessionsList();
			for (RTPSession rtp : rs)
			{
				if (rtp.rtpSessionType == RTPSession.RTPSessionType.AUDIO)
				{
					((AudioRTPSession) rtp).removeFromConference();
				}
			}
			setAllSessionsOnHoldExcept(getSession(activeDialog));
		}
	}

	public static boolean isInConference()
	{
		// True with at least two sessions when any of them is flagged as in conference.
		boolean isAllInConference = false;
		List<Session> sessions = phone.getSessions();
		if (sessions.size() >= 2)
		{
			for (Session s : sessions)
			{
				SessionCallInfo callInfo = getSessionCallInfo(s);
				if (callInfo != null)
				{
					if (callInfo.isInConference())
					{
						isAllInConference = true;
						break;
					}
				}
			}
		}
		return isAllInConference;
	}

	/**
	 * Run by terminated, so any call ending clears the conference flag on all remaining sessions.
	 */
	private static void removeConference()
	{
		List<Session> sessions = phone.getSessions();
		for (Session s : sessions)
		{
			SessionCallInfo callInfo = getSessionCallInfo(s);
			if (callInfo != null)
			{
				callInfo.setInConference(false);
			}
		}
	}

	public static void blindTransfer(final String activeSession, final String transferNumber)
	{
		// The call is held first and the transfer is sent from the hold completion only if the
		// hold flag is set, so the REFER waits for the hold renegotiation. In a conference every
		// call is held and the callback is given to each.
		setHold(true, activeSession, new ReinviteDoneCallback()
			{
				@Override
				public void reinviteDone(Session session)
				{
					if (session.isHoldFlag())
					{
						try
						{
							phone.blindTransfer(getSession(activeSession), transferNumber);
						}
						catch (SipException e)
						{
							Log.d(TAG, "blindTransfer error", e);
						}
					}
				}
			});

	}

	public static boolean attendedTransfer(String currentSessionId, String onHoldSessionId)
	{
		// The transfer is sent only when this side placed the current call. The return value is
		// true when the current call was received, meaning nothing was attempted; a SipException
		// is logged and still returns false.
		boolean called = false;
		Session onHold = getSession(onHoldSessionId);
		Session current = getSession(currentSessionId);
		SessionCallInfo callInfo = getSessionCallInfo(current);

		if (callInfo.isiMakeTheCall() == false)
		{
			called = true;
		}
		else
		{
			called = false;
		}

		if (called == false)
		{
			try
			{
				phone.attendedTransfer(onHold, current);
			}
			catch (SipException e)
			{
				Log.d(TAG, "attendedTransfer error", e);
			}
		}

		return called;
	}

	public static boolean isInTransferCallState()
	{
		// True while any call is marked TRANSFER by an incoming REFER or transfer progress.
		List<Session> sessions = phone.getSessions();
		for (Session s : sessions)
		{
			SessionCallInfo callInfo = getSessionCallInfo(s);
			if (callInfo != null)
			{
				if (callInfo.getCallState() == SessionCallInfo.CallState.TRANSFER)
				{
					return true;
				}
			}
		}

		return false;

	}

	public static boolean isIMakeSessionOnHold(String uid)
	{

		// An unknown id falls back to the only session when exactly one exists. Returns whether
		// this side put the call on hold, as hold records it.
		Session session = getSession(uid);
		if (session == null)
		{
			List<Session> sessions = phone.getSessions();
			if (sessions.size() == 1)
			{
				session = sessions.get(0);
			}
			else
			{
				return false;
			}
		}

		SessionCallInfo callInfo = getSessionCallInfo(session);
		return callInfo.isiMakeTheHold();
	}

	public static Session getSession(String uid)
	{
		// Linear scan comparing getSessionDialogId; a null or unknown id gives null.
		List<Session> sessions = phone.getSessions();
		for (Session s : sessions)
		{
			if (getSessionDialogId(s).equals(uid))
			{
				return s;
			}
		}

		return null;
	}

	/**
	 * Never returns null: the dialog's Call-ID, else the INVITE's Call-ID, else "". Before the
	 * dialog exists this is the same INVITE Call-ID the call info was created with, so lookups
	 * stay stable.
	 */
	public static String getSessionDialogId(Session s)
	{
		if (s == null)
		{
			return "";
		}
		String res = null;
		Dialog d = s.getDialog();
		if (d != null && d.getDialogId() != null)
		{
			res = d.getDialogId().getCallId();
		}

		if (res == null)
		{
			res = "";
			try
			{
				res = s.getInitialRequest().getCallId();
			}
			catch (Throwable e)
			{
			}

		}
		return res;
	}

	public static List<String> getSessions()
	{
		// Returns a new list of ids, so callers can iterate while sessions change.
		List<Session> sessions = phone.getSessions();
		List<String> uids = new ArrayList<String>();
		for (Session s : sessions)
		{
			uids.add(getSessionDialogId(s));
		}
		return uids;
	}

	public static synchronized Session getActiveSession()
	{
		return getActiveSession(false);
	}

	/**
	 * Returns the first active session; with isHoldSessionCheck true held sessions qualify,
	 * otherwise only unheld ones.
	 */
	public static synchronized Session getActiveSession(boolean isHoldSessionCheck)
	{

		List<Session> sessions = phone.getSessions();
		for (Session s : sessions)
		{
			if (s.isActive() && (isHoldSessionCheck || !s.isHoldFlag()))
			{
				return s;
			}
		}
		return null;
	}

	public static void setHold(boolean set, String uid, final ReinviteDoneCallback reinviteDoneCallback)
	{
		// In a conference every call is held or unheld together with the same callback. Otherwise
		// only the named call, and not while it is still ringing in; an unknown id reaches hold
		// with null, which returns false.
		if (isInConference())
		{
			//hold/unhold all sessions
			List<Session> sessions = phone.getSessions();
			for (Session s : sessions)
			{
				hold(s, set, reinviteDoneCallback);
			}
		}
		else
		{
			Session session = getSession(uid);

			if (!isIncomingCall(session))
			{
				hold(session, set, reinviteDoneCallback);
			}

		}
	}

	/**
	 * Records in call info that this side set or cleared the hold, so the session must carry call
	 * info. Holding closes and drops the media before the re-INVITE, so changedRTP builds fresh
	 * media on unhold. Unholding makes the session current first. Failures in the re-INVITE give
	 * false.
	 */
	public static boolean hold(Session session, boolean set, final ReinviteDoneCallback reinviteDoneCallback)
	{
		boolean result = false;
		if (session == null)
		{
			Log.d(TAG, "cannot get session with the uid !");
			return false;
		}
		else
		{
			SessionCallInfo callInfo = getSessionCallInfo(session);

			callInfo.setiMakeTheHold(set);

			try
			{
				if (set == true)
				{
					//call renegotiation
					MediaRTPSessions sessions = (MediaRTPSessions) session.getMedia();
					if (sessions != null)
					{
						sessions.closeAllSessions();
					}
					session.setMedia(null);

				}
				else
				{
					setCurrentSession(session);
				}
				session.hold(set, reinviteDoneCallback);

				result = true;
			}
			catch (Throwable e)
			{
				Log.e(TAG, "hold error", e);
				return false;
			}
		}
		return result;
	}

	public static boolean hold(String uid, boolean set)
	{
		// A null id returns false without logging.
		if (uid == null)
		{
			return false;
		}

		Log.d(TAG, "hold dialogId=" + uid + (set ? " ON" : " OFF"));

		final Session session = getSession(uid);
		return hold(session, set, null);

	}

	public static void hangupAll()
	{
		Log.d(TAG, "hangup all calls");
		// Each call is closed with a 486 status, hung up, freed and passed to terminated with
		// reason 5; the list copy is needed because freeing a session changes the engine's list.
		List<Session> sessions = new ArrayList<Session>(phone.getSessions()); //create list copy for avoid session list modification
		for (Session session : sessions)
		{
			session.setCloseStatusCode(BUSY_SIGNAL);
			session.hangup(false);
			phone.freeSession(session);
			mvPhoneCommands.terminated(session, 5, null);
		}
	}

	/**
	 * Does nothing with one session or none. Otherwise every other active unheld call is held and
	 * the kept session is always sent an unhold, which also makes it current.
	 */
	public static void setAllSessionsOnHoldExcept(Session session)
	{
		List<Session> sessions = phone.getSessions();
		if (sessions.size() > 1)
		{
			for (Session tmpSession : sessions)
			{
				if (tmpSession != session && tmpSession.isActive() && !tmpSession.isHoldFlag())
				{
					String uid1 = (String) session.getUserData();
					String uid2 = (String) tmpSession.getUserData();
					Log.d(TAG, "accept second call uid=" + uid1 + " set the first call uid=" + uid2 + " on hold");

					hold(getSessionDialogId(tmpSession), true);
				}
			}
			hold(getSessionDialogId(session), false);
		}
	}

	/**
	 * True for a server-opened dialog in EARLY or OPENING, whatever the call state says.
	 */
	public static boolean isIncomingCall(Session session)
	{

		if (session != null)
		{
			Dialog dialog = session.getDialog();
			if (dialog != null)
			{
				DialogState state = dialog.getState();
				if ((state == DialogState.EARLY || state == DialogState.OPENING) && dialog.isOpenAsServer())
				{
					return true;
				}
			}
		}

		return false;
	}

	public static boolean hangupCall(Session session)
	{
		// Ends the call with 486 Busy Here.
		return hangup(session, BUSY_SIGNAL); //486=busy
	}

	public static boolean hangupCall(String uid)
	{
		Log.d(TAG, "hangupCall uid=" + uid);

		return hangup(uid, BUSY_SIGNAL); //486=busy
	}

	public static boolean hangup(String uid, int code)
	{
		Log.d(TAG, "hangup " + uid);

		Session session = getSession(uid);
		return hangup(session, code);
	}

	/**
	 * Returns false only for a null session. Dialog role and state are read before hanging up
	 * because the hangup changes them. A server dialog still ringing counts as a reject (reason
	 * 6). A client dialog in OPENING counts as a cancel, and its INVITE transaction stops
	 * retransmitting and rotating transports. The session is always freed and terminated run, even
	 * if the hangup threw.
	 */
	public static boolean hangup(Session session, int code)
	{
		boolean isClose = false;
		if (session == null)
		{
			Log.e(TAG, "No session in hangup ?");
		}
		else
		{
			if (code != 0)
			{
				session.setCloseStatusCode(BUSY_SIGNAL);
			}

			Dialog dialog = session.getDialog();
			boolean isRejectOperation = false;
			boolean isCancelOperation = false;
			if (dialog != null)
			{
				boolean isServer = dialog.isOpenAsServer();
				DialogState state = dialog.getState();
				if (isServer && (state == DialogState.OPENING || state == DialogState.EARLY))
				{
					isRejectOperation = true;
				}
				if (!isServer && state == DialogState.OPENING)
				{
					isCancelOperation = true;
				}

				try
				{
					session.hangup(false);
				}
				catch (Throwable e)
				{
					Log.d(TAG, "error during hangup", e);
				}

				if (isCancelOperation)
				{
					ClientInviteTransaction cit = (ClientInviteTransaction) dialog.getInitialTransaction();
					if (cit != null)
					{
						cit.stopTransmissionJob();
						cit.stopRoundTransportInfo();
					}
				}
			}
			phone.freeSession(session);
			mvPhoneCommands.terminated(session, isRejectOperation ? 6 : 5, null);
			isClose = true;
		}
		return isClose;
	}

	private static void setAllSessionsOnHold()
	{
		// Used before dialing; every active unheld call gets its own hold re-INVITE.
		List<Session> sessions = phone.getSessions();
		for (Session s : sessions)
		{
			if (s.isActive() && !s.isHoldFlag())
			{
				Log.d(TAG, "session is OnHold");
				hold(getSessionDialogId(s), true);
			}
		}
	}

	public static void setOneSessionUnHold()
	{
		// Unholds only when exactly one call exists.
		List<Session> sessions = phone.getSessions();
		if (sessions.size() == 1)
		{
			hold(sessions.get(0), false, null);
		}
	}

	public static boolean isActiveCall()
	{
		// True when some active session is not on hold; with every call held this is false.
		return getActiveSession() != null;
	}

	public static long getCallStartTime(Session session)
	{
		// -1 when no connect time was recorded, which addCallToDB turns into zero duration.
		long res = -1;
		try
		{
			res = Long.valueOf(session.getProperty(SESSION_PROPERTY_CALL_START_TIME).toString());
		}
		catch (Exception e)
		{

		}

		return res;
	}

	public void sessionStateChanged(Session session, DialogState prevState, DialogState newState)
	{
		Log.d(TAG, "session:" + session + ", isInOpenState: " + (newState == DialogState.OPEN));
		// Only OPEN to MODIFYING and MODIFYING to OPEN are sent to the UI, so it sees when a
		// renegotiation starts and ends.
		if (prevState == DialogState.OPEN && newState == DialogState.MODIFYING)
		{
			CallBackHandler.sipStateChange(newState);
		}
		else if (prevState == DialogState.MODIFYING && newState == DialogState.OPEN)
		{
			CallBackHandler.sipStateChange(newState);
		}
	}
}
