/*
 * Contract for choosing, from a list of candidates, which ones a caller should use, plus the
 * position state behind that choice.
 */
package com.miroro.axon.loadbalancer;

import java.util.List;

public interface AxonLoadBalancer {
	public List<?> balance(List<?> values);
	public void reset();
	public void reset(int lastItem);
	public void setStartIndex(int index);
	Object getCurrent(List<?> values);
}
