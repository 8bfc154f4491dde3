/*
 * Creates queue receivers and senders for this session. Each method first checks that the session
 * is open, then constructs the object and calls init. Finally it registers the object by id in the
 * inherited consumer or producer map.
 */
package com.miroro.axon.jms;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;

final class AxonQueueSession extends AxonSession implements QueueSession
{

  AxonQueueSession(AxonConnection connection, boolean transacted, int acknowledgeMode, int connectionStartIndex) throws JMSException
  {
    super(connection, transacted, acknowledgeMode, connectionStartIndex);
  }

  @Override
  public QueueReceiver createReceiver(Queue queue) throws JMSException
  {
    super.handleClosedSession();
    AxonQueueReceiver out = new AxonQueueReceiver(this, queue);
    // init runs before registration, so a receiver whose init throws is never added to
    // messageConsumers.
    out.init();
    // Keying by the receiver's own id lets the session later find or drop this receiver
    // individually.
    super.messageConsumers.put(out.getId(), out);
    return out;
  }

  @Override
  public QueueReceiver createReceiver(Queue queue, String messageSelector) throws JMSException
  {
    super.handleClosedSession();
    AxonQueueReceiver out = new AxonQueueReceiver(this, queue, messageSelector);
    out.init();
    super.messageConsumers.put(out.getId(), out);
    return out;
  }

  @Override
  public QueueSender createSender(Queue queue) throws JMSException
  {
    super.handleClosedSession();
    AxonQueueSender out = new AxonQueueSender(this, queue);
    out.init();
    // Senders go into messageProducers, kept apart from the receivers registered above.
    super.messageProducers.put(out.getId(), out);
    return out;
  }

}
