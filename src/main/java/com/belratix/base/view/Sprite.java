/*
 * Holds a screen position as a PointF; getPosition returns that same object, so a caller that
 * changes it moves the sprite.
 */
package com.belratix.base.view;

import android.graphics.PointF;

/**
 * A point on the screen where CubeRenderer draws one textured tile.
 */
public class Sprite {
	protected PointF position;

	public Sprite(float x, float y) {
		position = new PointF(x, y);
	}

	public PointF getPosition() {
		return position;
	}
}
