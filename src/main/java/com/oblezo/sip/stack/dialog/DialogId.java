package com.oblezo.sip.stack.dialog;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipURL;

import java.util.Iterator;
import java.util.Map;

/**
 * Dialog identifier.
 */
public class DialogId
{
	/**
	 * Used nowhere else in this class; every public constructor fills all fields.
	 */
	private DialogId()
	{
	}
	
	/**
	 * Create new custom dialog identifier.
	 * @param callId Call-ID
	 * @param localTag local (our) (from/to) tag
	 * @param remoteTag remote (from/to) tag
	 * @param localTagIsToTag true if the local tag is the to-tag
	 */
	public DialogId( String callId, String localTag, String remoteTag, boolean localTagIsToTag )
	{
		// Null tags are normalised to "" so hashCode, equals and the length checks below never see
		// null.
		if( remoteTag == null )
			remoteTag = "";
		
		if( localTag == null )
			localTag = "";
		
		this.callId = callId;
		this.remoteTag = remoteTag;
		this.localTag = localTag;
		this.localTagIsToTag = localTagIsToTag;
		this.localTagIsPseudo = false;
	}
	
	/**
	 * Build dialog id from a SIP message.
	 * @param msg SIP message
	 * @param incoming true if the message was received
	 * @throws SipException 
	 */
	public DialogId( SipMessage msg, boolean incoming ) throws SipException
	{
		this( msg, incoming, false );
	}
	
	/**
	 * Build dialog id from a SIP message.
	 * @param msg SIP message
	 * @param incoming true if the message was received
	 * @param incomingRequestForking true to use a pseudo local tag for an
	 *  incoming request that carries no local tag
	 * @throws SipException 
	 */
	public DialogId( SipMessage msg, boolean incoming, boolean incomingRequestForking )	throws SipException
	{
		this.callId = msg.getCallId();
		
		/*
		 * For incoming requests and outgoing responses the local tag is the
		 * to-tag; otherwise it is the from-tag.
		 */
		if( ( incoming && msg.isRequest() ) || ( !incoming && msg.isResponse() ) )
		{
			this.localTag = msg.getTo().getTag();
			this.remoteTag = msg.getFrom().getTag();
			this.localTagIsToTag = true;
		}
		else
		{
			this.localTag = msg.getFrom().getTag();
			this.remoteTag = msg.getTo().getTag();
			this.localTagIsToTag = false;
		}

		/*
		 * An incoming request without a local tag gets a pseudo local tag
		 * when request forking support is requested.
		 */
		if( localTag == null )
		{
			// A pseudo tag lets each forked branch of a tagless incoming request get a distinct
			// id.
			if( incomingRequestForking && incoming && msg.isRequest() )
			{
				this.localTag = createPseudoLocalTag( (SipRequest) msg );
				this.localTagIsPseudo = true;
			}
			else
				this.localTag = "";
		}
		
		if( remoteTag == null )
			remoteTag = "";
	}

	/**
	 * Returns the id with the to-tag blanked, or null when there is no to-tag to drop. A stored
	 * pseudo tag counts as absent here, so null is returned.
	 */
	public DialogId getWithoutToTag()
	{
		DialogId did;
		if( localTagIsToTag )
		{
			did = hasLocalTag() ? new DialogId( callId, null, remoteTag, true ) : null;
		}
		else
		{
			did = hasRemoteTag() ? new DialogId( callId, localTag, null, false ) : null;
		}

		return did;
	}

	public String getCallId()
	{
		return callId;
	}
	
	public boolean localTagIsToTag()
	{
		return localTagIsToTag;
	}
	
	/**
	 * Returns the local tag parameter. It can be either the from-tag or the
	 * to-tag. The direction can be determined by the {@link #localTagIsToTag()}
	 * method.
	 * 
	 * @return tag if set, null otherwise
	 */
	public String getLocalTag()
	{
		return localTagIsPseudo ? null : getRawLocalTag();
	}
	
	/**
	 * Like {@link #getLocalTag()} but the method returns the pseudo local tag
	 * for the temporary dialogs.
	 * 
	 * @return tag value or null if the parameter is absent
	 */
	public String getRawLocalTag()
	{
		// "" stands for an absent tag, reported as null.
		return localTag.length() != 0 ? localTag : null;
	}
	
	public String getRemoteTag()
	{
		return remoteTag.length() != 0 ? remoteTag : null;
	}
	
	/**
	 * Checks for an non-pseudo (real) tag value.
	 * 
	 * @return true if to-/from-tag is present in the dialog ID
	 */
	public boolean hasLocalTag()
	{
		return !localTagIsPseudo && ( localTag.length() != 0 );
	}
	
	public boolean hasRemoteTag()
	{
		return remoteTag.length() != 0;
	}
	
	String callId;
	String localTag;
	String remoteTag;
	boolean localTagIsToTag;
	boolean localTagIsPseudo;
	transient int hashCode;
	
	/**
	 * Cached lazily; a real hash of 0 is simply recomputed each time. The pseudo flag and tag
	 * direction are ignored by hashCode and equals.
	 */
	@Override
	public int hashCode()
	{
		if(	hashCode == 0 ) hashCode = this.callId.hashCode() +
								this.localTag.hashCode() * 17 +
								this.remoteTag.hashCode() * 101;
		return hashCode;
	}
	
	@Override
	public boolean equals( Object other )
	{
		boolean eq = false;
		if( other != null && other instanceof DialogId )
		{	  
			DialogId that = (DialogId)other;
			eq = this.callId.equals( that.callId ) &&
				 this.localTag.equals( that.localTag ) &&
				 this.remoteTag.equals( that.remoteTag );
		}
		return eq;
	}
	
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb	.append(callId)
			.append('#').append(localTag)
			.append('#').append(remoteTag);
		return sb.toString();
	}
	
	public String toDebugString()
	{
		StringBuffer sb = new StringBuffer();
		sb	.append("call-id:").append(callId)
			.append(localTagIsToTag ? " local(to) tag:" : " local tag:").append(localTag)
			.append(" remote tag: ").append(remoteTag);
		return sb.toString();
	}
	
	public static String createPseudoLocalTag( SipRequest request )
		throws SipException
	{
		/*
		 * The pseudo tag is derived only from the Request-URI, so the same
		 * request URI always yields the same tag.
		 */
		StringBuilder sb = new StringBuilder();
		// The leading '=' marks the tag as pseudo; parameter order follows the map's iteration
		// order.
		sb.append( '=' );

		SipURL url = request.getRequestURL();
		if( url.hasUserName() )
			sb.append( url.getUserName() ).append( ':' );
		sb.append( url.getHost() );
		if( url.hasPort() )
			sb.append( ':' ).append( url.getPort() );
		
		Map params = url.getParameters();
		if( params != null )
		{
			Iterator itr = params.entrySet().iterator();
			while( itr.hasNext() )
			{
				Map.Entry entry = (Map.Entry) itr.next();
				sb.append( ';' ).append( entry.getKey() );
				String value = (String) entry.getValue();
				if( value != null && value.length() > 0 )
					sb.append( '=' ).append( value );
			}
		}
		
		return sb.toString();
	}

}
