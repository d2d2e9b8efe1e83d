/*
 * Singleton that takes one unit off a counter cell for each order and reports which dish was
 * taken.
 */
package com.belratix.app.model;

/**
 * Serves the guests from the counters: each order takes one unit of the dish a counter holds.
 */
public class Waiter {
	/**
	 * Created lazily by instance(), with no locking around it.
	 */
	private static Waiter instance = null;

	public static Waiter instance() {
		if (instance == null) {
			instance = new Waiter();
		}
		return instance;
	}

	/**
	 * Returns the dish taken off the counter, or null when the counter holds nothing. The counter's
	 * state is its unit count; BoardManager.updateCounter caches the change for the server and
	 * empties the counter when the last unit goes, so the dish is read before that.
	 */
	public Item orderFoodFromCounter(Cell counter) {
		// A missing dish id, or a unit count of zero or below, means there is nothing to serve,
		// and the board is left untouched.
		if (counter.secondaryItemId <= 0 || counter.getState() <= 0) {
			return null;
		}
		Item dish = counter.getSecondaryItem();
		BoardManager.instance().updateCounter(counter, counter.getState() - 1);
		return dish;
	}
}
