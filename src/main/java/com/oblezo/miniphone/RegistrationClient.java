package com.oblezo.miniphone;

import com.oblezo.mvutil.Log;
import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.Authorization;
import com.oblezo.sip.stack.message.CSeq;
import com.oblezo.sip.stack.message.Contact;
import com.oblezo.sip.stack.message.Expires;
import com.oblezo.sip.stack.message.From;
import com.oblezo.sip.stack.message.NameAddress;
import com.oblezo.sip.stack.message.ProxyAuthenticate;
import com.oblezo.sip.stack.message.ProxyAuthorization;
import com.oblezo.sip.stack.message.Route;
import com.oblezo.sip.stack.message.ServiceRoute;
import com.oblezo.sip.stack.message.SipHeader;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.message.SipURL;
import com.oblezo.sip.stack.message.To;
import com.oblezo.sip.stack.message.WWWAuthenticate;
import com.oblezo.sip.stack.message.auth.DigestChallenge;
import com.oblezo.sip.stack.message.auth.DigestCredential;
import com.oblezo.sip.stack.message.auth.SecurityTriad;
import com.oblezo.sip.stack.transaction.ClientTransaction;
import com.oblezo.sip.stack.transaction.ClientTransactionCallbacks;
import com.oblezo.sip.stack.transaction.TransactionManager;
import com.oblezo.sip.stack.transaction.TransactionState;
import com.oblezo.sip.stack.transport.ConnectionClosedCallback;
import com.oblezo.sip.stack.transport.ListenPoint;
import com.oblezo.sip.stack.transport.Transport;
import com.oblezo.sip.stack.transport.TransportInfo;
import com.oblezo.sip.stack.transport.TransportManager;
import com.oblezo.sip.stack.transport.UdpListenPoint;
import com.oblezo.sip.stack.transport.UdpTransport;
import com.oblezo.sip.stack.util.MVRunnableTimerJob;
import com.oblezo.sip.stack.util.SipTimer;
import com.oblezo.sip.stack.util.SipUtil;
import com.oblezo.stun.agent.STUNClient;
import com.oblezo.stun.agent.STUNClientCallback;
import com.oblezo.stun.message.STUNMessage;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;

import org.xbill.DNS.Lookup;

/**
 * Responsible for send and receive SIP REGISTER requests/responses
 */
public class RegistrationClient implements ClientTransactionCallbacks,
          ConnectionClosedCallback {

   private static final String TAG = "MVRegClnt";
   private static final long BIG_DELAY_MS = 350000;    // max delay between first REGISTER and the authorized one
   private static int[] noFailoverReloginCodes = new int[0];
   private static boolean useConnectionFailedRelogin;
   private static boolean testImsMode;
   private static int failoverDelaySec = 20;  // 20 seconds    - pause between proxy failed and new register
   private static int connectionClosedDelayMs = 1000;         // 1 sec - pause between connection closed and new register
   private static String sipInstance;     // contains value for ;+sip.instance=
   private static int udpKeepAlive = 0;  // 0 means - no keep alive
   private static int overrideExpires = 0;      //0 => no override

   final Account account;      // uses login/password for registration
   private final String callId;        // must be unique for all requests from this RegistrationClient
   private final String fromTag;       // must be unique for all requests from this RegistrationClient
   private long cSequence;             // incremented for each registration request

   private InetSocketAddress mappedSipAddress;  // STUN mapped SIP address, if STUN is used for SIP
   SipURL proxyURL;            // used for Request-Line, To, From
   private NameAddress userAtProxyNA;  // From, To
   private boolean sendFirstTime;
   private long sendRegisterTime;
   private boolean closed;
   private UdpKeepAliveTimerTask udpKeepAliveTimerTask;
   private ClientTransaction ct;
   private boolean login;       // true - send REGISTER with expire > 0, false - with expire == 0
   private boolean inProgress;  // register request in progress
   private RegistrationTimerTask registrationTimerTask;
   private Phone phone;
   private SipHeader lastAuthorization;
   int[] noFailoverRelogin = new int[0];


   /** Sets codes on which application no failover relogin */
   public static void setNoFailoverReloginCodes(int[] codes) {
      noFailoverReloginCodes = codes;
   }


   /** Gets no failover relogin codes*/
   public static int[] getNoFailoverReloginCodes() {
      return noFailoverReloginCodes;
   }


   /** if statusCode in the 'noFailoverReloginCodes' return true; */
   private static boolean noFailoverReloginCheck(int statusCode) {
      boolean result = false;
      if  (noFailoverReloginCodes != null) {
         for (int code: noFailoverReloginCodes) {
            if (code == statusCode) {
               return true;
            }
         }
      }

      return result;
   }


   /**
      Sets the interval in ms of the UDP keep alive timer, started after successful login over UDP.
      0 disables the keep alive.
   */
   public static void setUdpKeepAlive(int kaTimerMs) {
      udpKeepAlive = kaTimerMs;
   }


   /** get value for UDP keep alive timer*/
   public static int getUdpKeepAlive() {
      return udpKeepAlive;
   }


   /**
      If true, we catch connection closed events and send retry REGISTER request after some delay
   */
   public static void setUseConnectionFailedRelogin(boolean b) {
      useConnectionFailedRelogin = b;
   }


   /** Pauses between connection closed and new REGISTER attempt */
   public static void setConnectionFailedDelay(int delayMs) {
      connectionClosedDelayMs = delayMs;
   }


   /** Pause between 'request error'(proxy timeout) and new REGISTER attempt. */
   public static void setFailoverDelay(int delaySec) {
      failoverDelaySec = delaySec;
   }


   /** Set static value for the the +sip.instance parameter of the Contact header */
   public static void setSipInstance(String uuid) {
      RegistrationClient.sipInstance = "\"<urn:uuid:" + uuid + ">\"";
   }


   /** Get static value for the the +sip.instance parameter of the Contact header */
   private static String getSipInstance() {
      return RegistrationClient.sipInstance;
   }


   /** Override the delay in seconds before the next REGISTER is sent */
   public static void setOverrideExpires(int expire) {
      overrideExpires = expire;
   }
   
   /** RegistrationClient is valid if we don't have newer RegistrationClient for the same account */
   private boolean isValidClient(RegistrationClient currentRC) {
      return currentRC == account.getRegistrationClient();
   }


   /** for debugging */
   @Override
   public String toString() {
      return "RegistrationClient callId=" + callId + " account=" + account.getUserName();
   }


   // package constructor
   RegistrationClient(Account ac) throws SipException {
      this.account = ac;
      this.callId = MiniphoneUtils.generateCallId(ac.getSignature());
      this.fromTag = MiniphoneUtils.generateTag();
      this.cSequence = 100;

      // set proxyURL for Request-Line, To, From
      proxyURL = new SipURL(ac.getDomain());

      proxyURL.setProtocol("sip");
      // userAtProxyNA is From, To header value
      SipURL userAtProxyURL = (SipURL) proxyURL.clone();
      userAtProxyURL.setUserName(ac.getUserName());
      userAtProxyNA = new NameAddress(ac.getDisplayName(), userAtProxyURL);
      phone = Phone.instance();

      Log.d(TAG, "Going to update last client");

         Log.d(TAG, "CREATED " + this.toString());
   }


   /** is this registration client closed? */
   public boolean isClosed() {
      return closed;
   }


   synchronized public boolean isRegistrationInProgress() {
        return (ct != null) && (ct.getState().ordinal() < TransactionState.COMPLETED.ordinal()) && login;
   }
   
   
   /** Login to SIP proxy */
   synchronized public void login() {
      cancelRegistrationTimerTask();
      try {
         Log.d(TAG,"before send REGISTER");
         sendRegister(true, false);
         Log.d(TAG,"after send REGISTER");
      } catch (SipException ex) {
         Log.e(TAG, "login: Can't send REGISTER", ex);
      }
   }


   /** Cancel registration timer task */
   void cancelRegistrationTimerTask() {
      if (registrationTimerTask != null) {
         registrationTimerTask.cancel();
         registrationTimerTask = null;
      }
   }


   /** Cancel udp keep alive timer */
   void cancelUdpKeepAliveTimerTask() {
      if (udpKeepAliveTimerTask != null) {
         udpKeepAliveTimerTask.cancel();
         udpKeepAliveTimerTask = null;
      }
   }


   /** Returns the account's proxy TransportInfo, or the TransportInfo for the given URL if no proxy is used */
   static TransportInfo getTransportInfo(Account ac, SipURL proxyURL) throws SipException {
      return !ac.isUseProxy()
               ? TransportManager.getTI(ac.isIPv6(), proxyURL)
               : ac.getTI();
   }


   /** Get UDP mapped addr/port by STUN UDP binding request. */
   private static InetSocketAddress getMappedSipAddress(final DatagramSocket socket, final InetSocketAddress stunServer, final int responseTimeoutMs) {
      final long startTime = System.currentTimeMillis();
      final InetSocketAddress[] result = new InetSocketAddress[1];    // holds the result set by the callback

      STUNClientCallback stunClientCallback = new STUNClientCallback() {
         @Override
         public void response(STUNMessage response, Object context) {
            long delayMs = System.currentTimeMillis() - startTime;
            InetSocketAddress mapped = response.getMappedAddress();
            if (mapped == null) {
               Log.e(TAG, "STUN server - doesn't return SIP mapped address, elapsed " + delayMs + " ms");
               result[0] = null;
            } else {
               Log.d(TAG, "STUN server - SIP mapped address=" + mapped + ", elapsed " + delayMs + " ms");
               result[0] = mapped;
            }
         }

         @Override
         public void responseTimeout(Object context) {
            long delayMs = System.currentTimeMillis() - startTime;
            Log.e(TAG, "STUN server - SIP mapping response timeout, elapsed " + delayMs + " ms");
            result[0] = null;
         }
      };


      Log.d(TAG, "STUN client - send request how seen SIP host and port...");
      try {
         STUNClient stunClient = new STUNClient(socket, stunServer.getAddress(), stunServer.getPort(), stunClientCallback, responseTimeoutMs, null);
         stunClient.sendBindRequest(true);
      } catch (Throwable ex) {
         Log.e(TAG, "STUN client error (in SIP mapping)", ex);
         result[0] = null;
      }

      return result[0];
   }


   /**
    * Sends a REGISTER (login) or an un-REGISTER with Expires 0 (logout) to the proxy. The time and
    * flags are set before the closed and validity checks. So a call that returns early still
    * counts as in progress and still resets the 401/407 delay window. quick shortens the
    * transaction timers so a logout does not block for the full retransmission period.
    */
   protected synchronized void sendRegister(boolean login, boolean quick) throws SipException {
      this.sendRegisterTime = System.currentTimeMillis();
      inProgress = true;
      sendFirstTime = true;
      // A closed client never sends anything, not even an un-REGISTER. That is why logout() sets
      // closed only after calling this method.
      if (isClosed()) {
         Log.d(TAG, "sendRegister - is closed()");
         return;
      }

      // A newer RegistrationClient for the same account replaces this one. This instance then
      // stops sending, so the two clients never register in parallel.
      if (!isValidClient(this)) {
         Log.d(TAG, "client is invalid, exist newer client");
         return;
      }

      if (login) {
         Log.d(TAG, "login in progress...");
         phone.phoneListener.loginInProgress(account);
      }

      Log.d(TAG, "before create register");
      SipRequest register = createRegister(login);  // createRegister as Expires: 0 for logout,
                                                    // create REGISTER without Contact and RouteSet as first

      TransportInfo proxyTI;

      try {
         proxyTI = getTransportInfo(account, proxyURL);   // find exists TransportInfo or create a new TransportInfo

         if (testImsMode) {
            if (account.hasPreconfRouteSet()) {
               register.setRoutes(account.getPreconfRouteSet());
            }

            if (account.hasPath()) {
               register.setPaths(account.getPath());
            }
         }

         // steps for UDP+STUN / MANY HOME ADDRESS / NAT binding
         ListenPoint lp = proxyTI.getCurrentListenPoint();

         // STUN is queried only once per client, the first time over UDP. After that the cached
         // mappedSipAddress is reused for every REGISTER, including the authorized one.
         if ((lp.getTransport() == Transport.UDP) && (account.getStunServerAddress() != null) && account.useStunForSip() && mappedSipAddress == null) {
            UdpListenPoint ulp = (UdpListenPoint) lp;
            DatagramSocket sipSocket = (DatagramSocket) ulp.getSocket();

            // The SIP receiver is paused so the STUN binding response on the same socket is not
            // consumed as SIP traffic. It must be resumed afterwards, or SIP reception stays
            // stopped.
            ulp.pauseReceiver();
            mappedSipAddress = getMappedSipAddress(sipSocket, account.getStunServerAddress(), account.getStunResponseTimeoutMs());
            account.setMappedSipAddress(mappedSipAddress);
            ulp.continueReceiver();
         }



         InetSocketAddress localSocketAddr = (mappedSipAddress != null) ? mappedSipAddress : lp.getSocketAddress();  // STUN mapped address if present, else local address
         // Any transport other than TLS gets a UDP-style Contact, so TCP is advertised like UDP
         // here.
         Transport tt = (lp.getTransport() == Transport.TLS) ? Transport.TLS : Transport.UDP;
         Contact contact = TransportManager.getLocalContact(tt, localSocketAddr, account.getUserName());



         // add +sip.instance, tell the proxy which instance we are; display name is cleared
         if (RegistrationClient.getSipInstance() != null) {
            // The display name is cleared whenever +sip.instance is added, so the Contact carries
            // only the URI and the instance parameter.
            contact.getNameAddress().setDisplayName("");
            contact.setParameter("+sip.instance", RegistrationClient.getSipInstance());
         }

         register.setHeader(contact);

      } catch (Throwable ex) {
         Log.e(TAG, "cannot resolve dns", ex);
         transportError(null, ex);
         return;
      }

      Log.d(TAG, "after createRegister");
      // The last credentials are reused on refresh REGISTERs so the proxy can accept them without
      // a new challenge. failoverRelogin clears them when the proxy changes.
      if (lastAuthorization != null) {    // if not first registration, add previous Authorization
         register.addHeader(lastAuthorization, true);
      }

      account.insertAdditionalHeadersToMessage("REGISTER", register);

      ct = ClientTransaction.create(register, proxyTI, this, false, null);

      // login is assigned only after the transaction is created. isRegistrationInProgress reads it
      // together with ct.
      this.login = login;

      if (quick) {
         // The quick timer values are used only for logout, so an un-REGISTER to an unreachable
         // proxy gives up quickly.
         ct.setTimers(5000, 500, 1000, 1000, 1000);
      }

      Log.d(TAG, "before start initial request");
      ct.startInitialRequestTransmission();

      Log.d(TAG, "SEND " + (login ? "REGISTER" : "UnREGISTER") +  getCallIdAndCSeq(register) );
   }


   private String getCallIdAndCSeq(SipRequest register) {
      String info;
      try {
         info = " Call-Id: " + register.getCallId() + " CSeq: " + register.getCSeq().getSequenceNumber();
      } catch (Throwable ex) {
         Log.e(TAG, "cannot get CallId: and CSeq:", ex);
         info = "";
      }
      return info;
   }


   /** create REGISTER without Contact and RouteSet*/
   private SipRequest createRegister(boolean login) throws SipException {
      SipRequest r = new SipRequest();

      r.setRequestURL(proxyURL);
      r.setMethod("REGISTER");

      From from = new From(userAtProxyNA);
      from.setTag(fromTag);
      r.setFrom(from);

      r.setTo(new To(userAtProxyNA));

      r.setCallId(callId);
      // The CSeq number is incremented after it is used. With the initial value of 100, the first
      // REGISTER is CSeq 100, its authorized resend is 101, and so on. The same Call-ID is kept
      // for the life of the client.
      r.setCSeq(new CSeq(cSequence++, "REGISTER"));

      // Expires 0 marks an un-REGISTER. isLogin() and response() later tell login from logout by
      // reading this header back from the initial request.
      r.setExpires(new Expires(login ? account.getRegisterExpires() : 0));

      r.setUserAgent(Phone.getUserAgent());

      return r;
   }


   /**
    * Sends the un-REGISTER first, then marks the client closed. The order matters because
    * sendRegister refuses to send once closed is true. The account is set to state 0 and the
    * listener is told with reason 1, without waiting for the proxy's answer.
    */
   synchronized public void logout(boolean quick) {
      Log.d(TAG, "Starting logout of RegistrationClient " + account.toString());
      cancelRegistrationTimerTask();
      cancelUdpKeepAliveTimerTask();

      try {
         sendRegister(false, quick);       // send REGISTER with expire == 0
      } catch (SipException ex) {
         Log.e(TAG, "Can't send REGISTER with Expires: 0", ex);
      }

      Log.d(TAG, "logout & close " + this.toString());
      // Any 401/407 to this un-REGISTER can still be answered after this point.
      // sendRegisterWithAuthorization lets only Expires 0 through once the client is closed.
      closed = true;   // closed==true, stop send REGISTER

      int prvState = account.getState();
      int newState = 0;
      account.setState(newState);
      phone.phoneListener.loginStateChanged(account, newState, prvState, 1, null);

      Log.d(TAG, "Done logout of RegistrationClient " + account.toString());
   }


   /** Return true if received SUCCESSFUL REGISTER response */
   public boolean isReceivedOK() {
      // Only the first final response is checked. A transaction that has not yet completed counts
      // as not OK.
      boolean result = false;

      ClientTransaction ctrn = this.ct;
      if (ctrn != null) {
         TransactionState state = ctrn.getState();
         if (state.ordinal() >= TransactionState.COMPLETED.ordinal()) {
            SipResponse[] responses = ctrn.getFinalResponses();
            if (responses.length != 0) {
               SipResponse response = responses[0];
               result = response.isStatusCode2xx();
            }
         }
      }
      return result;
   }


   /**<p> Closes this instance by performing the following actions:
       <ul>
       <li> Cancels any pending registration and keep-alive timer jobs
       <li> Cleans and removes the client transaction; if it was in state TRYING or PROCEEDING,
            generates transportError
       </ul>
      If already closed, just returns.</p> */
   public void close() {
      // Closing twice is harmless, because the second call returns here without repeating the
      // cleanup.
      if (isClosed()) {
         Log.d(TAG, "No need to close, registration client is already closed");
         return;
      }

      Log.d(TAG, "CLOSED " + this.toString());
      try {
         cancelRegistrationTimerTask();
         cancelUdpKeepAliveTimerTask();
         closed = true;
         if (ct != null) {
            TransactionState state = ct.getState();
            // The transaction state is saved before clean(). An unfinished transaction gets a
            // synthetic transport error, so any listener waiting on it is still notified.
            ct.clean();
            TransactionManager.removeTransaction(ct);
            if ((state == TransactionState.TRYING) || (state == TransactionState.PROCEEDING)) {
               // The callback runs after closed is already true. If it is this object,
               // failoverRelogin returns at once and no relogin is scheduled.
               ct.getCallbacks().transportError(ct, new RuntimeException("terminated by SIP stack"));
            }
            ct = null;
         }
      } catch (Throwable thr) {
         Log.e(TAG, "error during close()", thr);
      }
   }


   ///////////////////////////
   // interface ClientTransactionCallbacks
   /** Check all preSend preconditions for sending request */
   @Override
   public boolean preSend(ClientTransaction ct, SipRequest r, TransportInfo ti) {
      return true;
   }
   
   
   @Override
   public void proceedingTimeout  ( ClientTransaction ct ) {
      // A timeout while in the proceeding state is handled the same way as no response at all.
      responseTimeout ( ct ) ;
   }

   // called when no response to REGISTER was received
   @Override
   public void responseTimeout(ClientTransaction ct) {
      Log.w(TAG, "proxy response timeout");
      cancelRegistrationTimerTask();
      cancelUdpKeepAliveTimerTask();
            // If ct is null, isLogin() reports true. For a null ct, an error therefore counts as a
            // failed login.
            boolean isLogin = isLogin(ct);
            callListener(isLogin, false, 2, null);
      if (isLogin) {
         failoverRelogin(0);    // statusCode none
      }
   }


   // called on transport errors, e.g. when the proxy is down or DNS resolution fails
   @Override
   public void transportError(ClientTransaction ct, Throwable ex) {
      Log.w(TAG, "proxy transport error " + ex);
      cancelRegistrationTimerTask();
      cancelUdpKeepAliveTimerTask();
      boolean isLogin = isLogin(ct);
      callListener(isLogin, false, 6, null);
      if (isLogin) {
         // Only SocketException triggers the network reset hook, and only for login attempts.
         // Un-REGISTER failures never schedule a relogin.
         if (ex instanceof SocketException && (phone.resetNetworkConnection != null)) {
            phone.resetNetworkConnection.run();
         }
         failoverRelogin(0);
      }
   }


   /** Calling in case of registration/unregistration handling is finished */
   private void callListener(boolean isLogin, boolean isOK, int reason, SipResponse sipResponse) {
      // inProgress is cleared and waiters are woken before the listener is called. A caller
      // blocked in waitLoginDone therefore returns as soon as handling finishes.
      inProgress = false;
      synchronized (this) {
         this.notifyAll();
      }
      if (isLogin) {
         int prvState = account.getState();
         int newState = isOK ? 1 : 0;

         // The UDP keep-alive starts only on the transition from state 0 to state 1, and only if
         // none is running. Periodic refresh successes therefore do not start extra timers.
         if (prvState == 0
                  && newState == 1
                  && udpKeepAlive > 0
                  && udpKeepAliveTimerTask == null)
         {
            try {
               TransportInfo ti = getTransportInfo(account, proxyURL);
               ListenPoint lp = ti.getCurrentListenPoint();
               if (lp.getTransport() == Transport.UDP) {
                 udpKeepAliveTimerTask = new UdpKeepAliveTimerTask(this);
                 SipTimer.insert(new MVRunnableTimerJob(udpKeepAliveTimerTask, false, true), getUdpKeepAlive());
               }
            } catch ( Throwable ex ) {
               Log.e(TAG, "Cannot start UdpKeepAliveTimerTask", ex) ;
            }
         }
         account.setState(newState);
         // The account state is always updated. Only the account's current client reports to the
         // listener, so a replaced client cannot raise stale events.
         if ( account.getRegistrationClient () == this ) {
            phone.phoneListener.loginStateChanged(account, newState, prvState, reason, sipResponse);
         }
      }
   }


   /** Returns true, if it is REGISTER with expire > 0, false - if it is UnREGISTER. */
   private boolean isLogin(ClientTransaction ct) {
      // With no transaction, the result defaults to true. A missing Expires header makes the call
      // throw, which gives false.
      boolean isLogin = true;
      if (ct != null) {
         isLogin = false;
         try {
            SipRequest register = ct.getInitialRequest();
            Expires expires = register.getExpires();
            if (expires.getExpires() != 0) {
               isLogin = true;
            }
         } catch (Exception ex) {
            Log.e(TAG, "response timeout, can't check register expire ", ex);
         }
      }
      return isLogin;
   }


   ///////////////////////////////////////////////
   // interface ClientTransactionCallbacks end
   @Override
   public void response(ClientTransaction ct, SipResponse response, TransportInfo ti) {
      // Provisional 1xx responses are ignored. Only final responses end a registration attempt.
      if (response.getStatusCode() < 200) {
         return;
      }

      // The connection-closed callback is attached on every final response over TCP or TLS. Each
      // one points at the transport that answered.
      if (useConnectionFailedRelogin && (ti.isTCP() || ti.isTLS())) {
         try {
            TransportManager.setConnectionClosedCallback(this, ti);
         } catch (SipException ex) {
            Log.e(TAG, "cannot set connection closed callback", ex);
         }
      }

      // Login versus logout comes from the Expires of our own request, not from the response.
      SipRequest register = ct.getInitialRequest();

      Expires responseExpires = null;
      try {
         responseExpires = register.getExpires();
      } catch (Exception ex) {
         Log.e(TAG, "can't get Expires from our REGISTER ", ex);
      }
      
      boolean isLogin = false;
      if ((responseExpires != null) && (responseExpires.getExpires()!=0)) {
         isLogin = true;
      }

      if (response.isStatusCode2xx()) {
         if ((responseExpires != null) && (responseExpires.getExpires()!=0)) {
            // Only a successful login schedules a refresh. A successful un-REGISTER just reports
            // state 0.
            scheduleWhenSendNextRegister(register, response);
         }
         updateGr(response);
         updatePreconfRoutes(response);
         updatePath(response);
         callListener(isLogin, true, 1, response);
         return;
      }

      int statusCode = response.getStatusCode();

      // status code 401 / 407
      if (((statusCode == 401) || (statusCode == 407)) && sendFirstTime) {
         long deltaTime = System.currentTimeMillis() - sendRegisterTime;
         // A challenge that arrives more than 350000 ms after the first REGISTER is not answered.
         // The client reports reason 5 and fails over instead.
         if (deltaTime > BIG_DELAY_MS) {
            Log.w(TAG, "delta time between 1st register and autorization is " + deltaTime + " ms (>" + BIG_DELAY_MS + " ms )");
            callListener(isLogin, false, 5, null);
            failoverRelogin(0);    // statusCode none
            return;
         }

         // store Preconf-Route and Path from the challenge response
         if (testImsMode) {
            updatePreconfRoutes(response);
            updatePath(response);
         }

         try {
            sendRegisterWithAuthorization(responseExpires, response);
         } catch (SipException ex) {      // unknown realm
            Log.w(TAG, "unknown realm ", ex);
            callListener(isLogin, false, 3, null);
         }

         return;
      }

      // 423 - Interval Too Brief, send REGISTER again with Expires >= Min-Expires
      if (statusCode == 423) {
         // 180 is used as Min-Expires when the 423 response has no readable Min-Expires header.
         // The new value is stored on the account, so later refreshes use it too.
         int minExpires = 180;
         try { // send REGISTER again with Expires >= Min-Expires
            minExpires = (int) response.getMinExpires().getMinExpires();
         } catch (Throwable ex) {
            Log.w(TAG, "cannot get Min-Expires header from 423 response", ex);
         }
         account.setRegisterExpires(minExpires);

         try {
            // The retry is always a login, even if the rejected request was an un-REGISTER.
            sendRegister(true, false);
         } catch (Throwable ex) {
            Log.e(TAG, "cannot send register after response 423");
         }

         return;
      }

      if (((statusCode != 401) && (statusCode != 407))) {
         if (statusCode == 404)
            callListener(isLogin, false, 2, response);
         else {
            // If a redirect handler is set, it takes over 3xx responses completely, and no
            // failover relogin is scheduled for them.
            if (response.isStatusCode3xx() && phone.registerRedirectCallback != null) {
               phone.registerRedirectCallback.response3xx(account, response);
               return;
            }
            callListener(isLogin, false, 7, response);
         }
      } else {
         callListener(isLogin, false, 3, response);
      }

      // Every other failed login, including 404, 401 and 407, schedules a failover relogin. The
      // status code is checked against the no-failover list first.
      if ( isLogin ) {
         failoverRelogin(statusCode);
      }
   }


   /** Proxy can return global REGISTER address (GR) in the Contact header, store this GR for all new calls */
   private void updateGr(SipResponse response) {
      try {
         Contact responseContact = response.getContact(true);

         if (responseContact != null) {
            // The gr parameter is taken from the top Contact of the 2xx response. If the parameter
            // is absent, the value passed to setGR is null.
            String gr = responseContact.getParameter("gr");
            account.setGR(gr);
         }
      } catch (Throwable ex) {
         Log.e(TAG, "cannot update ;gr= ", ex);
      }
   }


   /** Store the Service-Route headers of the response as the account's preconfigured route set */
   private void updatePreconfRoutes(SipResponse response) {
      if (isClosed()) {
         return;
      }

      try {
         if (response.hasServiceRoute()) {
            ServiceRoute[] sr = response.getServiceRoutes();
            Route[] routes = SipUtil.createRoutes(sr);
            account.setPreconfRouteSet(routes);
         } else {
            // A response with no Service-Route clears the stored route set, so old routes are not
            // reused.
            account.setPreconfRouteSet(null);
         }
      } catch (Throwable ex) {
         Log.e(TAG, "cannot update account preconf.routes ", ex);
      }
   }


   /**
     Store Path: in Account for using in next REGISTER requests
   */
   private void updatePath(SipResponse response) {
      try {
         if (response.hasPath()) {
            account.setPath(response.getPaths());
         } else {
            // A response with no Path clears the stored Path as well.
            account.setPath(null);
         }
      } catch (Throwable ex) {
         Log.e(TAG, "cannot update account Path");
      }
   }


   /**
    * Schedules a new login after failoverDelaySec seconds. Before that it drops the cached proxy
    * transport, the DNS cache and the stored credentials, so the next attempt resolves again and
    * is challenged again. Status code 0 means there was no response. It can still be blocked if 0
    * is in the no-failover list.
    */
   private void failoverRelogin(int statusCode) {
      if (isClosed()) {
         return;
      }
      
      if (noFailoverReloginCheck(statusCode))  {
         Log.w(TAG, "proxy is failed, but we no make relogin for status code=" + statusCode);
         return;
      }

      Log.e(TAG, "proxy is failed, relogin after " + failoverDelaySec + " sec");

      try {
         account.resetProxyTI();
         Lookup.refreshDefault();
         lastAuthorization = null;
      } catch (Throwable ex) {
         Log.e(TAG, "rebuildTI error", ex);
      }

      // The previous timer task is not cancelled here. The callers that are error callbacks have
      // already cancelled it.
      registrationTimerTask = new RegistrationTimerTask(this);
      SipTimer.insert(new MVRunnableTimerJob(registrationTimerTask, false, true), failoverDelaySec * 1000L);
   }
   ///////////////////////////////////////////////
   // interface ConnectionClosedCallback begin
   @Override
   public void connectionClosed(TransportInfo ti) {
      Log.w(TAG, "TCP connection closed, relogin after " + connectionClosedDelayMs + " ms");
      // Any pending refresh timer is replaced without being cancelled here.
      registrationTimerTask = new RegistrationTimerTask(this);
      SipTimer.insert(new MVRunnableTimerJob(registrationTimerTask, false, true), connectionClosedDelayMs);
   }
   ///////////////////////////////////////////////
   // interface ConnectionClosedCallback end


   /** Schedule the next REGISTER before the registration expires (at 75% of the expires value) */
   void scheduleWhenSendNextRegister(SipRequest request, SipResponse response) {
      long expires = -1;
      try {
         Contact requestContact = request.getContact(true);
         Contact responseContact = getCorrespondingContact(requestContact, response.getContacts());

         if (responseContact == null) {
            Log.w(TAG, "Can't get Contact from response corresponding REGISTER contact, use top");
            responseContact = response.getContact(true);
         }
         // The Contact's own expires parameter takes priority over the Expires header. If neither
         // is present, the account's configured value is used.
         if (responseContact.hasExpires()) {
            expires = responseContact.getExpires();
         } else if (response.hasExpires()) {
            expires = response.getExpires().getExpires();
         }
      } catch (Exception ex) {
         Log.e(TAG, "Can't get Expires from REGISTER OK:" + response, ex) ;
      }

      if ( expires == -1 ) {
         Log.w(TAG, "Proxy did not set expires in REGISTER response: " + response);
         expires = account.getRegisterExpires();
         Log.d(TAG, "Get expires from phone account, expires (sec)=" + expires);
      }

      // The refresh is sent at 75% of the granted time. For example, 3600 s gives a refresh after
      // 2700 s, and 12 s would give 9 s, which is raised to the 10 s minimum.
      long resendRegister = (long) ( expires * 0.75 ) ;           // 75% from expires => resend REGISTER

      if (resendRegister < 10)  {
         Log.w(TAG, "resendRegister is less than 10 second, set 10 second");
         resendRegister = 10;
      }
      
      // A non-zero override replaces the computed delay entirely, including the 10 s minimum.
      if (overrideExpires != 0) {
         resendRegister = overrideExpires;
      }

      cancelRegistrationTimerTask();
      registrationTimerTask = new RegistrationTimerTask(this);
      Log.d(TAG, "Next REGISTER will be sent after " + resendRegister + " seconds");
      SipTimer.insert(new MVRunnableTimerJob(registrationTimerTask, false, true), resendRegister * 1000);
   }


   /** get response contact for REGISTER contact with the same user and host */
   private Contact getCorrespondingContact(Contact requestContact, Contact[] responseContacts) {
      SipURL requestURL = requestContact.getNameAddress().getAddress();
      String requestUser = requestURL.getUserName();
      String requestContactHost = requestURL.getHost();
      for (int k = 0; k < responseContacts.length; k++) {
         Contact responseContact = responseContacts[k];
         SipURL responseURL = responseContact.getNameAddress().getAddress();
         String responseUser = responseURL.getUserName();
         String responseHost = responseURL.getHost();
         // A response Contact matches when the host is equal and the user part is equal. Two null
         // user parts count as equal. The port and transport are not compared.
         if (requestContactHost.equals(responseHost) && ((requestUser != null) ? requestUser.equals(responseUser) : responseUser == null)) {
            return responseContact;
         }
      }
      return null;
   }


   /** Send new REGISTER with Authorization.
    * response         - response with status code = 401 (Authorization) or 407 (ProxyAuthorization) */
   private synchronized void sendRegisterWithAuthorization(Expires previousExpires, SipResponse response) throws SipException {
      int statusCode = response.getStatusCode();
      DigestChallenge dc;
      if (statusCode == 401) {
         WWWAuthenticate wwwAuthenticate = response.getWWWAuthenticate(true);
         if (wwwAuthenticate == null)  // if header not present
         {
            throw new SipException("No WWWAuthenticate in response 401");
         }
         dc = (DigestChallenge) wwwAuthenticate.getChallenge();
      } else {
         ProxyAuthenticate pa = response.getProxyAuthenticate(true);
         if (pa == null)  // if header not present
         {
            throw new SipException("No ProxyAuthenticate in response 407");
         }
         dc = (DigestChallenge) pa.getChallenge();
      }

      // get SecurityTriad
      String realm = dc.getRealm();
      SecurityTriad st = account.getSecurityTriad(realm);
      if (st == null) {
         throw new SipException("Unknown realm:" + realm);
      }

      if (previousExpires == null) {
         throw new SipException("Previous REGISTER without Expires ?");
      }

      long t = previousExpires.getExpires();
      boolean isRegister = t != 0;
      // The authorized request is built with a new CSeq and keeps the login or logout meaning of
      // the challenged one, based on its Expires.
      SipRequest register = createRegister(isRegister);

      TransportInfo proxyTI;

      try {
         proxyTI = getTransportInfo(account, proxyURL);

         if (testImsMode) {
            if (account.hasPreconfRouteSet()) {
               register.setRoutes(account.getPreconfRouteSet());
            }

            if (account.hasPath()) {
               register.setPaths(account.getPath());
            }
         }

         ListenPoint lp = proxyTI.getCurrentListenPoint();

         // Contact uses STUN mapped address if present, else local address
         InetSocketAddress localSocketAddr = (mappedSipAddress != null) ? mappedSipAddress : lp.getSocketAddress();
         Transport tt = (lp.getTransport() == Transport.TLS) ? Transport.TLS : Transport.UDP;
         Contact contact = TransportManager.getLocalContact(tt, localSocketAddr, account.getUserName());

         // add +sip.instance; display name is cleared
         if (RegistrationClient.getSipInstance() != null) {
            contact.getNameAddress().setDisplayName("");
            contact.setParameter("+sip.instance", RegistrationClient.getSipInstance());
         }

         register.setHeader(contact);

      } catch (Throwable ex) {
         Log.e(TAG, "cannot resolve dns", ex);
         transportError(null, ex);
         return;
      }

      // The digest is computed over the newly built request. The result is stored as
      // lastAuthorization, so later refreshes reuse it.
      DigestCredential digest = new DigestCredential(register, dc, st.getUserId(), st.getPassword());

      if (statusCode == 401) {
         lastAuthorization = new Authorization(digest);
      } else {
         lastAuthorization = new ProxyAuthorization(digest);
      }

      register.addHeader(lastAuthorization, true);

      account.insertAdditionalHeadersToMessage("REGISTER", register);

      // The single-answer flag is cleared before the closed check, so a challenge to a skipped
      // request is not answered either.
      sendFirstTime = false;

      if (isClosed() && (t != 0)) {    // if closed, only UnREGISTER can be send
         Log.d(TAG, "only UnREGISTER can be send in closed state");
         return;
      }

      // Unlike sendRegister, this passes true and makes no explicit call to start transmission.
      ct = ClientTransaction.create(register, proxyTI, this, true, null);
      Log.d(TAG, "send register with authorization");
   }


   /**
      Sends CRLF over UDP to the proxy to keep NAT bindings alive.
   */
   public void sendUdpCrLf() {
      try {
         TransportInfo ti = getTransportInfo(account, proxyURL);
         // Two CRLF pairs form the keep-alive payload sent over the raw UDP path.
         byte[] body = "\r\n\r\n".getBytes();
         UdpTransport.sendRawMessage(body, ti, 0);
      } catch (Throwable ex) {
         Log. e(TAG, "error during send CRLF", ex);
      }
   }


   /**
      Waits up to timeout ms while a register request is in progress
   */
   public void waitLoginDone(int timeout) {
      // Waits only if a request is in flight when this is called. A wake-up from callListener or
      // the timeout ends the wait, and interrupts are swallowed.
      synchronized(this) {
         if (inProgress) {
            try {
               this.wait(timeout);
            } catch(InterruptedException e) { }
         }
      }
   }
}
