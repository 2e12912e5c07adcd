// Stand-in for the native ACMVE engine's foreground detector (shipped with the JNI library, not available here):
// tells its listeners when the app's first activity starts and when its last one stops.
package com.ixlator.android.media;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

/**
 * Singleton registered on the application on first get; it counts started activities and tells
 * listeners when the count goes from zero to one and back to zero, ignoring surplus stops.
 */
public class ForegroundDetectAC implements Application.ActivityLifecycleCallbacks {

	public interface Listener {
		void onBecameForeground();

		void onBecameBackground();
	}

	private static ForegroundDetectAC instance;

	private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();
	private int started;

	public static synchronized ForegroundDetectAC get(Context context) {
		if (instance == null) {
			instance = new ForegroundDetectAC();
			Context app = context.getApplicationContext();
			if (app instanceof Application) {
				((Application) app).registerActivityLifecycleCallbacks(instance);
			}
		}
		return instance;
	}

	public void addListener(Listener listener) {
		listeners.add(listener);
	}

	public void removeListener(Listener listener) {
		listeners.remove(listener);
	}

	public void onActivityStarted(Activity activity) {
		if (started++ == 0) {
			for (Listener l : listeners)
				l.onBecameForeground();
		}
	}

	public void onActivityStopped(Activity activity) {
		if (started > 0 && --started == 0) {
			for (Listener l : listeners)
				l.onBecameBackground();
		}
	}

	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	public void onActivityResumed(Activity activity) {
	}

	public void onActivityPaused(Activity activity) {
	}

	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	public void onActivityDestroyed(Activity activity) {
	}
}
