/*
 * Callbacks that GestureDetector fires when it recognises a horizontal swipe.
 */
package com.oblezo.android.pico.gesture;

public interface GestureListener {
	void onRightToLeftSwipe();
	void onLeftToRightSwipe();
}
