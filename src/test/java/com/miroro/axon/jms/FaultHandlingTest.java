/*
 * Checks how an AxonConnection behaves as broker nodes of the two-node setup stop and start. A
 * node that is down when the connection is made is joined once it returns. A node lost after start
 * reaches the exception listener while traffic moves to the other node. With no node left,
 * creating a connection, creating a session and calling start each fail with a set message. Some
 * tests stop the connection monitor thread themselves to control when a loss notice is heard and
 * how the retry count grows. The after-each hook restarts any stopped node, so every test begins
 * with both nodes up.
 */
package com.miroro.axon.jms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;

import org.apache.activemq.artemis.jms.client.ActiveMQConnectionFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class FaultHandlingTest extends TwoNodeTestSupport {

	/**
	 * Recovery settings spliced into the configuration as attributes: three connection and
	 * reconnect attempts, small delays between them and a short reset timeout, so that loss and
	 * rejoin happen within the waits these tests use.
	 */
	private static final String RECOVERY = "connectionAttemptCount=\"3\" connectionAttemptDelay=\"50\" "
			+ "connectionResetTimeout=\"200\" reconnectAttemptCount=\"3\" reconnectAttemptDelay=\"50\"";

	/**
	 * Runs after every test, passed or failed. A null slot in NODES marks a node the test stopped,
	 * and that node is started again.
	 */
	@AfterEach
	void bringNodesBack() throws Exception {
		for (int i = 0; i < NODES.length; i++) {
			if (NODES[i] == null) {
				startNode(i);
			}
		}
	}

	/**
	 * Returns a new factory on each call with the recovery settings and round-robin balancing.
	 */
	private static AxonConnectionFactory recovering() throws Exception {
		AxonConnectionFactory factory = new AxonConnectionFactory();
		factory.setConfigurationLocation(config("", RECOVERY, "<loadBalancer>ROUND_ROBIN</loadBalancer>", ""));
		return factory;
	}

	@Test
	void nodeDownAtStartIsJoinedWhenItReturns() throws Exception {
		// Node 1 is down before the connection opens, so the connection holds one native
		// connection and needs a running monitor to add node 1 later.
		stopNode(1);
		AxonConnection connection = (AxonConnection) open(recovering());
		assertEquals(1, connection.getConnections().size());
		assertTrue(connection.getConnectionMonitor() != null);
		Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		Queue queue = session.createQueue("fault.start");
		MessageProducer producer = session.createProducer(queue);
		MessageConsumer consumer = session.createConsumer(queue);
		producer.send(session.createTextMessage("a"));
		producer.send(session.createTextMessage("b"));
		assertEquals(List.of("a", "b"), receive(consumer, 2));

		// the producers rebuilt on the joined node keep the producer's delay
		producer.setDeliveryDelay(300);
		// When node 1 is back, the monitor adds a second native connection; the await polls until
		// the list holds two.
		startNode(1);
		await(() -> connection.getConnections().size() == 2);
		// Four messages go out with a 300 ms delay. The check that they arrive no sooner than 250
		// ms later shows the delay also reached the producers on the rejoined node, with a 50 ms
		// margin.
		long sent = System.currentTimeMillis();
		for (String text : new String[] { "c", "d", "e", "f" }) {
			producer.send(session.createTextMessage(text));
		}
		assertEquals(List.of("c", "d", "e", "f"), receive(consumer, 4));
		assertTrue(System.currentTimeMillis() - sent >= 250);
		// Messages a and b went only to node 0 while node 1 was down. Round robin then gives node
		// 1 two of c to f.
		assertEquals(2, added(1, "fault.start"));
	}

	@Test
	void nodeLostAfterStartIsReportedAndWorkGoesOn() throws Exception {
		// Uses createConnection instead of open so the exception listener is in place before
		// start.
		AxonConnection connection = (AxonConnection) recovering().createConnection();
		CountDownLatch heard = new CountDownLatch(1);
		connection.setExceptionListener(exception -> heard.countDown());
		connection.start();
		Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		Queue queue = session.createQueue("fault.lost");
		MessageProducer producer = session.createProducer(queue);
		MessageConsumer consumer = session.createConsumer(queue);
		try {
			stopNode(1);
			// Losing node 1 after start must reach the listener within ten seconds.
			assertTrue(heard.await(10, TimeUnit.SECONDS));
			for (String text : new String[] { "x", "y", "z" }) {
				producer.send(session.createTextMessage(text));
			}
			assertEquals(List.of("x", "y", "z"), receive(consumer, 3));
			// With node 1 gone, all three sends land on node 0.
			assertEquals(3, added(0, "fault.lost"));

			startNode(1);
			await(() -> connection.getConnections().size() == 2);
			producer.send(session.createTextMessage("p"));
			producer.send(session.createTextMessage("q"));
			assertEquals(List.of("p", "q"), receive(consumer, 2));
		} finally {
			connection.close();
		}
	}

	@Test
	void noReachableNodeEndsWithTheCodesOwnErrors() throws Exception {
		AxonConnectionFactory factory = recovering();
		// Two connections from one factory, one never started and one started. Both must report
		// failure once their native connections are gone.
		AxonConnection idle = (AxonConnection) factory.createConnection();
		AxonConnection started = (AxonConnection) factory.createConnection();
		started.start();
		try {
			stopNode(0);
			stopNode(1);
			// With both nodes down, creating a new connection fails straight away.
			assertEquals("Unable to connect to any of the datacenter nodes",
					assertThrows(JMSException.class, factory::createConnection).getMessage());
			// Waits until the started connection has dropped every native connection; only then
			// does createSession throw.
			await(() -> started.getConnections().isEmpty());
			assertEquals("Unable to create a valid session.", assertThrows(javax.jms.IllegalStateException.class,
					() -> started.createSession(false, Session.AUTO_ACKNOWLEDGE)).getMessage());
			// The idle connection fails at start, with a different message from the session
			// failure.
			await(() -> idle.getConnections().isEmpty());
			assertEquals("Unable to connect to any connection factories.",
					assertThrows(javax.jms.IllegalStateException.class, idle::start).getMessage());
		} finally {
			idle.close();
			started.close();
		}
	}

	@Test
	void startGivesUpWhenTheLossNoticesPassTheAttemptCount() throws Exception {
		// Allows a single connection attempt, so the retry count passes it after two failures.
		AxonConnectionFactory factory = new AxonConnectionFactory();
		factory.setConfigurationLocation(config("", "connectionAttemptCount=\"1\" connectionAttemptDelay=\"50\"",
				"<loadBalancer>ROUND_ROBIN</loadBalancer>", ""));
		// Node 1 down at creation counts as the first failure against the retry count.
		stopNode(1);
		AxonConnection idle = (AxonConnection) factory.createConnection();
		// the monitor that the node down started is stopped, so the loss notice below is heard
		AxonConnectionMonitor monitor = idle.getConnectionMonitor();
		// Stops the monitor and joins its thread, so no reconnect runs while node 0 is stopped
		// next.
		AxonConnectionMonitor.stopConnectionMonitor(idle);
		monitor.getThisThread().join(5000);
		stopNode(0);
		// the node down at creation and the loss notice of the other: two, past the one attempt
		await(() -> idle.getConnections().isEmpty() && idle.getRetryCount().get() == 2);
		// Fails if start runs longer than five seconds, so start must give up with its error
		// instead of waiting.
		assertEquals("Unable to connect to any connection factories.", assertTimeoutPreemptively(Duration.ofSeconds(5),
				() -> assertThrows(javax.jms.IllegalStateException.class, idle::start)).getMessage());
		idle.close();
	}

	@Test
	void startRunsOnTheNodeThatIsUpWhenTheAttemptIsSpent() throws Exception {
		// Node 1 is down at creation, which uses up the single attempt.
		stopNode(1);
		AxonConnectionFactory factory = new AxonConnectionFactory();
		factory.setConfigurationLocation(config("", "connectionAttemptCount=\"1\" connectionAttemptDelay=\"50\"",
				"<loadBalancer>ROUND_ROBIN</loadBalancer>", ""));
		// the node down at creation spends the one attempt
		AxonConnection connection = (AxonConnection) open(factory);
		// Even with the attempt used up, start succeeds on node 0.
		assertTrue(connection.isStarted());
	}

	@Test
	void aReconnectRefusedByTheNodeLeavesNoNativeConnectionOpen() throws Exception {
		stopNode(1);
		AxonConnectionFactory factory = new AxonConnectionFactory();
		factory.setConfigurationLocation(config("", RECOVERY,
				"<clientId>fault.taken</clientId><loadBalancer>ROUND_ROBIN</loadBalancer>", ""));
		AxonConnection connection = (AxonConnection) factory.createConnection();
		AxonConnectionMonitor monitor = connection.getConnectionMonitor();
		// The monitor is stopped and its thread joined, so node 1 cannot be rejoined before the
		// other client takes the client id there.
		AxonConnectionMonitor.stopConnectionMonitor(connection);
		monitor.getThisThread().join(5000);
		startNode(1);
		// another client holds the id on node 1, so each reconnect there is refused
		Connection holder = new ActiveMQConnectionFactory("vm://1").createConnection();
		try {
			// The holder takes the client id on node 1 first.
			holder.setClientID("fault.taken");
			// Restarts the monitor; the one-second sleep gives it time to try node 1 several
			// times.
			AxonConnectionMonitor.startConnectionMonitor(connection);
			Thread.sleep(1000);
			// Node 1 counts only the holder's connection, so no refused reconnect left a native
			// connection open there.
			await(() -> NODES[1].getActiveMQServer().getConnectionCount() == 1);
			// The connection still holds only its node 0 native connection.
			assertEquals(1, connection.getConnections().size());
		} finally {
			connection.close();
			holder.close();
		}
	}

	@Test
	void closeStopsTheMonitorAndFreesEveryNativeConnection() throws Exception {
		// Node 1 down means a monitor thread is running when close is called.
		stopNode(1);
		AxonConnection connection = (AxonConnection) recovering().createConnection();
		AxonConnectionMonitor monitor = connection.getConnectionMonitor();
		// Copies the wrappers before close so each can be checked afterward.
		List<NativeConnectionWrapper> natives = new ArrayList<NativeConnectionWrapper>(connection.getConnections());
		connection.close();
		// Close clears the monitor reference, the monitor thread ends within five seconds, and
		// each copied wrapper reports closed.
		assertNull(connection.getConnectionMonitor());
		monitor.getThisThread().join(5000);
		assertTrue(!monitor.getThisThread().isAlive());
		for (NativeConnectionWrapper wrapper : natives) {
			assertTrue(wrapper.isClosed());
		}
	}
}
