package com.miroro.axon.jms;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.jms.MessageProducer;
import javax.jms.Session;

import org.junit.jupiter.api.Test;

class LoadBalancerTest extends TwoNodeTestSupport {

	private void sendFour(String loadBalancer, String queueName) throws Exception {
		Session session = session(factory(loadBalancer));
		MessageProducer producer = session.createProducer(session.createQueue(queueName));
		for (int i = 0; i < 4; i++) {
			producer.send(session.createTextMessage("m" + i));
		}
	}

	@Test
	void roundRobinSendsInTurn() throws Exception {
		sendFour("ROUND_ROBIN", "lb.roundrobin");
		assertEquals(2, added(0, "lb.roundrobin"));
		assertEquals(2, added(1, "lb.roundrobin"));
	}

	@Test
	void stickyKeepsOneNode() throws Exception {
		sendFour("STICKY", "lb.sticky");
		assertEquals(4, Math.max(added(0, "lb.sticky"), added(1, "lb.sticky")));
		assertEquals(4, added(0, "lb.sticky") + added(1, "lb.sticky"));
	}

	@Test
	void randomSendsEachMessageToOneNode() throws Exception {
		sendFour("RANDOM", "lb.random");
		assertEquals(4, added(0, "lb.random") + added(1, "lb.random"));
	}

	@Test
	void topicSendsEachMessageToEveryNode() throws Exception {
		sendFour("TOPIC", "lb.topic");
		assertEquals(4, added(0, "lb.topic"));
		assertEquals(4, added(1, "lb.topic"));
	}
}
