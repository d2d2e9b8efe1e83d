/*
 * Tests a ray against a quad by splitting the quad along its 0 to 2 diagonal into two triangles
 * and running the ray-triangle test on each. Afterwards the getters expose the hit point and the
 * hit triangle.
 */
package com.belratix.dolphin.drive.geometry;

/**
 * Ray against quad test. After a hit it keeps the hit point and the half of the quad that was
 * hit, with that half's texture coordinates.
 */
public class GeoCollision {
	/**
	 * One vertex reused for every test. The reference returned by getIntersectionPoint changes in
	 * place on the next hit.
	 */
	private final Vertex intersectionPoint = Vertex.make();
	private Triangle intersectionTriangle = null;

	public GeoCollision() {
	}

	/**
	 * Tests the halves 0,1,2 and 0,2,3 in turn, filling the scratch triangle with each. On a hit
	 * the scratch triangle is the intersection triangle.
	 */
	public boolean lineIntersectsQuad(Line line, Quad quad, Triangle triangle) {
		// Cleared first so a miss reports a null triangle. The intersection point, though, keeps
		// the value of the last hit.
		intersectionTriangle = null;

		fillTriangle(triangle, quad, 0, 1, 2);
		if (line.intersectsTriangle(triangle, intersectionPoint)) {
			intersectionTriangle = triangle;
			return true;
		}

		// Both halves share the diagonal 0 to 2, so a hit exactly on it is reported by the first
		// half.
		fillTriangle(triangle, quad, 0, 2, 3);
		if (line.intersectsTriangle(triangle, intersectionPoint)) {
			intersectionTriangle = triangle;
			return true;
		}

		return false;
	}

	/**
	 * Copies coordinates into the triangle's own vertices rather than sharing the quad's objects,
	 * so later changes to the quad leave the hit triangle as it was.
	 */
	private static void fillTriangle(Triangle triangle, Quad quad, int a, int b, int c) {
		triangle.vertex[0].set(quad.vertex[a]);
		triangle.vertex[1].set(quad.vertex[b]);
		triangle.vertex[2].set(quad.vertex[c]);
		triangle.u[0] = quad.u[a];
		triangle.u[1] = quad.u[b];
		triangle.u[2] = quad.u[c];
		triangle.v[0] = quad.v[a];
		triangle.v[1] = quad.v[b];
		triangle.v[2] = quad.v[c];
	}

	public Vertex getIntersectionPoint() {
		return intersectionPoint;
	}

	public Triangle getIntersectionTriangle() {
		return intersectionTriangle;
	}
}
