package com.miroro.axon.jms;

import javax.jms.JMSException;
import javax.jms.MessageFormatException;
import javax.jms.TextMessage;

@SuppressWarnings("serial")
final class AxonTextMessage extends AbstractAxonMessage implements IAxonMessage, TextMessage {

  private String body = null;

  AxonTextMessage() {
  }

  /**
   * @param body
   */
  AxonTextMessage(String body) {
    this.body = body;
  }

  @Override
  public String getText() throws JMSException {
    return body;
  }

  @Override
  public void setText(String text) throws JMSException {
    this.body = text;
  }

  @Override
  public void clearBody() throws JMSException {
    this.body = null;
  }

  @Override
  public <T> T getBody(Class<T> c) throws JMSException {
    // String and its supertypes, such as Object or CharSequence, pass this check, so the unchecked
    // cast holds. A null body is returned as null.
    if (isBodyAssignableTo(c)) {
      return (T) body;
    }

    throw new MessageFormatException(getBodyFailureMessage(c, String.class));
  }

  @Override
  public boolean isBodyAssignableTo(Class c) throws JMSException {
    // True for String and for every type it extends or implements, and for any type when there is
    // no body.
    return body == null || c.isAssignableFrom(String.class);
  }

}
