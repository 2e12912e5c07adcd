// Stand-in for the native ACMVE audio engine's AGC mode holder (the JNI library is not available here).
package com.ixlator.android.media;

public class AGCModeAC {
	public int mode;

	public AGCModeAC() {
		this.mode = 0;
	}
}
