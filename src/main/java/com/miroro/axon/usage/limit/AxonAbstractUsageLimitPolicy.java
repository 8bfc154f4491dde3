/*
 * Base for limit policies that count one resource type through a fair Semaphore sized to the
 * limit. Subclasses acquire in mark, and demark here releases. notifyUsage derives a used
 * percentage from the free permits and logs a warning or error as it nears the limit. Used is
 * always computed as limit minus available permits, never stored.
 */
package com.miroro.axon.usage.limit;

import com.miroro.axon.usage.AxonUsageType;
import com.miroro.platform.logmon.LogVar;
import com.miroro.platform.logmon.Logger;

import java.util.concurrent.Semaphore;

public abstract class AxonAbstractUsageLimitPolicy implements AxonUsageLimitPolicy {

	private static final Logger LOG = Logger.Factory.getLogger();
	private static final double NUMERIC_100 = 100;
	private AxonUsageType usageType;
	private final Semaphore permits;
	private long limit;

	public AxonAbstractUsageLimitPolicy(AxonUsageType usageType, long limit) {
		// Only zero is rejected here. The limit is cast to int for the Semaphore, so values beyond
		// int range do not carry over.
		if (limit == 0) {
			throw new IllegalArgumentException(
					limit + " limit is not valid, please set the limit desired values.");
		}
		this.limit = limit;
		// The fair flag makes waiting acquirers get permits in arrival order.
		this.permits = new Semaphore((int) limit, true);
		this.usageType = usageType;
	}

	@Override
	public void demark(AxonUsageType axonUsageType) {
		String type = "";
		if (AxonUsageType.JMS_CONNECTION == axonUsageType) {
			type = "Connections";
		} else if (AxonUsageType.JMS_SESSION == axonUsageType) {
			type = "Sessions";
		}
		LOG.debugPrintf("Limit before demark", LogVar.with("type", type), LogVar.with("used", getLimit() - getPermits().availablePermits()), LogVar.with("limit", getLimit()));
		// release always adds a permit, even if none was taken, so each demark must match a
		// successful mark.
		getPermits().release();
		LOG.info("Limits after demark", LogVar.with("type", type), LogVar.with("used", getLimit() - getPermits().availablePermits()), LogVar.with("limit", getLimit()));
	}

	/**
	 * Dispatches on the type given at construction, not the type passed to mark or demark.
	 */
	public void notifyUsage() {
		double usedPct = this.percentageUsed();
		long usedCount = this.limit - getPermits().availablePermits();
		switch (usageType) {
		case JMS_CONNECTION:
			this.connectionOverFlow(usedPct, usedCount);
			break;
		case JMS_SESSION:
			this.sessionOverFlow(usedPct, usedCount);
			break;
		default:
			break;
		}
	}

	public Semaphore getPermits() {
		return permits;
	}

	public long getLimit() {
		return this.limit;
	}

	protected double percentageUsed() {
		long used = this.limit - this.getPermits().availablePermits();
		// Caps the value at 100. Otherwise, for limit 20 with 15 permits free, used is 5 and the
		// result is 25.0.
		if (used >= limit) {
			return NUMERIC_100;
		}

		return used * NUMERIC_100 / this.limit;
	}

	private void connectionOverFlow(double usedPct, long usedCount) {
		// Taking limit 20 as an example, 15 used (75%) logs a warning and 20 used (100%) logs an
		// error.
		if (usedPct >= 99) {
			LOG.error("Connection Limit Overflow", LogVar.with("maxLimit", limit), LogVar.with("usageCount", usedCount),LogVar.with("usagePercent", usedPct));
		} else if (usedPct >= 75) {
			LOG.warn("Connection Limit Overflow", LogVar.with("maxLimit", limit), LogVar.with("usageCount", usedCount),LogVar.with("usagePercent", usedPct));
		}
	}

	private void sessionOverFlow(double usedPct, long usedCount) {
		if (usedPct >= 99) {
			LOG.error("Session Limit Overflow", LogVar.with("maxLimit", limit), LogVar.with("usageCount", usedCount),LogVar.with("usagePercent", usedPct));
		} else if (usedPct >= 75) {
			LOG.warn("Session Limit Overflow", LogVar.with("maxLimit", limit), LogVar.with("usageCount", usedCount),LogVar.with("usagePercent", usedPct));
		}
	}
}
