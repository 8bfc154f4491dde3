/*
 * Hands out one element per call, moving through the list in order and wrapping past the end.
 * Elements that are IValidatable and not valid are skipped. The shared position lives in an
 * AtomicInteger, and getIndex is synchronized so that concurrent callers each get their own slot.
 */
package com.miroro.axon.loadbalancer;

import com.miroro.axon.IValidatable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

final class AxonLoadBalancerRoundRobin implements AxonLoadBalancer {

	private final AtomicInteger state = new AtomicInteger(0);

	/**
	 * Returns the current slot and advances the state, wrapping both to 0. For size 3 and state 2,
	 * it returns 2 and the state becomes 0. If setStartIndex left state at 5, it returns 0 and the
	 * state becomes 0.
	 */
	private synchronized int getIndex(int size) {
		int value = state.getAndIncrement();
		if (state.get() >= size) {
			state.set(0);
		}
		if (value>=size) {
			value = 0;
		}
		return value;
	}

	@Override
	public List<?> balance(List<?> values) {
		List<Object> out = new ArrayList<>();
		int passCount = 0;
		// Tries at most size positions, so a list where every element is invalid ends the loop and
		// returns an empty list.
		while (passCount < values.size()) {
			passCount++;
			Object n = values.get(getIndex(values.size()));
			boolean done = false;
			if (n instanceof IValidatable) {
				if (((IValidatable) n).isValid()) {
					out.add(n);
					done = true;
				}
			} else {
				out.add(n);
				done = true;
			}
			if (done) {
				break;
			}
		}

		return Collections.unmodifiableList(out);
	}

	@Override
	public void reset() {
		state.set(0);
	}

	@Override
	public void reset(int lastItem) {
		state.set(0);
	}

	@Override
	public void setStartIndex(int index) {
		state.set(index);
	}

	@Override
	public Object getCurrent(List<?> values) {
		// The state already points past the slot last handed out, so the last element is one
		// behind it. At 0 that is the end of the list.
		if (state.get() == 0) {
			return values.get(values.size() - 1);
		}
		return values.get(state.get() - 1);
	}

}
