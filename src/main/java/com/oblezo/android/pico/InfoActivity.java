/*
 * Shows a title and a message whose string resource ids arrive as int intent extras. The screen
 * finishes immediately when neither extra is present.
 */
package com.oblezo.android.pico;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class InfoActivity extends BasePicoActivity {

	public static final String MESSAGE_REF = "message_ref";
	public static final String TITLE_REF = "title_ref";
	
	@SuppressWarnings("unused")
	private static final String TAG = "InfoActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		initGUI();
	}

	private void initGUI() {
		setContentView(R.layout.info_screen);
		boolean titleUpdated = upodateTextFromIntent(TITLE_REF, R.id.info_screen_title_tv);
		boolean messageUpdated = upodateTextFromIntent(MESSAGE_REF, R.id.info_screen_message_tv);
		
		if (!titleUpdated && !messageUpdated) {
			//no valid text sent to this activity
			finish();
		}
	}

	/**
	 * The default of -1 means the extra is absent. The result is false when the extra is absent or
	 * the view is missing, and true once the text is set from the resource id. On RTL-problematic
	 * devices the view is aligned to START.
	 */
	private boolean upodateTextFromIntent(String extraName, int textViewRef) {
		TextView tv = (TextView) findViewById(textViewRef);
		if (isRTLProblematicDevice()) {
			tv.setGravity(Gravity.START);
		}
		
		int refIntent = getIntent().getIntExtra(extraName, -1);
		if(tv != null && refIntent != -1) {
			tv.setText(getString(refIntent));
			return true;
		} else {
			return false;
		}
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
}
