package com.avaya.sce.runtimecommon;

/**
 * Stand-in for the call-flow host runtime: the exception that ends the running step.
 */
public class RTException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public RTException(String message, Throwable cause) {
		super(message, cause);
	}
}
