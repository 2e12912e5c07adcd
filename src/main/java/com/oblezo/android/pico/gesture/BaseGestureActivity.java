/*
 * Adds horizontal swipe tab switching to activities shown inside a PicoStartTab parent. Each
 * setContentView(View) call runs init, which on FROYO or later, and only when the
 * enable_tab_gesture_action flag is on, finds the gesture overlay in the new layout and attaches a
 * GestureDetector that reports swipes back to this activity. A right-to-left swipe then moves the
 * parent's tabHost one tab forward, and a left-to-right swipe moves it one tab back.
 */
package com.oblezo.android.pico.gesture;

import android.gesture.GestureOverlayView;
import android.view.View;

import com.oblezo.android.pico.BaseActivity;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.mvutil.Log;

public class BaseGestureActivity extends BaseActivity implements GestureListener {
	private static final String TAG = "BaseGestureActivity";

	@Override
	protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
	
	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		init(view);
		
	}
	
	private void init(View view) {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
			if (this.getParent() instanceof PicoStartTab && PicoUtils.getStringBoolean(R.string.enable_tab_gesture_action)) {
				GestureOverlayView gestureOverlayView = (GestureOverlayView) view.findViewById(R.id.gesture_overlay_view);
				if (gestureOverlayView != null) {
					Log.d(TAG, "init gestureOverlayView");
					// The detector is not kept in a field; its constructor registers it with the
					// overlay, and the overlay's reference keeps it alive.
					GestureDetector gestureDetector = new GestureDetector(this, gestureOverlayView);
					gestureDetector.setGestureListener(this);
				}
			}
		}
	}

	@Override
	public void onRightToLeftSwipe() {
		Log.d(TAG, "onRightToLeftSwipe");
		changeTabDirection(1);			
	}

	@Override
	public void onLeftToRightSwipe() {
		Log.d(TAG, "onLeftToRightSwipe");
		changeTabDirection(-1);			
	}
	
	/**
	 * The direction is added to the current tab index, so tab 2 with -1 becomes tab 1; the lower
	 * bound check stops a backward swipe on tab 0.
	 */
	private void changeTabDirection(int changeTabDirection) {
		
		if (this.getParent() instanceof PicoStartTab) {
			int newTab = ((PicoStartTab)this.getParent()).tabHost.getCurrentTab() + changeTabDirection;
			if (newTab >= 0 && (newTab <= ((PicoStartTab)this.getParent()).listTabObject.size())) {
				((PicoStartTab)this.getParent()).tabHost.setCurrentTab(newTab);
			}
		}		
	}
}
