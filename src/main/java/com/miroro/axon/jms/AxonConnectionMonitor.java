/*
 * Runs on its own thread to restore the native connections an AxonConnection has lost in its
 * active data center. Each pass refreshes the connection list, opens a native connection for every
 * factory that has no open one with the same data center and connection name, then ends the
 * failure state once the total connection count equals the factory count. Between failed passes it
 * sleeps for the policy's connection reset timeout. The static start and stop methods keep one
 * registered monitor per AxonConnection, and they lock on that AxonConnection, as connection
 * creation and the count check do.
 */
package com.miroro.axon.jms;

import com.miroro.axon.utils.StringUtils;
import com.miroro.platform.logmon.LogVar;
import com.miroro.platform.logmon.Logger;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jms.JMSException;

/**
 * Monitor Axon Connection.
 *
 */
final class AxonConnectionMonitor implements Runnable {
    /**
     * the Log instance for calling the logging API.
     */
    private static final Logger LOG = Logger.Factory.getLogger();

    private AxonConnection axonConnection;

    /**
     * Starts true so the first loop pass runs; it is cleared when the counts match and again when
     * run exits.
     */
    private final AtomicBoolean partialStateFailure = new AtomicBoolean(true);

    /**
     * Set by stopConnectionMonitor; run's loop and a failed createConnection both check it.
     */
    private boolean threadDie = false;

    /**
     * Starts at 1 and is read with incrementAndGet, so the first monitor thread is named
     * ACMThread-2.
     */
    private static final AtomicInteger MONITOR_COUNT = new AtomicInteger(1);

    /**
     * Assigned by startConnectionMonitor before the thread starts; start reads it to test for
     * TERMINATED and stop reads it to interrupt the thread.
     */
    private Thread thisThread;

    /**
     * Constructor.
     *
     * @param axonConnection Axon Connection
     */
    public AxonConnectionMonitor(AxonConnection axonConnection) {
        this.axonConnection = axonConnection;
    }

    /**
     * Monitor the Connection and recover the connection when disconnected. The
     * retry interval is the connection reset timeout of the connection policy,
     * so the monitor thread will sleep and then retry as per that setting.
     */
    @Override
    public void run() {
        LOG.info("Starting parital state recovery.");
        // The loop ends when the failure clears, the connection closes or the monitor is stopped.
        while (partialStateFailure.get() && !this.axonConnection.isClosed() && !this.threadDie) {
            this.reconnectConnections();

            // Sleeps only while still failing, so a pass that restores every connection ends the
            // loop without waiting.
            if (this.partialStateFailure.get()) {
                try {
                    // The delay is in milliseconds; a policy value of 30000 gives 30 seconds
                    // between passes.
                    Thread.sleep(this.axonConnection.getAxonConfiguration().getConnectionPolicy().getConnectionResetTimeout());
                }
                catch (InterruptedException e) {
                    // An interrupt from stopConnectionMonitor lands here; the loop condition then
                    // sees threadDie and exits.
                    try {
                        LOG.warn("Watcher thread canceled.", LogVar.with("version", this.axonConnection.getAxonConfiguration().getVersion()), LogVar.with("exception", e.toString()));
                    }
                    catch (JMSException ex) {
                        LOG.debugPrintf("Failed to log.", ex);
                    }
                }
                catch (JMSException e) {
                    try {
                        LOG.warn("Unable to get connection policy.", LogVar.with("version", this.axonConnection.getAxonConfiguration().getVersion()), LogVar.with("exception", e.getMessage()));
                        LOG.debugPrintf("Unable to get connection policy.", e);
                    }
                    catch (JMSException ex) {
                        LOG.debugPrintf("Failed to log.", ex);
                    }

                }
            }
        }
        // Cleared on every exit, including close or stop, not only on recovery.
        this.partialStateFailure.set(false);
    }

    /**
     * Reconnect Axon Connections.
     */
    private void reconnectConnections() {
        try {
            // refreshes connections
            this.axonConnection.refreshConnections();
            // Factories of the active data center are looked up again on each pass.
            for (NativeConnectionFactoryWrapper factoryWrapper : this.axonConnection.getActiveDataCenter().getConnectionFactories()) {
                boolean factoryStillRunning = false;

                for (NativeConnectionWrapper cn : this.axonConnection.getConnections()) {
                    // A match needs both the data center name and the connection name, and a
                    // closed match does not count.
                    if (cn.getDataCenterName().equals(factoryWrapper.getDataCenterName()) && cn.getConnectionName().equals(factoryWrapper.getName()) && !cn.isClosed()) {
                        factoryStillRunning = true;
                    }
                }
                if (!factoryStillRunning) {
                    this.createConnection(factoryWrapper);
                }
            }
            // Counted under the connection's lock, the same lock createConnection and start/stop
            // take.
            synchronized (this.axonConnection) {
                // With 3 factories, 3 connections clear the failure; 2 leave it set for another
                // pass.
                if (this.axonConnection.getTotalConnections() == this.axonConnection.getActiveDataCenter().getConnectionFactories().size()) {
                    this.partialStateFailure.set(false);
                }
            }
        }
        catch (JMSException e) {
            // A failure to refresh or find the data center is only logged; the flag stays set, so
            // the loop retries after the sleep.
            try {
                LOG.warn("Unable to get current datacenter.", LogVar.with("version", this.axonConnection.getAxonConfiguration().getVersion()), LogVar.with("exception", e.getMessage()));
                LOG.debugPrintf("Unable to get current datacenter.", e);
            }
            catch (JMSException ex) {
                LOG.debugPrintf("Failed to log.", ex);
            }
        }
    }

    /**
     * Getter for current Thread.
     *
     * @return Current thread
     */
    Thread getThisThread() {
        return this.thisThread;
    }

    /**
     * Start connection monitor.
     *
     * @param axonConnection Axon Connection
     */
    static void startConnectionMonitor(AxonConnection axonConnection) {
        synchronized (axonConnection) {
            // A new monitor replaces the registered one only when none exists, its thread has
            // terminated or it was told to die; otherwise the running monitor is kept.
            if ((axonConnection.getConnectionMonitor() == null) || axonConnection.getConnectionMonitor().thisThread.getState().equals(Thread.State.TERMINATED) || axonConnection.getConnectionMonitor().threadDie) {
                // A closed connection gets no monitor.
                if (axonConnection.isClosed()) {
                    return;
                }
                AxonConnectionMonitor acm = new AxonConnectionMonitor(axonConnection);
                // Registered on the connection before its thread starts, so a concurrent start
                // under this lock sees it.
                axonConnection.setConnectionMonitor(acm);
                acm.thisThread = new Thread(acm, "ACMThread-" + MONITOR_COUNT.incrementAndGet());
                acm.thisThread.start();
            }
        }
    }

    /**
     * Stop connection monitor.
     *
     * @param axonConnection Axon Connection
     */
    static void stopConnectionMonitor(AxonConnection axonConnection) {
        synchronized (axonConnection) {
            if (axonConnection.getConnectionMonitor() != null) {
                // Marks, wakes and unregisters the monitor; the thread itself exits on its next
                // loop check.
                axonConnection.getConnectionMonitor().threadDie = true;
                axonConnection.getConnectionMonitor().thisThread.interrupt();
                axonConnection.setConnectionMonitor(null);
            }
        }
    }

    /**
     * Create connection.
     *
     * @param factoryWrapper Factory wrapper
     */
    private void createConnection(NativeConnectionFactoryWrapper factoryWrapper) {
        synchronized (this.axonConnection) {
            // A connection closed while this pass ran gets no new native connection.
            if (!this.axonConnection.isClosed()) {
                NativeConnectionWrapper nativeConnection = null;

                try {
                    // Credentials are passed only when both user name and password are non-empty;
                    // if either is empty, the factory's no-argument call is used.
                    if (StringUtils.isEmpty(this.axonConnection.getUserName()) || StringUtils.isEmpty(this.axonConnection.getPassword())) {
                        nativeConnection = new NativeConnectionWrapper(factoryWrapper.getDataCenterName(), factoryWrapper.getName(), factoryWrapper.createConnection());
                    }
                    else {
                        nativeConnection = new NativeConnectionWrapper(factoryWrapper.getDataCenterName(), factoryWrapper.getName(), factoryWrapper.createConnection(this.axonConnection.getUserName(), this.axonConnection.getPassword()));
                    }

                    if (nativeConnection != null) {
                        if (this.axonConnection.getExceptionListener() != null) {
                            nativeConnection.setExceptionListener(this.axonConnection.getExceptionListener());
                        }
                        if (!StringUtils.isEmpty(this.axonConnection.getClientID())) {
                            nativeConnection.setClientID(this.axonConnection.getClientID());
                        }
                        // The new native connection is started only if the AxonConnection is
                        // already started, so it matches that state.
                        if (this.axonConnection.isStarted()) {
                            nativeConnection.start();
                        }
                        this.axonConnection.getConnections().add(nativeConnection);
                        // reInit runs after the new connection is added to the list.
                        this.axonConnection.reInit();
                        LOG.warn("Reconnected to", LogVar.with("version", this.axonConnection.getAxonConfiguration().getVersion()), LogVar.with("connection", this.axonConnection.toString()), LogVar.with("datacenter", this.axonConnection.getActiveDataCenter().getName()), LogVar.with("server", nativeConnection.getConnectionName()));
                    }
                }
                catch (Exception ex) {
                    // A native connection made but not kept, because setting it up failed, is
                    // closed, so no retry leaves one open.
                    if (nativeConnection != null && !this.axonConnection.getConnections().contains(nativeConnection)) {
                        try {
                            nativeConnection.close();
                        }
                        catch (JMSException jmse) {
                            LOG.debugPrintf("Failed to close the native connection.", jmse);
                        }
                    }
                    // A stopped monitor returns without logging the failure.
                    if (this.threadDie) {
                        return;
                    }
                    try {
                        LOG.warn("Failed to reconnect to connection", LogVar.with("version", this.axonConnection.getAxonConfiguration().getVersion()), LogVar.with("connection", this.axonConnection.toString()), LogVar.with("datacenter", this.axonConnection.getActiveDataCenter().getName()), LogVar.with("server", factoryWrapper.getName()), LogVar.with("exception", ex.getMessage()));
                        LOG.debugPrintf("Failed to reconnect to connection", ex);
                    }
                    catch (JMSException jmse) {
                        LOG.debugPrintf("Error when logging.", jmse);
                    }
                }
            }
        }
    }
}
