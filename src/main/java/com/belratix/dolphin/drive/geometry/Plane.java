/*
 * Plane given by a point on it and a normal, used by the ray-plane test.
 */
package com.belratix.dolphin.drive.geometry;

/**
 * A plane through origin, facing along normal.
 */
public class Plane {
	public Vertex origin = Vertex.make();
	public Vertex normal = Vertex.make();
}
