/*
 * Sends the user to LaunchTabActivity with the dial pad as its tab, then finishes at once so this
 * activity stays off the back stack.
 */
package com.oblezo.android.pico;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PhoneIntentActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		Intent intent = new Intent(this,LaunchTabActivity.class);
		intent.putExtra("tab_class", DialPadActivity.class);
		startActivity(intent);
		finish();
	}
}
