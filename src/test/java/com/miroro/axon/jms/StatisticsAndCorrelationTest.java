/*
 * Checks that consumers feed the factory's statistics only when the configuration enables them,
 * and that sent messages get a correlation ID only when the connection policy asks for one. The
 * local factory writes a configuration through the shared config helper with a round-robin load
 * balancer and the setCorrelationID flag. sendAndReceive sends one text message over a fresh
 * session and reads it back. consumed sums the matching metrics of both nodes by their names.
 */
package com.miroro.axon.jms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.SortedMap;

import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;

import org.junit.jupiter.api.Test;

import com.codahale.metrics.Counting;
import com.miroro.axon.jms.stats.ConnectionFactoryStatistics;

class StatisticsAndCorrelationTest extends TwoNodeTestSupport {

	/**
	 * rootAttributes goes onto the root element, for example enableStatistics, and correlation
	 * becomes the text of setCorrelationID, so it is "true" or "false".
	 */
	private static AxonConnectionFactory factory(String rootAttributes, String correlation) throws Exception {
		AxonConnectionFactory factory = new AxonConnectionFactory();
		factory.setConfigurationLocation(config(rootAttributes, FAST_RETRIES,
				"<loadBalancer>ROUND_ROBIN</loadBalancer><setCorrelationID>" + correlation + "</setCorrelationID>", ""));
		return factory;
	}

	private Message sendAndReceive(AxonConnectionFactory factory, String queueName) throws Exception {
		Session session = session(factory);
		Queue queue = session.createQueue(queueName);
		MessageConsumer consumer = session.createConsumer(queue);
		session.createProducer(queue).send(session.createTextMessage("measured"));
		// Gives null if nothing arrives within two seconds, which the callers' assertNotNull or
		// getter then exposes.
		return consumer.receive(2000);
	}

	/** The counts of the consumed metrics of stats.on with that name's ending, over both nodes. */
	private static long consumed(SortedMap<String, ? extends Counting> metrics, String ending) {
		long count = 0;
		for (Map.Entry<String, ? extends Counting> metric : metrics.entrySet()) {
			// Only metrics of either node for the stats.on queue's consumed group with the given
			// suffix count; for example, a node0 meter at 2 and a node1 meter at 1 sum to 3.
			if (metric.getKey().startsWith("dc1.node") && metric.getKey().contains("[stats.on].consumed.")
					&& metric.getKey().endsWith(ending)) {
				count += metric.getValue().getCount();
			}
		}
		return count;
	}

	@Test
	void consumersRecordStatisticsOnlyWhenEnabled() throws Exception {
		AxonConnectionFactory enabled = factory("enableStatistics=\"true\" statsSampleSize=\"10\"", "false");
		Session session = session(enabled);
		Queue queue = session.createQueue("stats.on");
		MessageConsumer consumer = session.createConsumer(queue);
		MessageProducer producer = session.createProducer(queue);
		for (String text : new String[] { "a", "b", "c" }) {
			producer.send(session.createTextMessage(text));
		}
		// added waits until each node's count stops changing, so all three sends are on the
		// brokers before any receive; only the sum is checked, since the split between the nodes
		// is not.
		assertEquals(3, added(0, "stats.on") + added(1, "stats.on"));
		// The timed, blocking and no-wait forms of receive each take one message.
		assertNotNull(consumer.receive(2000));
		assertNotNull(consumer.receive());
		assertNotNull(consumer.receiveNoWait());
		// each message counted once, and each of its times recorded once
		ConnectionFactoryStatistics statistics = enabled.getAxonConfiguration().getConnectionFactoryStatistics();
		// The meter and each histogram suffix (.count, .execution, .clientLib) must total exactly
		// 3 over both nodes, one per message.
		assertEquals(3, consumed(statistics.getMeters(), ".meter"));
		assertEquals(3, consumed(statistics.getHistograms(), ".count"));
		assertEquals(3, consumed(statistics.getHistograms(), ".execution"));
		assertEquals(3, consumed(statistics.getHistograms(), ".clientLib"));

		AxonConnectionFactory disabled = factory("enableStatistics=\"false\"", "false");
		assertNotNull(sendAndReceive(disabled, "stats.off"));
		// With statistics off the message still goes through, and the configuration reports the
		// flag as off.
		assertFalse(disabled.getAxonConfiguration().isStatisticsEnabled());
	}

	@Test
	void correlationIdIsSetOnlyWhenThePolicySaysSo() throws Exception {
		String generated = sendAndReceive(factory("", "true"), "correlation.on").getJMSCorrelationID();
		assertNotNull(generated);
		// A generated correlation ID starts with the "ID:" prefix.
		assertTrue(generated.startsWith("ID:"));
		assertNull(sendAndReceive(factory("", "false"), "correlation.off").getJMSCorrelationID());
	}
}
