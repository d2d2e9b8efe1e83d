/*
 * Mutable holder for one board position's integer x and y coordinates.
 */
package com.belratix.dolphin.drive;

/**
 * A point on the board in server units (120 per grid cell).
 */
public class FarmPoint {
	public int x;
	public int y;
}
