/*
 * Immutable pair of an error text and an optional failure reason from the base distribution client
 * package; the one-argument constructor delegates with a null reason, so getFailureReason may
 * return null.
 */
package com.oblezo.ws.manager.v4;

import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;

public class CmsError {
	
	private final String error;
	private final OperationFailureReasons failureReason;
	
	
	public CmsError(String error){
		this(error, null);
	}


	public CmsError(String error, OperationFailureReasons failureReason) {
		super();
		this.error = error;
		this.failureReason = failureReason;
	}


	public String getError() {
		return error;
	}


	public OperationFailureReasons getFailureReason() {
		return failureReason;
	}
	
}
