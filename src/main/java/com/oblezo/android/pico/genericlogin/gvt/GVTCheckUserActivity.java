/*
 * An activity with two buttons. Continue records the portal phase on the login handler, starts the
 * portal activity and finishes this one. Create account opens the browser on a URL from resources.
 * The back key is consumed: it notifies the phone listener and closes the whole app instead of
 * returning to an earlier screen.
 */
package com.oblezo.android.pico.genericlogin.gvt;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.oblezo.android.pico.BasePicoActivity;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.login.BasePicoStart;

/**
 * Shown to a customer who is not activated yet, before the GVT portal: continue signs in on the
 * portal (GVTPortalActivity), create account opens url_create_account in the browser. Back closes
 * the login like the portal does.
 */
public class GVTCheckUserActivity extends BasePicoActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gvt_check_user);

		Button continueBtn = (Button) findViewById(R.id.gvt_check_user_continue_btn);
		continueBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				GVTLoginHandler.getInstance().setLastLoginPhase(GVTLoginHandler.LoginPhase.PORTAL_WEBPAGE);
				startActivity(new Intent(GVTCheckUserActivity.this, GVTPortalActivity.class));
				// Finishing removes this screen from the back stack, so back from the portal does
				// not return here.
				finish();
			}
		});

		final String createAccountUrl = getString(R.string.url_create_account);
		Button createAccountBtn = (Button) findViewById(R.id.gvt_check_user_create_account_btn);
		createAccountBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(createAccountUrl)));
			}
		});
		// A resource value of "NULL" means there is no sign-up page. The button is hidden, so its
		// listener never runs with that string as a URL.
		if (createAccountUrl.equals("NULL"))
			createAccountBtn.setVisibility(View.GONE);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The phone listener is optional, so it is told only when one is registered.
			if (GVTLoginHandler.getInstance().getPhoneListener() != null)
				GVTLoginHandler.getInstance().getPhoneListener().onCloseActivity();
			BasePicoStart.closeApplication(true);
			// Returning true stops the default back handling, which would only finish this
			// activity.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
