/*
 * Overloads take the usual amounts in a fixed order, each longer one adding one more amount, while
 * the list form takes any mix of amount and icon pairs; every form also takes the board point the
 * label starts from.
 */
package com.belratix.dolphin.activity;

import com.belratix.dolphin.drive.geometry.Vertex;

import java.util.List;

/**
 * A screen that can float amount labels (coins, gems, experience and so on) up from a board point.
 */
public interface AnimatedLabelInterface {
	/** data holds pairs of (amount, R.drawable icon id). */
	public void showAnimatedLabel(List<Long> data, Vertex point);

	public void showAnimatedLabel(long coins, long gems, long exp, long karma, Vertex point);

	public void showAnimatedLabel(long coins, long gems, long exp, long karma, long water, Vertex point);

	/**
	 * energy is an int, while every other amount is a long.
	 */
	public void showAnimatedLabel(long coins, long gems, long exp, long karma, long water, int energy, Vertex point);
}
