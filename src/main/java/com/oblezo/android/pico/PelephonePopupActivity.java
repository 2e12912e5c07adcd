/*
 * Shows the IN popup layout and closes it when its image button is tapped. On destroy it resets
 * PelephoneLoginActivity.showInPopup to false, so the flag is cleared however the popup ends.
 */
package com.oblezo.android.pico;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.oblezo.android.pico.pelephone.PelephoneLoginActivity;

public class PelephonePopupActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pelephone_in_popup);
		ImageButton button = (ImageButton) findViewById(R.id.pelephone_popup_btn);
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		PelephoneLoginActivity.showInPopup = false;
	}
}
