/*
 * Checks the library's JNDI support: an initial context built from a properties file, the naming
 * operations of a context, references that rebuild destinations and factories, and reading
 * jndi.properties through the context class loader. initialContext puts AxonInitialContextFactory
 * and the file name into the environment, so lookups in the tests that use it go through the
 * objects loaded from that file. Messages travel through the two embedded nodes of the support
 * class.
 */
package com.miroro.axon.jms.jndi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.Queue;
import javax.jms.QueueConnectionFactory;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnectionFactory;
import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.LinkRef;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NoInitialContextException;
import javax.naming.Reference;
import javax.naming.SizeLimitExceededException;

import org.junit.jupiter.api.Test;

import com.miroro.axon.config.builder.AxonNamingConfigurationPropertiesBuilder;
import com.miroro.axon.jms.AxonConnectionFactory;
import com.miroro.axon.jms.AxonQueue;
import com.miroro.axon.jms.AxonTopic;
import com.miroro.axon.jms.TwoNodeTestSupport;
import com.miroro.axon.jms.referenceable.AxonReferenceObjectFactory;

class JndiTest extends TwoNodeTestSupport {

	/**
	 * The file is named under the key axon.jndi.configuration.file, which the context factory
	 * reads when the InitialContext is created.
	 */
	private static InitialContext initialContext(String configurationFile) throws NamingException {
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, AxonInitialContextFactory.class.getName());
		env.put("axon.jndi.configuration.file", configurationFile);
		return new InitialContext(env);
	}

	@Test
	void looksUpFactoriesAndDestinationsAndSendsThroughThem() throws Exception {
		InitialContext context = initialContext("jndi-test.properties");
		try {
			QueueConnectionFactory factory = (QueueConnectionFactory) context.lookup("jms://alpha");
			assertTrue(context.lookup("jms://beta") instanceof TopicConnectionFactory);
			assertEquals("jndi.t1", ((Topic) context.lookup("jndi.t1")).getTopicName());
			Queue queue = (Queue) context.lookup("jndi.q2");
			assertEquals("jndi.q2", queue.getQueueName());

			// The session is opened through the support class, so its connection is closed after
			// the test.
			Session session = session(factory);
			MessageConsumer consumer = session.createConsumer(queue);
			session.createProducer(queue).send(session.createTextMessage("through jndi"));
			assertEquals("through jndi", ((TextMessage) consumer.receive(2000)).getText());
		} finally {
			context.close();
		}
	}

	@Test
	void contextOperations() throws Exception {
		// This context is made directly, not from a file, so it accepts binds, and a lookup of its
		// own name "ops" returns it.
		AxonInitialContext context = new AxonInitialContext("ops", new Hashtable<String, Object>());
		AxonQueue queue = new AxonQueue("ops.q");
		context.bind("a", queue);
		// Binding a name that is already taken fails, while rebind replaces the value.
		assertThrows(NameAlreadyBoundException.class, () -> context.bind("a", queue));
		context.rebind("a", new AxonTopic("ops.t"));
		assertTrue(context.lookup("a") instanceof AxonTopic);
		context.rename("a", "b");
		assertThrows(NameNotFoundException.class, () -> context.lookup("a"));
		context.bind("link", new LinkRef("b"));
		// lookupLink follows the LinkRef to "b", which holds the topic after the rename.
		assertTrue(context.lookupLink("link") instanceof AxonTopic);
		context.bind("ref", queue.getReference());
		// A bound Reference is turned back into a queue by lookupLink.
		assertEquals("ops.q", ((Queue) context.lookupLink("ref")).getQueueName());
		List<String> names = new ArrayList<String>();
		NamingEnumeration<Binding> bindings = context.listBindings("");
		while (bindings.hasMore()) {
			names.add(bindings.next().getName());
		}
		// Sorted, because the order of the bindings is not asserted.
		names.sort(null);
		assertEquals(List.of("b", "link", "ref"), names);
		assertTrue(context.list("").hasMore());
		// composeName puts the prefix first, so "y" under "x" gives "x/y".
		assertEquals("x/y", context.composeName("y", "x"));
		// The parser splits on "/", so "p/q" has two parts.
		assertEquals(2, context.getNameParser("").parse("p/q").size());
		assertSame(context, context.lookup("ops"));
		context.unbind("link");
		assertThrows(NameNotFoundException.class, () -> context.unbind("link"));

		Context sub = context.createSubcontext("sub");
		sub.bind("inner", queue);
		assertSame(sub, context.lookup("sub"));
		context.destroySubcontext("sub");
		// Once destroyed, the subcontext itself refuses lookups.
		assertThrows(NamingException.class, () -> sub.lookup("inner"));

		// With b and ref still bound, after these 999 names one more bind is refused with
		// SizeLimitExceededException.
		for (int i = 0; i < 999; i++) {
			context.bind("n" + i, queue);
		}
		assertThrows(SizeLimitExceededException.class, () -> context.bind("one too many", queue));

		// Closing the cached context removes it from the cache and makes it refuse further
		// lookups.
		AxonInitialContext.cacheContext(context);
		assertSame(context, AxonInitialContext.getCachedContext("ops"));
		context.close();
		assertEquals(null, AxonInitialContext.getCachedContext("ops"));
		assertThrows(NamingException.class, () -> context.lookup("b"));

		InitialContext fromFile = initialContext("jndi-test.properties");
		try {
			// A context loaded from a file refuses binds with this message.
			assertEquals("Context is immutable",
					assertThrows(NamingException.class, () -> fromFile.bind("c", queue)).getMessage());
			assertSame(fromFile.lookup("jms://alpha"), initialContext("jndi-test.properties").lookup("jms://alpha"));
		} finally {
			fromFile.close();
		}
	}

	@Test
	void referencesRebuildObjectsThatWorkTheSame() throws Exception {
		AxonReferenceObjectFactory objectFactory = new AxonReferenceObjectFactory();
		Reference queueReference = new AxonQueue("ref.q").getReference();
		// getObjectInstance gets only the Reference here; the name, context and environment are
		// null.
		AxonQueue queue = (AxonQueue) objectFactory.getObjectInstance(queueReference, null, null, null);
		assertEquals("ref.q", queue.getQueueName());
		Reference topicReference = new AxonTopic("ref.t").getReference();
		assertEquals("ref.t", ((AxonTopic) objectFactory.getObjectInstance(topicReference, null, null, null))
				.getTopicName());

		AxonConnectionFactory original = new AxonConnectionFactory();
		original.setConfigurationLocation("axon-configuration.xml");
		// The rebuilt factory must keep both the configuration location and the client ID, which
		// are checked on it and on its connection below.
		original.setClientId("ref-client");
		AxonConnectionFactory rebuilt = (AxonConnectionFactory) objectFactory
				.getObjectInstance(original.getReference(), null, null, null);
		assertEquals("axon-configuration.xml", rebuilt.getConfigurationLocation());
		Connection connection = open(rebuilt);
		assertEquals("ref-client", connection.getClientID());
		Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		// queue is the AxonQueue rebuilt from the first reference, used directly to send and
		// receive.
		MessageConsumer consumer = session.createConsumer(queue);
		session.createProducer(queue).send(session.createTextMessage("rebuilt"));
		assertEquals("rebuilt", ((TextMessage) consumer.receive(2000)).getText());
	}

	@Test
	void jndiPropertiesOnTheClasspathAreRead() throws Exception {
		File folder = Files.createTempDirectory("jndi").toFile();
		Files.write(new File(folder, "jndi.properties").toPath(),
				"com.miroro.platform.config.jndi.contextName=from-resource\n".getBytes(StandardCharsets.UTF_8));
		ClassLoader previous = Thread.currentThread().getContextClassLoader();
		// The folder holding jndi.properties is put on a class loader set as the thread's context
		// loader; the previous loader is restored in finally.
		Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] { folder.toURI().toURL() }, previous));
		try {
			// The environment is empty, so the property can only come from the resource.
			Properties properties = AxonNamingConfigurationPropertiesBuilder.newInstance().build(new Hashtable<>());
			assertEquals("from-resource", properties.getProperty("com.miroro.platform.config.jndi.contextName"));
		} finally {
			Thread.currentThread().setContextClassLoader(previous);
		}
	}

	@Test
	void refusesMissingFilesWrongProvidersAndUnboundNames() throws Exception {
		// A configuration file that cannot be loaded gives AxonNoInitialContextException with this
		// message.
		assertEquals("Axon JNDI configuration file is not loaded properly.",
				assertThrows(AxonNoInitialContextException.class, () -> initialContext("missing.properties"))
						.getMessage());
		// The bad-provider file gives NoInitialContextException with this message.
		assertEquals("Wrong provider url is passed",
				assertThrows(NoInitialContextException.class, () -> initialContext("jndi-bad-provider.properties"))
						.getMessage());
		InitialContext context = initialContext("jndi-test.properties");
		try {
			// Looking up a name that is not bound fails with NameNotFoundException.
			assertThrows(NameNotFoundException.class, () -> context.lookup("not.bound"));
		} finally {
			context.close();
		}
	}
}
