/*
 * Builds AxonConnectionFactory instances from a configuration service reached through SCMFactory
 * and checks that they connect to the two test nodes. Each test first sets the environment and
 * application system properties that the service lookup needs. Afterwards it clears all four
 * properties tests set, so cloud and config names do not leak between tests. Cases cover lookup by
 * name, by context and cloud, by system property, renaming, naming references, names that prefix
 * others, pushed changes, JNDI binding, and the failures.
 */
package com.miroro.axon.jms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jms.JMSException;

import javax.jms.MessageConsumer;
import javax.jms.Queue;
import javax.jms.QueueConnectionFactory;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnectionFactory;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.miroro.axon.jms.jndi.AxonInitialContextFactory;
import com.miroro.axon.jms.referenceable.AxonReferenceObjectFactory;
import com.miroro.axon.loadbalancer.AxonLoadBalancerType;
import com.miroro.platform.scm.client.Configuration;
import com.miroro.platform.scm.client.LookupOrder;
import com.miroro.platform.scm.client.SCMFactory;

class ConfigurationServiceTest extends TwoNodeTestSupport {

	/**
	 * Holds the two properties set before each test and the two that single tests set, so
	 * leaveTheService removes every one.
	 */
	private static final String[] PROPERTIES = { "com.miroro.platform.config.runOnEnv",
			"com.miroro.platform.config.appName", "com.miroro.platform.config.cloudName",
			"com.miroro.platform.config.configName" };

	@BeforeEach
	void runOnTheService() {
		System.setProperty("com.miroro.platform.config.runOnEnv", "test");
		System.setProperty("com.miroro.platform.config.appName", "axon-tests");
	}

	@AfterEach
	void leaveTheService() {
		for (String property : PROPERTIES) {
			System.clearProperty(property);
		}
	}

	private void sendsAndReceives(AxonConnectionFactory factory, String queueName) throws Exception {
		Session session = session(factory);
		Queue queue = session.createQueue(queueName);
		MessageConsumer consumer = session.createConsumer(queue);
		session.createProducer(queue).send(session.createTextMessage("from the service"));
		// receive waits up to two seconds. On a timeout it returns null and the getText call then
		// throws, failing the test.
		assertEquals("from the service", ((TextMessage) consumer.receive(2000)).getText());
	}

	@Test
	void factoriesAreBuiltFromTheServicesFlatKeys() throws Exception {
		AxonConnectionFactory named = new AxonConnectionFactory("axon-scm");
		AxonConfiguration configuration = named.getAxonConfiguration();
		// Each assertion reads a value from the service configuration named axon-scm, for example
		// three connection attempts and two connection factories in the first data center.
		assertEquals(3, configuration.getConnectionPolicy().getConnectionAttemptCount());
		assertTrue(configuration.getConnectionPolicy().getSetCorrelationID());
		assertTrue(configuration.isStatisticsEnabled());
		assertEquals("NO_WAIT", configuration.getUsage().getUsagePolicyConfig().getConfigUsageLimitPolicy().getType());
		assertEquals(2, configuration.getDataCenters().get(0).getConnectionFactories().size());
		sendsAndReceives(named, "scm.named");

		// With the cloud set to green through the system property, the context picks the east data
		// center; a context set to red gives west.
		System.setProperty("com.miroro.platform.config.cloudName", "green");
		AxonConnectionFactory byContext = new AxonConnectionFactory(
				SCMFactory.getSCM().getNewContext(), "axon-scm-clouds");
		List<AxonDataCenter> dataCenters = byContext.getAxonConfiguration().getDataCenters();
		assertEquals("east", dataCenters.get(0).getName());
		assertEquals(AxonLoadBalancerType.STICKY, byContext.getAxonConfiguration().getDefaultLoadBalancer());
		sendsAndReceives(byContext, "scm.context");
		com.miroro.platform.scm.client.context.Context red = SCMFactory.getSCM().getNewContext();
		red.setCloud("red");
		assertEquals("west", new AxonConnectionFactory(red, "axon-scm-clouds").getAxonConfiguration()
				.getDataCenters().get(0).getName());

		System.setProperty("com.miroro.platform.config.configName", "axon-scm");
		// Built after configName is set to axon-scm, this factory is expected to show the same two
		// connection factories as the named one.
		AxonConnectionFactory fromProperties = new AxonConnectionFactory(true);
		assertEquals(2, fromProperties.getAxonConfiguration().getDataCenters().get(0).getConnectionFactories().size());

		AxonConnectionFactory renamed = new AxonConnectionFactory();
		renamed.setConfigName("axon-scm-clouds");
		sendsAndReceives(renamed, "scm.renamed");

		// its naming reference rebuilds a factory on the same service configuration
		AxonConnectionFactory rebuilt = (AxonConnectionFactory) new AxonReferenceObjectFactory()
				.getObjectInstance(named.getReference(), null, null, null);
		// The rebuilt factory must show the same NO_WAIT usage policy as the factory whose
		// reference produced it.
		assertEquals("NO_WAIT", rebuilt.getAxonConfiguration().getUsage().getUsagePolicyConfig()
				.getConfigUsageLimitPolicy().getType());
	}

	@Test
	void aNameThatBeginsAnotherKeepsOnlyItsOwnKeys() throws Exception {
		// dc1 and dc10, n1 and n10: each reads its own keys alone
		List<AxonConnectionFactory> built = new ArrayList<AxonConnectionFactory>();
		List<String> warnings = warningsDuring(() -> built.add(new AxonConnectionFactory("axon-scm-prefixes")));
		assertTrue(warnings.stream().noneMatch(warning -> warning.startsWith("Unable to invoke")), warnings.toString());
		List<AxonDataCenter> dataCenters = built.get(0).getAxonConfiguration().getDataCenters();
		// dc1 and dc10 must both exist in that order, and dc1 must hold exactly two connection
		// factories.
		assertEquals(List.of("dc1", "dc10"), List.of(dataCenters.get(0).getName(), dataCenters.get(1).getName()));
		assertEquals(2, dataCenters.get(0).getConnectionFactories().size());
		sendsAndReceives(built.get(0), "scm.prefixes");
	}

	@Test
	void aPushedChangeReinitialisesTheFactory() throws Exception {
		AtomicInteger reinits = new AtomicInteger();
		AxonConnectionFactory factory = new AxonConnectionFactory("axon-scm-changing") {
			@Override
			public synchronized void reinit() throws JMSException {
				reinits.incrementAndGet();
				super.reinit();
			}
		};
		// Before any change, the configuration yields one native connection.
		assertEquals(1, ((AxonConnection) open(factory)).getConnections().size());

		Configuration pushed = SCMFactory.getSCM().getConfiguration(SCMFactory.getSCM().getNewContext(),
				"axon-scm-changing", LookupOrder.CONSUMER_PROVIDER);
		// Pushing a two-URL broker list is expected to re-initialise the factory, so the next
		// connection opens two native connections.
		pushed.setProperty("datacenters.east.brokerURL", "vm://0,vm://1");
		AxonConnection after = (AxonConnection) factory.createConnection();
		try {
			assertEquals(2, after.getConnections().size());
		} finally {
			after.close();
		}
		// one re-initialisation a change, however many came before
		pushed.setProperty("connection.policy.attempt.delay", "60");
		pushed.setProperty("connection.policy.attempt.delay", "70");
		// The count is 1 for the broker list plus 1 for each delay value, 3 in all. Creating the
		// factory and opening connections must therefore add nothing.
		assertEquals(3, reinits.get());
	}

	@Test
	void jndiBindsTheServicesFactoriesAndDestinations() throws Exception {
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, AxonInitialContextFactory.class.getName());
		InitialContext context = new InitialContext(env);
		try {
			// Names resolve through AxonInitialContextFactory with no other settings, so the bound
			// objects come from the service configuration. For example, the name queues/orders
			// maps to the queue scm.orders.
			QueueConnectionFactory factory = (QueueConnectionFactory) context.lookup("factories/queue");
			assertTrue(context.lookup("factories/topic") instanceof TopicConnectionFactory);
			assertEquals("scm.news", ((Topic) context.lookup("topics/news")).getTopicName());
			Queue queue = (Queue) context.lookup("queues/orders");
			assertEquals("scm.orders", queue.getQueueName());
			Session session = session(factory);
			MessageConsumer consumer = session.createConsumer(queue);
			session.createProducer(queue).send(session.createTextMessage("jndi from the service"));
			assertEquals("jndi from the service", ((TextMessage) consumer.receive(2000)).getText());
		} finally {
			context.close();
		}
	}

	@Test
	void refusesAMissingConfigurationMissingPropertiesAndNoDataCenters() throws Exception {
		// An unknown configuration name and a configuration without data centers both fail
		// construction with java.lang.IllegalStateException, told apart by message.
		assertTrue(assertThrows(IllegalStateException.class, () -> new AxonConnectionFactory("nothing-here"))
				.getMessage().contains("No Messaging Configuration found"));
		assertTrue(assertThrows(IllegalStateException.class, () -> new AxonConnectionFactory("axon-scm-empty"))
				.getMessage().contains("No datacenters specified in the configuration"));
		// With the service properties cleared, the constructor that worked above fails instead
		// with the JMS IllegalStateException. Loading directly names the missing runOnEnv property
		// in its message.
		leaveTheService();
		assertEquals("AxonConnectionFactory Not Initialized.", assertThrows(javax.jms.IllegalStateException.class,
				() -> new AxonConnectionFactory("axon-scm")).getMessage());
		assertTrue(assertThrows(javax.jms.IllegalStateException.class,
				() -> AxonConfigurationUtil.loadSCMConfiguration(null, "axon-scm", null)).getMessage()
				.contains("com.miroro.platform.config.runOnEnv"));
	}
}
