// Stand-in for the native ACMVE audio engine's conference parameters (the JNI library is not available here).
package com.ixlator.android.media;

/**
 * Carries no fields, so any parameter object built here holds no settings.
 */
public class ConferenceParamsAC {
	public ConferenceParamsAC() {
	}
}
