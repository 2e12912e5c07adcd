/*
 * Keeps conferences in a map keyed by their lower-cased name, and passes participant changes on to
 * registered listeners. addConference refuses a name that is already present, and
 * checkIfCanBeAdded runs the same test without inserting.
 */
package com.oblezo.android.engine.xmpp.conference;

import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.mvutil.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XMPPConferenceList 
{
	public static interface GroupChatParticipantChangedListener 
	{
		void participantsChanged();
	};

	private static final String TAG = "ConfList";
	private final Map<String, XMPPConference> conferenceList ;
	/**
	 * Static, so every XMPPConferenceList instance shares one listener list. A listener registered
	 * twice is called twice for each change.
	 */
	private static List<GroupChatParticipantChangedListener> participantsChangedListeners =
			new ArrayList<GroupChatParticipantChangedListener>();
	
	public static int  conferenceDefultNameNumber=0;
	private XMPPAdapter xmppAdapter;
	
	
    public XMPPConferenceList(XMPPAdapter xmppAdapter)
    {
    	conferenceList=new HashMap<String, XMPPConference>();
    	this.xmppAdapter=xmppAdapter;
    }
    
	public  void registerParticipantsChangeListener(GroupChatParticipantChangedListener listener)
	{
		participantsChangedListeners.add(listener);
    }
	
	public  void unregisterParticipantsChangeListener(GroupChatParticipantChangedListener listener) 
	{
		participantsChangedListeners.remove(listener);
    }
	
	public void participantsChanged() 
	{
		// Listeners are called one after another on the calling thread, in the order they were
		// registered.
		for (GroupChatParticipantChangedListener listener : participantsChangedListeners) 
		{
    	    listener.participantsChanged();
    	}
    }
    
    
	/**
	 * Returns true only when the name was new, so the first conference with a given name is kept.
	 * Any exception is logged and reported as false.
	 */
	public boolean addConference(XMPPConference xmppContact)
	{
		
		boolean ret = false;
		
		try
		{
			if (conferenceList.containsKey(xmppContact.getName()) == false)
			{
				conferenceList.put(xmppContact.getName(), xmppContact);
				ret = true;
			}
		}
		catch (Exception e)
		{
			Log.d(TAG, "Cannot add conference");
		}
		return ret;
	}
	
	public boolean checkIfCanBeAdded(XMPPConference xmppContact)
	{
		
		return (conferenceList.containsKey(xmppContact.getName()) == false);
	}

	
	public XMPPConference getConference(String name)
	{
		// A null name throws here before the map is consulted.
		return conferenceList.get(name.toLowerCase());
		
	}
	
	public List<XMPPConference> getConferenceList()
	{
		// Returns a new list, so callers can change it without touching the map. Its order follows
		// HashMap iteration and is not stable.
		List<XMPPConference> confList=new ArrayList<XMPPConference>();
		confList.addAll(conferenceList.values());
		return confList;
	}
}
