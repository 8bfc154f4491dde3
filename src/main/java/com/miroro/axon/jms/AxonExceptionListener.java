package com.miroro.axon.jms;

import static com.miroro.platform.logmon.LogVar.with;

import com.miroro.axon.NotificationType;
import com.miroro.platform.logmon.Logger;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;

/**
 * Exception listener that notifies the owning connection of a partial failure
 * and then forwards the exception to the user's listener, which is referred to
 * by {@link #exceptionListener}.
 */
final class AxonExceptionListener implements ExceptionListener {

    private static final Logger LOG = Logger.Factory.getLogger();
    private final AxonConnection axonConnection;
    /**
     * Volatile, so onException can read the listener without taking the lock the accessors use.
     */
    private volatile ExceptionListener exceptionListener = null;

    AxonExceptionListener(final AxonConnection axonConnection) {
        this.axonConnection = axonConnection;
    }

    synchronized ExceptionListener getExceptionListener() {
        return this.exceptionListener;
    }

    synchronized void setExceptionListener(final ExceptionListener exceptionListener) {
        this.exceptionListener = exceptionListener;
    }

    @Override
    public void onException(final JMSException jmsException) {
        LOG.warn("Connection Failure", new Object[]{with("connection", this.axonConnection),
                with("exception", jmsException.toString())});

        try {
            // The owning connection is told first. If that notification fails, the failure is only
            // logged, so the user's listener below still gets the exception.
            this.axonConnection.notify(NotificationType.PARTIAL_FAILURE);
        } catch (final JMSException e) {
            LOG.warn("Unable to notify connection monitor", new Object[]{with("connection", this.axonConnection), with("exception", e)});
        }

        // A null listener means the user registered none, and the exception stops here. It is read
        // once, so a listener cleared meanwhile is not called.
        final ExceptionListener listener = getExceptionListener();
        if (listener != null) {
            listener.onException(jmsException);
        }
    }
}
