/*
 * Turns finished strokes on a GestureOverlayView into left or right swipe callbacks.
 * onGestureStarted records the start time and position, and onGestureEnded tests the end point
 * against thresholds the constructor derives from ViewConfiguration. On a match it cancels the
 * drawn stroke and calls the GestureListener. setGestureListener must be called before any swipe
 * completes, because the swipe methods call the listener without a null check.
 */
package com.oblezo.android.pico.gesture;

import android.content.Context;
import android.gesture.GestureOverlayView;
import android.util.Log;
import android.view.MotionEvent;

public class GestureDetector implements GestureOverlayView.OnGestureListener {

	/**
	 * Shares the activity's log tag, so detector and activity messages are logged under one name.
	 */
	private static final String TAG = "BaseGestureActivity";

	private final float MIN_DISTANCE;
	private final int VELOCITY;
	private final float MAX_OFF_PATH;

	private long timeDown;
	private float downX;
	private float downY;

	private GestureListener gestureListener;

	public GestureDetector(Context context, GestureOverlayView gestureOverlayView) {

		android.view.ViewConfiguration vc = android.view.ViewConfiguration.get(context);
		android.util.DisplayMetrics dm = context.getResources().getDisplayMetrics();

		// The paging touch slop is already scaled to pixels and is multiplied by density again;
		// with slop 16 and density 2 this gives 32 px, and MAX_OFF_PATH is 64 px.
		MIN_DISTANCE = (vc.getScaledPagingTouchSlop() * dm.density);
		VELOCITY = vc.getScaledMinimumFlingVelocity();
		MAX_OFF_PATH = (MIN_DISTANCE * 2);

		gestureOverlayView.addOnGestureListener(this);

	}

	public void onRightToLeftSwipe() {
		Log.i(TAG, "RightToLeftSwipe!");
		gestureListener.onRightToLeftSwipe();
	}

	public void onLeftToRightSwipe() {
		Log.i(TAG, "LeftToRightSwipe!");
		gestureListener.onLeftToRightSwipe();
	}

	public void setGestureListener(GestureListener gestureListener) {
		this.gestureListener = gestureListener;
	}

	public void onGestureCancelled(GestureOverlayView overlay, MotionEvent event) {
		Log.v(TAG, "onGestureCancelled");

	}

	public void onGestureEnded(GestureOverlayView overlay, MotionEvent event) {
		Log.v(TAG, "onGestureEnded");
		float upX = 0;
		float upY = 0;
		long timeUp = System.currentTimeMillis();

		upX = event.getX();
		upY = event.getY();

		// dx is positive when the finger moved left, which is why dx > 0 below means a
		// right-to-left swipe.
		float dx = downX - upX;
		float absDx = Math.abs(dx);
		float dy = downY - upY;
		float absDy = Math.abs(dy);

		long time = timeUp - timeDown;

		// The vertical drift must stay within MAX_OFF_PATH, and the horizontal travel must exceed
		// both MIN_DISTANCE and the distance the minimum fling velocity covers in the stroke's
		// duration; at 100 px/s over 300 ms that is 30 px, so a 50 px stroke passes. The integer
		// division truncates that distance, so 350 ms also gives 35 px.
		if (!(absDy > MAX_OFF_PATH)) {
			if ((absDx > MIN_DISTANCE) && (absDx > VELOCITY * time / 1000)) {
				if (dx < 0) {
					clearGesture(overlay, event);
					onLeftToRightSwipe();
				} else if (dx > 0) {
					clearGesture(overlay, event);
					onRightToLeftSwipe();
				}
			}
		}
	}

	private void clearGesture(GestureOverlayView overlay, MotionEvent event) {
		/* erase the drawn gesture by forcibly cancelling it */
		event.setAction(MotionEvent.ACTION_CANCEL);
		// The event passed in by the overlay is changed to ACTION_CANCEL and dispatched back to
		// it.
		overlay.dispatchTouchEvent(event);

	}

	public void onGestureStarted(GestureOverlayView overlay, MotionEvent event) {
		Log.v(TAG, "onGestureStarted");
		timeDown = System.currentTimeMillis();
		downX = event.getX();
		downY = event.getY();

	}

	public void onGesture(GestureOverlayView overlay, MotionEvent event) {
	}

}
