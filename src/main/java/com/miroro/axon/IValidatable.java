package com.miroro.axon;

import javax.jms.JMSException;

/**
 * common interface for all validatable components
 */
public interface IValidatable {
	/**
	 * Is the instances data valid
	 * @return true if instance data is valid, false otherwise 
	 */
	public boolean isValid();

	/**
	 * Invalidates the instance data
	 * @throws JMSException if the data cannot be invalidated
	 */
	public void invalidate() throws JMSException;

}
