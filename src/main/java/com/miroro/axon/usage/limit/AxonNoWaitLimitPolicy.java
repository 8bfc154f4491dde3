/*
 * Limit policy that never blocks. A mark takes a permit if one is free and otherwise throws
 * JMSException.
 */
package com.miroro.axon.usage.limit;

import com.miroro.axon.usage.AxonUsageType;
import com.miroro.platform.logmon.LogVar;
import com.miroro.platform.logmon.Logger;

import javax.jms.JMSException;

public class AxonNoWaitLimitPolicy extends AxonAbstractUsageLimitPolicy {

	private static final Logger LOG = Logger.Factory.getLogger();

	public AxonNoWaitLimitPolicy(AxonUsageType usageType, long limit) {
		super(usageType, limit);
	}

	@Override
	public void mark(AxonUsageType axonUsageType) throws JMSException {
		String type = "";
		if (AxonUsageType.JMS_CONNECTION == axonUsageType) {
			type = "Connections";
		} else if (AxonUsageType.JMS_SESSION == axonUsageType) {
			type = "Sessions";
		}

		LOG.debugPrintf("Limit before mark", LogVar.with("type", type), LogVar.with("used", getLimit() - getPermits().availablePermits()), LogVar.with("limit", getLimit()));

		// Usage is logged before acquiring, so the logged percentage excludes this mark. With
		// limit 4 and 3 used, 75% warns just before the fourth permit is taken.
		this.notifyUsage();

		// tryAcquire returns at once, skipping fairness ordering. Failure carries the used and
		// limit counts in the exception.
		boolean isMarked = getPermits().tryAcquire();
		if (!isMarked) {
			long used = (getLimit() - getPermits().availablePermits());
			LOG.error("Couldn't mark for limit",LogVar.with("type", type), LogVar.with("used", used), LogVar.with("limit", getLimit()));
			throw new JMSException("Couldn't mark for " + type.toLowerCase() + ":used=" + used + ",limit=" + getLimit());
		}

		LOG.info("Limit after mark", LogVar.with("type", type), LogVar.with("used", getLimit() - getPermits().availablePermits()),LogVar.with("limit", getLimit()));
	}
}
