package com.oblezo.android.pico.ui;

import java.util.ArrayList;
import java.util.List;

/**
 * Class used for adding/removing listeners and reporting back state changes for video.  
 */
public class VideoCallbacks{

	public interface VideoStateListener{
		public void onChange(boolean on);
	}

	/**
	 * A plain static list that is not synchronized, so registering, unregistering and notifying
	 * must happen on one thread.
	 */
	private static final List<VideoStateListener> videoChangedListeners = new ArrayList<VideoCallbacks.VideoStateListener>();

	public static void registerVideoChangedListener(VideoStateListener listener){
		videoChangedListeners.add(listener);
	}

	public static void unregisterVideoChangedListener(VideoStateListener listener){
		videoChangedListeners.remove(listener);
	}

	public static void videoStateChanged(boolean on){
		// Iterates over a copy so a listener may register or unregister
		// during onChange.
		for (VideoStateListener listener : new ArrayList<VideoStateListener>(videoChangedListeners)){
			listener.onChange(on);
		}
	}
	
}
