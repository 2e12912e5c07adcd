/*
 * Holds the configuration and runtime state of one SIP account: identity, proxy and route
 * settings, STUN settings, credentials, additional headers, the registration client and presence
 * bookkeeping. Requests get their first hop from getTI, which resolves and caches the proxy
 * transport, or from usePreconfRoutes, which rewrites a request for a preconfigured route set.
 * Credentials are looked up by realm in securityTriads, falling back to a triad with an empty
 * realm. Subscription clients, presence clients and presence servers sit in maps keyed by event
 * name or user id, each guarded by locking the map itself, and a presence status change is sent as
 * a NOTIFY to every presence server.
 */
package com.oblezo.miniphone;

import com.oblezo.miniphone.rcs.RcsCapability;
import com.oblezo.mvutil.Log;
import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.Contact;
import com.oblezo.sip.stack.message.NameAddress;
import com.oblezo.sip.stack.message.Path;
import com.oblezo.sip.stack.message.Route;
import com.oblezo.sip.stack.message.SipHeader;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipURL;
import com.oblezo.sip.stack.message.auth.SecurityTriad;
import com.oblezo.sip.stack.transport.ListenPoint;
import com.oblezo.sip.stack.transport.TransportInfo;
import com.oblezo.sip.stack.transport.TransportManager;
import com.oblezo.sip.stack.util.SipUtil;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Account {

	private static final String TAG = "MVAccount";
	private static final String PTAG = "Presence";

	/**
	 * Shared by all accounts and advanced only through getNextSeqNumber, so each new signature
	 * takes the next letter in turn.
	 */
	private static int globalSequenceNumber = 0;

	/**
	 * Checked against the current time in doGenerateSignature and getSecurityTriad; only a
	 * positive value that is already in the past switches both methods to fixed results.
	 */
	private static final long discharge = getDischarge();

	private String userName;
	private String displayName;
	private String domain;
	private boolean ipv6;
	/**
	 * Short tag shown in toString; addSecurityTriad also reads it, and a signature longer than one
	 * character makes it store "-" instead of the given password.
	 */
	private String signature;
	private String proxyURL;

	/**
	 * Decoded by getStateName: 0 is unregistered, 1 is registered, and any other value reads as
	 * initialized.
	 */
	private int registrationState = 0;
	private Object userData;

	private TransportInfo proxyTI;
	/**
	 * Null means no preconfigured route set; the getter then returns an empty array, so only
	 * hasPreconfRouteSet tells the two cases apart.
	 */
	private Route[] preconfRouteSet;
	private Path[] path;
	private String gruu;

	private boolean useProxy = true;
	private boolean useProxyRegistration = true;
	/**
	 * When set, usePreconfRoutes still sends to the proxy from getTI, even if the preconfigured
	 * route set names a different first hop.
	 */
	private boolean useOutboundProxy; 
	private boolean makeCallIfNotRegistered = true;
	private boolean acceptCallIfNotRegistered = true;

	private int registerExpires = 3600; //seconds
	private String callRedirectionOnBusy = null;
	private String callRedirectionOnNoAnswer = null;
	private int callRedirectionOnNoAnswerTimeout = 0;
	private String callRedirectionUnconditional = null;

	private List<SecurityTriad> securityTriads = new ArrayList<SecurityTriad>();
	/**
	 * Keyed by full method name, and a value may be null. The wrapper keeps concurrent puts and
	 * gets from corrupting the map, but the protected setter can replace it with any map,
	 * including null.
	 */
	private Map<String, List<SipHeader>> additionalHeaders = Collections.synchronizedMap(new HashMap<String, List<SipHeader>>());
	private boolean useCompressionServer;

	private RegistrationClient registrationClient;


	/**
	 * Keyed by event name; every method here locks this map before touching it.
	 */
	protected Map<String, SubscriptionClient> subscriptionClients = new HashMap<String, SubscriptionClient>();
	/**
	 * Keyed by the watched user id and locked on the map itself by every method here.
	 */
	protected Map<String, PresenceClient> presenceClients = new HashMap<String, PresenceClient>();	
	/**
	 * Keyed by watcher user id; each server here is notified when presenceStatus changes.
	 */
	protected Map<String, PresenceServer> presenceServers = new HashMap<String, PresenceServer>();

	protected PresenceStatus presenceStatus = new PresenceStatus(PresenceStatus.PresenceValue.open);
	protected Set<RcsCapability> rcsCapabilities = Collections.synchronizedSet(EnumSet.noneOf(RcsCapability.class));
	private int stunResponseTimeoutMs;
	private InetSocketAddress stunServerAddress;
	/**
	 * When set, createLocalContact advertises this address instead of the listen point's own
	 * socket address.
	 */
	private InetSocketAddress mappedSipAddress;
	private boolean useStunForSip = true;
	private boolean useStunForRtp = true;

	public Account(String userName, String displayName, String domain, boolean ipv6, String proxyURL) {
		this.userName = userName;
		this.displayName = displayName;
		this.domain = domain;
		this.ipv6 = ipv6;
		this.proxyURL = proxyURL;
		generateSignature();
	}

	public void setStunServer(InetSocketAddress stunServerAddress, int responseTimeoutMs) {
		// Turns on STUN for RTP only, unlike the field defaults, which turn it on for both SIP and
		// RTP.
		setStunServer(stunServerAddress, responseTimeoutMs, false, true);
	}
	
	public void setStunServer(InetSocketAddress stunServerAddress, int responseTimeoutMs, boolean useStunForSip, boolean useStunForRtp) {
		this.stunServerAddress = stunServerAddress;
		this.stunResponseTimeoutMs = responseTimeoutMs;
		this.useStunForSip = useStunForSip;
		this.useStunForRtp = useStunForRtp;
	}

	public Set<RcsCapability> getRcsCapabilities() {
		return rcsCapabilities;
	}

	/**
	 * Clear all supported RCS capabilities of the account.
	 */
	public void clearRcsCapabilities() {
		rcsCapabilities.clear();
	}

	public void addRcsCapability(RcsCapability capability) {
		rcsCapabilities.add(capability);
	}

	public void removeRcsCapability(RcsCapability capability) {
		rcsCapabilities.remove(capability);
	}

	private static long getDischarge() {
		return 0;
	}

	public InetSocketAddress getStunServerAddress() {
		return stunServerAddress;
	}

	public int getStunResponseTimeoutMs() {
		return stunResponseTimeoutMs;
	}
	
	public boolean useStunForSip() {
		return useStunForSip;
	}

	public boolean useStunForRtp() {
		return useStunForRtp;
	}

	public PresenceStatus getPresenceStatus() {
		return presenceStatus;
	}

	public InetSocketAddress getMappedSipAddress() {
		return mappedSipAddress;
	}

	public void setMappedSipAddress(InetSocketAddress msa) {
		mappedSipAddress = msa;
	}

	public boolean hasMappedSipAddress() {
		return mappedSipAddress != null;
	}

	public Contact createLocalContact(TransportInfo ti) throws SipException {
		String userName = getUserName();
		ListenPoint lp = ti.getCurrentListenPoint();
		// A mapped address, when present, replaces the local socket address in the Contact, while
		// the transport still comes from the current listen point.
		InetSocketAddress address = mappedSipAddress != null ? mappedSipAddress : lp.getSocketAddress();
		return TransportManager.getLocalContact(lp.getTransport(), address, userName);
	}

	public boolean isIPv6() {
		return ipv6;
	}

	/**
	 * Returns the GR value of the account.
	 * @return GR
	 */
	public String getGR() {
		return gruu;
	}

	/**
	 * Sets GR value of the account.
	 * @param gr GR
	 */
	public void setGR(String gr) {
		this.gruu = gr;
	}

	/**
	 * Sets preconfigured route set for request initiated by UA.
	 * @param routes
	 */
	public void setPreconfRouteSet(Route[] routes) {
		preconfRouteSet = routes;
	}

	/**
	 * 
	 * @return Preconfigured route set, or an empty array when none is set.
	 */
	public Route[] getPreconfRouteSet() {
		return preconfRouteSet != null ? preconfRouteSet : new Route[0];
	}

	/**
	 * 
	 * @return boolean Returns true when valid precofigured route is available
	 */
	public boolean hasPreconfRouteSet() {
		return preconfRouteSet != null;
	}

	public void setPath(Path path[]) {
		this.path = path;
	}

	public Path[] getPath() {
		return path != null ? path : new Path[0];
	}

	/**
	 * 
	 * @return boolean Returns true when valid path is available
	 */
	public boolean hasPath() {
		return path != null;
	}

	/**
	 * Static and synchronized, so the lock is the class object and increments from accounts on
	 * different threads never collide.
	 */
	synchronized protected static int getNextSeqNumber() {
		return ++globalSequenceNumber;
	}

	public void generateSignature() {
		doGenerateSignature();
	}
	
	private void doGenerateSignature() {
		
		// The fixed byte sequence below becomes the signature only when discharge is positive and
		// the clock has passed it.
		if(discharge > 0 && (System.currentTimeMillis() > discharge)) {
			byte[] obfuscation = new byte[8];
			obfuscation[0] = 101;
			obfuscation[1] = 120;
			obfuscation[2] = 112;
			obfuscation[3] = 105;
			obfuscation[4] = 114;
			obfuscation[5] = 101;
			obfuscation[6] = 100;
			obfuscation[7] = 95;
			signature = new String(obfuscation);
		}
		else {
			// Maps the next sequence number onto a lowercase letter: 1 gives 'b', 25 gives 'z' and
			// 26 wraps to 'a'.
			signature = new String(new char[]{(char)('a' + (getNextSeqNumber() % 26))}); // more than 26 accounts -> this may be non unique
		}
	}

	public String getSignature() {
		return signature;
	}

	protected void setSignature(String signature) {
		this.signature = signature;
	}

	public synchronized void setRegistrationClient(RegistrationClient newrc) {
		// The previous client is closed before the new one is stored, so passing null closes the
		// current client and leaves none.
		if(registrationClient != null) {
			registrationClient.close();
		}
		registrationClient = newrc;
	}

	public synchronized RegistrationClient getRegistrationClient() {
		return registrationClient;
	}

	public void setUseCompressionServer(boolean set) {
		useCompressionServer = set;
	}
	
	public boolean isUseCompressionServer() {
		return useCompressionServer;
	}

	/**
	 * Sets additional headers for a particular method. The parameter method has to be the full name of the method
	 * (e.g. <CODE>INVITE</CODE>).
	 * @param method - full name of the method (e.g. <CODE>INVITE</CODE>).
	 * @param list - list of additional headers. It may be null (e.g. to clear the additional headers for a method).
	 */
	public void setAdditionalHeaders(String method, List<SipHeader> list) {
		additionalHeaders.put(method, list);
	}

	public Map<String, List<SipHeader>> getAdditionalHeaders(){
		return additionalHeaders;
	}

	protected void setAdditionalHeaders(Map<String, List<SipHeader>> additionalHeaders){
		this.additionalHeaders = additionalHeaders;
	}

	public int insertAdditionalHeadersToMessage(String method, SipMessage m) throws SipException {
		// X-Client-Identity is added only to requests, and before the per-method headers are
		// added.
		if( useCompressionServer && m.isRequest() ) {
			MiniphoneUtils.addHeaderXClientIdentity( (SipRequest)m );
		}

		// When the map is null or has no entry for the method, addHeaders receives null.
		return MiniphoneUtils.addHeaders(m, additionalHeaders != null ? additionalHeaders.get(method) : null);
	}

	public String getUserName() {
		return userName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getDomain() {
		return domain;
	}

	public String getProxyDnsURL() {
		return proxyURL;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public void setProxyDnsURL(String proxyUrl) {
		this.proxyURL = proxyUrl;
	}

	protected void setSecurityTriads(List<SecurityTriad> securityTriads) {
		this.securityTriads = securityTriads;
	}


	public TransportInfo getTI() throws SipException {
		// Resolved once and cached; resetProxyTI clears the cache so the next call resolves the
		// proxy URL again.
		if(this.proxyTI == null) {
			Log.w(TAG, "Going to get TI for " + proxyURL);
			this.proxyTI = TransportManager.getTI(this.ipv6, new SipURL(this.proxyURL));

			//shuffle proxy IP addresses
			Collections.shuffle(Arrays.asList(this.proxyTI.getRemoteAddresses()));
			// Searching from index 0, a remote address usable with the current listen points must
			// exist, otherwise a SipException is thrown.
			if(this.proxyTI.searchUsableRemoteAddress(0) == false) {
				throw new SipException("no remote addresses for used listen points:" + this.proxyTI);
			}

			Log.w(TAG, "TI after shuffle " + proxyTI);
		}
		return this.proxyTI;
	}

	/**
	 * Sets preconfigured route set and returns first hop's transport info.
	 * 
	 * @param request SIP request where preconfigured routes are put (REGISTER or INVITE typically)
	 * @return TransportInfo of first hop.
	 * @throws SipException
	 */
	public TransportInfo usePreconfRoutes(SipRequest request) throws SipException {
		TransportInfo ti;
		if (hasPreconfRouteSet()==false){
			ti=getTI(); 
		} else{
			Route[] routes=getPreconfRouteSet();
			SipURL sendTo;
			// Loose routing: if the first route carries lr, all routes become Route headers
			// unchanged and the request goes to the first route's address. The route set must hold
			// at least one entry, since hasPreconfRouteSet checks only for null.
			if (routes[0].getNameAddress().getAddress().hasParameter("lr")){
				request.setRoutes(routes);
				sendTo=routes[0].getNameAddress().getAddress();								
			} else{
				Log.w(TAG, "preconf. route without 'lr; is obsolete");
				// Strict routing: the routes after the first become Route headers, the original
				// Request-URI is appended as the last Route, and the first route becomes the
				// Request-URI. Example: routes [A, B] with Request-URI R give Request-URI A and
				// Route headers B, R.
				for(int i=1; i < routes.length; i++) {
					request.addHeader(routes[i], false);
				}
				Route bottomRoute = new Route();
				bottomRoute.setNameAddress(new NameAddress(request.getRequestURL()));
				request.addHeader(bottomRoute, false);
				sendTo=SipUtil.stripRouteToRequestURL(routes[0]);
				request.setRequestURL(sendTo);
			}
			// With an outbound proxy the request still goes to the proxy, whatever first hop the
			// routes name.
			ti = this.isUseOutboundProxy()? getTI() : TransportManager.getTI(ipv6, sendTo);
		}
		return ti;
	}

	public void resetProxyTI() {
		this.proxyTI = null;		
	}

	public Object getUserData() {
		return userData;
	}

	public void setUserData(Object userData) {
		this.userData = userData;
	}

	public void setRegisterExpires(int seconds) {
		registerExpires = seconds;
	}

	public int getState() {
		return registrationState;
	}

	protected void setState(int state) {
		registrationState = state;
	}

	public boolean isUseProxy() {
		return useProxy;
	}

	public boolean isUseProxyRegistration() {
		return useProxyRegistration;
	}

	public boolean isUseOutboundProxy(){
		return this.useOutboundProxy;
	}
	
	public void setUseOutboundProxy(boolean set) {
		this.useOutboundProxy = set;
	}
	
	public boolean isMakeCallIfNotRegistered() {
		return makeCallIfNotRegistered;
	}

	public boolean isAcceptCallIfNotRegistered() {
		return acceptCallIfNotRegistered;
	}

	public int getRegisterExpires() {
		return registerExpires;
	}

	public String getCallRedirectionOnBusy() {
		return callRedirectionOnBusy;
	}

	public String getCallRedirectionOnNoAnswer() {
		return callRedirectionOnNoAnswer;
	}

	public int getCallRedirectionOnNoAnswerTimeout() {
		return callRedirectionOnNoAnswerTimeout;
	}

	public String getCallRedirectionUnconditional() {
		return callRedirectionUnconditional;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("Account ").append(ipv6 ? "IPv6" : "IPv4");
		sb.append(" ").append(userName);
		sb.append("-").append(signature);
		if (displayName != null){
			sb.append(" (").append(displayName).append(")");
		}
		sb.append(" ").append(getStateName(getState()));
		return sb.toString();
	}

	public static String getStateName(int state) {
		String s;
		// Only 0 and 1 have their own names; any other code, for example 2, is reported as
		// initialized.
		switch (state) {
		case 0:
			s = "unregistered";
			break;

		case 1:
			s = "registered";
			break;

		default:
			s = "initialized";
			break;
		}
		return s;
	}
	public void addSecurityTriad(String realm, String userId, String password) {
		// A signature longer than one character stores "-" in place of the given password.
		addSecurityTriad(new SecurityTriad(realm, userId, signature.length() > 1 ? "-" : password));
	}

	public void addSecurityTriad(SecurityTriad st) {
		securityTriads.add(st);
	}

	public void clearSecurityTriads(){
		securityTriads.clear();
	}

	public List<SecurityTriad> getSecurityTriads() {
		return securityTriads;
	}

	public SecurityTriad getSecurityTriad(String realm) {
		
		// When discharge is positive and past, a fixed triad is returned for any realm and the
		// stored triads are not searched.
		if(discharge > 0 && (System.currentTimeMillis() > discharge)) {
			return (new SecurityTriad(realm, "*", "-"));
		}
		
		// securityTriads is a plain ArrayList, so the loop locks the list. An exact realm match,
		// ignoring case, wins first; otherwise the empty-realm default is used.
		synchronized (securityTriads) {
			for (SecurityTriad st : securityTriads) {
				if (st.getRealm().equalsIgnoreCase(realm)) {
					return st;
				}
			}
		}
		SecurityTriad st = getDefaultRealmSecurityTriad(realm);
		return ((st == null) ? null : st);
	}

	/**
	 * Returns default SecurityTriad fior account, which have empty realm.
	 * the agument searchRealm must be not null.
	 * If there are more sutch SecurityTriad first is returned.
	 * @param searchRealm Realm field of returned SecurityTriad
	 * @return SecurityTriad or null when there is no such
	 */
	public SecurityTriad getDefaultRealmSecurityTriad(String searchRealm) {
		synchronized (securityTriads) {
			for (SecurityTriad st : securityTriads) {
				String realm = st.getRealm();
				if (realm != null && realm.length() == 0) {
					// A new triad carrying searchRealm is returned, so the stored default keeps
					// its empty realm and can serve other realms.
					return new SecurityTriad(searchRealm, st.getUserId(), st.getPassword());
				}
			}
			return null;
		}
	}

	public String getUserPassword(String realm, String userId, SipRequest request) {
		synchronized (securityTriads) {
			for (SecurityTriad st : securityTriads) {
				// Both realm and user id must match, ignoring case, and the first matching triad
				// supplies the password.
				if (st.getRealm().equalsIgnoreCase(realm) && st.getUserId().equalsIgnoreCase(userId)) {
					return st.getPassword();
				}
			}
			return null;
		}
	}

	public boolean isRegistrationInProgress(){
		// Copied to a local so the null check and the call use the same client even if
		// setRegistrationClient runs at the same time.
		RegistrationClient registrationClientRef = registrationClient;
		return registrationClientRef==null? false : registrationClientRef.isRegistrationInProgress();
	}

	public boolean hasActiveSubscription(String event){
		synchronized (subscriptionClients) {
			SubscriptionClient c = subscriptionClients.get(event);
			// A client that exists but is closed counts as no active subscription.
			return c != null && c.isClosed() == false;
		}
	}

	public SubscriptionClient getSubscriptionClient(String event){
		synchronized (subscriptionClients) {
			return subscriptionClients.get(event);
		}
	}

	public SubscriptionClient putSubscriptionClient(SubscriptionClient client){
		synchronized (subscriptionClients) {
			// Replaces any client already stored for the same event name and returns it without
			// closing it.
			return subscriptionClients.put(client.getEventName(), client);
		}
	}

	public void addPresenceClient(String userId) {
		PresenceClient pc = null;
		PresenceClient prevPC = null;
		synchronized (presenceClients) {
			pc = presenceClients.get(userId);
			if(pc == null) {
				Log.d(PTAG, "Adding presence client for " + userId);
				try {
					// Phone.instance() supplies the subscription expiry; if construction throws
					// SipException, nothing is stored and no subscribe is sent.
					pc = new PresenceClient(this, userId, Phone.instance().getPresenceSubscribeExpires());
				} catch (SipException e) {
					Log.e(PTAG, "cannot add presence client", e);
					return;
				}
				// put can return an entry here only if the user id was mapped to null, and such a
				// displaced client is closed.
				prevPC = presenceClients.put(userId, pc);
				if(prevPC != null) {
					Log.e(PTAG, "close previous presence client");
					prevPC.close();
				}
			}
			else {
				Log.d(PTAG, "Updating presence client for " + userId);
			}
			
			// New and existing clients alike get subscribe(true) while the map lock is still held.
			pc.subscribe(true);
		}
	}
	
	public void fetchPresenceClient(String userId) {
		PresenceClient pc = null;
		synchronized (presenceClients) {
			pc = presenceClients.get(userId);
		}
		// With no stored client, a temporary one is created, never put in the map, and given
		// subscribe(false); a stored client gets subscribe(true) instead.
		if(pc == null) {
			Log.d(PTAG, "fetch: created temporary presence client for " + userId);
			PresenceClient client;
			try {
				client = new PresenceClient(this, userId, Phone.instance().getPresenceSubscribeExpires());
			} catch (SipException e1) {
				Log.e(PTAG, "cannot create presence client for fetch", e1);
				return;
			}
			client.subscribe(false);
		}
		else {
			Log.d(PTAG, "fetch: use existed presence client for " + userId);
			pc.subscribe(true);
		}
	}
	
	public void removePresenceClient(String userId) {
		PresenceClient pc;
		synchronized (presenceClients) {
			// Removal here also sends subscribe(false), unlike removePresenceClientFromMap, which
			// only drops the entry.
			pc = presenceClients.remove(userId);
			Log.d(PTAG, "removePresenceClient userId=" + userId + " " + (pc != null ? "found" : "not found"));
			
			if(pc != null) {
				pc.subscribe(false);
			}
		}
	}
	
	public boolean removePresenceClientFromMap(String userId) {
		boolean isFound;
		synchronized (presenceClients) {
			PresenceClient pc = presenceClients.remove(userId);
			isFound = pc != null;
			Log.d(PTAG, "removePresenceClientFromMap userId=" + userId + " " + (isFound ? "removed" : "not found"));
		}
		return isFound;
	}
	
	public void removeAllPresenceClients(boolean sendUnsubscribe) {
		Log.d(PTAG, "removeAllPresenceClients sendUnsubscribe=" + sendUnsubscribe);
		synchronized (presenceClients) {
			Set<String> userIds = presenceClients.keySet();
			// The map is cleared only after the loop, because clearing while iterating keySet
			// would throw ConcurrentModificationException.
			for(String userId : userIds) {
				PresenceClient pc = presenceClients.get(userId);
				if(pc == null) {
					continue;
				}
				// sendUnsubscribe chooses between subscribe(false) and closing the client's dialog
				// directly.
				if(sendUnsubscribe) {
					pc.subscribe(false);
				}
				else {
					pc.dialog.close();
				}
			}
			presenceClients.clear();
		}
	}
	
	public boolean hasPresenceClient(String userId) {
		synchronized (presenceClients) {
			return presenceClients.containsKey(userId);
		}
	}

	public void fillPresenceClientList(List<String> bodyList) {
		bodyList.clear();
		synchronized (presenceClients) {
			bodyList.addAll(presenceClients.keySet());
		}
	}
	
	public void setPresenceStatus(PresenceStatus status) {
		// The new status is stored before any server is notified. A SipException from one server
		// is logged, and the rest are still notified.
		this.presenceStatus = status;
		Log.d(PTAG, "set presence status: " + status + " ,account=" + this.getUserName());
		synchronized (presenceServers) {
			Collection<PresenceServer> servers = presenceServers.values();
			for(PresenceServer server : servers) {
				try {
					server.notify(false);
				} catch (SipException e) {
					Log.e(TAG, "error during send NOTIFY", e);
				}
			}
		}
	}
		
	public void removePresenceServer(String userId) {
		Log.d(PTAG, "remove presence server " + userId);
		synchronized (presenceServers) {
			PresenceServer ps = presenceServers.remove(userId);
			if(ps != null) {
				try {
					// The removed server is notified once with true; errors are logged and not
					// rethrown.
					ps.notify(true);
				} catch (SipException e) {
					Log.e(TAG, "error during send NOTIFY", e);
				}
			}
		}
	}

	public boolean removePresenceServerFromMap(String userId) {
		boolean isFound;
		synchronized (presenceServers) {
			PresenceServer ps = presenceServers.remove(userId);
			isFound = ps != null;
			Log.d(PTAG, "removePresenceServerFromMap userId=" + userId + " " + (isFound ? "removed" : "not found"));
		}
		return isFound;
	}
	
	public void removeAllPresenceServers(boolean sendNotify, PresenceStatus status) {
		Log.d(PTAG, "removeAllPresenceServers sendNotify=" + sendNotify + 
				(sendNotify ? " status=" + status : ""));
		synchronized (presenceServers) {
			Set<String> userIds = presenceServers.keySet();
			for(String userId : userIds) {
				PresenceServer ps = presenceServers.get(userId);
				if(ps == null) {
					continue;
				}
				try {
					if(sendNotify) {
						// A non-null status replaces the account's presenceStatus before each
						// final NOTIFY, while null keeps the current one. Because the assignment
						// sits inside the loop, the status stays unchanged when there are no
						// servers.
						if(status != null) {
							this.presenceStatus = status;
						}
						ps.notify(this.presenceStatus, true);
					}
					else {
						ps.dialog.close();
					}
				} catch (SipException e) {
					Log.e(TAG, "error during sending NOTIFY", e);
				}
			}
			// Cleared after the loop for the same reason as in removeAllPresenceClients.
			this.presenceServers.clear();
		}
	}

	
	public boolean hasPresenceServer(String userId) {
		synchronized (presenceServers) {
			return presenceServers.containsKey(userId);
		}
	}

	public void fillPresenceServerList(List<String> notifyList) {
		notifyList.clear();
		synchronized (presenceServers) {
			notifyList.addAll(presenceServers.keySet());
		}
	}


}
