/*
 * Single entry through which reflection-built views receive their data; the argument is untyped,
 * so each implementation must know which class it is given.
 */
package com.belratix.base.view;

/**
 * An item view built by reflection and then filled with its data object (an item, an ensemble,
 * a market tab ...).
 */
public interface Setupable {
	public void setup(Object data);
}
