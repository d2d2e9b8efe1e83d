/*
 * Stateless helper that turns a FarmPoint into a Vertex by passing its x and y to
 * Vertex.serverPointToVertex.
 */
package com.belratix.dolphin.drive;

import com.belratix.dolphin.drive.geometry.Vertex;

/**
 * Conversions for FarmPoint.
 */
public class FarmPointUtil {

	/**
	 * The board's y becomes the world's z, on the ground (y = 0).
	 */
	public static Vertex convertToVertex(FarmPoint point) {
		return Vertex.serverPointToVertex(point.x, point.y);
	}
}
