/*
 * Checks that a transacted session holds its sends back until commit, that rollback discards
 * uncommitted sends and puts received messages back for redelivery, and that temporary queues are
 * offered only on transacted sessions. Both tests share one connection between a transacted and a
 * plain session, so a plain consumer sees only what the transacted producer has actually
 * published.
 */
package com.miroro.axon.jms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TemporaryQueue;
import javax.jms.TextMessage;

import org.junit.jupiter.api.Test;

class TransactedSessionTest extends TwoNodeTestSupport {

	@Test
	void commitPublishesAndRollbackDropsOrReturns() throws Exception {
		Connection connection = open(factory("ROUND_ROBIN"));
		Session transacted = connection.createSession(true, Session.SESSION_TRANSACTED);
		Session plain = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		Queue queue = transacted.createQueue("tx.queue");
		MessageProducer producer = transacted.createProducer(queue);
		MessageConsumer observer = plain.createConsumer(queue);

		producer.send(transacted.createTextMessage("dropped"));
		// The rollback discards "dropped", so the later commit publishes only "kept".
		transacted.rollback();
		producer.send(transacted.createTextMessage("kept"));
		// Before the commit the observer must see nothing, even after waiting 500 ms.
		assertNull(observer.receive(500));
		transacted.commit();
		assertEquals("kept", ((TextMessage) observer.receive(2000)).getText());
		// Nothing follows "kept", showing that "dropped" was never published.
		assertNull(observer.receive(300));
		// With the observer closed, the transacted consumer below is the only consumer on the
		// queue and so receives "returned".
		observer.close();

		plain.createProducer(queue).send(plain.createTextMessage("returned"));
		MessageConsumer consumer = transacted.createConsumer(queue);
		assertEquals("returned", ((TextMessage) consumer.receive(2000)).getText());
		// Rolling back the receive puts the message back, so it is delivered again and flagged as
		// redelivered.
		transacted.rollback();
		Message again = consumer.receive(2000);
		assertEquals("returned", ((TextMessage) again).getText());
		assertEquals(true, again.getJMSRedelivered());
		// The commit acknowledges the redelivered message, so it does not stay on the queue.
		transacted.commit();
	}

	@Test
	void temporaryQueueCarriesAReplyOnlyInATransactedSession() throws Exception {
		Connection connection = open(factory("ROUND_ROBIN"));
		Session plain = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		assertEquals("Temporary Destinations are currently not supported for non-transacted session.",
				assertThrows(UnsupportedOperationException.class, plain::createTemporaryQueue).getMessage());

		Session transacted = connection.createSession(true, Session.SESSION_TRANSACTED);
		TemporaryQueue replies = transacted.createTemporaryQueue();
		MessageConsumer replyConsumer = transacted.createConsumer(replies);
		TextMessage reply = transacted.createTextMessage("reply");
		transacted.createProducer(replies).send(reply);
		// The send to the temporary queue is published only by this commit, so the reply consumer
		// can receive it afterwards.
		transacted.commit();
		assertEquals("reply", ((TextMessage) replyConsumer.receive(2000)).getText());
		// This second commit acknowledges the received reply.
		transacted.commit();
	}
}
