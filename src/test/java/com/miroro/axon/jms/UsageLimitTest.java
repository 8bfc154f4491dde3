/*
 * Checks the factory-wide limits on connections and sessions under the NO_WAIT, WAIT_TIMEOUT and
 * WAIT limit types, and the defaults that hold when no usagePolicy element is given. limited
 * writes a configuration whose usagePolicy sets the type and both limits, with 300 ms timeouts for
 * both. Each test then counts places taken and freed as it creates and closes connections and
 * sessions. Most connections here come straight from the factory rather than through open, so each
 * test closes its own.
 */
package com.miroro.axon.jms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Session;

import org.junit.jupiter.api.Test;

import com.miroro.axon.usage.limit.AxonConfigUsageLimitPolicy;

class UsageLimitTest extends TwoNodeTestSupport {

	/**
	 * connections and sessions become limitConnections and limitSessions; the 300 ms timeouts
	 * matter only to WAIT_TIMEOUT.
	 */
	private static AxonConnectionFactory limited(String limitType, int connections, int sessions) throws Exception {
		AxonConnectionFactory factory = new AxonConnectionFactory();
		factory.setConfigurationLocation(config("", FAST_RETRIES, "<loadBalancer>ROUND_ROBIN</loadBalancer>",
				"<usagePolicy><policies>LIMIT</policies><limitStrategy>FACTORY</limitStrategy><limitType>" + limitType
						+ "</limitType><limitConnections>" + connections + "</limitConnections><limitSessions>"
						+ sessions + "</limitSessions><limitConnectionTimeout>300</limitConnectionTimeout>"
						+ "<limitSessionTimeout>300</limitSessionTimeout></usagePolicy>"));
		return factory;
	}

	@Test
	void noWaitRefusesAtOnceAndClosingFreesThePlace() throws Exception {
		AxonConnectionFactory factory = limited("NO_WAIT", 1, 1);
		Connection first = factory.createConnection();
		// With one of one place used, the second connection is refused at once, and its message
		// starts with the used and limit counts.
		assertTrue(assertThrows(JMSException.class, factory::createConnection).getMessage()
				.startsWith("Couldn't mark for connections:used=1,limit=1"));
		Session session = first.createSession(false, Session.AUTO_ACKNOWLEDGE);
		// With a session limit of 1, a second session is refused while the first is still open.
		assertThrows(JMSException.class, () -> first.createSession(false, Session.AUTO_ACKNOWLEDGE));
		session.close();
		// Closing the session freed its place, so a new one can be created and closed.
		first.createSession(false, Session.AUTO_ACKNOWLEDGE).close();
		first.close();
		factory.createConnection().close();
	}

	/**
	 * The brokers' own count of client connections on both nodes, used to see whether a refused
	 * connection left anything open.
	 */
	private static long nativeConnections() {
		return NODES[0].getActiveMQServer().getConnectionCount() + NODES[1].getActiveMQServer().getConnectionCount();
	}

	@Test
	void aRefusedConnectionLeavesNothingOpenAndASecondCloseFreesNothing() throws Exception {
		AxonConnectionFactory factory = limited("NO_WAIT", 2, 2);
		Connection first = factory.createConnection();
		Connection second = factory.createConnection();
		long before = nativeConnections();
		assertThrows(JMSException.class, factory::createConnection);
		// The broker count can take time to settle, so await polls for up to ten seconds until it
		// is back at the count taken before the refused attempt.
		await(() -> nativeConnections() == before);

		Session session = first.createSession(false, Session.AUTO_ACKNOWLEDGE);
		Session closed = first.createSession(false, Session.AUTO_ACKNOWLEDGE);
		closed.close();
		// A second close must not free a second place: session still holds one of two, third takes
		// the other, so the next attempt is refused.
		closed.close();
		Session third = first.createSession(false, Session.AUTO_ACKNOWLEDGE);
		assertThrows(JMSException.class, () -> first.createSession(false, Session.AUTO_ACKNOWLEDGE));
		session.close();
		third.close();

		second.close();
		// The same holds for connections: with first still open, the double close frees one place,
		// so replacement makes 2 of 2 and the next connection is refused.
		second.close();
		Connection replacement = factory.createConnection();
		assertThrows(JMSException.class, factory::createConnection);
		replacement.close();
		first.close();
	}

	@Test
	void aSessionRefusedWhileEveryNodeIsDownFreesItsPlace() throws Exception {
		AxonConnectionFactory factory = limited("NO_WAIT", 2, 1);
		AxonConnection first = (AxonConnection) factory.createConnection();
		first.start();
		try {
			// Stopping both nodes makes the connection lose its native connections, and await
			// waits until its list is empty.
			stopNode(0);
			stopNode(1);
			await(() -> first.getConnections().isEmpty());
			// The refused session must give back its place, because the limit is 1 and the session
			// on second below has to succeed.
			assertThrows(javax.jms.IllegalStateException.class,
					() -> first.createSession(false, Session.AUTO_ACKNOWLEDGE));
		} finally {
			// The nodes restart in finally so that later tests still have brokers even when an
			// assertion here fails.
			startNode(0);
			startNode(1);
		}
		Connection second = factory.createConnection();
		second.createSession(false, Session.AUTO_ACKNOWLEDGE).close();
		second.close();
		first.close();
	}

	@Test
	void waitTimeoutRefusesAfterItsTimeout() throws Exception {
		AxonConnectionFactory factory = limited("WAIT_TIMEOUT", 1, 1);
		Connection first = factory.createConnection();
		long start = System.nanoTime();
		assertThrows(JMSException.class, factory::createConnection);
		// The refusal comes only after the 300 ms connection timeout has passed.
		assertTrue(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start) >= 300);
		first.close();
		factory.createConnection().close();
	}

	@Test
	void waitWaitsUntilAPlaceIsFreed() throws Exception {
		AxonConnectionFactory factory = limited("WAIT", 1, 1);
		Connection first = factory.createConnection();
		// Under WAIT, createConnection blocks, so it runs on another thread; the checked
		// JMSException is wrapped because a Supplier cannot throw it.
		CompletableFuture<Connection> second = CompletableFuture.supplyAsync(() -> {
			try {
				return factory.createConnection();
			} catch (JMSException ex) {
				throw new IllegalStateException(ex);
			}
		});
		Thread.sleep(300);
		// After 300 ms the second connection is still waiting for a place.
		assertTrue(!second.isDone());
		first.close();
		// Closing first frees the place, so the waiting call must complete within five seconds.
		second.get(5, TimeUnit.SECONDS).close();
	}

	@Test
	void withoutAUsagePolicyTheDefaultsHold() throws Exception {
		// The configuration from factory has no usagePolicy element, so these values are the
		// defaults.
		AxonConfigUsageLimitPolicy limits = factory("ROUND_ROBIN").getAxonConfiguration().getUsage()
				.getUsagePolicyConfig().getConfigUsageLimitPolicy();
		assertEquals("FACTORY", limits.getStrategy());
		assertEquals("WAIT_TIMEOUT", limits.getType());
		assertEquals(20, limits.getConnections());
		assertEquals(90, limits.getSessions());
		assertEquals(3000, limits.getConnectionTimeout());
		assertEquals(1000, limits.getSessionTimeout());
	}
}
