/*
 * Immutable pair of an error text and an optional failure reason typed with the v5
 * OperationFailureReasons; the one-argument constructor stores a null reason.
 */
package com.oblezo.ws.manager.v5;

import com.oblezo.ws.hostlynx.services.distribution.client.v5.OperationFailureReasons;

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

	/**
	 * Prints both fields with the error quoted, e.g. error "timeout" with no reason gives
	 * CmsError{error='timeout', failureReason=null}.
	 */
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("CmsError");
		sb.append("{error='").append(error).append('\'');
		sb.append(", failureReason=").append(failureReason);
		sb.append('}');
		return sb.toString();
	}
}
