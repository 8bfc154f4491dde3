package com.miroro.axon.utils;

import com.miroro.platform.logmon.Logger;

import java.util.Comparator;

import javax.jms.JMSException;
import javax.jms.Message;

/**
 * This class helps to sort a list of messages based on their JMS priority.
 *
 */
public class MessagePriorityComparator implements Comparator<Message> {

	private static final Logger LOG = Logger.Factory.getLogger();

	private boolean isAscending = true;

	/**
	 * Defines the sorting order based on the JMS priority or ascending order of
	 * JMS priority is by default. It can be changed via passing another param.
	 *
	 * @param isAscending
	 *            indicates whether the sorting order should be from low to high
	 *            or high to low.
	 */
	public MessagePriorityComparator(boolean... isAscending) {
		// Varargs lets callers omit the flag; only the first value is used and ascending is the
		// default.
		if (isAscending != null && isAscending.length > 0) {
			this.isAscending = isAscending[0];
		}
	}

	@Override
	public int compare(Message message1, Message message2) {
		try {
			int priority1 = message1.getJMSPriority();
			int priority2 = message2.getJMSPriority();

			// Subtraction is fine because JMS priorities lie within 0 to 9.
			return (this.isAscending) ? priority1 - priority2 : priority2 - priority1;
		} catch (JMSException jmex) {
			// On failure the pair is treated as equal, so the sort continues instead of throwing.
			LOG.error("Failed to compare the message priorities", new Object[] {jmex});
		}
		return 0;
	}
}
