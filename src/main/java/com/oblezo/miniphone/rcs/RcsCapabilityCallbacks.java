package com.oblezo.miniphone.rcs;

/*
 * Callback interface for RCS capability updates
 */
public interface RcsCapabilityCallbacks {
	/**
	 * Called after a 2xx response, even if its Contact had no parameters or could not be read,
	 * leaving the capabilities unchanged.
	 */
	void capabilityUpdateDone(RcsContact rcsContact);
	/**
	 * The status code is 0 for a timeout or a transport error, otherwise the final non-2xx code.
	 */
	void capabilityUpdateFailed(RcsContact rcsContact, int statusCode);
}
