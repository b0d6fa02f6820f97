package com.dalvalio.exception;

/**
 * Thrown by the call-home service when a request cannot be served
 */
public class CallHomeException extends Exception {
	public CallHomeException(String message) {
		super(message);
	}
}
