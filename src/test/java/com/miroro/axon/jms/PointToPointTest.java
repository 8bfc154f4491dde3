/*
 * Sends each JMS message type round robin over both nodes and checks body, headers and typed
 * properties on receipt. It also checks how null values, empty bodies and a mistyped stream read
 * behave, and tests each receive style and a selector.
 */
package com.miroro.axon.jms;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.jms.DeliveryMode;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageFormatException;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;

import org.junit.jupiter.api.Test;

class PointToPointTest extends TwoNodeTestSupport {

	@Test
	void everyMessageTypeKeepsItsBodyHeadersAndProperties() throws Exception {
		Session session = session(factory("ROUND_ROBIN"));
		Queue queue = session.createQueue("p2p.types");
		MessageProducer producer = session.createProducer(queue);

		// One text message carries every property type, so each one is checked after the trip
		// through the broker.
		TextMessage text = session.createTextMessage("hello");
		text.setJMSCorrelationID("corr-1");
		text.setJMSType("greeting");
		text.setBooleanProperty("flag", true);
		text.setByteProperty("b", (byte) 7);
		text.setShortProperty("s", (short) 300);
		text.setIntProperty("i", 42);
		// 1L << 40 lies outside the int range, so the value stays a long on the way through.
		text.setLongProperty("l", 1L << 40);
		text.setFloatProperty("f", 1.5f);
		text.setDoubleProperty("d", 2.25);
		text.setStringProperty("str", "value");
		text.setObjectProperty("o", "object");
		// Sent non-persistent at priority 7 with time to live 0, which in JMS means no expiry.
		producer.send(text, DeliveryMode.NON_PERSISTENT, 7, 0);

		MapMessage map = session.createMapMessage();
		map.setString("name", "axon");
		map.setInt("count", 3);
		map.setBytes("bytes", new byte[] { 1, 2, 3 });
		// Offset 1 and length 3 of {1, 2, 3, 4, 5} store {2, 3, 4} under part.
		map.setBytes("part", new byte[] { 1, 2, 3, 4, 5 }, 1, 3);
		map.setChar("c", 'x');
		map.setBoolean("yes", true);
		producer.send(map);

		ObjectMessage object = session.createObjectMessage(new ArrayList<String>(List.of("a", "b")));
		producer.send(object);

		StreamMessage stream = session.createStreamMessage();
		stream.writeString("first");
		// A null written to a stream reads back as null.
		stream.writeObject(null);
		stream.writeInt(12);
		stream.writeBoolean(true);
		producer.send(stream);

		Message plain = session.createMessage();
		plain.setStringProperty("kind", "plain");
		producer.send(plain);

		// The consumer is created after all five sends and takes five messages.
		MessageConsumer consumer = session.createConsumer(queue);
		List<Message> received = new ArrayList<Message>();
		// Round robin spreads the messages over the nodes, so arrival order is not checked. Each
		// message is matched by its type, and the plain message falls to the last branch.
		for (int i = 0; i < 5; i++) {
			received.add(consumer.receive(5000));
		}
		int checked = 0;
		for (Message message : received) {
			if (message instanceof TextMessage) {
				TextMessage t = (TextMessage) message;
				assertEquals("hello", t.getText());
				// The assertion expects the correlation id to come back with an ID: prefix.
				assertEquals("ID:corr-1", t.getJMSCorrelationID());
				assertEquals("greeting", t.getJMSType());
				assertEquals(7, t.getJMSPriority());
				assertEquals(DeliveryMode.NON_PERSISTENT, t.getJMSDeliveryMode());
				assertTrue(t.getBooleanProperty("flag"));
				assertEquals(7, t.getByteProperty("b"));
				assertEquals(300, t.getShortProperty("s"));
				assertEquals(42, t.getIntProperty("i"));
				assertEquals(1L << 40, t.getLongProperty("l"));
				assertEquals(1.5f, t.getFloatProperty("f"));
				assertEquals(2.25, t.getDoubleProperty("d"));
				assertEquals("value", t.getStringProperty("str"));
				assertEquals("object", t.getObjectProperty("o"));
				checked++;
			} else if (message instanceof MapMessage) {
				MapMessage m = (MapMessage) message;
				assertEquals("axon", m.getString("name"));
				assertEquals(3, m.getInt("count"));
				assertArrayEquals(new byte[] { 1, 2, 3 }, m.getBytes("bytes"));
				assertArrayEquals(new byte[] { 2, 3, 4 }, m.getBytes("part"));
				assertEquals('x', m.getChar("c"));
				assertTrue(m.getBoolean("yes"));
				checked++;
			} else if (message instanceof ObjectMessage) {
				assertEquals(List.of("a", "b"), ((ObjectMessage) message).getObject());
				checked++;
			} else if (message instanceof StreamMessage) {
				StreamMessage s = (StreamMessage) message;
				assertEquals("first", s.readString());
				assertNull(s.readObject());
				assertEquals(12, s.readInt());
				assertTrue(s.readBoolean());
				checked++;
			} else {
				assertEquals("plain", message.getStringProperty("kind"));
				checked++;
			}
		}
		// Five messages checked, one per branch, with both nodes holding some of them.
		assertEquals(5, checked);
		assertTrue(added(0, "p2p.types") > 0 && added(1, "p2p.types") > 0);
	}

	@Test
	void emptyValuesAndBodiesReadBackAsTheJmsRulesSay() throws Exception {
		Session session = session(factory("ROUND_ROBIN"));
		// A text message with no body is assignable to any type, following the JMS rule for a null
		// body.
		TextMessage text = session.createTextMessage();
		text.setStringProperty("none", null);
		assertNull(text.getStringProperty("none"));
		assertTrue(text.isBodyAssignableTo(Integer.class));
		MapMessage map = session.createMapMessage();
		map.setString("none", null);
		assertNull(map.getString("none"));
		ObjectMessage object = session.createObjectMessage();
		assertTrue(object.isBodyAssignableTo(Integer.class));
		Message plain = session.createMessage();
		plain.clearBody();

		// a read of the wrong type leaves the value for the right one
		StreamMessage stream = session.createStreamMessage();
		stream.writeInt(5);
		// reset switches the stream from writing to reading.
		stream.reset();
		assertThrows(MessageFormatException.class, () -> stream.readBytes(new byte[4]));
		assertEquals(5, stream.readInt());
	}

	@Test
	void receivesInEachWayAndBySelector() throws Exception {
		Session session = session(factory("ROUND_ROBIN"));
		Queue queue = session.createQueue("p2p.receive");
		MessageProducer producer = session.createProducer(queue);
		MessageConsumer consumer = session.createConsumer(queue);

		// The queue starts empty, so both the no-wait and the 200 ms receive return null.
		assertNull(consumer.receiveNoWait());
		assertNull(consumer.receive(200));

		producer.send(session.createTextMessage("blocking"));
		assertEquals("blocking", ((TextMessage) consumer.receive()).getText());

		producer.send(session.createTextMessage("timed"));
		assertEquals("timed", ((TextMessage) consumer.receive(5000)).getText());

		producer.send(session.createTextMessage("no wait"));
		Message noWait = null;
		// receiveNoWait returns null until the message arrives, so it is polled up to 50 times 20
		// ms apart.
		for (int i = 0; i < 50 && noWait == null; i++) {
			noWait = consumer.receiveNoWait();
			Thread.sleep(20);
		}
		assertEquals("no wait", ((TextMessage) noWait).getText());
		consumer.close();

		// The selector passes only red. The two blue messages stay on the queue, and after two
		// reds the red consumer finds nothing within 300 ms.
		MessageConsumer red = session.createConsumer(queue, "colour = 'red'");
		for (String colour : new String[] { "blue", "red", "blue", "red" }) {
			TextMessage message = session.createTextMessage(colour);
			message.setStringProperty("colour", colour);
			producer.send(message);
		}
		assertEquals("red", ((TextMessage) red.receive(5000)).getText());
		assertEquals("red", ((TextMessage) red.receive(5000)).getText());
		assertNull(red.receive(300));
	}
}
