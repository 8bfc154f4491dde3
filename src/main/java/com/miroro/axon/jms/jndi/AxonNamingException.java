/*
 * Wraps an exception as a NamingException whose message is the given reason or the wrapped
 * message, and whose stack trace is copied from the wrapped exception.
 */
package com.miroro.axon.jms.jndi;

import javax.naming.NamingException;

public class AxonNamingException extends NamingException {
    public AxonNamingException(final String reason, final Exception ex) {
        super(reason);
        this.init(ex);
    }

    public AxonNamingException(final Exception ex) {
        super(ex.getMessage());
        this.init(ex);
    }

    private void init(final Exception ex) {
        super.setStackTrace(ex.getStackTrace());
    }
}
