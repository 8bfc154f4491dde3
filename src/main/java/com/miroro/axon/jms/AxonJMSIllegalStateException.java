package com.miroro.axon.jms;

/**
 * 
 * AxonJMSIllegalStateException is designed as a subclass of javax.jms.IllegalStateException with three constructors.
 * It replaces IllegalStateException to be thrown from the JMS API companied with Axon client.
 * 
 */
public class AxonJMSIllegalStateException extends javax.jms.IllegalStateException {

	/**
	 * Creates the exception with a reason only; there is no linked exception or copied stack
	 * trace.
	 */
	public AxonJMSIllegalStateException(String reason) {

		super(reason);
	}
	
	/**
	 * Links the cause and takes its stack trace, so the trace points at the cause's origin. The
	 * cause must not be null.
	 */
	private void init(Exception ex) {
		this.setLinkedException(ex);
		this.setStackTrace(ex.getStackTrace());
	}
	
	public AxonJMSIllegalStateException(Exception ex) {
			
		// The reason is taken from the cause's message, which may be null.
		super(ex.getMessage());
		init(ex);
	}
	
	public AxonJMSIllegalStateException(String reason, Exception ex) {

		super(reason);
		init(ex);
	}
}
