/*
 * Turns a consumer into push-style delivery. The constructor hands one task to a single-thread
 * executor, and that task records its thread as poller and then runs the onMessage loop. The loop
 * calls receive(1L) over and over and passes each non-null message to the wrapped listener until
 * close sets closed. An exception from the consumer or from the listener is logged while the
 * wrapper is open, and polling continues.
 */
package com.miroro.axon.jms;

import com.miroro.platform.logmon.LogVar;
import com.miroro.platform.logmon.Logger;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;

public class NativeMessageListenerWrapper implements MessageListener {
    private static final Logger LOG = Logger.Factory.getLogger();
    private final MessageListener nativeMessageListener;
    private final AxonMessageConsumer messageConsumer;
    private AtomicBoolean closed = new AtomicBoolean(false);
    /**
     * Holds one waiting task. The constructor submits only the polling task, which runs at once on
     * the pool's thread.
     */
    private final BlockingQueue<Runnable> workQueue = new ArrayBlockingQueue<Runnable>(
            1);
    /**
     * One core thread and one thread at most. The one-minute keep-alive has no effect on a core
     * thread unless core timeout is enabled.
     */
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 1,
            TimeUnit.MINUTES, workQueue);
    /**
     * Volatile because the pool thread writes it and close reads it from whatever thread calls it.
     */
    private volatile Thread poller;

    NativeMessageListenerWrapper(AxonMessageConsumer messageConsumer,
            MessageListener nativeMessageListener) throws JMSException {
        this.messageConsumer = messageConsumer;
        this.nativeMessageListener = nativeMessageListener;
        // Polls the consumer on a background thread until closed
        executor.execute(new Runnable() {
            public void run() {
                // Recorded before the loop starts, so close can tell when it is being called from
                // inside the wrapped listener.
                poller = Thread.currentThread();
                // The argument is ignored. The loop fetches its own messages.
                onMessage(null);
            }
        });
    }

    @Override
    public synchronized void onMessage(Message message) {
        while (!closed.get()) {
            try {
                // The short timeout makes each call return quickly, so the closed flag is checked
                // again after every attempt.
                Message msg = messageConsumer.receive(1L);
                if (msg != null)
                    nativeMessageListener.onMessage(msg);
            } catch (Exception ex) {
                // Exceptions raised after closed is set are dropped without logging.
                if (!closed.get()) {
                    LOG.warn(
                            "Exception happens when receiving a message.",
                            new Object[] { LogVar.with("exception",
                                    ex.getMessage()) });
                    // The warn log carries only the message, and the debug log carries the full
                    // exception.
                    LOG.debugPrintf(
                            "Exception happens when receiving a message.",
                            new Object[] { ex });
                }
            }
        }
    }

    public MessageListener getWrappedMessageListener() {
        return this.nativeMessageListener;
    }

    /**
     * Sets the flag before shutdown so the loop exits after its current receive; shutdown does not
     * interrupt it. Waits for that receive and a delivery in progress to end, unless the listener
     * itself closes its consumer.
     */
    public void close() {
        messageConsumer.setWaiting(false);
        closed.set(true);
        executor.shutdown();
        // On the poller thread, waiting would block the very thread being awaited until the
        // timeout ran out, so the wait is skipped.
        if (Thread.currentThread() != poller) {
            try {
                // Waits one minute at most. The result is ignored, so close returns even if the
                // loop has not finished.
                executor.awaitTermination(1, TimeUnit.MINUTES);
            } catch (InterruptedException ie) {
                // Restores the interrupt flag that was cleared when InterruptedException was
                // thrown.
                Thread.currentThread().interrupt();
            }
        }
        // The session lookups can throw JMSException. Catching it here lets close finish after the
        // executor is already shut down.
        try {
            LOG.debugPrintf(
                    "maas.version.datacenter.server.connection.session.consumer.messagelistener.close",
                    new Object[] {
                            LogVar.with("version", messageConsumer.getSession()
                                    .getAxonConfiguration().getVersion()),
                            LogVar.with("datacenter", messageConsumer
                                    .getSession().getAxonConnection()
                                    .getActiveDataCenter().getName()),
                            LogVar.with("connection", messageConsumer
                                    .getSession().getAxonConnection()),
                            LogVar.with("session", messageConsumer.getSession()),
                            LogVar.with("consumer", messageConsumer),
                            LogVar.with("messagelistener", this) });
        } catch (JMSException ex) {
            LOG.debugPrintf("Failed to log.", new Object[] { ex });
        }
    }
}
