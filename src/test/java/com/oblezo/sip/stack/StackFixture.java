/*
 * Sets up and tears down one shared SIP stack for the tests. start() makes a self-signed PKCS12
 * key store with keytool and serves it to the stack as an Android raw resource; it also shortens
 * the timers, initializes the stack if needed and opens listen points on four fresh loopback
 * ports. serve() swaps in transaction servers and remembers the first one it replaced for each
 * method; stop() puts those back and closes what start() opened. Helpers build TransportInfo
 * values and requests between the ports. start() and stop() share the static started and ownsStack
 * flags, so start() must run before ti() is used.
 */
package com.oblezo.sip.stack;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import com.oblezo.sip.resolver.SipDnsResolver;
import com.oblezo.sip.stack.message.CSeq;
import com.oblezo.sip.stack.message.From;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipURL;
import com.oblezo.sip.stack.message.To;
import com.oblezo.sip.stack.transport.ListenPoint;
import com.oblezo.sip.stack.transport.TcpTransport;
import com.oblezo.sip.stack.transport.TlsTransport;
import com.oblezo.sip.stack.transport.Transport;
import com.oblezo.sip.stack.transport.TransportHostPort;
import com.oblezo.sip.stack.transport.TransportInfo;
import com.oblezo.sip.stack.transport.TransportManager;
import com.oblezo.sip.stack.util.SipConfiguration;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One SIP stack (the stack is static) with two sets of listen points on 127.0.0.1, "A" and "B",
 * each with UDP and TCP on one port and TLS on another; the two sides talk to each other through
 * loopback like two instances. TLS uses a PKCS12 key store made by keytool, read by the stack as
 * raw resource {@link #KEY_STORE_ID} of the Android context set in SipConfiguration.
 */
public final class StackFixture
{
	public static final String KEY_STORE_ID = "4242";
	public static final String KEY_STORE_PASS = "secret";
	/**
	 * Resolved once when the class loads; a failure becomes IllegalStateException so the method
	 * can be used as a static initializer.
	 */
	public static final InetAddress HOST = loopback();
	public static int portA, portB, tlsA, tlsB;
	/**
	 * started makes start() run only once until stop() is called; ownsStack tells stop() whether
	 * to close the whole stack or only remove its listen points.
	 */
	private static boolean started;
	private static boolean ownsStack;
	/**
	 * For each method, the server that was there before the first serve() call, or null if there
	 * was none; stop() restores these.
	 */
	private static final Map<String, TransactionServerInterface> previousServers =
			new HashMap<String, TransactionServerInterface>();
	/**
	 * Shared by request() to make From tags and Call-IDs unique.
	 */
	private static final AtomicInteger counter = new AtomicInteger();

	private StackFixture()
	{
	}

	private static InetAddress loopback()
	{
		try
		{
			return InetAddress.getByName("127.0.0.1");
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	public static synchronized void start() throws Exception
	{
		if (started)
			return;
		final File keyStore = File.createTempFile("sip-tls", ".p12");
		// Only the unique name is kept: the empty file is removed so that keytool creates the
		// store itself, and deleteOnExit removes the store when the JVM ends.
		keyStore.delete();
		keyStore.deleteOnExit();
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "sip",
				"-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
				"-keystore", keyStore.getPath(), "-storepass", KEY_STORE_PASS, "-keypass", KEY_STORE_PASS)
				.redirectErrorStream(true).start();
		// The output is drained before waitFor so that keytool cannot block on a full pipe;
		// because of redirectErrorStream, this drains its errors too.
		p.getInputStream().readAllBytes();
		if (p.waitFor() != 0)
			throw new IllegalStateException("keytool failed");
		final Context app = RuntimeEnvironment.getApplication();
		final Resources base = app.getResources();
		@SuppressWarnings("deprecation")
		final Resources res = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration())
		{
			@Override
			public InputStream openRawResource(int id) throws NotFoundException
			{
				// Only id 4242 (KEY_STORE_ID parsed as a number) is served from the temporary
				// file; every other id goes to the real resources. Each call opens a new stream on
				// the file.
				if (id != Integer.parseInt(KEY_STORE_ID))
					return super.openRawResource(id);
				try
				{
					return new FileInputStream(keyStore);
				}
				catch (FileNotFoundException e)
				{
					// A missing file is reported, with its path, as the NotFoundException that
					// openRawResource declares.
					throw new NotFoundException(keyStore.getPath());
				}
			}
		};
		SipConfiguration.setAndroidContext(new ContextWrapper(app)
		{
			@Override
			public Resources getResources()
			{
				return res;
			}
		});
		// short RFC 3261 timers (T1, T2, linger) so that the tests run fast
		SipConfiguration.setClientFirstRetransmission(100);
		SipConfiguration.setClientMaxRetransmission(400);
		SipConfiguration.setServerFirstRetransmission(100);
		SipConfiguration.setServerMaxRetransmission(400);
		SipConfiguration.setClientLiveAfterCompleted(1000);
		SipConfiguration.setServerLiveAfterCompleted(1000);
		SipConfiguration.setClientResponseTimeout(3000);
		SipConfiguration.setServerAckTimeout(3000);
		TransportManager.setResolver(new SipDnsResolver());
		// the stack is static: started here unless another test runs it already
		ownsStack = !SipUserAgent.isInitialized();
		if (ownsStack)
			SipUserAgent.initialize();
		// The TLS settings come after initialize. The same store is both the key store and the
		// only trusted entry, so both sides present one self-signed certificate that each of them
		// trusts. clearTrusted keeps a start() that runs again after stop() from adding the entry
		// twice.
		TlsTransport.setKeyStoreFile(KEY_STORE_ID);
		TlsTransport.setKeyStorePass(KEY_STORE_PASS);
		TlsTransport.setKeyStoreKeyPass(KEY_STORE_PASS);
		TlsTransport.setKeyStoreFormat("PKCS12");
		TlsTransport.setCertStoreFormat("PKCS12");
		TlsTransport.setKeyStoreProvider("SUN");
		TlsTransport.clearTrusted();
		TlsTransport.addTrusted(KEY_STORE_ID, KEY_STORE_PASS);
		TcpTransport.setCRLFKeepAlive(true, 300, 1000);
		// Four distinct ports: A and B each carry UDP and TCP on one port, and TLS gets a port of
		// its own on each side.
		portA = freePort();
		portB = freePort();
		tlsA = freePort();
		tlsB = freePort();
		for (int port : new int[] {portA, portB})
		{
			TransportManager.addListenPoint(Transport.UDP, HOST, port);
			TransportManager.addListenPoint(Transport.TCP, HOST, port);
		}
		TransportManager.addListenPoint(Transport.TLS, HOST, tlsA);
		TransportManager.addListenPoint(Transport.TLS, HOST, tlsB);
		// Set last, so if anything above throws, the next start() runs the whole setup again.
		started = true;
	}

	/** Registers the transaction server for the method; stop() puts the previous one back */
	public static void serve(String method, TransactionServerInterface server)
	{
		// Only the first replacement records the old server, so after several serve() calls for
		// one method, stop() still restores the server from before the tests.
		if (!previousServers.containsKey(method))
			previousServers.put(method, SipUserAgent.getTransactionServer(method));
		SipUserAgent.addTransactionServer(method, server);
	}

	/** Ends what start() began: the stack (or the listen points added), the transaction servers */
	public static synchronized void stop() throws Exception
	{
		if (!started)
			return;
		started = false;
		// A method that had no server before has its server removed rather than set to null.
		for (Map.Entry<String, TransactionServerInterface> e : previousServers.entrySet())
		{
			if (e.getValue() == null)
				SipUserAgent.removeTransactionServer(e.getKey());
			else
				SipUserAgent.addTransactionServer(e.getKey(), e.getValue());
		}
		previousServers.clear();
		if (ownsStack)
			SipUserAgent.close();
		else
		{
			// The stack belongs to another test, so only the listen points added in start() are
			// removed and the stack stays up.
			for (int port : new int[] {portA, portB})
			{
				TransportManager.removeListenPoint(Transport.UDP, HOST, port);
				TransportManager.removeListenPoint(Transport.TCP, HOST, port);
			}
			TransportManager.removeListenPoint(Transport.TLS, HOST, tlsA);
			TransportManager.removeListenPoint(Transport.TLS, HOST, tlsB);
		}
	}

	private static final Set<Integer> handedOut = new HashSet<Integer>();

	/** A UDP and TCP port free on 127.0.0.1, and not handed out before (the system may give a closed one again) */
	public static synchronized int freePort() throws Exception
	{
		while (true)
		{
			// Port 0 lets the system pick a free TCP port; a backlog of 1 is enough because the
			// socket only reserves the number.
			try (ServerSocket ss = new ServerSocket(0, 1, HOST))
			{
				int port = ss.getLocalPort();
				// The same number must also bind for UDP. Both sockets close when their blocks
				// end, so the port is free when returned but is not reserved.
				try (DatagramSocket ds = new DatagramSocket(new InetSocketAddress(HOST, port)))
				{
					// A port that was already returned is skipped and the loop asks again, so
					// portA, portB, tlsA and tlsB never coincide.
					if (handedOut.add(port))
						return port;
				}
				catch (Exception e)
				{
					// UDP taken, try again
				}
			}
		}
	}

	/** TransportInfo from the listen point of <code>fromPort</code> to <code>toPort</code> */
	public static TransportInfo ti(Transport transport, int fromPort, int toPort) throws SipException
	{
		// The listen point must already exist, so start() must have added one for this transport
		// and port.
		ListenPoint lp = TransportManager.getListenPoint(transport, HOST, fromPort);
		TransportInfo ti = new TransportInfo(new TransportHostPort(transport, HOST, toPort));
		ti.setListenPoint(lp);
		ti.searchUsableRemoteAddress(0);
		return ti;
	}

	/** Out-of-dialog request from alice to user at 127.0.0.1:toPort */
	public static SipRequest request(String method, String user, Transport transport, int toPort) throws SipException
	{
		SipURL to = new SipURL("sip:" + user + "@127.0.0.1:" + toPort);
		// UDP gets no transport parameter; TCP and TLS set it only on the Request-URI, not on To.
		if (transport == Transport.TCP)
			to.setTransport("tcp");
		else if (transport == Transport.TLS)
			to.setTransport("tls");
		SipRequest r = new SipRequest();
		r.setMethod(method);
		r.setRequestURL(to);
		From from = new From(new SipURL("sip:alice@127.0.0.1"));
		// Each request takes two counter steps. The first request after the class loads gets tag
		// t1 and a Call-ID starting with call-2-; the next gets t3 and call-4-. nanoTime makes the
		// Call-IDs vary further.
		from.setTag("t" + counter.incrementAndGet());
		r.setFrom(from);
		r.setTo(new To(new SipURL("sip:" + user + "@127.0.0.1")));
		r.setCallId("call-" + counter.incrementAndGet() + "-" + System.nanoTime() + "@127.0.0.1");
		// The CSeq names the same method and starts at 1, because each request begins a new
		// sequence outside any dialog.
		r.setCSeq(new CSeq(1, method));
		return r;
	}
}
