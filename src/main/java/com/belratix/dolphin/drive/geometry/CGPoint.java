/*
 * Mutable 2-D float pair with copy, set, exact equality and a printable form.
 */
package com.belratix.dolphin.drive.geometry;

/**
 * A 2-D point in screen pixels (origin top left, y down). Also used as a plain 2-D size, with
 * the width in x and the height in y.
 */
public class CGPoint {
	public float x;
	public float y;

	public CGPoint() {
	}

	public CGPoint(float x, float y) {
		this.x = x;
		this.y = y;
	}

	/** A copy; a key event's input carries no point, and its copy is the origin. */
	public CGPoint(CGPoint other) {
		if (other != null) {
			this.x = other.x;
			this.y = other.y;
		}
	}

	/**
	 * Unlike the copy constructor, a null argument here throws NullPointerException.
	 */
	public void set(CGPoint other) {
		this.x = other.x;
		this.y = other.y;
	}

	/**
	 * Like Vertex, this overloads equals rather than overriding equals(Object).
	 */
	public boolean equals(CGPoint other) {
		// Floats are compared exactly. Collections call equals(Object), which this overload does
		// not replace, so they compare CGPoints by identity.
		return other == this || (other != null && other.x == x && other.y == y);
	}

	@Override
	public String toString() {
		return "(" + x + "," + y + ")";
	}
}
