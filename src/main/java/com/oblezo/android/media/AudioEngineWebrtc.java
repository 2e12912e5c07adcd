/*
 * Loads the native WebRTC wrapper library and exposes its init entry point to Java.
 */
package com.oblezo.android.media;

import android.content.Context;

import com.oblezo.mvutil.Log;

public class AudioEngineWebrtc {
    private static final String  TAG = "WEBRTC_VE";

    // Load the native WebRTC library
    static {
    	Log.d(TAG, "Loading WEBRTC");
    	try {
    		// Load failures are only logged; init then throws UnsatisfiedLinkError.
    		System.loadLibrary("WebrtcAndroidJavaWrapper");
    	} catch (Error e) {
    		Log.e(TAG, "Cannot load the WEBRTC Audio Engine library !!!", e);
    	}
    }
    
    native static int init(Context ctx, String name, boolean compress);
    
}
