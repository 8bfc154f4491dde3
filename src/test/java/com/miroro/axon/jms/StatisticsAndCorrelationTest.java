package com.miroro.axon.jms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Queue;
import javax.jms.Session;

import org.junit.jupiter.api.Test;

import com.codahale.metrics.Meter;

class StatisticsAndCorrelationTest extends TwoNodeTestSupport {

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
		return consumer.receive(2000);
	}

	@Test
	void consumersRecordStatisticsOnlyWhenEnabled() throws Exception {
		AxonConnectionFactory enabled = factory("enableStatistics=\"true\" statsSampleSize=\"10\"", "false");
		assertNotNull(sendAndReceive(enabled, "stats.on"));
		long consumed = 0;
		for (java.util.Map.Entry<String, Meter> meter : enabled.getAxonConfiguration().getConnectionFactoryStatistics()
				.getMeters().entrySet()) {
			if (meter.getKey().startsWith("dc1.node") && meter.getKey().contains("[stats.on]")
					&& meter.getKey().contains("consumed")) {
				consumed += meter.getValue().getCount();
			}
		}
		assertTrue(consumed >= 1);

		AxonConnectionFactory disabled = factory("enableStatistics=\"false\"", "false");
		assertNotNull(sendAndReceive(disabled, "stats.off"));
		assertFalse(disabled.getAxonConfiguration().isStatisticsEnabled());
	}

	@Test
	void correlationIdIsSetOnlyWhenThePolicySaysSo() throws Exception {
		String generated = sendAndReceive(factory("", "true"), "correlation.on").getJMSCorrelationID();
		assertNotNull(generated);
		assertTrue(generated.startsWith("ID:"));
		assertNull(sendAndReceive(factory("", "false"), "correlation.off").getJMSCorrelationID());
	}
}
