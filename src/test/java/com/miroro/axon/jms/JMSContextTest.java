/*
 * Exercises the JMSContext API of AxonConnectionFactory over the two-node setup. It covers each
 * createContext form, a child context sharing its parent's connection, producer settings and body
 * types, each way of receiving, selectors and listeners, shared and durable subscriptions,
 * browsing, acknowledgement, transactions, and the runtime exceptions thrown on refusal. Contexts
 * made through the context helper, plus the four forms in the first test, are recorded and closed
 * after each test. If the test already closed one, the exception from that second close is
 * swallowed.
 */
package com.miroro.axon.jms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.jms.DeliveryMode;
import javax.jms.JMSConsumer;
import javax.jms.JMSContext;
import javax.jms.JMSProducer;
import javax.jms.JMSRuntimeException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.TextMessage;
import javax.jms.Topic;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class JMSContextTest extends TwoNodeTestSupport {

	/**
	 * Contexts to close after the test. JUnit makes a new test instance for each test method, so
	 * the list starts empty each time.
	 */
	private final List<JMSContext> contexts = new ArrayList<JMSContext>();

	@AfterEach
	void closeContexts() {
		for (JMSContext context : contexts) {
			try {
				context.close();
			} catch (JMSRuntimeException alreadyClosed) {
				// closed by the test
			}
		}
	}

	/**
	 * Creates a context with the given session mode and records it for closing after the test.
	 */
	private JMSContext context(AxonConnectionFactory factory, int sessionMode) {
		JMSContext context = factory.createContext(sessionMode);
		contexts.add(context);
		return context;
	}

	/**
	 * Builds a factory with a fixed client id, which a non-shared durable subscription needs.
	 */
	private static AxonConnectionFactory withClientId(String clientId) throws Exception {
		AxonConnectionFactory factory = new AxonConnectionFactory();
		factory.setConfigurationLocation(config("", FAST_RETRIES,
				"<clientId>" + clientId + "</clientId><loadBalancer>ROUND_ROBIN</loadBalancer>", ""));
		return factory;
	}

	@Test
	void everyFormOfCreateContextSendsAndReceives() throws Exception {
		AxonConnectionFactory factory = factory("ROUND_ROBIN");
		JMSContext[] forms = { factory.createContext(), factory.createContext("user", "secret"),
				factory.createContext(JMSContext.AUTO_ACKNOWLEDGE),
				factory.createContext("user", "secret", JMSContext.DUPS_OK_ACKNOWLEDGE) };
		// Records the four forms for closing, since they bypass the context helper.
		Collections.addAll(contexts, forms);
		int i = 0;
		for (JMSContext context : forms) {
			// Each form gets its own queue, numbered 0 to 3, so one form's message cannot reach
			// another form's consumer.
			Queue queue = context.createQueue("ctx.forms" + i);
			JMSConsumer consumer = context.createConsumer(queue);
			context.createProducer().send(queue, "form " + i);
			assertEquals("form " + i, consumer.receiveBody(String.class, 2000));
			i++;
		}

		JMSContext parent = forms[0];
		// A context created from another context shares its connection, so start and stop on
		// either one act on both.
		JMSContext child = parent.createContext(JMSContext.AUTO_ACKNOWLEDGE);
		Queue queue = child.createQueue("ctx.child");
		// The parent stops the shared connection. The child's consumer then receives, which shows
		// that creating the consumer started the connection again.
		parent.stop();
		JMSConsumer consumer = child.createConsumer(queue);
		child.createProducer().send(queue, "shared connection");
		assertEquals("shared connection", consumer.receiveBody(String.class, 2000));
		child.stop();
		// After the child stops the connection, the message waits on the broker; receiveNoWait
		// gets nothing until the parent starts the connection again.
		child.createProducer().send(queue, "while stopped");
		assertNull(consumer.receiveNoWait());
		parent.start();
		assertEquals("while stopped", consumer.receiveBody(String.class, 2000));
		assertTrue(parent.getAutoStart());

		// closing the child, twice, leaves the parent working on the shared connection
		child.close();
		child.close();
		JMSConsumer parentConsumer = parent.createConsumer(queue);
		parent.createProducer().send(queue, "after the child");
		assertEquals("after the child", parentConsumer.receiveBody(String.class, 2000));
	}

	@Test
	void producerSendsEveryBodyWithItsSettings() throws Exception {
		JMSContext context = context(factory("ROUND_ROBIN"), JMSContext.AUTO_ACKNOWLEDGE);
		Queue queue = context.createQueue("ctx.producer");
		JMSConsumer consumer = context.createConsumer(queue);
		// Properties, delivery mode, priority and time to live set on the producer apply to every
		// message it sends.
		JMSProducer producer = context.createProducer().setProperty("origin", "test").setProperty("count", 5)
				.setDeliveryMode(DeliveryMode.NON_PERSISTENT).setPriority(8).setTimeToLive(60000);

		producer.send(queue, "text body");
		Message text = consumer.receive(2000);
		assertEquals("text body", ((TextMessage) text).getText());
		assertEquals("test", text.getStringProperty("origin"));
		assertEquals(5, text.getIntProperty("count"));
		assertEquals(DeliveryMode.NON_PERSISTENT, text.getJMSDeliveryMode());
		assertEquals(8, text.getJMSPriority());
		// A 60000 ms time to live makes the broker set an expiration time instead of leaving it at
		// zero.
		assertTrue(text.getJMSExpiration() > 0);

		// A Map body goes as a map message and is read back with receiveBody(Map.class); the int 7
		// stays an Integer.
		producer.send(queue, Map.<String, Object>of("key", "value", "number", 7));
		Map<?, ?> map = consumer.receiveBody(Map.class, 2000);
		assertEquals("value", map.get("key"));
		assertEquals(7, map.get("number"));

		// ArrayList is Serializable, so this body goes as an object message.
		producer.send(queue, new ArrayList<String>(List.of("serial")));
		assertEquals(List.of("serial"), consumer.receiveBody(ArrayList.class, 2000));

		TextMessage message = context.createTextMessage("message body");
		// Header setters chained on the producer are copied onto a message built by the context.
		// The assertion expects the correlation id to come back with an ID: prefix.
		producer.setJMSCorrelationID("ctx-corr").setJMSType("ctx-type").setJMSReplyTo(queue).send(queue, message);
		Message headed = consumer.receive(2000);
		assertEquals("message body", ((TextMessage) headed).getText());
		assertEquals("ID:ctx-corr", headed.getJMSCorrelationID());
		assertEquals("ctx-type", headed.getJMSType());
		assertEquals("ctx.producer", ((Queue) headed.getJMSReplyTo()).getQueueName());

		// A 500 ms delivery delay must hold the message for at least 400 ms, leaving a 100 ms
		// margin.
		producer.setDeliveryDelay(500);
		long sent = System.currentTimeMillis();
		producer.send(queue, "delayed");
		assertEquals("delayed", consumer.receiveBody(String.class, 5000));
		assertTrue(System.currentTimeMillis() - sent >= 400);
	}

	@Test
	void consumerReceivesInEachWayWithSelectorAndListener() throws Exception {
		JMSContext context = context(factory("ROUND_ROBIN"), JMSContext.AUTO_ACKNOWLEDGE);
		Queue queue = context.createQueue("ctx.consumer");
		JMSProducer producer = context.createProducer();
		JMSConsumer consumer = context.createConsumer(queue);
		// The queue starts empty, so a receive that does not wait returns null.
		assertNull(consumer.receiveNoWait());
		producer.send(queue, "blocking");
		assertEquals("blocking", ((TextMessage) consumer.receive()).getText());
		producer.send(queue, "timed");
		assertEquals("timed", consumer.receiveBody(String.class, 2000));
		producer.send(queue, "body no wait");
		String noWait = null;
		// receiveBodyNoWait returns null until the message arrives, so it is polled up to 50 times
		// 20 ms apart, about one second in all.
		for (int i = 0; i < 50 && noWait == null; i++) {
			noWait = consumer.receiveBodyNoWait(String.class);
			Thread.sleep(20);
		}
		assertEquals("body no wait", noWait);
		consumer.close();

		// The selector consumer takes only big. The small message stays on the queue for the plain
		// consumer created after it closes.
		JMSConsumer selected = context.createConsumer(queue, "size = 'big'");
		producer.setProperty("size", "small").send(queue, "small");
		producer.setProperty("size", "big").send(queue, "big");
		assertEquals("big", selected.receiveBody(String.class, 2000));
		selected.close();
		JMSConsumer rest = context.createConsumer(queue);
		assertEquals("small", rest.receiveBody(String.class, 2000));

		CountDownLatch latch = new CountDownLatch(1);
		// The list is synchronized because the listener runs on another thread.
		List<String> heard = Collections.synchronizedList(new ArrayList<String>());
		// Records the listener's thread so the test can check that the thread ends after close.
		List<Thread> pollers = new CopyOnWriteArrayList<Thread>();
		rest.setMessageListener(message -> {
			try {
				heard.add(message.getBody(String.class));
			} catch (Exception ex) {
				throw new IllegalStateException(ex);
			}
			pollers.add(Thread.currentThread());
			latch.countDown();
		});
		producer.send(queue, "to the listener");
		assertTrue(latch.await(5, TimeUnit.SECONDS));
		assertEquals(List.of("to the listener"), heard);

		// closing stops the listener's poller, quietly
		assertEquals(List.of(), warningsDuring(rest::close));
		// The listener thread must end within two seconds of close.
		pollers.get(0).join(2000);
		assertFalse(pollers.get(0).isAlive());
	}

	@Test
	void sharedAndDurableSubscriptions() throws Exception {
		// A client id is needed for the non-shared durable consumer below.
		JMSContext context = context(withClientId("ctx-durable"), JMSContext.AUTO_ACKNOWLEDGE);
		Topic topic = context.createTopic("ctx.topic");
		// Two consumers on one shared subscription split the four messages between them. Together,
		// sorted, they must hold each message once.
		JMSConsumer first = context.createSharedConsumer(topic, "ctx.shared");
		JMSConsumer second = context.createSharedConsumer(topic, "ctx.shared");
		JMSConsumer durable = context.createDurableConsumer(topic, "ctx.durable");
		JMSConsumer sharedDurable = context.createSharedDurableConsumer(topic, "ctx.shared.durable");
		JMSProducer producer = context.createProducer();
		for (int i = 0; i < 4; i++) {
			producer.send(topic, "t" + i);
		}
		List<String> split = new ArrayList<String>();
		for (JMSConsumer shared : new JMSConsumer[] { first, second }) {
			// Reads until 500 ms pass with nothing, draining one shared consumer before moving on
			// to the next.
			for (String body = shared.receiveBody(String.class, 500); body != null; body = shared
					.receiveBody(String.class, 500)) {
				split.add(body);
			}
		}
		Collections.sort(split);
		assertEquals(List.of("t0", "t1", "t2", "t3"), split);
		// The durable and the shared durable subscription each get their own copy of all four
		// messages.
		for (int i = 0; i < 4; i++) {
			assertNotNull(durable.receiveBody(String.class, 2000));
			assertNotNull(sharedDurable.receiveBody(String.class, 2000));
		}

		// A message published while the durable consumer is closed is kept for the subscription
		// and delivered when it reopens.
		durable.close();
		producer.send(topic, "while closed");
		durable = context.createDurableConsumer(topic, "ctx.durable");
		assertEquals("while closed", durable.receiveBody(String.class, 2000));
		durable.close();
		// Closes and removes the durable subscription so it is not left on the broker.
		context.unsubscribe("ctx.durable");
	}

	@Test
	void browserTemporaryQueueAcknowledgeAndTransactedContext() throws Exception {
		AxonConnectionFactory factory = factory("ROUND_ROBIN");
		// Client acknowledgement, so a received message can be acknowledged on its own.
		JMSContext context = context(factory, JMSContext.CLIENT_ACKNOWLEDGE);
		Queue queue = context.createQueue("ctx.browse");
		context.createProducer().send(queue, "browsed");
		QueueBrowser browser = context.createBrowser(queue);
		assertEquals("browsed", ((TextMessage) browser.getEnumeration().nextElement()).getText());
		// In a non-transacted context, temporary queues are refused with this message.
		assertEquals("Temporary Destinations are currently not supported for non-transacted session.",
				assertThrows(UnsupportedOperationException.class, context::createTemporaryQueue).getMessage());
		JMSConsumer consumer = context.createConsumer(queue);
		Message message = consumer.receive(2000);
		// Acknowledging one message works; acknowledging through the context throws.
		message.acknowledge();
		assertEquals("Acknowledge for all messages are currently not supported.",
				assertThrows(UnsupportedOperationException.class, context::acknowledge).getMessage());

		JMSContext transacted = context(factory, JMSContext.SESSION_TRANSACTED);
		assertTrue(transacted.getTransacted());
		Queue txQueue = transacted.createQueue("ctx.tx");
		// The observer sits on the non-transacted context, so it sees only what the transacted
		// context commits.
		JMSConsumer observer = context.createConsumer(txQueue);
		transacted.createProducer().send(txQueue, "rolled back");
		// The rollback drops the first send. The second send stays invisible until commit.
		transacted.rollback();
		transacted.createProducer().send(txQueue, "committed");
		assertNull(observer.receiveNoWait());
		transacted.commit();
		assertEquals("committed", observer.receiveBody(String.class, 2000));
		// A transacted context can create a temporary queue.
		assertNotNull(transacted.createTemporaryQueue());
	}

	@Test
	void refusalsComeAsRuntimeExceptions() throws Exception {
		// This context is not recorded, because the test closes it itself.
		JMSContext context = factory("ROUND_ROBIN").createContext();
		context.close();
		assertEquals("Illegal State, the current JMSContext is closed.",
				assertThrows(JMSRuntimeException.class, context::createProducer).getMessage());

		AxonConnectionFactory unconfigured = new AxonConnectionFactory();
		// A factory with only a config name set is refused with the not-initialized message.
		unconfigured.setConfigName("nowhere");
		assertEquals("Not able to create JMSContext. AxonConnectionFactory Not Initialized.",
				assertThrows(JMSRuntimeException.class, unconfigured::createContext).getMessage());

		// 99 is not a JMSContext session mode, so createContext throws.
		assertThrows(JMSRuntimeException.class, () -> context(factory("ROUND_ROBIN"), 99));
	}
}
