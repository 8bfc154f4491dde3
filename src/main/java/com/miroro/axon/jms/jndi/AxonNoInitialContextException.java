/*
 * Wraps an exception as a NoInitialContextException in the same way as the naming exception: the
 * message is the reason or the wrapped message, and the wrapped exception's stack trace replaces
 * this one's.
 */
package com.miroro.axon.jms.jndi;

import javax.naming.NoInitialContextException;

public class AxonNoInitialContextException extends NoInitialContextException {
    public AxonNoInitialContextException(final String reason, final Exception ex) {
        super(reason);
        this.init(ex);
    }

    public AxonNoInitialContextException(final Exception ex) {
        super(ex.getMessage());
        this.init(ex);
    }

    private void init(final Exception ex) {
        super.setStackTrace(ex.getStackTrace());
    }
}
