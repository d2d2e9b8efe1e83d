/*
 * Float rectangle with an origin and a size, offering copy, set, an emptiness check and point
 * containment.
 */
package com.belratix.dolphin.drive.geometry;

/**
 * An axis-aligned rectangle given by its origin and size (a CGRect, not android.graphics.Rect).
 */
public class Rect {
	public float x;
	public float y;
	public float width;
	public float height;

	public Rect() {
	}

	public Rect(float x, float y, float width, float height) {
		set(x, y, width, height);
	}

	public Rect(Rect other) {
		set(other);
	}

	public void set(float x, float y, float width, float height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public void set(Rect other) {
		set(other.x, other.y, other.width, other.height);
	}

	/**
	 * A rect with no width or no height is empty.
	 */
	public boolean isEmpty() {
		// Negative widths or heights also count as empty.
		return width <= 0 || height <= 0;
	}

	/**
	 * Both edges count as inside: x..x+width and y..y+height.
	 */
	public boolean contains(CGPoint point) {
		// No emptiness check is made, so Rect(0,0,10,10) contains (10,10), and a zero-width rect
		// still contains points on its single edge line.
		return point.x >= x && point.x <= x + width && point.y >= y && point.y <= y + height;
	}
}
