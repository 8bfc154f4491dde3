/*
 * Checks that a configuration document is loaded into every part of the configuration, that a
 * connection built from it holds a native connection per node and spreads sends over both, and
 * that a document breaking the schema or lacking the load balancer is refused. The configuration
 * values are read through getAxonConfiguration before any connection exists. The refusals surface
 * only when a connection is created.
 */
package com.miroro.axon.jms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;

import org.junit.jupiter.api.Test;

import com.miroro.axon.loadbalancer.AxonLoadBalancerType;
import com.miroro.axon.usage.limit.AxonConfigUsageLimitPolicy;

class XmlConfigurationTest extends TwoNodeTestSupport {

	@Test
	void loadsEveryPartOfTheFileAndSendsOverBothNodes() throws Exception {
		AxonConnectionFactory factory = new AxonConnectionFactory();
		// A bare resource name, unlike the file URIs that config returns.
		factory.setConfigurationLocation("xml-configuration.xml");
		AxonConfiguration configuration = factory.getAxonConfiguration();

		AxonConnectionPolicy policy = configuration.getConnectionPolicy();
		assertEquals(3, policy.getConnectionAttemptCount());
		assertEquals(50, policy.getConnectionAttemptDelay());
		assertEquals(2000, policy.getConnectionResetTimeout());
		assertEquals(4000, policy.getPrimaryDCRecoveryTimeout());
		assertEquals(5, policy.getReconnectAttemptCount());
		assertEquals(60, policy.getReconnectAttemptDelay());
		assertEquals(AxonConnectionPolicy.Topology.SINGLE_DATA_CENTER, policy.getTopology());
		assertEquals(AxonLoadBalancerType.ROUND_ROBIN, policy.getLoadBalancerType());
		assertTrue(policy.getSetCorrelationID());
		AxonConfigUsageLimitPolicy limits = configuration.getUsage().getUsagePolicyConfig().getConfigUsageLimitPolicy();
		assertEquals("NO_WAIT", limits.getType());
		assertEquals(4, limits.getConnections());
		assertEquals(8, limits.getSessions());
		assertEquals(500, limits.getConnectionTimeout());
		assertEquals(300, limits.getSessionTimeout());
		assertTrue(configuration.isStatisticsEnabled());
		// Two data centers are read, and the first holds two connection factories.
		assertEquals("xml-dc", configuration.getDataCenters().get(0).getName());
		assertEquals(2, configuration.getDataCenters().get(0).getConnectionFactories().size());
		assertEquals("xml-dc2", configuration.getDataCenters().get(1).getName());

		// Opened through open, so the support class closes the connection after the test.
		AxonConnection connection = (AxonConnection) open(factory);
		List<String> nativeClientIds = new ArrayList<String>();
		for (NativeConnectionWrapper wrapper : connection.getConnections()) {
			nativeClientIds.add(wrapper.getClientID());
		}
		// The native connections report the client IDs native-0 and native-1, in this order.
		assertEquals(List.of("native-0", "native-1"), nativeClientIds);

		Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		Queue queue = session.createQueue("xml.queue");
		MessageProducer producer = session.createProducer(queue);
		MessageConsumer consumer = session.createConsumer(queue);
		producer.send(session.createTextMessage("one"));
		producer.send(session.createTextMessage("two"));

		// receive sorts the texts, so their order of arrival does not matter.
		assertEquals(List.of("one", "two"), receive(consumer, 2));
		// With round robin, the two sends land one on each node.
		assertEquals(1, added(0, "xml.queue"));
		assertEquals(1, added(1, "xml.queue"));
	}

	@Test
	void refusesADocumentThatBreaksTheSchema() throws Exception {
		AxonConnectionFactory factory = new AxonConnectionFactory();
		factory.setConfigurationLocation("bad-configuration.xml");
		// Setting the location does not fail; the error comes with createConnection and names the
		// location exactly as it was given.
		javax.jms.IllegalStateException refused = assertThrows(javax.jms.IllegalStateException.class,
				factory::createConnection);
		assertEquals("Unable to read configuration document bad-configuration.xml", refused.getMessage());

		// a connection policy without its load balancer, which the loader needs
		String noLoadBalancer = config("", FAST_RETRIES, "", "");
		factory.setConfigurationLocation(noLoadBalancer);
		refused = assertThrows(javax.jms.IllegalStateException.class, factory::createConnection);
		// For a written configuration, the message holds the file URI that config returned.
		assertEquals("Unable to read configuration document " + noLoadBalancer, refused.getMessage());
	}
}
