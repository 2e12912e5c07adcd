package com.oblezo.sip.stack.transport;

import com.oblezo.mvutil.Log;
import com.oblezo.sip.stack.util.MVTimerJob;
import com.oblezo.sip.stack.util.SipTimer;

import java.net.InetAddress;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stores all active TLS connections.
 */
public class TlsConnectionTable {
	
	private static final String TAG = "TlsConnection";
	
	/** Number of current connection statistics size */
	private static final int CONNECTION_NUMBER_STATISTICS_SIZE = 20;
	
	private ConcurrentHashMap<TransportInfo, TlsConnection> map;
	private TableCleanerJob tableCleanerJob;
	/** Statistics for number of connection */
	private Statistics statistics;

	
	/**
	 * The cleaner starts at construction. Its first run happens after cleaningInterval, and later
	 * runs use the transport's current interval.
	 */
	TlsConnectionTable(int initialSize, long cleaningInterval) {
		map = new ConcurrentHashMap<TransportInfo, TlsConnection>(initialSize);
		statistics = new Statistics(CONNECTION_NUMBER_STATISTICS_SIZE);
		
		// start timer for cleaning expired connections
		tableCleanerJob = new TableCleanerJob(this);
		SipTimer.insert(tableCleanerJob, cleaningInterval);
	}
	
	/**
	 * Get statistics of number of TLS connections.
	 */
	public String getStatistics() {
		return statistics.getStatistics();
	}
	
	/**
	 * Add number of active TLS connection to statistics.
	 * @param number Active number of connections
	 */
	public void addStatistics(int number) {
		statistics.addStatistics(number);
	}

	/**
	 * Get TlsConnection with the same transport info or create a new one if does not exist.
	 * 
	 * @param ti TransportInfo for new connection
	 * @param createIfNotExist create a new connection if none is found
	 * @return Created or got from table connection 
	 */
	TlsConnection get(TransportInfo ti, boolean createIfNotExist) {
		if (!ti.hasListenPoint(Transport.TLS)) {
			throw new IllegalArgumentException("TLS listenPoint did not set in transportInfo");
		}

		// An equal TransportInfo maps to the same connection. The returned connection may still be
		// CREATED and not yet open.
		TlsConnection connection = map.get(ti);
		if (connection != null) {
			// found
			return connection ;
		}

		if (!createIfNotExist)
			return null;
		
		// create a new connection and insert into table
		
		// clone TransportInfo to be save their immutable for table
		TransportInfo transportInfo = (TransportInfo) ti.clone();
		TlsConnection newConnection = new TlsConnection(transportInfo);
		newConnection.setInTable(true);
		// putIfAbsent resolves a race between two creators: the loser's unopened connection is
		// discarded, and the existing one is returned.
		TlsConnection duplicated = map.putIfAbsent(transportInfo, newConnection);
		if (duplicated == null) {
			if(Log.isLoggable(TAG, Log.DEBUG)) {
				Log.d(TAG, "Created new TLSConnection: " + newConnection);
			}
			return newConnection;
		} else {
			if(Log.isLoggable(TAG, Log.WARN)) {
				Log.w(TAG, "Duplicated connection not added:" + newConnection + " used :" + duplicated);
			}
			return duplicated;
		}
	}

			
	/**
	 * Put established connection.
	 * 
	 * @param transportInfo
	 * @param clientConnection
	 */
	void put(TransportInfo transportInfo, TlsConnection clientConnection) {
		clientConnection.setInTable(true);
		// An incoming connection replaces any entry with the same key. The old one is marked out
		// of the table first, so its own cleanup does not remove the new entry.
		TlsConnection prevConnection = map.put(transportInfo, clientConnection);
		if (prevConnection != null) {
			Log.e(TAG, "put(): Collision ! Existed connection:" + prevConnection + " new connection:" + clientConnection);
			prevConnection.setInTable(false);
			prevConnection.closeSocketAndStreams();
		} else {
			if(Log.isLoggable(TAG, Log.DEBUG)) {
				Log.e(TAG, "Added new TLSConnection: " + clientConnection);
			}
		}
	}
	
	/**
	 * Remove connection from table. It can be called by TlsConnection object when it was closed.
	 * 
	 * @param con Connection to remove.
	 */
	void remove(TlsConnection con) {
		// Removal goes through the inTable flag, so a connection that was already replaced cannot
		// evict its successor.
		if (con.isInTable()) {
			con.setInTable(false);
			// remove using TransportInfo used as key
			if (map.remove(con.getTransportInfo()) != null) {
				if(Log.isLoggable(TAG, Log.DEBUG))
					Log.d(TAG, "removed connection:" + con);
			}
		}
	}
	
	/** 
	 * Removes connection with expired time less then now
	 */
	void removeExpired() {
		long now = System.currentTimeMillis();
		for (Iterator<TlsConnection> itr = map.values().iterator(); itr.hasNext();) {
			TlsConnection con = itr.next();
			// The entry is unlinked before closing, so the receiver thread's own remove() call
			// finds inTable false and does nothing.
			if (now > con.getExpiredTime()) {
				con.setInTable(false);
				itr.remove();
				con.closeSocketAndStreams();
				if(Log.isLoggable(TAG, Log.DEBUG)) {
					Log.d(TAG, "removed as expired connection:" + con);
				}
			}
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("------------ TLS connections table ---------------\n");
		for (Iterator<TlsConnection> itr = map.values().iterator(); itr.hasNext();) {
			TlsConnection con = itr.next();
			sb.append(con.toString()).append('\n');
		}
		sb.append("----------- end of TLS connections table ----------\n");
		return sb.toString();
	}
	
	/**
	 * For debugging
	 */
	public String toString(boolean ipv6, String hostPort) {
		// Accepts either "host" or "host:port". The first colon splits them, so a bare IPv6
		// literal is read as having a port.
		String s = hostPort.trim();
		int ixCol = s.indexOf(':');
		if (ixCol == -1) {
			return toStringHost(ipv6, s);
		} else {
			String host = s.substring(0, ixCol);
			String portStr = s.substring(ixCol + 1);
			int port;
			try {
				port = Integer.parseInt(portStr);
			} catch (NumberFormatException e) {
				return "<host:port, wrong port format>";
			}
			return toStringHostPort(ipv6, host, port);
		}
	}

	private String toStringHost(boolean ipv6, String strHost) {
        TransportHostPort[] thp;
        try {
            thp = TransportManager.resolveDNS(ipv6, "sips", strHost, 0, "tls");
		} catch (Throwable t) {
			return "<Unknown host:" + strHost + '>';
		}
		// Only the first resolved address is matched.
		InetAddress host = thp[0].getAddress();
		StringBuilder sb = new StringBuilder();
		boolean found = false;
		for (Iterator<TlsConnection> itr = map.values().iterator(); itr.hasNext();) {
			TlsConnection con = itr.next();
			if (con.getTransportInfo().getCurrentRemoteAddress().getAddress().equals(host)) {
				if (found) {
					sb.append("\r\n");
				}
				sb.append(con.toString());
				found = true;
			}
		}
		return !found ? "<not found>" : sb.toString();
	}

	private String toStringHostPort(boolean ipv6, String strHost, int port) {
        TransportHostPort[] thp;
        try {
            thp = TransportManager.resolveDNS(ipv6, "sips", strHost, port, "tls");
        } catch (Throwable t) {
            return "<Unknown host:" + strHost + '>';
        }
        InetAddress host = thp[0].getAddress();
		TransportInfo ti = new TransportInfo(new TransportHostPort(Transport.TLS, host, port));
		TlsConnection con = get(ti, false);
		return con == null ? "<not found>" : con.toString();
	}
	
	/** Current number of connections in table. */
	public int size() {
		return map.size();
	}
	
	/**
	 * Remove all connections from table.
	 */
	public void clear() {
		// Every connection is closed; the receiver threads then exit, and their remove() calls do
		// nothing.
		for (Iterator<TlsConnection> itr = map.values().iterator(); itr.hasNext();) {
			TlsConnection con = itr.next();
			con.setInTable(false);

			// closes connections - they will be not receive messages
			con.closeSocketAndStreams();
		}
		map.clear();
	}

	/**
	 * Cancels the timer for clean expired connections.
	 */
	void close() {
		clear();
		if (tableCleanerJob != null) {
			SipTimer.remove(tableCleanerJob);
			tableCleanerJob = null;
		}
	}
	
	/** 
	 * This job is started periodically and remove from table all connections with expired time less then now.
	 */
	private static class TableCleanerJob extends MVTimerJob {
		
		private TlsConnectionTable connectionsTable;
		
		TableCleanerJob(TlsConnectionTable connectionsTable) {
			super(false, false);
			this.connectionsTable = connectionsTable;
		}

		@Override
		public long process() {
			connectionsTable.removeExpired();
			connectionsTable.addStatistics(connectionsTable.size());
			return TlsTransport.getCleaningInterval();
		}
	}

	/**
	 * A statistics of number of active TLS connections.  
	 */
	private static class Statistics {
		
		/** Index of the last wrote position */
		private int lastWrote;

		/** Saves the last N active number of connections */
		private int[] savedNumbers;

		/**
		 * A ring buffer of the last size samples; each cleaner run adds one sample.
		 */
		public Statistics(int size) {
			savedNumbers = new int[size];
		}
		
		public synchronized String getStatistics() {
			StringBuilder sb = new StringBuilder();
			// The output starts just after lastWrote, so it lists oldest to newest. Slots not yet
			// written show 0.
			int ix = lastWrote;
			for (int i = 0; i < savedNumbers.length; ++i) {
				ix = (ix + 1) % savedNumbers.length;
				if (i != 0)
					sb.append(' ');
				sb.append(savedNumbers[ix]);
			}
			return sb.toString();
		}
				
		public synchronized void addStatistics(int number) {
			// The first write goes to index 1, and index 0 is written last in each lap.
			++lastWrote;
			lastWrote %= savedNumbers.length;
			savedNumbers[lastWrote] = number;
		}
		
	}
}
