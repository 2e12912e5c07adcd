/*
 * Checked exception for web-service failures, built from a message alone or from a message and its
 * underlying cause.
 */
package com.oblezo.ws.manager;

public class WsException extends Exception{

	private static final long serialVersionUID = -7757714174839131891L;

	public WsException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
	public WsException(String msg){
		super(msg);
	}
}
