/*
 * Starts two embedded brokers in this JVM, sends four text messages to one queue through an
 * AxonConnectionFactory set up from an XML resource, then receives and prints them. The nodes are
 * started before the factory is used. They are stopped, later node first, only after the
 * connection is closed.
 */
package com.miroro.axon.example;

import com.miroro.axon.jms.AxonConnectionFactory;

import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.artemis.core.config.impl.ConfigurationImpl;
import org.apache.activemq.artemis.core.server.embedded.EmbeddedActiveMQ;

/**
 * Sends a few text messages over a data center of two nodes and receives them. The two nodes are
 * brokers embedded in this JVM (vm://0 and vm://1); the library reaches them through the XML
 * configuration example-axon-configuration.xml.
 */
public final class AxonExample {

	private AxonExample() {
	}

	public static void main(String[] args) throws Exception {
		EmbeddedActiveMQ node0 = startNode(0);
		EmbeddedActiveMQ node1 = startNode(1);
		try {
			AxonConnectionFactory factory = new AxonConnectionFactory();
			factory.setConfigurationLocation("example-axon-configuration.xml");

			Connection connection = factory.createConnection();
			try {
				// Under JMS a stopped connection delivers nothing, so start comes before any
				// receive.
				connection.start();
				Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
				Queue queue = session.createQueue("example.queue");
				MessageProducer producer = session.createProducer(queue);
				MessageConsumer consumer = session.createConsumer(queue);

				for (int i = 1; i <= 4; i++) {
					producer.send(session.createTextMessage("message " + i));
				}
				for (int i = 1; i <= 4; i++) {
					// Waits up to five seconds for each message. A timeout yields null, which
					// prints as "received: null", and the loop still runs four times.
					TextMessage received = (TextMessage) consumer.receive(5000);
					System.out.println("received: " + (received == null ? null : received.getText()));
				}
			} finally {
				connection.close();
			}
		} finally {
			node1.stop();
			node0.stop();
		}
	}

	private static EmbeddedActiveMQ startNode(int id) throws Exception {
		EmbeddedActiveMQ node = new EmbeddedActiveMQ();
		node.setConfiguration(new ConfigurationImpl().setPersistenceEnabled(false).setSecurityEnabled(false)
				.setName("node" + id).addAcceptorConfiguration("in-vm", "vm://" + id));
		node.start();
		return node;
	}
}
