/*
 * Picks one valid element at random on each balance call and remembers its position, so getCurrent
 * can return it later. Every element handed in must implement IValidatable, because the filter
 * loop casts each one unconditionally. The remembered index is kept in an AtomicInteger. Reset
 * calls throw, and setStartIndex only logs.
 */
package com.miroro.axon.loadbalancer;

import com.miroro.axon.IValidatable;
import com.miroro.platform.logmon.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

final class AxonLoadBalancerRandom implements AxonLoadBalancer {

	private static final Logger LOG = Logger.Factory.getLogger();

	/**
	 * Index into the list last handed to balance. It is -1 until the first successful draw, and it
	 * keeps its old value when a call finds no valid element.
	 */
	private AtomicInteger currentState = new AtomicInteger(-1);

	@Override
	public List<?> balance(List<?> values) {
		List<Object> out = new ArrayList<>();
		List<Object> copied = new ArrayList<>();
		copied.addAll(values);
		/**
		 * Clean all items that stopped working
		 */
		Iterator<?> itr = copied.iterator();
		while (itr.hasNext()) {
			IValidatable n = (IValidatable) itr.next();
			if (!n.isValid()) {
				itr.remove();
			}
		}

		if (!copied.isEmpty()) {
			// The element is drawn from the filtered copy, and its index in the list handed in is
			// kept, so getCurrent returns the same element.
			int state = AxonLoadBalancerRandomUtil.generateRandom(copied.size());
			// indexOf returns the first equal element, so duplicates map to their first position.
			// For example, in [a, b, a], a draw of the second a stores 0.
			currentState.set(values.indexOf(copied.get(state)));
			out.add(copied.get(state));
		}
		return Collections.unmodifiableList(out);
	}

	@Override
	public void reset() {
		throw new UnsupportedOperationException("Reset not supported on random");
	}

	@Override
	public void reset(int lastItem) {
		throw new UnsupportedOperationException("Reset not supported on random");
	}

	@Override
	public void setStartIndex(int index) {
		LOG.debugPrintf("Unsupported operation.");
	}

	@Override
	public Object getCurrent(List<?> values) {
		// The stored index is applied to whatever list is passed here, so it should be the same
		// list given to balance.
		if (currentState.get()!=-1) {
			return values.get(currentState.get());
		}
		return null;
	}

}
