package com.miroro.axon.usage.limit;

import com.miroro.axon.usage.AxonUsageType;
import com.miroro.platform.logmon.LogVar;
import com.miroro.platform.logmon.Logger;

import java.util.concurrent.TimeUnit;

import javax.jms.JMSException;

/**
 * This decides if connection and session should be allowed to be created or not
 * based <br>
 * on whether limit has been reached. Permits are used to prevent from creating
 * sessions <br>
 * when certain limit is reached.
 *
 */
public class AxonWaitTimeoutLimitPolicy extends AxonAbstractUsageLimitPolicy {
    private static final Logger LOG = Logger.Factory.getLogger();

    private final long timeout;

    /**
     * @param usageType
     *            : Type of Axon objects javax.jms.Connection or
     *            javax.jms.Session
     * @param limit
     *            : Count of objects to be created.
     */
    public AxonWaitTimeoutLimitPolicy(AxonUsageType usageType, long limit) {
	// Defaults the wait to 1000 milliseconds.
	this(usageType, limit, 1000L);
    }

    /**
     * @param usageType
     *            : Type of Axon objects javax.jms.Connection or
     *            javax.jms.Session
     * @param limit
     *            : Count of objects to be created.
     * @param timeout
     *            : wait time in millis to create objects. Default is 1000
     *            milliseconds
     */

    public AxonWaitTimeoutLimitPolicy(final AxonUsageType usageType, long limit,
		    long timeout) {
	super(usageType, limit);
	// Only zero is rejected; a negative timeout passes this check but the loop condition is then
	// false at once, so every mark fails.
	if (timeout == 0) {
	    throw new IllegalArgumentException(
			    timeout + " timeout is not valid, please set the timeout " + "to desired values.");
	}
	this.timeout = timeout;
    }

    @Override
    public void mark(AxonUsageType axonUsageType) throws JMSException {
	String type = "";
	if (AxonUsageType.JMS_CONNECTION == axonUsageType) {
	    type = "Connections";
	} else if (AxonUsageType.JMS_SESSION == axonUsageType) {
	    type = "Sessions";
	}

	LOG.debugPrintf("Limit before mark", LogVar.with("type", type), LogVar.with("used",
		getLimit() - getPermits().availablePermits()), LogVar.with("limit", getLimit()));
	// Usage is reported before waiting, whether or not a permit is then obtained.
	notifyUsage();
	boolean isMarked = false;
	long startTime = System.currentTimeMillis();
	// The deadline is measured from startTime, so retries after an interrupt share one budget
	// instead of each getting the full timeout.
	while (!isMarked && (System.currentTimeMillis() - startTime) < timeout) {
	    try {
		// Passes only the time still left, e.g. timeout 1000 and 400 ms elapsed waits at most 600
		// ms more.
		isMarked = getPermits().tryAcquire(
				timeout - (System.currentTimeMillis() - startTime),
				TimeUnit.MILLISECONDS);
	    } catch (InterruptedException e) {
		// Ignore Interrupted and keep trying until the timeout elapses
	    }
	}

	// Reached when the deadline passed without a permit; the caller gets a JMSException naming
	// current use and the limit.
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
