/*
 * Holds the parameters of one media codec: format name, clock rate, channels, a payload type for
 * each direction, local and remote host and port, packet times for each direction, receive and
 * send flags, and local and remote fmtp strings. It also holds an optional extension object that
 * is either TCP setup data or a pair of local and remote crypto attributes. setTCP and setCrypto
 * each replace the extension, so a codec carries at most one of them and counts as standard while
 * none is set. toString and getFullMimeName render the values. equals and equalsWithoutSendRecv
 * compare field by field, with strings compared case-insensitively.
 */
package com.oblezo.sdp.util;

import com.oblezo.mvutil.Log;

public class UsingCodec {

	private static final String TAG = "UsingCodec";	
		
	/**
	 * Extension payload holding the TCP setup role and whether a new connection is used; only
	 * setTCP fills it.
	 */
	public static class Tcp {
		public TCPSetup tcpSetup;
		public boolean  newTcpConnection;
	};
	
	/**
	 * Extension payload pairing the local and remote crypto attributes; only setCrypto fills it.
	 */
	public static class Crypto {
		public CryptoAttr local;
		public CryptoAttr remote;
	};
	
	String mime;
	int clockRate;
	int channels;
		
	int receivePt;
	int sendPt;
	
	String localHost;
	int localPort;
	String remoteHost;
	int remotePort;
	
	int receivePTime;
	int sendPTime;

	boolean receive;
	boolean send;
	
	String localFmtp;
	String remoteFmtp;

	/**
	 * Null for a standard codec, otherwise a Tcp or Crypto instance; getType throws for any other
	 * non-null type.
	 */
	Object extension;
	
	/**
	 * The extension is not set here, so a new instance is standard until setTCP or setCrypto is
	 * called.
	 */
	public UsingCodec(String mime, int clockRate, int channels, 
			int receivePt, int sendPt, String localHost, int localPort, String remoteHost, int remotePort,
			int receivePTime, int sendPTime,
			boolean receive, boolean send, String localFmtp, String remoteFmtp){
				
		this.mime = mime;
		this.clockRate = clockRate;
		this.channels = channels;
		
		this.receivePt = receivePt;
		this.sendPt = sendPt;

		this.localHost = localHost;
		this.localPort = localPort;
		this.remoteHost = remoteHost;
		this.remotePort = remotePort;
		
		this.receivePTime = receivePTime;
		this.sendPTime = sendPTime;
		
		this.receive = receive;
		this.send = send;
		
		this.localFmtp = localFmtp;
		this.remoteFmtp = remoteFmtp;
	}
    
	@Override
	public String toString() {
		// For mime "opus", clockRate 48000, channels 2, receivePt 96 and sendPt 97, the text
		// starts "opus/48000/2 (96,97) ". When both payload types are 96 it shows "(96)" instead.
		StringBuffer sb = new StringBuffer();
		sb.append(mime).append('/').append(clockRate);
		// The channel count is written only when it is above 1, so mono output is just
		// "mime/rate".
		if (channels > 1)
			sb.append('/').append(channels);
		
		sb.append(" (");
		if (receivePt == sendPt)
			sb.append(receivePt);
		else
			sb.append(receivePt).append(',').append(sendPt);
		sb.append(") ");
		
		sb.append(localHost).append(':').append(localPort);
		sb.append(' ');
		sb.append(remoteHost).append(':').append(remotePort);
		
		// The direction text is added only when the helper returns non-null for these flags.
		String sendRecvMode = OfferAnswerUtil.getSendRecvMode(receive, send);
		if (sendRecvMode != null)
			sb.append(' ').append(sendRecvMode);
		
		// A packet time of 0 is treated as unset and left out of the text.
		if (receivePTime != 0)
			sb.append(" rcvptime=").append(receivePTime);
		if (sendPTime != 0)
			sb.append(" sndptime=").append(sendPTime);
		
		if (localFmtp != null)
			sb.append(" local fmtp=").append(localFmtp);
		if (remoteFmtp != null)
			sb.append(" remote fmtp=").append(remoteFmtp);
		

		if (isTCP()) {
			sb.append(" TCP setup=").append(getTCPSetup().name());
			sb.append(isNewTcpConnection() ? " new" : " existing");
		}

		if (isCrypto()) {
			sb.append(" Crypto");
			sb.append(" local=").append(getCryptoLocal());
			sb.append(" remote=").append(getCryptoRemote());
		}
		return sb.toString();
	}
	
	
	public String getMime() {
		return mime;
	}
	public void setMime(String mime) {
		this.mime = mime;
	}
	
	/**
	 * Builds the same prefix as toString; clockRate 8000 with 1 channel gives "X/8000" for mime
	 * "X".
	 */
	public String getFullMimeName(){
		StringBuffer sb = new StringBuffer();
		sb.append(mime).append('/').append(clockRate);
		if (channels > 1)
			sb.append('/').append(channels);
		
		return sb.toString();
	}
	
	public boolean isInactive(){
		return (!receive && !send) || "0.0.0.0".equals(localHost) || "0.0.0.0".equals(remoteHost) || localPort == 0 || remotePort == 0; 
	}
	
	public int getClockRate() {
		return clockRate;
	}
	public void setClockRate(int clockRate) {
		this.clockRate = clockRate;
	}
	public int getChannels() {
		return channels;
	}
	public void setChannels(int channels) {
		this.channels = channels;
	}
	public int getReceivePt() {
		return receivePt;
	}
	public void setReceivePt(int receivePt) {
		this.receivePt = receivePt;
	}
	public int getSendPt() {
		return sendPt;
	}
	public void setSendPt(int sendPt) {
		this.sendPt = sendPt;
	}
	public String getLocalHost() {
		return localHost;
	}
	public void setLocalHost(String localHost) {
		this.localHost = localHost;
	}
	public int getLocalPort() {
		return localPort;
	}
	public void setLocalPort(int localPort) {
		this.localPort = localPort;
	}
	public String getRemoteHost() {
		return remoteHost;
	}
	public void setRemoteHost(String remoteHost) {
		this.remoteHost = remoteHost;
	}
	public int getRemotePort() {
		return remotePort;
	}
	public void setRemotePort(int remotePort) {
		this.remotePort = remotePort;
	}
	public int getReceivePTime() {
		return receivePTime;
	}
	public void setReceivePTime(int receivePTime) {
		this.receivePTime = receivePTime;
	}
	public int getSendPTime() {
		return sendPTime;
	}
	public void setSendPTime(int sendPTime) {
		this.sendPTime = sendPTime;
	}
	public boolean getReceive() {
		return receive;
	}
	public void setReceive(boolean receive) {
		this.receive = receive;
	}
	public boolean getSend() {
		return send;
	}
	public void setSend(boolean send) {
		this.send = send;
	}
	public String getLocalFmtp() {
		return localFmtp;
	}
	public void setLocalFmtp(String localFmtp) {
		this.localFmtp = localFmtp;
	}
	public String getRemoteFmtp() {
		return remoteFmtp;
	}
	public void setRemoteFmtp(String remoteFmtp) {
		this.remoteFmtp = remoteFmtp;
	}
	
	/**
	 * Checks run in this order: a null extension means standard, then Tcp, then Crypto.
	 */
	public CodecType getType(){
		if(isStandard())
			return CodecType.standard;
		else if(isTCP())
			return CodecType.tcp;
		else if(isCrypto())
			return CodecType.crypto;
		
		throw new IllegalStateException("unknown codec type " + extension.getClass().getName());
	}
	
	public boolean isStandard(){
		return extension == null;
	}
	
	public boolean isTCP(){
		return extension instanceof Tcp;
	}
	
	public boolean isCrypto(){
		return extension instanceof Crypto;
	}
	
	public TCPSetup getTCPSetup(){
		// Returns null instead of throwing when the extension is not Tcp; isNewTcpConnection
		// returns false in the same case.
		return !isTCP() ? null : ((Tcp)extension).tcpSetup;
	}
	
	public boolean isNewTcpConnection(){
		return !isTCP() ? false : ((Tcp)extension).newTcpConnection;
	}
	
	public CryptoAttr getCryptoLocal(){
		return !isCrypto() ? null : ((Crypto)extension).local;
	}
	
	public CryptoAttr getCryptoRemote(){
		return !isCrypto() ? null : ((Crypto)extension).remote;
	}
	
	/**
	 * Replaces any current extension, including a Crypto one, so the codec stops being a crypto
	 * codec.
	 */
	public void setTCP(TCPSetup setup, boolean newTcpConnection){
		Tcp tcp = new Tcp();
		tcp.tcpSetup = setup;
		tcp.newTcpConnection = newTcpConnection;
		extension = tcp;
	}
	
	/**
	 * Replaces any current extension, including a Tcp one.
	 */
	public void setCrypto(CryptoAttr local, CryptoAttr remote){
		Crypto crypto = new Crypto();
		crypto.local = local;
		crypto.remote = remote;
		extension = crypto;
	}
	
	@Override
	public boolean equals(Object obj){
		// Stays false unless every check below passes. The else-if chain stops at the first
		// mismatch and logs which field differed.
		boolean result = false;
		
		if(obj instanceof UsingCodec){
			// Each comparison with another UsingCodec logs the full toString of both sides.
			Log.d(TAG, "Compare: " + toString() + "\n" + "with: " + obj.toString());
			UsingCodec other = (UsingCodec)obj;
			
			// String fields go through strEquals, so "OPUS" matches "opus" and two nulls match.
			if(!strEquals(mime, other.mime))
				Log.d(TAG, "No equals mime");
			else if(clockRate !=  other.clockRate)
				Log.d(TAG, "No equals clockRate");
			else if(channels !=  other.channels)
				Log.d(TAG, "No equals channels");
			else if(receivePt !=  other.receivePt)
				Log.d(TAG, "No equals receive pt");
			else if(sendPt !=  other.sendPt)
				Log.d(TAG, "No equals send pt");
			else if(!strEquals(localHost, other.localHost))
				Log.d(TAG, "No equals local hosts");
			else if(localPort !=  other.localPort)
				Log.d(TAG, "No equals local ports");
			else if(!strEquals(remoteHost, other.remoteHost))
				Log.d(TAG, "No equals remote hosts");
			else if(remotePort !=  other.remotePort)
				Log.d(TAG, "No equals remote ports");
			else if(receivePTime !=  other.receivePTime)
				Log.d(TAG, "No equals receive ptime");
			else if(sendPTime !=  other.sendPTime)
				Log.d(TAG, "No equals send ptime");
			else if(receive !=  other.receive)
				Log.d(TAG, "No equals receive");
			else if(send !=  other.send)
				Log.d(TAG, "No equals send");
			else if(!strEquals(localFmtp, other.localFmtp))
				Log.d(TAG, "No equals local fmtp");
			else if(!strEquals(remoteFmtp, other.remoteFmtp))
				Log.d(TAG, "No equals remote fmtp");
			// a TCP mismatch yields false without a log entry
			else if(isTCP() == other.isTCP()) {
				// Reached only when both sides agree on having a Tcp extension. The setup role and
				// connection flag inside it are not compared.
				if(isCrypto() != other.isCrypto())
					Log.d(TAG, "Not equals: both codecs must have or not have crypto");
				else {
					
					if(isCrypto()){
						CryptoAttr local = getCryptoLocal(),
								 remote = getCryptoRemote(),
								 otherLocal = other.getCryptoLocal(),
								 otherRemote = other.getCryptoRemote();
						
						// Any null attribute on either side makes the codecs unequal, even when
						// the same side is null on both.
						if(local == null || remote == null || otherLocal == null || otherRemote == null)
							Log.d(TAG, "No equals existed local/remote crypto");
						else if(!local.equals(otherLocal))
							Log.d(TAG, "No equals local crypto");
						else if(!remote.equals(otherRemote))
							Log.d(TAG, "No equals remote crypto");
						else {
							Log.d(TAG, "Using codecs are equals");
							result = true;
						}

					} else {
						
						Log.d(TAG, "Using codecs are equals");
						result = true;
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Makes the same field and extension checks as equals but ignores the receive and send flags
	 * and writes no log.
	 */
	public boolean equalsWithoutSendRecv(Object obj) {
		boolean result = false;

		if (obj instanceof UsingCodec) {
			UsingCodec other = (UsingCodec) obj;

			if (strEquals(mime, other.mime)
					&& clockRate == other.clockRate
					&& channels == other.channels
					&& receivePt == other.receivePt
					&& sendPt == other.sendPt 
					&& strEquals(localHost, other.localHost)
					&& localPort == other.localPort
					&& strEquals(remoteHost, other.remoteHost)
					&& remotePort == other.remotePort
					&& receivePTime == other.receivePTime
					&& sendPTime == other.sendPTime
					&& strEquals(localFmtp, other.localFmtp)
					&& strEquals(remoteFmtp, other.remoteFmtp)
					&& isTCP() == other.isTCP() 
					&& isCrypto() == other.isCrypto()) {
				// Set early and then cleared again if the crypto attributes below do not match.
				result = true;
				
				if (isCrypto()) {
					CryptoAttr local = getCryptoLocal(),
							   remote = getCryptoRemote(),
							   otherLocal = other.getCryptoLocal(),
							   otherRemote = other.getCryptoRemote();
					
					if (local != null && remote != null && otherLocal != null
							&& otherRemote != null
							&& local.equals(otherLocal)
							&& remote.equals(otherRemote)) {
						result = true;
						
					} else {
						result = false;
					}
				} 
			}
		}
		return result;
	}

	
	/**
	 * Two nulls are equal. A null and a non-null value are unequal in either order, because
	 * equalsIgnoreCase returns false for a null argument.
	 */
	private static boolean strEquals(String x, String y){
		return (x == null && y == null) ?
				true :
					x == null ?
							false :
								x.equalsIgnoreCase(y);
	}
	
	
}
