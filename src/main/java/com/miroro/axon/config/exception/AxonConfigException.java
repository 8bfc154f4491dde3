/*
 * Checked exception whose four constructors pass an optional message and cause straight to the
 * matching Exception constructors.
 */
package com.miroro.axon.config.exception;

public class AxonConfigException extends Exception {

	public AxonConfigException() {
		super();
	}
	
	public AxonConfigException(final String message) {
		super(message);
	}
	
	public AxonConfigException(final Throwable ex) {
		super(ex);
	}
	
	public AxonConfigException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
