/*
 * Uses the queue- and topic-specific JMS interfaces through AxonQueueConnectionFactory and
 * AxonTopicConnectionFactory. The queue test covers a sender, receiver and browser over both nodes
 * with round robin. The topic test covers a publisher, a subscriber and a durable subscription
 * under a fixed client id, including what is kept while the subscriber is closed and what is lost
 * after unsubscribe.
 */
package com.miroro.axon.jms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueConnection;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import org.junit.jupiter.api.Test;

class QueueAndTopicApiTest extends TwoNodeTestSupport {

	@Test
	void queueSenderReceiverAndBrowserOverBothNodes() throws Exception {
		AxonQueueConnectionFactory factory = new AxonQueueConnectionFactory();
		factory.setConfigurationLocation(config("", FAST_RETRIES, "<loadBalancer>ROUND_ROBIN</loadBalancer>", ""));
		QueueConnection connection = factory.createQueueConnection();
		try {
			connection.start();
			QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
			Queue queue = session.createQueue("api.queue");
			QueueSender sender = session.createSender(queue);
			// The sender reports the queue it was created for.
			assertEquals("api.queue", sender.getQueue().getQueueName());
			for (String text : new String[] { "a", "b", "c", "d" }) {
				sender.send(session.createTextMessage(text));
			}
			// Round robin puts two of the four messages on each node.
			assertEquals(2, added(0, "api.queue"));
			assertEquals(2, added(1, "api.queue"));

			QueueBrowser browser = session.createBrowser(queue);
			// The browser sees all four across both nodes. The texts helper sorts them, so node
			// order does not matter.
			assertEquals(List.of("a", "b", "c", "d"), texts(browser.getEnumeration()));
			browser.close();

			QueueReceiver receiver = session.createReceiver(queue);
			assertEquals(List.of("a", "b", "c", "d"), receive(receiver, 4));
			// After the receiver takes all four, a new browser finds the queue empty.
			assertTrue(texts(session.createBrowser(queue).getEnumeration()).isEmpty());
		} finally {
			connection.close();
		}
	}

	@Test
	void publishSubscribeAndDurableSubscription() throws Exception {
		AxonTopicConnectionFactory factory = new AxonTopicConnectionFactory();
		factory.setConfigurationLocation(config("", FAST_RETRIES,
				"<clientId>durable-client</clientId><loadBalancer>ROUND_ROBIN</loadBalancer>", ""));
		TopicConnection connection = factory.createTopicConnection();
		try {
			// The client id comes from the configuration, which the durable subscription depends
			// on.
			assertEquals("durable-client", connection.getClientID());
			connection.start();
			TopicSession session = connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
			Topic topic = session.createTopic("api.topic");
			TopicSubscriber subscriber = session.createSubscriber(topic);
			TopicSubscriber durable = session.createDurableSubscriber(topic, "api.durable");
			TopicPublisher publisher = session.createPublisher(topic);

			publisher.publish(session.createTextMessage("live"));
			assertEquals("live", ((TextMessage) subscriber.receive(2000)).getText());
			assertEquals("live", ((TextMessage) durable.receive(2000)).getText());

			// While the durable subscriber is closed, its subscription keeps the message published
			// in the meantime.
			durable.close();
			publisher.publish(session.createTextMessage("while closed"));
			durable = session.createDurableSubscriber(topic, "api.durable");
			assertEquals("while closed", ((TextMessage) durable.receive(2000)).getText());

			durable.close();
			// Unsubscribe deletes the subscription. The message published afterward is not kept,
			// so the new durable subscriber under the same name receives nothing.
			session.unsubscribe("api.durable");
			publisher.publish(session.createTextMessage("after unsubscribe"));
			durable = session.createDurableSubscriber(topic, "api.durable");
			assertNull(durable.receive(500));
		} finally {
			connection.close();
		}
	}

	/**
	 * Reads every text from a browser enumeration and sorts it, so comparisons do not depend on
	 * node order.
	 */
	private static List<String> texts(Enumeration<?> messages) throws Exception {
		List<String> texts = new ArrayList<String>();
		while (messages.hasMoreElements()) {
			texts.add(((TextMessage) messages.nextElement()).getText());
		}
		Collections.sort(texts);
		return texts;
	}
}
