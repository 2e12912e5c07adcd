/*
 * Forwards to LaunchTabActivity with ContactListActivity as the tab_class extra, then finishes
 * itself so it does not remain on the back stack.
 */
package com.oblezo.android.pico;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class ContactIntentActivity extends Activity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent contactIntent = new Intent(this, LaunchTabActivity.class);
		
		contactIntent.putExtra("tab_class", ContactListActivity.class);
		
		this.startActivity(contactIntent);
		this.finish();
	}

}
