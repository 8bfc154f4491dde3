package com.miroro.axon.jms;

import javax.jms.JMSException;

/**
 * 
 * AxonJMSException is designed as a subclass of JMSException with two constructors.
 * It replaces JMSException to be thrown from the JMS API companied with Axon client.
 * 
 */
public class AxonJMSException extends JMSException {

	/**
	 * Links the cause and takes its stack trace, so the trace shows where the cause was thrown
	 * rather than where it was wrapped. The cause must not be null.
	 */
	private void init(Exception ex) {
		this.setLinkedException(ex);
		this.setStackTrace(ex.getStackTrace());
	}
	
	public AxonJMSException(Exception ex) {
			
		// The message is taken from the cause, so a null cause fails here.
		super(ex.getMessage());
		init(ex);
	}
	
	public AxonJMSException(String reason, Exception ex) {

		super(reason);
		init(ex);
	}
}
