/*
 * Checks asynchronous delivery across the two test nodes in two ways: a MessageListener on an
 * ordinary consumer, and a ConnectionConsumer feeding a hand-built ServerSessionPool whose one
 * ServerSession runs a listener session. Results go into CopyOnWriteArrayList because listeners
 * run on delivery threads. They are sorted before comparison because messages from two nodes
 * arrive in no fixed order.
 */
package com.miroro.axon.jms;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jms.Connection;
import javax.jms.ConnectionConsumer;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.ServerSession;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.junit.jupiter.api.Test;

class AsyncDeliveryTest extends TwoNodeTestSupport {

	@Test
	void consumerListenerGetsTheMessagesOfBothNodes() throws Exception {
		Session session = session(factory("ROUND_ROBIN"));
		Queue queue = session.createQueue("async.listener");
		List<String> texts = new CopyOnWriteArrayList<String>();
		CountDownLatch latch = new CountDownLatch(4);
		MessageProducer producer = session.createProducer(queue);
		for (String text : new String[] { "1", "2", "3", "4" }) {
			producer.send(session.createTextMessage(text));
		}
		// Under ROUND_ROBIN the four sends are expected to split two and two between node 0 and
		// node 1, so the listener must hear from both nodes to collect all four.
		assertEquals(2, added(0, "async.listener"));
		assertEquals(2, added(1, "async.listener"));
		MessageConsumer consumer = session.createConsumer(queue);
		consumer.setMessageListener(message -> {
			try {
				texts.add(((TextMessage) message).getText());
			} catch (Exception ex) {
				throw new IllegalStateException(ex);
			}
			latch.countDown();
		});
		// The await result is ignored; if a message is still missing after ten seconds, the list
		// comparison below fails instead.
		latch.await(10, TimeUnit.SECONDS);
		List<String> sorted = new ArrayList<String>(texts);
		Collections.sort(sorted);
		assertEquals(List.of("1", "2", "3", "4"), sorted);
		// Closing the consumer must log no warnings, checked as an empty list.
		assertEquals(List.of(), warningsDuring(consumer::close));
	}

	@Test
	void connectionConsumerHandsMessagesToTheServerSessions() throws Exception {
		Connection connection = open(factory("ROUND_ROBIN"));
		List<String> texts = new CopyOnWriteArrayList<String>();
		CountDownLatch latch = new CountDownLatch(2);
		Session poolSession = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		poolSession.setMessageListener(message -> {
			try {
				texts.add(((TextMessage) message).getText());
			} catch (Exception ex) {
				throw new IllegalStateException(ex);
			}
			latch.countDown();
		});
		// The application server's part: a pool of one server session that runs its session.
		ServerSession serverSession = new ServerSession() {
			@Override
			public Session getSession() {
				return poolSession;
			}

			@Override
			public void start() {
				// Running the session inside start hands the waiting message to the session's
				// listener at once, standing in for an application server's worker.
				poolSession.run();
			}
		};
		ServerSessionPool pool = () -> serverSession;

		Queue queue = poolSession.createQueue("async.pool");
		// The consumer exists before anything is sent, and it assigns at most one message to a
		// server session at a time.
		ConnectionConsumer connectionConsumer = connection.createConnectionConsumer(queue, null, pool, 1);
		Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		MessageProducer producer = session.createProducer(queue);
		producer.send(session.createTextMessage("x"));
		producer.send(session.createTextMessage("y"));

		latch.await(10, TimeUnit.SECONDS);
		List<String> sorted = new ArrayList<String>(texts);
		Collections.sort(sorted);
		assertEquals(List.of("x", "y"), sorted);
		assertEquals(List.of(), warningsDuring(connectionConsumer::close));
	}

	@Test
	void aListenerThatFailsOnOneMessageStillGetsTheRest() throws Exception {
		Connection connection = open(factory("ROUND_ROBIN"));
		List<String> texts = new CopyOnWriteArrayList<String>();
		Session poolSession = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		poolSession.setMessageListener(message -> {
			// add always returns true, so only the size decides: the listener throws on the first
			// message it hears and returns normally on the second and third.
			if (texts.add("heard") && texts.size() == 1) {
				throw new IllegalStateException("the first message fails");
			}
		});
		// The application server's part: it runs the session once three messages wait for it.
		AtomicInteger waiting = new AtomicInteger();
		ServerSession serverSession = new ServerSession() {
			@Override
			public Session getSession() {
				return poolSession;
			}

			@Override
			public void start() {
				// The first two calls only count up and the third runs the session.
				if (waiting.incrementAndGet() == 3) {
					poolSession.run();
				}
			}
		};
		Queue queue = poolSession.createQueue("async.failing");
		ConnectionConsumer connectionConsumer = connection.createConnectionConsumer(queue, null, () -> serverSession, 1);
		Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		MessageProducer producer = session.createProducer(queue);
		for (String text : new String[] { "a", "b", "c" }) {
			producer.send(session.createTextMessage(text));
		}
		// Three entries show that the two messages after the failing one were still delivered in
		// the same run.
		await(() -> texts.size() == 3);
		connectionConsumer.close();
	}
}
