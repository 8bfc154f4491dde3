/*
 * JMS transaction-rollback exception that can hold a wrapped exception as its linked exception.
 */
package com.miroro.axon.jms;

import javax.jms.TransactionRolledBackException;

public class AxonJMSTransactionRolledBackException extends TransactionRolledBackException {

  public AxonJMSTransactionRolledBackException(String reason) {
    super(reason);
  }

  /**
   * Takes on the wrapped exception's stack trace, so traces show where that exception was thrown.
   */
  private void init(Exception ex) {
    setLinkedException(ex);
    setStackTrace(ex.getStackTrace());
  }

  public AxonJMSTransactionRolledBackException(Exception ex) {
    super(ex.getMessage());
    init(ex);
  }

  public AxonJMSTransactionRolledBackException(String reason, Exception ex) {
    super(reason);
    init(ex);
  }
}
