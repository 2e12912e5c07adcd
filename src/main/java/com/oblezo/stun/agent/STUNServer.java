/*
 * Runs a classic STUN server as four cooperating threads, each bound through a DatagramChannel to
 * one pairing of two IPs with ports 3478 and 3479. Each thread receives datagrams, echoes empty
 * ones back, and answers binding requests with mapped, source and changed address attributes. When
 * a request carries a change request, the reply is sent by the sibling whose channel is bound to
 * the other IP, the other port, or both, so the reply reaches the client from a different source.
 * Siblings must be wired with the set methods before the threads start, and each thread loops
 * forever.
 */
package com.oblezo.stun.agent;

import com.oblezo.mvutil.Log;
import com.oblezo.stun.message.AddressAttr;
import com.oblezo.stun.message.ChangeRequestAttr;
import com.oblezo.stun.message.STUNAttribute;
import com.oblezo.stun.message.STUNMessage;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.ResourceBundle;

public class STUNServer extends Thread {

	private InetSocketAddress isa;
	/**
	 * Reported as the changed address; main gives each server the address that differs from its
	 * own in both IP and port.
	 */
	private InetSocketAddress csa;

	private DatagramChannel dc;
	
	private STUNServer changePortServer;
	private STUNServer changeIpServer;
	private STUNServer changeIpPortServer;
	
	private OutputStreamWriter osw = new OutputStreamWriter(System.err);
	
	/**
	 * Binds immediately, turning a bind failure into an IllegalStateException; the thread is not
	 * started here.
	 */
	public STUNServer(InetSocketAddress isa, InetSocketAddress csa) {
	    
        super("STUN_SERVER_" + isa.getHostName() + ":" + isa.getPort());
        
        Log.i("STUN", "Starting STUN server instance on "
                + isa.getHostName() + ":" + isa.getPort());
	    
        this.isa = isa;
        this.csa = csa;
	    
	    try {
	        
	        dc = DatagramChannel.open();
            dc.socket().bind(isa);
	        
	    } catch (IOException ioe) {

	        Log.i("STUN", "Failed binding to the requested IP.", ioe);
	        throw new IllegalStateException("Failed binding to the requested IP.", ioe);

	    }
	    
	}
	
	public static void main(String arg[]) throws Exception {
	    
	    String firstIP = null;
	    String secondIP = null;
	    
	    // With fewer than two arguments the IPs come from the "stun" resource bundle. A missing
	    // bundle or key throws, and that is caught and ends the process with status 1.
	    if (arg == null || arg.length < 2) {
	        
	        try {
	        
	            ResourceBundle rb = ResourceBundle.getBundle("stun");
	            	        
	        	    firstIP = rb.getString("first.stun.ip");
	        	    secondIP = rb.getString("second.stun.ip");	            
	            
	            if (firstIP == null || secondIP == null) {
	                
	                throw new Exception();
	                
	            }
	            
	        } catch (Exception e) {
	        
	            Log.e("STUN", "Usage: STUNServer firstIP secondIP");
	            System.exit(1);
	            
	        }
	        
	    } else {
	        
	        firstIP = arg[0];
            secondIP = arg[1];
	        
	    }
	    
	    Log.i("STUN", "Starting STUN server on the following IPs:");
	    Log.i("STUN", "1. " + firstIP);
	    Log.i("STUN", "2. " + secondIP);	    
	    
	    // Four corners of two IPs by two ports, for example t1 is first IP on 3478, t2 first IP on
	    // 3479, t3 second IP on 3478 and t4 second IP on 3479.
	    InetSocketAddress isa1 = new InetSocketAddress(firstIP, 3478);	    
        InetSocketAddress isa2 = new InetSocketAddress(firstIP, 3479);
        InetSocketAddress isa3 = new InetSocketAddress(secondIP, 3478);
        InetSocketAddress isa4 = new InetSocketAddress(secondIP, 3479);
        
        // Each server's changed address is the opposite corner, differing in both IP and port.
        STUNServer t1 = new STUNServer(isa1, isa4);
        STUNServer t2 = new STUNServer(isa2, isa3);
        STUNServer t3 = new STUNServer(isa3, isa2);
        STUNServer t4 = new STUNServer(isa4, isa1);
        
        // For t1, change port goes to t2 (same IP, other port), change IP goes to t3 (other IP,
        // same port), and both goes to t4.
        t1.setChangeIpPort(t4);
        t1.setChangeIp(t3);
        t1.setChangePort(t2);
        
        t2.setChangeIpPort(t3);
        t2.setChangeIp(t4);
        t2.setChangePort(t1);
        
        t3.setChangeIpPort(t2);
        t3.setChangeIp(t1);
        t3.setChangePort(t4);
        
        t4.setChangeIpPort(t1);
        t4.setChangeIp(t2);
        t4.setChangePort(t3);
        
        // Started only after all wiring, so no thread runs with unset siblings.
        t1.start();        
        t2.start();        
        t3.start();
        t4.start();
	}

	/**
	 * Single-instance form whose changed address is its own address and whose sibling servers stay
	 * unset.
	 */
	public STUNServer(InetSocketAddress isa) {
		this(isa, isa);
	}
	
	public void setChangeIpPort(STUNServer server) {
		this.changeIpPortServer = server;
	}
	
	public void setChangeIp(STUNServer server) {
		this.changeIpServer = server;
	}
	
	public void setChangePort(STUNServer server) {
		this.changePortServer = server;
	}
	
	public void setChangeAddress(InetSocketAddress csa) {
	    this.csa = csa;
	}
	
	public void run() {
		
		// One buffer per thread, cleared before each receive and flipped after, so remaining()
		// equals the bytes received; longer datagrams are cut at 1024.
		ByteBuffer bb = ByteBuffer.allocate(1024);
		
		while(true) {
			
			try {				
				
				((Buffer) bb).clear();
				
				InetSocketAddress sa = (InetSocketAddress) dc.receive(bb);
				
				((Buffer) bb).flip();				
				
				// A zero-length datagram is treated as a ping and answered with a zero-length
				// datagram to the sender.
				if (bb.remaining() == 0) {
				    
				    sendPingResponse(bb, sa);
				    continue;
				    
				}
				
				// Parse the request.
				STUNMessage stunMsg = STUNMessage.parse(bb);
				
				// Process it if it is a binding request.
				if (stunMsg.getType() == STUNMessage.BINDING_REQUEST) {
					
					processBindRequest(stunMsg, sa);
				}
			} catch (Exception e) {

			    // Errors are logged and the loop continues, so the thread never ends on its own.
			    Log.e("STUN", "Failed sending/receiving UDP packets.", e);				
				
			}
		}		
		
	}
	
	private void sendPingResponse(ByteBuffer bb, InetSocketAddress sa) {
	    
        ((Buffer) bb).rewind();
        
        try {
        
            // The earlier rewind leaves the limit at 0, so the datagram sent is empty.
            dc.send(bb, sa);
        
        } catch (IOException ioe) {
            
            Log.e("STUN", "Error sending ping response: ignoring...");
            
        }
	    
	}
	
	private void processBindRequest(STUNMessage stunMsg, InetSocketAddress sa) throws Exception {
		
		// Replies go to the observed source by default. A RESPONSE_ADDRESS attribute changes only
		// the destination, while the mapped address stays the observed source.
		InetSocketAddress dstAddress = sa;
		
		// Check if we got a response address.
		AddressAttr response = (AddressAttr) stunMsg.getAttribute(STUNAttribute.RESPONSE_ADDRESS);
		
		if (response != null) {
			
			dstAddress = response.getSocketAddress();			
	        
		}
        
        STUNServer sender = this;
        
        // Check if we got a change request.
        ChangeRequestAttr cRequest = (ChangeRequestAttr) stunMsg.getAttribute(STUNAttribute.CHANGE_REQUEST);
        
        if (cRequest != null) {
            
            // Both flags set select the IP-and-port sibling; with only one flag set, IP is checked
            // before port.
            if (cRequest.changeIP() && cRequest.changePort()) {
                
                sender = changeIpPortServer;
                
            } else if (cRequest.changeIP()) {
                
                sender = changeIpServer;
                
            } else if (cRequest.changePort()) {
                
                sender = changePortServer;
                
            }
            
        }
        
            // The chosen sender builds the reply, but the changed address passed in is the
            // receiving server's own csa.
            Log.i("STUN", "<<<< BINDING REQUEST FROM: " + sa.toString());
        // send it.
		sender.sendBindingResponse(stunMsg, sa, isa, csa, dstAddress);
	}
	
	/**
	 * Builds the reply with the requester's observed address as the mapped address, this server's
	 * own isa as the source address, and the given changed address. The srcAddress parameter is
	 * not read.
	 */
	void sendBindingResponse(STUNMessage stunMsg, InetSocketAddress mappedAddress, InetSocketAddress srcAddress, InetSocketAddress changeAddress, InetSocketAddress responseAddress) throws Exception {
		
		// Create a new STUN binding response.
		STUNMessage sm2 = new STUNMessage(STUNMessage.BINDING_RESPONSE, stunMsg.getTransactionID());
		
		// Create the STUN attributes: mapped, source and changed address.
		AddressAttr ma = new AddressAttr(STUNAttribute.MAPPED_ADDRESS, mappedAddress);
		AddressAttr soa = new AddressAttr(STUNAttribute.SOURCE_ADDRESS, isa);
		AddressAttr ca = new AddressAttr(STUNAttribute.CHANGE_ADDRESS, changeAddress);
		
		// Add the attributes.
		sm2.addAttribute(ma);
		sm2.addAttribute(soa);
		sm2.addAttribute(ca);		
		
		ByteBuffer pac = sm2.create(); 
		
		try {
			
			// Sent through this server's channel, so the datagram leaves from the address this
			// server is bound to.
			dc.send(pac, responseAddress);
			
			Log.i("STUN", ">>>> BINDING RESPONCE TO: " + responseAddress.toString());
			
		} catch (Exception e) {
			
			// Send failures are logged here and not passed to the caller.
			Log.e("STUN", "Error sending binding response: ", e);
			
		}
	}
}
