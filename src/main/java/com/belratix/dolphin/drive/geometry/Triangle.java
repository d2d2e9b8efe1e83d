/*
 * Triangle whose corners carry texture coordinates, able to map a point on it back to a texture
 * coordinate.
 */
package com.belratix.dolphin.drive.geometry;

/**
 * Three corners, with a texture coordinate for each corner (left at 0 when the triangle only
 * serves hit tests).
 */
public class Triangle {
	public Vertex[] vertex = new Vertex[3];
	public float[] u = new float[3];
	public float[] v = new float[3];

	public Triangle() {
		for (int i = 0; i < 3; i++) {
			vertex[i] = Vertex.make();
		}
	}

	/**
	 * Interpolates the corner texture coordinates at a point on the triangle, using its
	 * barycentric weights. Returns u in x and v in y.
	 */
	public Vertex getUVFromVertex(Vertex point) {
		Vertex a = vertex[0];
		Vertex b = vertex[1];
		Vertex c = vertex[2];

		float e0x = b.x - a.x, e0y = b.y - a.y, e0z = b.z - a.z;
		float e1x = c.x - a.x, e1y = c.y - a.y, e1z = c.z - a.z;
		float px = point.x - a.x, py = point.y - a.y, pz = point.z - a.z;

		float d00 = e0x * e0x + e0y * e0y + e0z * e0z;
		float d01 = e0x * e1x + e0y * e1y + e0z * e1z;
		float d11 = e1x * e1x + e1y * e1y + e1z * e1z;
		float d20 = px * e0x + py * e0y + pz * e0z;
		float d21 = px * e1x + py * e1y + pz * e1z;
		// denom is zero when the two edges are parallel, that is, when the corners lie on one
		// line.
		float denom = d00 * d11 - d01 * d01;

		// weights of corners 1 and 2; corner 0 gets the rest
		float wb = (d11 * d20 - d01 * d21) / denom;
		float wc = (d00 * d21 - d01 * d20) / denom;
		float wa = 1.0f - wb - wc;

		// z is always 0 in the result.
		return Vertex.make(wa * u[0] + wb * u[1] + wc * u[2], wa * v[0] + wb * v[1] + wc * v[2], 0.0f);
	}
}
