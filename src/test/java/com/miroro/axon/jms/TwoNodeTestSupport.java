package com.miroro.axon.jms;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.artemis.api.core.SimpleString;
import org.apache.activemq.artemis.core.config.impl.ConfigurationImpl;
import org.apache.activemq.artemis.core.server.Queue;
import org.apache.activemq.artemis.core.server.embedded.EmbeddedActiveMQ;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;

/**
 * A data center of two nodes: two brokers embedded in the test's JVM, vm://0 and vm://1, and the
 * XML configurations that point the library at them.
 */
public abstract class TwoNodeTestSupport {

	/**
	 * Three attempts, 50 ms apart, keep connection failures short in the tests.
	 */
	protected static final String FAST_RETRIES = "connectionAttemptCount=\"3\" connectionAttemptDelay=\"50\" "
			+ "reconnectAttemptCount=\"3\" reconnectAttemptDelay=\"50\"";

	protected static final EmbeddedActiveMQ[] NODES = new EmbeddedActiveMQ[2];

	/** The parent of the library's loggers, held so that a handler added to it stays. */
	private static final Logger LIBRARY_LOG = Logger.getLogger("com.miroro.axon");

	/**
	 * Only the connection last opened through open() is closed after each test. A later open()
	 * replaces it.
	 */
	private Connection opened;

	/** A step of a test. */
	protected interface Action {
		void run() throws Exception;
	}

	/**
	 * The brokers are started once for each test class and shared by all its tests.
	 */
	@BeforeAll
	static void startNodes() throws Exception {
		for (int i = 0; i < NODES.length; i++) {
			startNode(i);
		}
	}

	@AfterAll
	static void stopNodes() throws Exception {
		for (int i = 0; i < NODES.length; i++) {
			stopNode(i);
		}
	}

	@AfterEach
	void closeOpened() throws Exception {
		if (opened != null) {
			opened.close();
		}
	}

	protected static void startNode(int i) throws Exception {
		NODES[i] = new EmbeddedActiveMQ();
		NODES[i].setConfiguration(new ConfigurationImpl().setPersistenceEnabled(false).setSecurityEnabled(false)
				.setName("node" + i).addAcceptorConfiguration("in-vm", "vm://" + i));
		NODES[i].start();
	}

	protected static void stopNode(int i) throws Exception {
		// The null check lets a node be stopped twice, once by a test and again after all tests.
		if (NODES[i] != null) {
			NODES[i].stop();
			NODES[i] = null;
		}
	}

	/** How many messages node i has taken in on the queue of that name, once the count is still. */
	protected static long added(int i, String queue) throws InterruptedException {
		// Starting at -1 makes the loop read at least twice, 100 ms apart. It returns when two
		// reads in a row agree.
		long last = -1;
		long now = count(i, queue);
		while (now != last) {
			Thread.sleep(100);
			last = now;
			now = count(i, queue);
		}
		return now;
	}

	private static long count(int i, String queue) {
		Queue q = NODES[i].getActiveMQServer().locateQueue(SimpleString.of(queue));
		// A queue the node has never seen counts as 0.
		if (q == null) {
			return 0;
		}
		// Flushed so that adds still pending on the queue's executor are counted.
		q.flushExecutor();
		return q.getMessagesAdded();
	}

	/** Waits up to ten seconds for the condition, and fails without it. */
	protected static void await(BooleanSupplier condition) throws InterruptedException {
		// 100 tries of 100 ms give the ten seconds. The check after the loop runs once more, so a
		// condition met during the last sleep still passes.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** The warnings and errors that the library logs while the action runs. */
	protected static List<String> warningsDuring(Action action) throws Exception {
		// Copy-on-write because the handler may be called from the library's threads.
		List<String> warnings = new CopyOnWriteArrayList<String>();
		Handler handler = new Handler() {
			@Override
			public void publish(LogRecord record) {
				// Records WARNING and SEVERE, and nothing below WARNING.
				if (record.getLevel().intValue() >= Level.WARNING.intValue()) {
					warnings.add(record.getMessage());
				}
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		};
		LIBRARY_LOG.addHandler(handler);
		try {
			action.run();
		} finally {
			// Removed in finally, so a failing action leaves no handler on the shared logger for
			// later tests.
			LIBRARY_LOG.removeHandler(handler);
		}
		return warnings;
	}

	/**
	 * Writes a configuration of the two nodes and gives its location.
	 *
	 * @param rootAttributes attributes of the root element
	 * @param policyAttributes attributes of connectionPolicy
	 * @param policyElements children of connectionPolicy besides topology
	 * @param usagePolicy the usagePolicy element, or ""
	 */
	protected static String config(String rootAttributes, String policyAttributes, String policyElements,
			String usagePolicy) throws Exception {
		// The topology is always SINGLE_DATA_CENTER, with data center dc1 holding node0 and node1
		// in that order.
		String xml = "<axonConfiguration " + rootAttributes + ">"
				+ "<connectionPolicy " + policyAttributes + "><topology>SINGLE_DATA_CENTER</topology>"
				+ policyElements + "</connectionPolicy>" + usagePolicy
				+ "<dataCenter name=\"dc1\">" + node(0) + node(1) + "</dataCenter></axonConfiguration>";
		File file = File.createTempFile("axon-configuration", ".xml");
		// The file is deleted when the JVM exits. Its location is returned as a file: URI.
		file.deleteOnExit();
		Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
		return file.toURI().toString();
	}

	private static String node(int i) {
		return "<connection name=\"node" + i + "\" className=\""
				+ "org.apache.activemq.artemis.jms.client.ActiveMQConnectionFactory\">"
				+ "<property name=\"brokerURL\" value=\"vm://" + i + "\"/></connection>";
	}

	/** A factory on a configuration with the given load balancer. */
	protected static AxonConnectionFactory factory(String loadBalancer) throws Exception {
		AxonConnectionFactory factory = new AxonConnectionFactory();
		factory.setConfigurationLocation(config("", FAST_RETRIES, "<loadBalancer>" + loadBalancer + "</loadBalancer>", ""));
		return factory;
	}

	/** Opens and starts a connection that is closed after the test. */
	protected Connection open(javax.jms.ConnectionFactory factory) throws Exception {
		opened = factory.createConnection();
		opened.start();
		return opened;
	}

	/** The texts of the next count messages, sorted. */
	protected static List<String> receive(MessageConsumer consumer, int count) throws Exception {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < count; i++) {
			// A timeout gives null, and getText then throws NullPointerException, which fails the
			// test.
			texts.add(((TextMessage) consumer.receive(2000)).getText());
		}
		// Sorted so the order of arrival from the two nodes does not matter.
		texts.sort(null);
		return texts;
	}

	protected Session session(javax.jms.ConnectionFactory factory) throws Exception {
		return open(factory).createSession(false, Session.AUTO_ACKNOWLEDGE);
	}
}
