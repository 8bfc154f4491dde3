/*
 * Checks how each load balancer type spreads sends over the two nodes by counting the messages
 * added to each node's queue. It also checks RANDOM and STICKY directly against stub nodes, to
 * confirm they pass over nodes marked invalid.
 */
package com.miroro.axon.jms;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import javax.jms.MessageProducer;
import javax.jms.Session;

import org.junit.jupiter.api.Test;

import com.miroro.axon.IValidatable;
import com.miroro.axon.loadbalancer.AxonLoadBalancer;
import com.miroro.axon.loadbalancer.AxonLoadBalancerFactory;
import com.miroro.axon.loadbalancer.AxonLoadBalancerType;

class LoadBalancerTest extends TwoNodeTestSupport {

	/**
	 * Sends four text messages on a new factory with the named balancer.
	 */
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
		// Round robin alternates, so each node gets two of the four.
		assertEquals(2, added(0, "lb.roundrobin"));
		assertEquals(2, added(1, "lb.roundrobin"));
	}

	@Test
	void stickyKeepsOneNode() throws Exception {
		sendFour("STICKY", "lb.sticky");
		// Sticky sends all four to one node: the larger count is 4 and the two counts sum to 4.
		assertEquals(4, Math.max(added(0, "lb.sticky"), added(1, "lb.sticky")));
		assertEquals(4, added(0, "lb.sticky") + added(1, "lb.sticky"));
	}

	@Test
	void randomSendsEachMessageToOneNode() throws Exception {
		sendFour("RANDOM", "lb.random");
		// Random may split the messages in any way, but each message lands on exactly one node.
		assertEquals(4, added(0, "lb.random") + added(1, "lb.random"));
	}

	/** A node of a balancer's list that is up or down. */
	private record Node(String name, boolean isValid) implements IValidatable {
		/**
		 * invalidate does nothing, so each stub keeps the validity it was built with.
		 */
		@Override
		public void invalidate() {
		}
	}

	@Test
	void nodesThatAreDownArePassedOverInTheListsOwnOrder() {
		Node down0 = new Node("0", false);
		Node up1 = new Node("1", true);
		Node down2 = new Node("2", false);
		Node up3 = new Node("3", true);

		AxonLoadBalancer random = AxonLoadBalancerFactory.getLoadBalancer(AxonLoadBalancerType.RANDOM);
		List<Node> one = List.of(down0, up1);
		// With only up1 valid, random has one choice, for both balance and getCurrent.
		assertEquals(List.of(up1), random.balance(one));
		assertEquals(up1, random.getCurrent(one));

		// sticky moves on to the next node that is up, one node only
		AxonLoadBalancer sticky = AxonLoadBalancerFactory.getLoadBalancer(AxonLoadBalancerType.STICKY);
		// down0 is skipped and only up1 comes back; up3, though valid, is not returned.
		assertEquals(List.of(up1), sticky.balance(List.of(down0, up1, up3)));
		// past the end it rolls over to the first nodes
		sticky.setStartIndex(2);
		List<Node> wrap = List.of(down0, up1, down2);
		assertEquals(List.of(up1), sticky.balance(wrap));
		assertEquals(up1, sticky.getCurrent(wrap));
	}

	@Test
	void topicSendsEachMessageToEveryNode() throws Exception {
		sendFour("TOPIC", "lb.topic");
		// The topic balancer sends every message to both nodes, so each node counts four.
		assertEquals(4, added(0, "lb.topic"));
		assertEquals(4, added(1, "lb.topic"));
	}
}
