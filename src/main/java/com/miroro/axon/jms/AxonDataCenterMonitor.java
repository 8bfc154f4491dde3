/*
 * Runs a background thread that keeps probing the primary datacenter (index 0 of the configured
 * list) while a connection is on a secondary one. The static start and stop methods lock on the
 * connection, publish the monitor on it and flip the shared threadDie flag. The loop sleeps for
 * the recovery timeout, then tries each primary factory in turn. On the first success it clears
 * primaryFailure, rebuilds the connection factory and restarts the connection if it was already
 * started.
 */
package com.miroro.axon.jms;

import com.miroro.platform.logmon.LogVar;
import com.miroro.platform.logmon.Logger;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jms.JMSException;

class AxonDataCenterMonitor implements Runnable {

	private static final Logger LOG = Logger.Factory.getLogger();

	/**
	 * The constructor overwrites this initial value.
	 */
	private AtomicBoolean primaryFailure = new AtomicBoolean(true);
	private AxonConnection axonConnection;
	private boolean threadDie = false;
	/**
	 * Starts at 1 and is incremented before use, so the first thread is named DCMThread-2.
	 */
	private static AtomicInteger DCMCount = new AtomicInteger(1);
	private Thread thisThread;

	public AxonDataCenterMonitor(AxonConnection axonConnection) {
		this.axonConnection = axonConnection;
		// A non-zero index means a secondary datacenter is active, so the primary is treated as
		// failed.
		this.primaryFailure.set(axonConnection.getActiveDataCenterIndex() > 0);
	}

	@Override
	public void run() {
		while (this.primaryFailure.get() && !threadDie) {
			try {
				LOG.info("MaaS Messaging Primary Datacenter switchback started with delay", LogVar.with("connection", axonConnection.toString()),
						LogVar.with("delay", axonConnection.getAxonConfiguration().getConnectionPolicy().getPrimaryDCRecoveryTimeout()));
				Thread.sleep(this.axonConnection.getAxonConfiguration().getConnectionPolicy().getPrimaryDCRecoveryTimeout());
				if (!threadDie) {
					this.checkPrimaryDcStatus();
					if (!this.primaryFailure.get()) {
						LOG.info("MaaS Messaging Primary Datacenter switchback successful",
								LogVar.with("connection", axonConnection.toString()));
						// The continue below re-tests the loop condition, which now fails because
						// primaryFailure is false, so the thread ends.
						axonConnection.reInitConnectionFactory();
						if (this.axonConnection.isStarted()) {
							axonConnection.start();
						}
						continue;
					}
					LOG.info("MaaS Messaging Primary Datacenter switchback failed, waiting for retry attempt delay",
							LogVar.with("connection", axonConnection.toString()), LogVar.with("delay", axonConnection.getAxonConfiguration().getConnectionPolicy().getConnectionAttemptDelay()));
					Thread.sleep(this.axonConnection.getAxonConfiguration().getConnectionPolicy().getConnectionAttemptDelay());
				} else {
					break;
				}
			} catch (InterruptedException e) {
				// The loop keeps going after an interrupt unless threadDie was set, which
				// stopDataCenterMonitor does before interrupting.
				LOG.error("Thread interrupted, unable to reestablish connection to primary DC.");
			} catch (JMSException e) {
				// Nested try because getActiveDataCenter itself can throw JMSException while
				// logging.
				try {
					LOG.error("Failed in switchback to primary datacenter", LogVar.with("connection", axonConnection.toString()),
							LogVar.with("datacenter", axonConnection.getActiveDataCenter().getName()), LogVar.with("exception", e));
				} catch (JMSException e1) {
					LOG.debugPrintf("Failed to log.", e1);
				}
			}
		}
	}

	/**
	 * Clears primaryFailure on the first factory that opens a connection and closes that probe
	 * connection at once. If every factory fails, the flag stays true.
	 */
	private void checkPrimaryDcStatus() throws JMSException {

		AxonDataCenter primaryDatacenter = this.axonConnection.getAxonConfiguration().getDataCenters().get(0);
		for (NativeConnectionFactoryWrapper factoryWrapper : primaryDatacenter.getConnectionFactories()) {
			try {
				NativeConnectionWrapper nCn = new NativeConnectionWrapper(factoryWrapper.getDataCenterName(), factoryWrapper.getName(), factoryWrapper.createConnection());
				this.primaryFailure.set(false);
				nCn.close();
				return;
			} catch (Exception ex) {
				LOG.warn("Primary datacenter failed connection", LogVar.with("connection", axonConnection.toString()),
						LogVar.with("datacenter", factoryWrapper.getDataCenterName()), LogVar.with("connection", factoryWrapper.getName()),
						LogVar.with("version", axonConnection.getAxonConfiguration().getVersion()), LogVar.with("exception", ex));
			}
		}
	}

	Thread getThisThread() {
		return thisThread;
	}

	AtomicBoolean getPrimaryFailure() {
		return primaryFailure;
	}

	static void startDataCenterMonitor(AxonConnection axonConnection) {
		synchronized (axonConnection) {
			// A new monitor starts only when the connection is on a secondary datacenter and no
			// monitor is present or the current one has terminated or been told to die.
			if ((axonConnection.getActiveDataCenterIndex() > 0)) {
				if ((axonConnection.getDataCenterMonitor() == null)
						|| axonConnection.getDataCenterMonitor().thisThread.getState().equals(Thread.State.TERMINATED)
						|| (axonConnection.getDataCenterMonitor().threadDie)) {
					AxonDataCenterMonitor adcm = new AxonDataCenterMonitor(axonConnection);
					// The thread is assigned before the monitor is published and started, so stop
					// can always interrupt it.
					adcm.thisThread = new Thread(adcm, "DCMThread-" + DCMCount.incrementAndGet());
					axonConnection.setDataCenterMonitor(adcm);
					adcm.thisThread.start();
				}
			}
		}
	}

	static void stopDataCenterMonitor(AxonConnection axonConnection) {
		synchronized (axonConnection) {
			if (axonConnection.getDataCenterMonitor() != null) {
				// Set before the interrupt so the woken thread sees it and leaves its loop.
				axonConnection.getDataCenterMonitor().threadDie = true;
				axonConnection.getDataCenterMonitor().thisThread.interrupt();
				axonConnection.setDataCenterMonitor(null);
			}
		}
	}
}
