/*
 * Holds one group chat's state: a lower-cased name, a subject that is always empty, and joined and
 * locked flags. Adding or removing a participant changes no stored state here; it only tells the
 * adapter's conference list, so that list's listeners refresh.
 */
package com.oblezo.android.engine.xmpp.conference;

import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.contact.XMPPContact;

public class XMPPConference
{
	private final String conferenceName;
	private boolean isJoind;
	private  XMPPAdapter xmppAdapter;
 
	private final String subject;
	private boolean isLocked=false;
	
	public XMPPConference(String name)
	{		
		// Lower-casing here matches getConference in XMPPConferenceList, which lower-cases its
		// argument, so "Room" and "room" name the same conference.
		this.conferenceName=name.toLowerCase();
		this.subject="";
		xmppAdapter = XMPPAdapter.getInstance();
	}

	public String getName()
	{
		return conferenceName;
	}
	
	public void addParticipant(XMPPContact xmppContact, byte[] avatar) 
	{
		
		xmppAdapter.getConferenceList().participantsChanged();
		
	}
	
	public String getSubject()
	{
		return subject;
	}

	public void removeParticpant(String jid)
	{
		xmppAdapter.getConferenceList().participantsChanged();		
	}
	
	public boolean isJoind()
	{
		return isJoind;
	}
	
	public void setJoind(boolean isJoind)
	{
		this.isJoind=isJoind;
	}
	
	public boolean isLocked()
	{
		return isLocked;
	}
	
	public void setLocked(boolean isLocked)
	{
		this.isLocked=isLocked;
	}
}
