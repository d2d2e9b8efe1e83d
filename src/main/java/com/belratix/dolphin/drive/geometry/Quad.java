/*
 * Quad with four corners and one texture coordinate per corner, plus one shared scratch instance.
 */
package com.belratix.dolphin.drive.geometry;

/**
 * Four corners with texture coordinates. The camera fills a quad as top left, top right, bottom
 * right, bottom left: 0->1 is the horizontal edge and 1->2 the vertical one. Strips draw it in
 * the order 0, 1, 3, 2.
 */
public class Quad {
	/**
	 * Scratch quad shared by the drawing code; every user resets it after use.
	 */
	public static final Quad sharedQuad = new Quad();

	/**
	 * u and v are indexed like vertex, so corner i has texture coordinate (u[i], v[i]).
	 */
	public Vertex[] vertex = new Vertex[4];
	public float[] u = new float[4];
	public float[] v = new float[4];

	public Quad() {
		for (int i = 0; i < 4; i++) {
			vertex[i] = Vertex.make();
		}
	}

	/**
	 * Zeroes corners and texture coordinates in place, keeping the same Vertex objects.
	 */
	public void reset() {
		for (int i = 0; i < 4; i++) {
			vertex[i].reset();
			u[i] = 0.0f;
			v[i] = 0.0f;
		}
	}
}
