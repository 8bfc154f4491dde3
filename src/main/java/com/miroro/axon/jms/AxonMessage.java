package com.miroro.axon.jms;

import javax.jms.JMSException;
import javax.jms.Message;

/**
 * A message with no body. Every class is reported as assignable, and getBody always returns null.
 */
final class AxonMessage extends AbstractAxonMessage implements IAxonMessage, Message {
    @Override
    public void clearBody() throws JMSException {
        // A general message has no body, so there is nothing to clear.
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
