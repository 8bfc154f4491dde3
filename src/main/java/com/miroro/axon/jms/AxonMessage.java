package com.miroro.axon.jms;

import javax.jms.JMSException;
import javax.jms.Message;

/**
 * A message with no body. Every class is reported as assignable, and getBody always returns null.
 */
final class AxonMessage extends AbstractAxonMessage implements IAxonMessage, Message {
    @Override
    public void clearBody() throws JMSException {
        // Clearing the body is rejected here, although getBody quietly returns null.
        throw new javax.jms.IllegalStateException("A general message does not support a body.");
    }

    @Override
    public <T> T getBody(Class<T> aClass) throws JMSException {
        return null;
    }

    @Override
    public boolean isBodyAssignableTo(Class aClass) throws JMSException {
        return true;
    }
}
