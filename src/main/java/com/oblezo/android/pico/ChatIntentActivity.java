/*
 * Forwards to LaunchTabActivity with the recent-chats activity class as the "tab_class" extra,
 * then finishes so this screen leaves no back-stack entry.
 */
package com.oblezo.android.pico;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.oblezo.android.pico.xmpp.XMPPRecentChatsActivity;

public class ChatIntentActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Intent newIntent = new Intent(this,LaunchTabActivity.class);
		newIntent.putExtra("tab_class", XMPPRecentChatsActivity.class);
		startActivity(newIntent);
		finish();
	}
	
	
}
