package com.miroro.axon;

import javax.jms.JMSException;

/**
 * Interface declaring notify method to notify
 * changes in any component
 */
public interface INotifiable {

	/**
	 * notify change in the component
	 * @param type the kind of change
	 * @throws JMSException if the notification cannot be handled
	 */
	public void notify(NotificationType type) throws JMSException;

}
