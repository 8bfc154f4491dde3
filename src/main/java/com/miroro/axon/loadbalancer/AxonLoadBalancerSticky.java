package com.miroro.axon.loadbalancer;

import com.miroro.axon.IValidatable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Sticky keeps handing out the element at the current state; when that element
 * is no longer valid the state moves on to the following elements, rolling over
 * to the first element in the list once the end is reached.
 */
final class AxonLoadBalancerSticky implements AxonLoadBalancer {

	/**
	 * Index of the element currently stuck to.
	 */
	private final AtomicInteger state = new AtomicInteger(0);
	/**
	 * When false, balance returns at most the one element at state; when true it may collect more.
	 */
	private final AtomicBoolean globalStickyState = new AtomicBoolean(true);

	@Override
	public List<?> balance(List<?> values) {
		List<Object> out = new ArrayList<>();
		if (!values.isEmpty()) {
			// The list may have shrunk since the last call, so a state out of range starts over at
			// 0.
			if (state.get() >= values.size()) {
				state.set(0);
			}
			for (int stateIndex = state.get(); stateIndex < values.size(); stateIndex++) {
				Object n = values.get(stateIndex);
				boolean done = false;
				if (n instanceof IValidatable) {
					if (((IValidatable) n).isValid()) {
						// The element at the current state is still valid: it is the one.
						out.add(0, n);
						done = true;
					}
					/**
					 * n is not valid, let's try the rest and check whether
					 * there's other alternative
					 */
					else {
						int passCount = 0;
						while (passCount < values.size() && !done) {
							passCount++;
							// Each step moves the stored state, so the next call starts from the
							// new spot; past the end both roll over to the first element.
							int next = state.incrementAndGet();
							if (next >= values.size()) {
								next = 0;
								state.set(0);
							}
							n = values.get(next);
							// The first valid element found is the one stuck to next.
							if (n instanceof IValidatable && ((IValidatable) n).isValid()) {
								out.add(0, n);
								done = true;
							}
						}
					}
				} else {
					out.add(0, n);
				}
				if (done || !globalStickyState.get()) {
					break;
				}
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
		// Moves state to the next element; lastItem is the list size at which it wraps.
		int next = state.incrementAndGet();
		if (next >= lastItem) {
			next = 0;
		}
		state.set(next);
	}

	@Override
	public void setStartIndex(int index) {
		state.set(index);
	}

	public void setGlobalSticky(boolean isGlobalSticky) {
		globalStickyState.set(isGlobalSticky);
	}

	@Override
	public Object getCurrent(List<?> values) {
		// An out-of-range state falls back to the first element, so an empty list throws.
		if (state.get() < values.size()) {
			return values.get(state.get());
		}
		return values.get(0);
	}
}
