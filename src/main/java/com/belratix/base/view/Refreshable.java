/*
 * Single no-argument call with no result; an implementation reads whatever game data it needs on
 * its own.
 */
package com.belratix.base.view;

/**
 * A screen or view that can redraw itself from the current game data.
 */
public interface Refreshable {
	public void refresh();
}
