/*
 * Width and height pair of floats.
 */
package com.belratix.dolphin.drive.geometry;

/**
 * A 2-D size. (-1, -1) stands for "no size".
 */
public class Size {
	public float width;
	public float height;

	public Size(float width, float height) {
		this.width = width;
		this.height = height;
	}
}
