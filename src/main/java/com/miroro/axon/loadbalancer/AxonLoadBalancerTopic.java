/*
 * Returns every usable element at once rather than picking one. Elements that implement
 * IValidatable are kept only when valid, and all others are always kept. The result is an
 * unmodifiable list in the original order. Reset and getCurrent throw, because no position is
 * tracked.
 */
package com.miroro.axon.loadbalancer;

import com.miroro.axon.IValidatable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class AxonLoadBalancerTopic implements AxonLoadBalancer {

	@Override
	public List<?> balance(List<?> values) {
		List<Object> out = new ArrayList<>();
		for (Object n : values) {
			if (n instanceof IValidatable) {
				if (((IValidatable) n).isValid()) {
					out.add(n);
				}
			} else {
				out.add(n);
			}
		}
		return Collections.unmodifiableList(out);
	}

	@Override
	public void reset() {
		throw new UnsupportedOperationException("Reset not supported on topics");
	}

	@Override
	public void reset(int lastItem) {
		throw new UnsupportedOperationException("Reset not supported on topics");
	}

	@Override
	public void setStartIndex(int index) {
		// Every valid element is handed out, so there is no start to set.
	}

	@Override
	public Object getCurrent(List<?> values) {
		throw new UnsupportedOperationException("getCurrent not supported on topics");
	}

}
