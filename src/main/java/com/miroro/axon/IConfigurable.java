package com.miroro.axon;

import javax.jms.JMSException;

/**
 * Interface declaring method to re-init configuration of any component
 */
public interface IConfigurable {

	/**
	 * re-initializes configuration within the component
	 * @throws JMSException if reinit fails
	 */
	public void reinit() throws JMSException;

}
