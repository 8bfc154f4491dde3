/*
 * Lists the three JMS connection factory kinds: general, queue and topic.
 */
package com.miroro.axon.jms.jndi;

public enum AxonConnectionFactoryType {
    ConnectionFactory, QueueConnectionFactory, TopicConnectionFactory
}
