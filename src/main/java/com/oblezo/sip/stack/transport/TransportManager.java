package com.oblezo.sip.stack.transport;

import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.base64.Base64EncoderStream;
import com.oblezo.mvutil.network.IPv6Utils;
import com.oblezo.sip.resolver.SipDnsResolverInterface;
import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.Contact;
import com.oblezo.sip.stack.message.NameAddress;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipURL;
import com.oblezo.sip.stack.message.Via;
import com.oblezo.sip.stack.util.ListenPointConfig;
import com.oblezo.sip.stack.util.SipConfiguration;
import com.oblezo.sip.stack.util.SipCryptography;
import com.oblezo.uri.LocationUri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class TransportManager {
	public static final int								EXCEPTION				= 0x01;
	public static final int								CREATE					= 0x02;

	private static final int							AUTO_SEARCH_FIRST_PORT	= 5060;
	private static final int							AUTO_SEARCH_LAST_PORT 	= 5080;

	private static final String							TAG_LP					= "ListenPoint";
	private static final String							TAG_RESOLVER			= "Resolver";
	private static final String							TAG						= "TrnManager";
	private static final String							TAG_VIA					= "TrnCheckVia";

	private static SipDnsResolverInterface				resolver;
	private static BeforeSendMessageInterface					beforeSend;
	static CoreInterface								core;

	static NATBindingInterface							natBinding;

	static AtomicInteger								unique					= new AtomicInteger(
																						0);

	static boolean										useSipShortForm;

	static boolean										checkUdpMessageMaxSize;

	static boolean										encryptAllOutgoing;

	private static boolean								dnsSingleTransport		= false;

	static boolean										isViaReceivedCheckOn	= true;

	static boolean										isViaRPortCheckOn;
	static boolean										isForceRPort;

	private static Pattern dottedIP;
	static {
		try {
			// Each octet allows up to three digits with an optional leading 1 or 2, so values such
			// as 299 still match. The (byte) cast below then wraps any value over 255.
			dottedIP = Pattern
					.compile("([12]?\\d?\\d)\\.([12]?\\d?\\d)\\.([12]?\\d?\\d)\\.([12]?\\d?\\d)");
		} catch (PatternSyntaxException pse) {
			Log.e(TAG, "pattern syntax exception", pse);
		}
	}

	private final static byte[]	localAddr				= { 127, 0, 0, 1 };

	public static void setNatTraversalContact(boolean set) {
		natTraversalContact = set;
	}

	public static boolean getUseNatTraversalContact() {
		return natTraversalContact;
	}

	static boolean	natTraversalContact;

	
    /**
     * Replace the port of Contact addresses equal to the local address of
     * the socket by the local port of the socket.
     * 
     * @param socket
     * @param sipReceivedMessage
     * @throws SipException
     */
    public static void doNatTraversalContact(Socket socket, SipMessage sipReceivedMessage) throws SipException {
    
		// local address and port of the connection
		byte[] natBindingAddess = socket.getLocalAddress().getAddress();
		int natBindingPort = socket.getLocalPort();

		// Contact
		Contact[] contacts = sipReceivedMessage.getContacts();
		boolean modifyContact = false;
		for( int i = 0; i < contacts.length; i++ ) {
			Contact contact = contacts[i];
			if( contact.getNameAddress() != null ) {
				SipURL addr = contact.getNameAddress().getAddress();
				String address = addr.getHost();
				byte[] addressByte = IPv6Utils.parseIP( address );
				if( addressByte != null ) {
					// check ip address
					if( Arrays.equals( natBindingAddess, addressByte ) ) {
						if( natBindingPort != addr.getPort() ) {
							// we need modified Contact now
							Contact contactModified = (Contact) contact.clone();
							contactModified.getNameAddress()
									.getAddress()
									.setPort( natBindingPort );
							contacts[i] = contactModified;
							modifyContact = true;
						}
					}
				}
			}
		}
		// The message is unlocked and regenerated only when a Contact actually changed, so
		// unchanged messages keep their original bytes. The message is not locked again here.
		if( modifyContact ) {
			sipReceivedMessage.unlock();
			sipReceivedMessage.setContacts( contacts );
			sipReceivedMessage.regenerateIfNeed();
		}
    }

	public static void setUseSipShortForm(boolean set) {
		useSipShortForm = set;
	}

	public static boolean getUseSipShortForm() {
		return useSipShortForm;
	}

	public static void setCheckUdpMessageMaxSize(boolean check) {
		checkUdpMessageMaxSize = check;
	}

	public static boolean getCheckUdpMessageMaxSize() {
		return checkUdpMessageMaxSize;
	}

	public static final int UDP_MESSAGE_MAX_SIZE = 1300;

	private static final int VIA_SIZE = 80;

	/**
	 * Size used for UDP limit checks. A message without Via gets VIA_SIZE (80) bytes added for the
	 * Via to be inserted, so an 1,250-byte message without Via counts as 1,330 and exceeds
	 * UDP_MESSAGE_MAX_SIZE (1300).
	 */
	public static int calculateMessageSize(SipMessage message) throws SipException {
		// reserve room for a Via that is not yet added
		int size = message.getMessageAsBytes().length;
		if (!message.hasVia())
			size += VIA_SIZE;
		return size;
	}

	public static void setEncryptAllOutgoing(boolean set) {
		encryptAllOutgoing = set;
	}

	public static boolean getEncryptAllOutgoing() {
		return encryptAllOutgoing;
	}

	public static void setResolver(SipDnsResolverInterface resolver) {
		TransportManager.resolver = resolver;
	}

	public static SipDnsResolverInterface getResolver() {
		return resolver;
	}

	public static void setBeforeSend(BeforeSendMessageInterface beforeSend) {
		TransportManager.beforeSend = beforeSend;
	}



	public static boolean getDnsSingleTransport() {
		return dnsSingleTransport;
	}

	public static void setDnsSingleTransport(boolean single) {
		dnsSingleTransport = single;
	}

	public static void setNATBinding(NATBindingInterface natBinding) {
		TransportManager.natBinding = natBinding;
	}

	public static NATBindingInterface getNATBinding() {
		return TransportManager.natBinding;
	}

	private static byte[] parseIP4(String host) {
		Matcher m = dottedIP.matcher(host);
		if (m.matches()) {
			// matches() needs the whole string to be a dotted quad; partial matches give null.
			return new byte[] { (byte) Integer.parseInt(m.group(1)),
					(byte) Integer.parseInt(m.group(2)),
					(byte) Integer.parseInt(m.group(3)),
					(byte) Integer.parseInt(m.group(4)) };
		}
		return null;
	}

	public static TransportHostPort[] resolveDNS(boolean isIPv6,
			String protocol, String host, int port, String transport)
			throws UnknownHostException {
		// A resolver must be set through setResolver before resolution; the assert only fires when
		// assertions are enabled.
		assert resolver != null;

		Log.d(TAG_RESOLVER, "Resolve: "+(isIPv6 ? "IPv6":"IPv4")+" protocol=" + protocol + " host=" + host
				+ " port=" + port + " transport=" + transport);

		// Brackets around an IPv6 literal are stripped, so that "[::1]" reaches the resolver as
		// "::1". This is done only when IPv6 is requested.
		if (isIPv6 && host.charAt(0) == '[' && host.charAt(host.length() - 1) == ']') {
			host = host.substring(1, host.length() - 1);
		}
		
		List<LocationUri> list = resolver.getUriList(isIPv6, protocol, host, port, transport);
		// In single-transport mode the list is filtered before the empty check, so filtering
		// everything away also ends in UnknownHostException.
		if (dnsSingleTransport) {
			list = dnsSingleTransportFilter(protocol, list);
		}
		if (list.isEmpty()) {
			throw new UnknownHostException(protocol + ":" + host + ":" + port
					+ (transport != null ? (";transport=" + transport) : ""));
		}
			
		TransportHostPort[] transportHostPort = new TransportHostPort[list
				.size()];

		int n = list.size();
		int count = 0;
		for (int i = 0; i < n; i++) {
			LocationUri uri = list.get(i);
			Log.d(TAG_RESOLVER, "#"+i +" location uri="+uri);
			// The transport string from the resolver must match a Transport constant name after
			// upper-casing, or valueOf throws IllegalArgumentException.
			Transport iTransport = Transport.valueOf(uri.getTransport().toUpperCase());
			// A sips URI over TCP is carried over TLS.
			if (uri.getProtocol().equalsIgnoreCase("sips")
					&& iTransport == Transport.TCP) {
				iTransport = Transport.TLS;
			}
			String strHost = uri.getAddress();
			
			byte[] byteHost = null;
			// A colon marks an IPv6 literal, anything else is parsed as dotted IPv4, and a host
			// name that is neither is rejected just below.
			if (strHost.contains(":")) {
				byteHost = IPv6Utils.parseIP6(strHost);
			} else {
				byteHost = parseIP4(strHost);
			}
			if (byteHost == null) {
				throw new UnknownHostException("parsing result is wrong: " + strHost);
			}
			// A 16-byte result is IPv6. Only entries whose family matches the requested one are
			// filled into the array.
			boolean headerIsIPv6 = (byteHost.length == 16);
			if (isIPv6 == headerIsIPv6) {
				// getByAddress keeps the original host name with the resolved bytes and does no
				// further lookup.
				InetAddress addrHost = InetAddress.getByAddress(host, byteHost);
				int iPort = uri.getPort();
				transportHostPort[count++] = new TransportHostPort(iTransport, addrHost,
						iPort);
			}
		}
		if (count == 0) {
			throw new UnknownHostException(protocol + ":" + host + ":" + port
					+ (transport != null ? (";transport=" + transport) : ""));
		}
		return Arrays.copyOf(transportHostPort, count);
	}

	/**
	 * Drops sips entries when sip was asked for, then keeps only entries whose transport equals
	 * that of the first entry kept, preserving resolver order.
	 */
	private static List<LocationUri> dnsSingleTransportFilter(String protocol,
			List uriList) {
		List<LocationUri> resultList = new ArrayList<LocationUri>();

		String firstTransport = null;
		for (Iterator itr = uriList.iterator(); itr.hasNext();) {
			LocationUri uri = (LocationUri) itr.next();
			if (protocol.equalsIgnoreCase("sip")
					&& uri.getProtocol().equalsIgnoreCase("sips")) {
				if (Log.isLoggable(TAG_RESOLVER, Log.DEBUG)) {
					Log.d(TAG_RESOLVER,
							"dnsSingleTransport mode [remove sips: when asked sip:], so remove: protocol="
									+ uri.getProtocol() + " host="
									+ uri.getAddress() + " port=" + uri.getPort()
									+ " transport=" + uri.getTransport());
				}
				continue;
			}
			if (firstTransport != null
					&& !(firstTransport.equalsIgnoreCase(uri.getTransport()))) {
				if (Log.isLoggable(TAG_RESOLVER, Log.DEBUG)) {
					Log.d(TAG_RESOLVER,
							"dnsSingleTransport mode [use only first transport="
									+ firstTransport + "], so remove: protocol="
									+ uri.getProtocol() + " host="
									+ uri.getAddress() + " port=" + uri.getPort()
									+ " transport=" + uri.getTransport());
				}
				continue;
			}
			// The first transport is taken only from an entry that survived the sips filter.
			if (firstTransport == null) {
				firstTransport = uri.getTransport();
			}
			resultList.add(uri);
		}
		return resultList;
	}

	public static TransportHostPort[] resolveURL(boolean isIPv6, SipURL url)
			throws SipException {
		try {
			int port = 0;
			// Port 0 and a null transport are passed when the URL has none, leaving the choice to
			// the resolver.
			if (url.hasPort()) {
				port = url.getPort();
			}
			String transport = null;
			if (url.hasTransport()) {
				transport = url.getTransport();
			}
			String host = null;
			// maddr, when present, overrides the URL host as the address to resolve.
			if (url.hasMAddr()) {
				host = url.getMAddr();
			} else {
				host = url.getHost();
			}
			return resolveDNS(isIPv6, url.getProtocol(), host, port, transport);
		} catch (UnknownHostException e) {
			// The message names the URL host even when maddr was the one resolved.
			throw new SipException("Can't get address, unknown host:" + url.getHost());
		}
	}

	

	/**
	 * Return transport info for URL given URL-address 
	 * @param isIPv6
	 * @param url
	 * @return
	 * @throws SipException
	 */
	public static TransportInfo getTI(boolean isIPv6, SipURL url) throws SipException {
		TransportHostPort[] thp = resolveURL(isIPv6, url);
		TransportInfo ti = new TransportInfo(thp);
		// set first listened points
		setFirstListenPoints(ti);
		if (!ti.searchUsableRemoteAddress(0)) {
			throw new SipException("no remote addresses for used listen points:" + ti);
		}
		return ti;
	}

	/**
	 * Check the flag is exception
	 * 
	 * @param flags
	 * @return
	 */
	public static boolean isExceptionFlag(int flags) {
		return (flags & EXCEPTION) != 0;
	}

	/**
	 * Check the flag is create TransportInfo
	 * 
	 * @param flags
	 * @return
	 */
	public static boolean isCreateFlag(int flags) {
		return (flags & CREATE) != 0;
	}

	/**
	 * Initialize transport manager for SIP Core
	 * 
	 * @param coreArg The SIP Core
	 * @throws SipException
	 */
	public static void initialize(CoreInterface coreArg) throws SipException {
		// Only the first call initializes; a second call throws until close() or setCore(null)
		// clears the core.
		if (core != null) {
			throw new SipException("TransportManager is already initialized");

		}
		// core is set before the listen points are added, so addListenPoint checks that need a
		// core pass during the rest of initialization.
		core = coreArg;

		setViaReceivedCheck(SipConfiguration.getViaReceivedCheck());
		setViaRPortCheck(SipConfiguration.getViaRPortCheck());
		setForceRPort(SipConfiguration.getForceRPort());

		setDnsSingleTransport(SipConfiguration.getDnsSingleTransport());

		// if UDP Receiver queue then create it
		int udpQueueMaxSize = SipConfiguration.getUdpQueueMaxSize();
		UdpTransport.createUdpQueue(udpQueueMaxSize);

		int udpTrafficClass = SipConfiguration.getUdpTrafficClass();
		UdpTransport.setTrafficClass(udpTrafficClass);

		// Nat Traversal Contact
		setNatTraversalContact(SipConfiguration.getNatTraversalContact());

		// TCP
		TcpTransport.setMaxConnectionsAccepted(SipConfiguration
				.getMaxTcpConnections());
		TlsTransport.setMaxConnectionsAccepted(SipConfiguration
				.getMaxTlsConnections());

		TcpTransport.setKeepAlive(SipConfiguration.getTcpKeepAlive());
		TlsTransport.setKeepAlive(SipConfiguration.getTlsKeepAlive());

		TcpTransport.setCRLFKeepAlive(SipConfiguration.getTcpCRLFKeepAlive(),
				SipConfiguration.getTcpCRLFKeepAliveSendPingMs(),
				SipConfiguration.getTcpCRLFKeepAliveWaitPongMs());
		TcpTransport.setAcceptIncomingConnection(SipConfiguration
				.getTcpAcceptIncomingConnection());

		TlsTransport.setAcceptIncomingConnection(SipConfiguration
				.getTlsAcceptIncomingConnection());
		TlsTransport.setCRLFKeepAlive(SipConfiguration.getTlsCRLFKeepAlive(),
				SipConfiguration.getTlsCRLFKeepAliveSendPingMs(),
				SipConfiguration.getTlsCRLFKeepAliveWaitPongMs());

		TcpTransport.setCleaningInterval(SipConfiguration.getTcpCleaningInterval());
		TlsTransport.setCleaningInterval(SipConfiguration.getTlsCleaningInterval());

		// Connection tables are created before any TCP/TLS listen point is added below.
		TcpTransport.createConnectionTable();
		TlsTransport.createConnectionTable();

		TlsTransport.setKeyStoreFile(SipConfiguration.getTlsKeyStoreFile());
		TlsTransport.setKeyStorePass(SipConfiguration.getTlsKeyStorePass());
		TlsTransport.setKeyStoreKeyPass(SipConfiguration.getTlsKeyStoreKeyPass());

		TlsTransport.setKeyStoreFormat(SipConfiguration.getTlsKeyStoreFormat());

		int n = SipConfiguration.getTlsTrustedNumber();
		for (int i = 0; i < n; i++) {
			String file = SipConfiguration.getTlsTrustedFile(i);
			String pass = SipConfiguration.getTlsTrustedPass(i);
			TlsTransport.addTrusted(file, pass);
		}
		TlsTransport.setCertStoreFormat(SipConfiguration
				.getTlsCertStoreFormat());
		TlsTransport.setKeyStoreProvider(SipConfiguration.getTlsKeyStoreProvider());
		TlsTransport.setNeedClientAuth(SipConfiguration.getTlsNeedClientAuth());

		List<ListenPointConfig> udpAddr = new ArrayList<ListenPointConfig>();
		udpAddr.addAll(SipConfiguration.getListenPoints(Transport.UDP));
		List<ListenPointConfig> tcpAddr = new ArrayList<ListenPointConfig>();
		tcpAddr.addAll(SipConfiguration.getListenPoints(Transport.TCP));
		List<ListenPointConfig> tlsAddr = new ArrayList<ListenPointConfig>();
		tlsAddr.addAll(SipConfiguration.getListenPoints(Transport.TLS));
		List<ListenPointConfig> loopAddr = new ArrayList<ListenPointConfig>();
		loopAddr.addAll(SipConfiguration.getListenPoints(Transport.LOOP));
		//
		// listen points with port 0 get a free port searched for them
		//

		addListenPointAutoSearch(udpAddr, tcpAddr, tlsAddr);

		for (ListenPointConfig addr : udpAddr) {
			if (addr != null)
				UdpTransport.addListenPoint(addr.getHost(), addr.getPort(), addr
						.getSubnetBitsNumber());
		}
		for (ListenPointConfig addr : tcpAddr) {
			if (addr != null)
				TcpTransport.addListenPoint(addr.getHost(), addr.getPort(), addr
						.getSubnetBitsNumber());
		}
		for (ListenPointConfig addr : tlsAddr) {
			if (addr != null)
				TlsTransport.addListenPoint(addr.getHost(), addr.getPort(), addr
						.getSubnetBitsNumber());
		}
		for (ListenPointConfig addr : loopAddr) {
			if (addr != null)
				LoopTransport.addListenPoint(addr.getHost(), addr.getPort(), addr
						.getSubnetBitsNumber());
		}
	}

	/**
	 * To force set SIP Core.
	 * 
	 * @param coreArg
	 */
	public static void setCore(CoreInterface coreArg) {
		core = coreArg;
	}

	/**
	 * Check core was initialized
	 * 
	 * @return
	 */
	public static boolean isInitialized() {
		return core != null;
	}

	/**
	 * Close transport manager. Remove UDP, TCP and TLS listen points.
	 * Please use it after stop all core
	 * 
	 * @return
	 */
	public static boolean close() {
		// LOOP listen points are not removed here. Clearing core makes later addListenPoint and
		// removeListenPoint calls throw IllegalStateException.
		UdpTransport.removeAllListenPoints();
		TcpTransport.removeAllListenPoints();
		TlsTransport.removeAllListenPoints();
		core = null;
		return true;
	}

	/**
	 * Add listen point
	 * 
	 * @param transport
	 * @param host
	 * @param port
	 * @param subnetBitsNumber
	 * @return
	 * @throws SipException
	 */
	public static boolean addListenPoint(Transport transport, InetAddress host, int port,
			int subnetBitsNumber) throws SipException {
		// Adding needs an initialized manager, but this is reported as IllegalStateException
		// rather than SipException.
		if (core == null)
			throw new IllegalStateException("Transport manager no initialized");

		boolean result;
		switch (transport) {
		case UDP:
			result = UdpTransport.addListenPoint(host, port, subnetBitsNumber);
			Log.d(TAG_LP, "addListenPoint UDP " + host.getHostAddress() + ":" + port
							+ (result ? "" : " already added"));
			break;
		case TCP:
			result = TcpTransport.addListenPoint(host, port, subnetBitsNumber);
			Log.d(TAG_LP, "addListenPoint TCP " + host.getHostAddress() + ":" + port
							+ (result ? "" : " already added"));
			break;
		case TLS:
			result = TlsTransport.addListenPoint(host, port, subnetBitsNumber);
			Log.d(TAG_LP, "addListenPoint TLS " + host.getHostAddress() + ":" + port
							+ (result ? "" : " already added"));
			break;
		case LOOP:
			result = LoopTransport.addListenPoint(host, port, subnetBitsNumber);
			Log.d(TAG_LP, "addListenPoint LOOP" + host.getHostAddress() + ":" + port
							+ (result ? "" : " already added"));
			break;
		default:
			throw new IllegalArgumentException("wrong transport value:" + transport);
		}
		return result;
	}

	public static boolean addListenPoint(Transport transport, InetAddress host, int port)
			throws SipException {
		return addListenPoint( transport, host, port, 0 );
		}

	/**
	 * Ports are auto-searched only for entries with port 0. Pairs are handled first so that a UDP
	 * and a TCP entry on the same host share one port. Every entry handled here is set to null in
	 * its list, and the callers skip nulls, so it is not bound a second time.
	 */
	private static void addListenPointAutoSearch(List<ListenPointConfig> udpAddresses,
			List<ListenPointConfig> tcpAddresses, List<ListenPointConfig> tlsAddresses)
			throws SipException {
		// test UDP/TCP pairs (and TLS)
		addListenPointAutoSearchPairs(udpAddresses, tcpAddresses, tlsAddresses,
				AUTO_SEARCH_FIRST_PORT, AUTO_SEARCH_LAST_PORT);
		// test individual (UDP)
		for (int ix = 0; ix < udpAddresses.size(); ix++) {
			ListenPointConfig addr = udpAddresses.get(ix);
			// Each leftover port-0 UDP entry is searched on its own within 5060..5080. The list
			// slot is nulled before the search, so the entry is dropped from the list even if the
			// search throws.
			if (addr != null && addr.getPort() == 0) {
				udpAddresses.set(ix, null);
				int port = UdpTransport.addListenPointSearchFreePort(addr.getHost(),
						AUTO_SEARCH_FIRST_PORT, AUTO_SEARCH_LAST_PORT, addr.getSubnetBitsNumber());
				Log.i(TAG_LP, "Found free UDP port= " + port + " in host="
						+ addr.getHost());
			}
		}
		// test individual (TCP)
		for (int ix = 0; ix < tcpAddresses.size(); ix++) {
			ListenPointConfig addr = tcpAddresses.get(ix);
			if (addr != null && addr.getPort() == 0) {
				tcpAddresses.set(ix, null);
				int port = TcpTransport.addListenPointSearchFreePort(addr.getHost(),
						AUTO_SEARCH_FIRST_PORT, AUTO_SEARCH_LAST_PORT, addr.getSubnetBitsNumber());
				Log.i(TAG_LP, "Found free TCP port= " + port + " in host="
						+ addr.getHost());
			}
		}
		// test individual (TLS)
		for (int ix = 0; ix < tlsAddresses.size(); ix++) {
			ListenPointConfig addr = tlsAddresses.get(ix);
			if (addr != null && addr.getPort() == 0) {
				tlsAddresses.set(ix, null);
				int port = TlsTransport.addListenPointSearchFreePort(addr.getHost(),
						AUTO_SEARCH_FIRST_PORT, AUTO_SEARCH_LAST_PORT, addr.getSubnetBitsNumber());
				Log.i(TAG_LP, "Found free TLS port= " + port + " in host="
						+ addr.getHost());
			}
		}
	}

	private static void addListenPointAutoSearchPairs(
			List<ListenPointConfig> udpAddresses,
			List<ListenPointConfig> tcpAddresses,
			List<ListenPointConfig> tlsAddresses, int minPort, int maxPort)
			throws SipException {
		// A UDP port-0 entry is paired with every TCP port-0 entry on the same host. A matching
		// TLS port-0 entry on that host is used at most once and is placed on the pair's port + 1.
		for (int i = 0; i < udpAddresses.size(); i++) {
			ListenPointConfig udpAddr = udpAddresses.get(i);
			if (udpAddr != null && udpAddr.getPort() == 0) {
				// found UDP with port 0
				for (int j = 0; j < tcpAddresses.size(); j++) {
					ListenPointConfig tcpAddr = tcpAddresses.get(j);
					if (tcpAddr != null && tcpAddr.getPort() == 0) {
						if (tcpAddr.getHost().equals(udpAddr.getHost())) {
							// found pair
							udpAddresses.set(i, null);
							tcpAddresses.set(j, null);
							boolean useTls = false;
							for (int k = 0; k < tlsAddresses.size(); k++) {
								ListenPointConfig tlsAddr = tlsAddresses
										.get(k);
								if (tlsAddr != null
										&& tlsAddr.getPort() == 0) {
									if (tlsAddr.getHost().equals(
											udpAddr.getHost())) {
										useTls = true;
										tlsAddresses.set(k, null);
										break;
									}
								}
							}
							addListenPointUdpTcpTls(udpAddr.getHost(), useTls,
									minPort, maxPort, udpAddr.getSubnetBitsNumber());
						}
					}
				}
			}
		}
	}

	public static int addListenPointUdpTcpTls(InetAddress host, boolean useTls,
			int minPort, int maxPort, int subnetBitsNumber)
			throws SipException {
		Log.d(TAG_LP, "try to search the first free UDP/TCP "
				+ (useTls ? " and TLS" : "") + " ports for host=" + host
				+ " subnet=" + subnetBitsNumber);
		// Each pass takes the first free UDP port at or above minPort and tries TCP on that same
		// port. On failure the UDP bind is undone and the search resumes one port higher. It ends
		// at maxPort, or when TLS fails with a store error.
		while (true) {
			// find free UDP port
			int port = UdpTransport.addListenPointSearchFreePort(host, minPort, maxPort, subnetBitsNumber);
			// use the same port for TCP
			try {
				// A false result means the point already exists, and it is treated like a bind
				// failure on this port.
				if (!TcpTransport.addListenPoint(host, port, subnetBitsNumber)) {
					throw new SipException("already allocated");
				}
			} catch (SipException e) {
				// cannot use the same port for TCP ?
				UdpTransport.removeListenPoint(host, port);
				// Once the failing port reaches maxPort there is nothing left to try, so the loop
				// breaks and the "No free port" exception below is thrown.
				if (port >= maxPort) {
					break;
				}
				minPort = port + 1;
				continue;
			}
			if (useTls) {
				// TLS always on port+1
				try {
					// TLS is bound on port + 1, so with the default range a UDP/TCP pair on 5080
					// puts TLS on 5081, outside the searched range.
					TlsTransport.addListenPoint(host, port + 1, subnetBitsNumber);
				} catch (SipException e) {
					// cannot use the next port for TLS ?
					UdpTransport.removeListenPoint(host, port);
					TcpTransport.removeListenPoint(host, port);
					// The UDP and TCP binds are removed before deciding, so no partial listen
					// point is left behind either way.
					if (port < maxPort) {
						String m = e.getMessage();
						// Key-store or certificate-store errors are detected by message text. They
						// are rethrown at once because trying another port cannot help, and they
						// would otherwise use up the whole range.
						if (m != null && (m.contains("certificate-store") || m.contains("key-store") )) {
							// key or certificate store problem, another port won't help
							throw e;
						} else {
							minPort = port + 1;
							continue;
						}
					}
					break;
				}
			}
			// found success
			if (Log.isLoggable(TAG_LP, Log.DEBUG)) {
				StringBuilder sb = new StringBuilder();
				sb.append("found free UDP, TCP port=").append(port);
				if (useTls) {
					sb.append(" (and TLS port=").append(port + 1);
				}
				sb.append(" in host=").append(host);
				if (subnetBitsNumber > 0) {
					sb.append(" subnet=").append(subnetBitsNumber);
				}
				Log.d(TAG_LP, sb.toString());
			}
			return port;
		}
		throw new SipException("No free UDP, TCP " + (useTls ? " and TLS" : "")
				+ " port in host=" + host);
	}

	public static int addListenPointUdpTcpTls(InetAddress host, boolean useUdp,
			boolean useTcp, boolean useTls, int minPort, int maxPort,
			int subnetBitsNumber) throws SipException {
		Log.d(TAG_LP, "search the first free " + (useUdp ? "UDP" : "") + " "
				+ (useTcp ? "TCP" : "") + " " + (useTls ? "TLS" : "")
				+ " ports for host=" + host + " subnet=" + subnetBitsNumber);
		if (!useUdp && !useTcp && !useTls) {
			throw new SipException("at least one transport must be selected");
		}
		// Each port is tried in turn. Any transport that fails makes the loop undo the binds
		// already made on this port and move on, so a success leaves all selected transports bound
		// on the same port (and TLS on port + 1).
		for (int port = minPort; port <= maxPort; port++) {
			try {
				if (useUdp) {
					if (!UdpTransport.addListenPoint(host, port, subnetBitsNumber)) {
						throw new SipException("already used");
					}
				}
			} catch (Throwable e) {
				continue;
			}
			try {
				if (useTcp) {
					if (!TcpTransport.addListenPoint(host, port, subnetBitsNumber)) {
						throw new SipException("already used");
					}
				}
			} catch (Throwable e) {
				// cannot use the same port for TCP ?
				if (useUdp) {
					UdpTransport.removeListenPoint(host, port);
				}
				continue;
			}
			if (useTls) {
				// TLS is always on port+1
				try {
					// Unlike the UDP and TCP steps, only SipException is caught here. Other
					// throwables from the TLS bind leave the UDP/TCP binds in place and propagate.
					if (!TlsTransport.addListenPoint(host, port + 1, subnetBitsNumber)) {
						throw new SipException("already used");
					}
				} catch (SipException e) {
					// cannot use the next port for TLS ?
					if (useUdp) {
						UdpTransport.removeListenPoint(host, port);
					}
					if (useTcp) {
						TcpTransport.removeListenPoint(host, port);
					}
					String m = e.getMessage();
					if (m != null && (m.contains("certificate-store") || m.contains("key-store") )) {
						// key or certificate store problem, another port won't help
						throw e;
					} else {
						continue;
					}
				}
			}
			// found success
			if (Log.isLoggable(TAG_LP, Log.DEBUG)) {
				StringBuilder sb = new StringBuilder();
				sb.append("found ");
				if (useUdp) {
					sb.append("UDP");
				}
				if (useTcp) {
					if (useUdp) {
						sb.append('/');
					}
					sb.append("TCP");
				}
				if (useUdp || useTcp) {
					sb.append(" port=").append(port);
				}
				if (useTls) {
					if (useUdp || useTcp) {
						sb.append(", ");
					}
					sb.append("TLS port=").append(port + 1);
				}
				sb.append(" in host=").append(host);
				if (subnetBitsNumber > 0) {
					sb.append(" subnet=").append(subnetBitsNumber);
				}
				Log.d(TAG_LP, sb.toString());
			}
			return port;
		}
		throw new SipException("No free UDP, TCP " + (useTls ? " and TLS" : "")
				+ " port in host=" + host);
	}

	/**
	 * Remove listen point
	 * 
	 * @param transport
	 * @param host
	 * @param port
	 * @return
	 * @throws SipException
	 */
	public static boolean removeListenPoint(Transport transport, InetAddress host, int port)
			throws SipException {
		// LOOP is not handled in the switch below and ends in IllegalArgumentException.
		if (core == null)
			throw new IllegalStateException("Transport manager no initialized");

		boolean result;
		switch (transport) {
		case UDP:
			result = UdpTransport.removeListenPoint(host, port);
			Log.d(TAG_LP, "removeListenPoint UDP " + host.getHostAddress()
					+ ":" + port
					+ (result ? "" : " listener did not exist !"));
			break;
		case TCP:
			result = TcpTransport.removeListenPoint(host, port);
			Log.d(TAG_LP, "removeListenPoint TCP " + host.getHostAddress()
					+ ":" + port
					+ (result ? "" : " listener did not exist !"));
			break;
		case TLS:
			result = TlsTransport.removeListenPoint(host, port);
			Log.d(TAG_LP, "removeListenPoint TLS " + host.getHostAddress()
					+ ":" + port
					+ (result ? "" : " listener did not exist !"));
			break;
		default:
			throw new IllegalArgumentException("wrong transport value="
					+ transport);
		}
		return result;
	}

	/**
	 * Concatenate all listen points
	 * 
	 * @param lp1
	 * @param lp2
	 * @param lp3
	 * @param lp4
	 * @return
	 */
	private static ListenPoint[] concatenateListenPoints(ListenPoint[] lp1,
			ListenPoint[] lp2, ListenPoint[] lp3, ListenPoint[] lp4) {
		// Order of the result is UDP, TCP, TLS, then LOOP; callers reading index 0 get a UDP point
		// first when one exists.
		ListenPoint[] result = new ListenPoint[lp1.length + lp2.length
				+ lp3.length + lp4.length];
		System.arraycopy(lp1, 0, result, 0, lp1.length);
		System.arraycopy(lp2, 0, result, lp1.length, lp2.length);
		System
				.arraycopy(lp3, 0, result, lp1.length + lp2.length, lp3.length);
		System.arraycopy(lp4, 0, result, lp1.length + lp2.length + lp3.length,
				lp4.length);
		return result;
	}

	/**
	 * Get first listen point for transport
	 * 
	 * @param transport
	 * @return
	 * @throws SipException
	 */
	public static ListenPoint getFirstListenPoint(Transport transport)
			throws SipException {
		ListenPoint[] result = getListenPoints(transport);
		// An empty list is reported as an uninitialized transport rather than returning null.
		if (result.length == 0) {
			throw new SipException(transport.name()
					+ " transport is not initialized");
		}
		return result[0];
	}

	/**
	 * get First listen point fot transport and version of IP (true = IPv6)
	 * @param transport
	 * @param searchIPv6
	 * @return
	 * @throws SipException
	 */
	public static ListenPoint getFirstListenPoint(Transport transport, boolean searchIPv6)
		throws SipException {
		ListenPoint result[] = getListenPoints( transport );
		for( int i = 0; i < result.length; i++ ) {
			ListenPoint point = result[i];
			// Returns the first point whose address family matches, or null when none does;
			// callers must check for null.
			if( searchIPv6 == point.localHost instanceof Inet6Address )
				return point;
		}
		return null;
		}

	/**
	 * Return all listen points
	 * 
	 * @return
	 */
	public static ListenPoint[] getListenPoints() {
		ListenPoint[] udpLP = UdpTransport.getListenPoints();
		ListenPoint[] tcpLP = TcpTransport.getListenPoints();
		ListenPoint[] tlsLP = TlsTransport.getListenPoints();
		ListenPoint[] loopLP = LoopTransport.getListenPoints();
		return concatenateListenPoints(udpLP, tcpLP, tlsLP, loopLP);
	}

	/**
	 * Return listen points for transport
	 * 
	 * @param transport
	 * @return
	 */
	public static ListenPoint[] getListenPoints(Transport transport) {
		ListenPoint[] udpLP;
		switch (transport) {
		case UDP:
			udpLP = UdpTransport.getListenPoints();
			break;
		case TCP:
			udpLP = TcpTransport.getListenPoints();
			break;
		case TLS:
			udpLP = TlsTransport.getListenPoints();
			break;
		case LOOP:
			udpLP = LoopTransport.getListenPoints();
			break;
		default:
			throw new IllegalArgumentException("wrong transport value="
					+ transport);
		}
		return udpLP;
	}

	public static ListenPoint[] getListenPoints(Transport transport,
			InetAddress host) {
		ListenPoint[] udpLP;
		switch (transport) {
		case UDP:
			udpLP = UdpTransport.getListenPoints(host);
			break;
		case TCP:
			udpLP = TcpTransport.getListenPoints(host);
			break;
		case TLS:
			udpLP = TlsTransport.getListenPoints(host);
			break;
		case LOOP:
			udpLP = LoopTransport.getListenPoints(host);
			break;
		default:
			throw new IllegalArgumentException("wrong transport value="
					+ transport);
		}
		return udpLP;
	}

	public static ListenPoint[] getListenPoints(InetAddress host) {
		ListenPoint[] udpLP = UdpTransport.getListenPoints(host);
		ListenPoint[] tcpLP = TcpTransport.getListenPoints(host);
		ListenPoint[] tlsLP = TlsTransport.getListenPoints(host);
		ListenPoint[] loopLP = LoopTransport.getListenPoints(host);
		return concatenateListenPoints(udpLP, tcpLP, tlsLP, loopLP);
	}

	public static ListenPoint getListenPoint(Transport transport,
			InetAddress host, int port) {
		ListenPoint udpLP;
		switch (transport) {
		case UDP:
			udpLP = UdpTransport.getListenPoint(host, port);
			break;
		case TCP:
			udpLP = TcpTransport.getListenPoint(host, port);
			break;
		case TLS:
			udpLP = TlsTransport.getListenPoint(host, port);
			break;
		case LOOP:
			udpLP = LoopTransport.getListenPoint(host, port);
			break;
		default:
			throw new IllegalArgumentException("wrong transport value="
					+ transport);
		}
		return udpLP;
	}

	/**
	 * Generate unique branch for local host
	 * 
	 * @param host
	 * @return
	 */
	public static String generateUniqueBranch(InetAddress host) {
		// RFC 3261 - 8.1.1.7 Via
		// Uniqueness of the branch parameter to facilitate its use as a
		// transaction ID was not built into RFC 2543. RFC 3261 remedies this by
		// requiring the branch ID to be unique across space and time for all
		// requests sent by the UA. The exceptions to this rule are CANCEL and
		// ACK for non-2xx responses. As discussed below, a CANCEL request will
		// have the same branch ID as the request it cancels. As discussed in
		// Section 17.1.1.3, an ACK for a non-2xx response will also have the
		// same branch ID as the INVITE whose response it acknowledges.
		long time = System.currentTimeMillis();
		// host address followed by the 5 lowest bytes of the time, base 64 encoded
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream(100);
			Base64EncoderStream encoder = new Base64EncoderStream(baos);
			byte addr[];
			if (host != null) {
				addr = host.getAddress();
			} else {
				// A null host falls back to the loopback bytes, so the branch still starts with a
				// 4-byte address.
				addr = localAddr;
			}
			encoder.write(addr);
			for (int i = 0; i < 5; i++) {
				// Only the low 40 bits of the time are used, one byte per pass, shifting right by
				// 8 each time.
				encoder.write((int) (0xff & time));
				time = time >> 8;
			}
			encoder.flush();
			String at = baos.toString();
			// '/' is swapped for '_' so the branch holds no slash, since a slash can clash with
			// how Via values are split.
			at = at.replace('/', '_');
			// The RFC 3261 magic cookie prefix marks the branch as RFC 3261 style. The counter
			// keeps branches apart when two are built for the same host in the same millisecond.
			return "z9hG4bK" + at + "-" + unique.getAndIncrement();
		} catch (IOException e) {
			throw new RuntimeException("Can't build unique branch");
		}
	}

	/**
	 * Return Via for transport info. Via always use as topmost Via
	 * 
	 * @param ti
	 * @return
	 * @throws SipException
	 */
	public static Via getLocalVia(TransportInfo ti) throws SipException {
		ti.checkCurrentRemoteAddress();
		ListenPoint listenPoint = ti.getCurrentListenPoint();
		return getLocalVia(listenPoint);
	}

	/**
	 * Return Via for listen point. Via always use as topmost Via
	 * 
	 * @param listenPoint
	 * @return
	 * @throws SipException
	 */
	public static Via getLocalVia(ListenPoint listenPoint) throws SipException {
		return getLocalVia(	listenPoint.getTransport(), listenPoint.getSocketAddress() );
		}
	
	/**
	 * Return Via for transport and local address
	 * @param transport
	 * @param hostPort
	 * @return
	 * @throws SipException
	 */
	public static Via getLocalVia(Transport transport, InetSocketAddress hostPort) throws SipException {
		// RFC 3261 - 8.1.1.7 Via
		// In addition, a client may also appear in the Via header field if the
		// request and corresponding response are both routed through the client
		if (natBinding != null && transport == Transport.UDP) {
			// Get NAT binding
			InetSocketAddress addressPair = natBinding.getSipBinding(hostPort);
			if (addressPair == null) {
				throw new SipException("natBindingInterface(" + hostPort
						+ ") returns null");
			}
			hostPort = addressPair;
		}
		// addr - address listenPoint
		InetAddress host = hostPort.getAddress();
		String hostIp = IPv6Utils.toString( host );
		// IPv6 hosts are bracketed as required in a Via sent-by.
		if( host instanceof Inet6Address )
			hostIp = "[" + hostIp + "]";
		int port = hostPort.getPort();
		// The default port for the transport is left out of the Via; -1 marks it as absent. For
		// example UDP on 5060 gives no port, while TLS on 5060 keeps it because TLS defaults to
		// 5061.
		if (port == TransportManager.getDefaultPortForTransport(transport)) {
			port = -1;
		}
		Via via = new Via(transport.name(), hostIp, port);
		// The branch is built from the Via host after NAT mapping, not from the listen point
		// address.
		via.setBranch( generateUniqueBranch(host) );
		// add rport if necessary
		if (isViaRPortCheckOn && (transport == Transport.UDP)) {
			via.setRPort();
		}
		return via;
	}

	/**
	 * Return Contact for transport info. Contact always use as topmost Contact
	 * 
	 * @param ti
	 * @param userName
	 * @return
	 * @throws SipException
	 */
	public static Contact getLocalContact(TransportInfo ti, String userName) throws SipException {
		ti.checkCurrentRemoteAddress();
		ListenPoint listenPoint = ti.getCurrentListenPoint();
		return getLocalContact(listenPoint, userName);
	}

	/**
	 * Return Contact for listenPoint. Contact always use as topmost Contact
	 * 
	 * @param listenPoint
	 * @param userName
	 * @return
	 * @throws SipException
	 */
	public static Contact getLocalContact(ListenPoint listenPoint, String userName) throws SipException {
		return getLocalContact( listenPoint.getTransport(), listenPoint.getSocketAddress(), userName);
	}

	public static Contact getLocalContact(Transport transport, InetSocketAddress hostPort, String userName )
		throws SipException {
		// Same NAT substitution as for the Via, so that the Contact and the Via advertise the same
		// public address.
		if (natBinding != null 	&& (transport == Transport.UDP)) {
			// Get NAT binding
			InetSocketAddress addressPair = natBinding.getSipBinding(hostPort);
			if (addressPair == null) {
				throw new SipException("natBindingInterface(" + hostPort + ") returns null");
			}
			hostPort = addressPair;
		}
		SipURL localUrl = new SipURL();
		localUrl.setProtocol("sip");
		InetAddress host = hostPort.getAddress();
		String hostIp = IPv6Utils.toString( host );
		if( host instanceof Inet6Address )
			hostIp = "[" + hostIp + "]";
		localUrl.setHost(hostIp);
		int port = hostPort.getPort();
		int port2 = getDefaultPortForTransport(transport);
		if (port != port2) {
			localUrl.setPort(port);
		}
		// UDP and LOOP get no transport parameter; UDP is the default for a sip URI.
		if (transport == Transport.TCP) {
			localUrl.setTransport("tcp");
		} else if (transport == Transport.TLS) {
			localUrl.setTransport("tls");
		}
		if (userName != null) {
			localUrl.setUserName(userName);
		}
		return new Contact(new NameAddress("", localUrl));
	}

	/**
	 * Return a Default port for Transport.
	 * 
	 * @param transport
	 * @return
	 */
	public static int getDefaultPortForTransport(Transport transport) {
		switch (transport) {
		case UDP:
		case TCP:
		case LOOP:
			return 5060;
		case TLS:
			return 5061;
		default:
			throw new IllegalArgumentException("illegal transport "
					+ transport);
		}
	}

	/**
	 * Turn on/off Via received check. Please enable this check for basic
	 * support of NAT
	 * 
	 * @param turnOn
	 */
	public static void setViaReceivedCheck(boolean turnOn) {
		isViaReceivedCheckOn = turnOn;
	}

	public static boolean getViaReceivedCheck() {
		return isViaReceivedCheckOn;
	}

	/**
	 * Turn on/off Via rport check. Please disable this check for for
	 * asymmetric support of NAT
	 * 
	 * @param turnOn
	 */
	public static void setViaRPortCheck(boolean turnOn) {
		isViaRPortCheckOn = turnOn;
	}

	public static boolean getViaRPortCheck() {
		return isViaRPortCheckOn;
	}

	public static boolean isForceRPort() {
		return isForceRPort;
	}

	public static void setForceRPort(boolean isForceRPort) {
		TransportManager.isForceRPort = isForceRPort;
	}


	/**
	 * Make TransportInfo for response to incoming <code>request</code>
	 * using the topmost Via of the request.
	 * 
	 * @param request
	 * @param requestTI
	 * @return
	 * @throws SipException
	 */
	public static TransportInfo createResponseTI(SipRequest request, 
			TransportInfo requestTI) throws SipException {
		Via topVia = request.getVia( true );
		return createResponseTI(topVia, requestTI);
	}

	/**
	 * Make TransportInfo for response
	 * 
	 * @param topVia
	 * @param requestTI
	 * @return
	 * @throws SipException
	 */
	public static TransportInfo createResponseTI(Via topVia, 
			TransportInfo requestTI) throws SipException {
		// check listenPoint
		TransportHostPort remoteAddress = requestTI.getCurrentRemoteAddress();
		Transport transport = remoteAddress.getTransport();
		ListenPoint listenPoint = requestTI.getListenPoint(transport);
		if (listenPoint == null) {
			throw new IllegalArgumentException("listen point is not set for transport:"+ transport.name());
		}
		int responsePort;
		// rport is honoured only for UDP. An empty rport means replying to the source port of the
		// request; otherwise the Via port is used, then the transport default.
		if (topVia.hasRPort() && requestTI.isUDP()) {
			// if top Via has rport parameter, use its value
			responsePort = topVia.getRPort();
			// rport may contain empty port
			if (responsePort == -1) {
				responsePort = requestTI.getCurrentRemoteAddress().getPort();
			}
		} else if (topVia.hasPort()) {
			responsePort = topVia.getPort();
		} else {
			responsePort = getDefaultPortForTransport(transport);
		}
		InetAddress remoteHost;
		// maddr is used only for UDP; the first resolved address is taken. Otherwise the reply
		// goes to the source address of the request, not the Via host.
		if (requestTI.isUDP() && topVia.hasMAddr()) {
			String host = topVia.getMAddr();
			boolean iPv6 = requestTI.isIPv6();
			TransportHostPort[] ports;
			try {
				ports = resolveDNS(iPv6, "sip", host, responsePort, "udp");
			} catch (Throwable e) {
				throw new SipException("Can't resolve DNS" + host);
			}
			remoteHost = ports[0].getAddress();
		} else {
			// otherwise respond to the address the request came from
			remoteHost = remoteAddress.getAddress();
		}

		return new TransportInfo(remoteHost, responsePort, listenPoint);
	}

	/**
	 * Set first transport info for created TI
	 * 
	 * @param ti
	 * @throws SipException
	 */
	public static void setFirstListenPoints(TransportInfo ti) throws SipException {
		if(ti.remoteAddresses == null){
			throw new SipException("TransportInfo did not set remoteAddresses");
		}
		int len=ti.remoteAddresses.length;
		// For each remote transport not yet covered, the first local listen point of the same
		// transport and IP family is attached. Remote entries with no matching listen point are
		// skipped silently.
		for( int ix=0; ix<len; ix++ ){
			TransportHostPort thp = ti.remoteAddresses[ix];
			Transport transport = thp.transport;
			boolean isIPv6 = thp.host instanceof Inet6Address;
			if( !ti.hasListenPoint(transport) ){
				ListenPoint lp = getFirstListenPoint(transport, isIPv6);
				if (lp != null){
					ti.setListenPoint(lp);
				}
			}
		}	
	}

	
	/**
	 * Add received or rport parameter to Via header
	 * 
	 * @param request
	 * @param transportInfo
	 * @throws SipException
	 */
	public static void checkViaReceived(SipRequest request, TransportInfo transportInfo)
			throws SipException {
		long beginOfCheckTime = 0;
		if( Log.isLoggable( TAG_VIA, Log.DEBUG ) )
			beginOfCheckTime = System.currentTimeMillis();
		Via topVia = request.getVia( true );
		// check does it need receive=x.x.x.x parameter
		boolean addReceived = false;
		boolean addRPort = false;
		if (isViaReceivedCheckOn) {
			String remoteIP = transportInfo.getCurrentRemoteAddress().getAddress().getHostAddress();
			String topViaHost = topVia.getHost();
			// received is added whenever the source IP differs textually from the Via host. A host
			// name, or an IPv6 in another text form, therefore always gets received.
			if( !remoteIP.equals(topViaHost) ){
				addReceived = true;
			} else {
				addReceived = false;
			}
		}
		// check does it need add rport parameter
		if (topVia.getTransport().equals("UDP")) {
			if (topVia.hasRPort()) {
				// if Via has rport without value
				if (topVia.hasRPortWithoutValue()) {
					addRPort = true;
				}
			} else if (isForceRPort()) {
				addRPort = true;
			}
		}
		// check additional properties
		if (addReceived || addRPort) {
			// we must change Via
			Via[] vias = request.getVias();
			// The top Via is cloned, so the parsed original stays unchanged; the lock state of the
			// request is restored after replacing it.
			Via newTopVia = (Via) vias[0].clone();
			if (addReceived) {
				newTopVia.setReceived(transportInfo.getCurrentRemoteAddress().getAddress().getHostAddress());
			}
			if (addRPort) {
				newTopVia.setRPort(transportInfo.getCurrentRemoteAddress().getPort());
			}
			vias[0] = newTopVia;
			boolean locked = request.unlock();
			request.setVias(vias);
			if (locked) {
				request.lock();
			}
		}
		// end
		if( Log.isLoggable( TAG_VIA, Log.DEBUG ) ){
			long endOfCheckTime = System.currentTimeMillis();
			Log.d( TAG_VIA, "time: " + (endOfCheckTime - beginOfCheckTime) 
				+ " ms" );
		}
	}

	/**
	 * Set connection closed callback. Using only for TCP/TLS transport
	 * 
	 * @param connectionClosedCallback
	 * @param ti
	 * @return
	 * @throws SipException
	 */
	public static boolean setConnectionClosedCallback(
			ConnectionClosedCallback connectionClosedCallback,
			TransportInfo ti) throws SipException {
		Transport transport = ti.getCurrentTransport();
		if (transport == null) {
			throw new SipException(
					"TransportInfo: no set current remote address");
		}
		boolean setConnectionClosedCallback;
		switch (transport) {
		case TCP:
			setConnectionClosedCallback = TcpTransport
					.setConnectionClosedCallback(connectionClosedCallback, ti);
			break;
		case TLS:
			setConnectionClosedCallback = TlsTransport
					.setConnectionClosedCallback(connectionClosedCallback, ti);
			break;
		default:
			throw new SipException(
					"connection closed callback used for TCP/TLS transport");
		}
		return setConnectionClosedCallback;
	}

	/**
	 * Send message according to TI and eFlag
	 * 
	 * @param message
	 * @param ti
	 *            TransportInfo for <code>message</code>
	 * @param flags
	 *            - EXCEPTION, CREATE
	 * @throws SipException
	 */
	public static void sendMessage(SipMessage message, TransportInfo ti,
			int flags) throws SipException {
		// encrypt all outgoing messages if configured
		if (encryptAllOutgoing) {
			SipCryptography.setEncrypted(message);
		}
		// call before send
		if (beforeSend != null) {
			beforeSend.beforeSendMessage(message, ti, flags);
		}
		// lock message
		message.lock();
		Transport transport = ti.getCurrentTransport();
		if (transport == null) {
			throw new SipException(
					"TransportInfo: no set current remote address");
		}
		switch (transport) {
		case UDP:
			UdpTransport.sendMessage(message, ti, flags);
			break;
		case TCP:
			TcpTransport.sendMessage(message, ti, flags);
			break;
		case TLS:
			TlsTransport.sendMessage(message, ti, flags);
			break;
		case LOOP:
			LoopTransport.sendMessage(message, ti, flags);
			break;
		default:
			throw new IllegalArgumentException("sendMessage: illegal transport " + transport);
		}
	}

	/**
	 * Send response message according to <code>requestTI</code> and
	 * <code>viaTI</code>
	 * 
	 * @param response
	 * @param requestTI
	 * @param viaTI
	 * @param flags
	 * @return tiResponse
	 * @throws SipException
	 */
	public static TransportInfo sendResponse(SipMessage response, TransportInfo requestTI,
			TransportInfo viaTI, int flags) throws SipException {
		// RFC 3261: Locating a SIP Server
		// ... the results of that procedure are not used to
		// forward responses. However, outbound proxies and clients MAY cache
		// the results of that procedure when sending requests, and if the
		// request is sent using a reliable transport such as TCP and the
		// connection attempt fails, they MAY re-attempt the connection to the
		// next address and port in the list returned by the SRV query.)
		if (!viaTI.isStream()) {
			// in case of non connected-oriented transport, used sent-by address
			sendMessage(response, viaTI, flags);
		} else {
			// in case connected-oriented transport we try to use request TI
			try {
				sendMessage(response, requestTI, EXCEPTION);
				viaTI = requestTI;
			} catch (SipException e) {
				// if we cannot use request TI use VIA TI and CREATE flag for
				// real creation of connection
				sendMessage(response, viaTI, (flags | CREATE));
			}
		}
		// The TI actually used is returned so that later responses can reuse the same connection.
		return viaTI;
	}

	/**
	 * Process transport error
	 * 
	 * @param flags
	 * @param transportInfo
	 * @param error
	 * @throws SipException
	 */
	static void transportError(int flags, final TransportInfo transportInfo, 
			final Throwable error) throws SipException {
		// With EXCEPTION the error becomes a SipException for the caller. Otherwise it goes to the
		// TI's data object, if that object handles errors, on a new thread, so the sending thread
		// is never blocked or affected by the callback.
		if (isExceptionFlag(flags)) {
			throw new SipException(error.getMessage());
		} else {
			// ignore this exception
			if (transportInfo.getData() instanceof TransportErrorInterface) {
				final TransportErrorInterface tei = (TransportErrorInterface) transportInfo.getData();
				Thread t = new Thread() {
					@Override
					public void run() {
						try {
							 tei.transportError(error);
						} catch (Throwable e) {
							// ignore
						}
					}
				};
				t.start();
			}
		}
	}

	/**
	 * Return count of messages received or sent by <code>transport</code>.
	 * 
	 * @param transport
	 * @param send
	 *            true - send, false - receive
	 * @return
	 */
	public static long getMessagesNumber(Transport transport, boolean send) {
		long l;
		// A null transport means the total over all four transports.
		if (transport == null) {
			// all transport
			l = UdpTransport.getMessagesNumber(send)
					+ TcpTransport.getMessagesNumber(send)
					+ TlsTransport.getMessagesNumber(send)
					+ LoopTransport.getMessagesNumber(send);
		} else {
			switch (transport) {
			case UDP:
				l = UdpTransport.getMessagesNumber(send);
				break;
			case TCP:
				l = TcpTransport.getMessagesNumber(send);
				break;
			case TLS:
				l = TlsTransport.getMessagesNumber(send);
				break;
			case LOOP:
				l = LoopTransport.getMessagesNumber(send);
				break;
			default:
				throw new IllegalArgumentException(
						"Unknown transport " + transport.name());
			}
		}
		return l;
	}

	/**
	 * Clear count of messages received or sent by <code>transport</code>.
	 * 
	 * @param transport
	 * @param send
	 *            true - send, false - receive
	 */
	public static void clearMessagesNumber(Transport transport, boolean send) {
		// A null transport clears the counters of every transport.
		if (transport == null) {
			UdpTransport.clearMessagesNumber(send);
			TcpTransport.clearMessagesNumber(send);
			TlsTransport.clearMessagesNumber(send);
			LoopTransport.clearMessagesNumber(send);
		} else {
			switch (transport) {
			case UDP:
				UdpTransport.clearMessagesNumber(send);
				break;
			case TCP:
				TcpTransport.clearMessagesNumber(send);
				break;
			case TLS:
				TlsTransport.clearMessagesNumber(send);
				break;
			case LOOP:
				LoopTransport.clearMessagesNumber(send);
				break;
			default:
				throw new IllegalArgumentException(
						"Unknown transport " + transport.name());
			}
		}
	}
}
