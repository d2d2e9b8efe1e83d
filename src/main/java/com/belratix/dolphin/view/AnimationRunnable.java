/*
 * Gives a timer tick something to run: it holds the Timer and its MarketItemViewAnimated and, when
 * run, calls the view's animation step with that same timer.
 */
package com.belratix.dolphin.view;

import java.util.Timer;

/**
 * Posted to the UI thread on each tick of a MarketItemViewAnimated timer; advances the view's
 * sparkle animation by one frame.
 */
public class AnimationRunnable implements Runnable {
	private final Timer timer;
	private final MarketItemViewAnimated view;

	public AnimationRunnable(Timer timer, MarketItemViewAnimated view) {
		this.timer = timer;
		this.view = view;
	}

	@Override
	public void run() {
		view.animation(timer);
	}
}
