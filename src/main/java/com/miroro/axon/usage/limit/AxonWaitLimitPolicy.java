package com.miroro.axon.usage.limit;

import com.miroro.axon.usage.AxonUsageType;
import com.miroro.platform.logmon.LogVar;
import com.miroro.platform.logmon.Logger;

import javax.jms.JMSException;

/**
 * This decides if connection and session should be allowed to be created or not
 * based <br>
 * on whether limit has been reached. Permits are used to prevent from creating
 * sessions <br>
 * when certain limit is reached.
 *
 */
public class AxonWaitLimitPolicy extends AxonAbstractUsageLimitPolicy {
    private static final Logger LOG = Logger.Factory.getLogger();

    public AxonWaitLimitPolicy(AxonUsageType usageType, long limit) {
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

	// Used is limit minus available permits, e.g. limit 10 with 7 available logs used=3.
	LOG.debugPrintf("Limit before mark", LogVar.with("type", type), LogVar.with("used",
		getLimit() - getPermits().availablePermits()), LogVar.with("limit", getLimit()));
	// Usage is reported before any permit is taken, so it counts attempts that are still waiting.
	notifyUsage();
	boolean isMarked = false;
	while (!isMarked) {
	    try {
		// Blocks until a permit is free; an interrupt is swallowed and the acquire is retried, so
		// this call never returns without a permit.
		getPermits().acquire();
		isMarked = true;
	    } catch (InterruptedException e) {
		// Ignore Interrupted since we are going to do this forever
	    }
	}

	// The loop only exits once a permit is held, so this branch is never taken here.
	if (!isMarked) {
	    long used = getLimit() - getPermits().availablePermits();
	    LOG.error("Couldn't mark for limit", LogVar.with("type", type), LogVar.with("used", used),
		    LogVar.with("limit", getLimit()));
	    throw new JMSException("Couldn't mark for " + type.toLowerCase() + ":used=" + used + ","
		    + "limit=" + getLimit());
	}
	LOG.debugPrintf("Limit after mark", LogVar.with("type", type), LogVar.with("used",
		getLimit() - getPermits().availablePermits()), LogVar.with("limit", getLimit()));
    }
}
