/*
 * Ray with plane and ray-triangle intersection tests. Both tests compute a distance t along the
 * unit direction, reject t < 0, and write start + direction * t into the caller's vertex.
 */
package com.belratix.dolphin.drive.geometry;

/**
 * A ray: it starts at start and runs along direction (kept at unit length). Hits behind the
 * start do not count.
 */
public class Line {
	/**
	 * Below this, a denominator or determinant is treated as zero, meaning the ray runs parallel
	 * to the plane or triangle.
	 */
	private static final float EPSILON = 0.000001f;

	public Vertex start;
	public Vertex direction;

	public Line(Vertex start, Vertex direction) {
		this.start = Vertex.make(start);
		this.direction = Vertex.make(direction);
		// Normalizing makes t a true distance along the ray. The copies above keep the caller's
		// vertices unchanged.
		this.direction.normalize();
	}

	/**
	 * Sets outPoint to where the ray meets the plane. A ray parallel to the plane or pointing away
	 * from it misses, and outPoint is left as it was.
	 */
	public boolean intersectsPlane(Plane plane, Vertex outPoint) {
		Vertex n = plane.normal;
		float denom = n.x * direction.x + n.y * direction.y + n.z * direction.z;
		if (Math.abs(denom) < EPSILON) {
			return false;
		}

		// t = n·(origin − start) / (n·direction). For the plane y = 0 with normal (0,1,0), a ray
		// from (0,5,0) along (0,−1,0) gives t = (0 − 5)/−1 = 5 and the hit (0,0,0).
		float t = (n.x * (plane.origin.x - start.x) + n.y * (plane.origin.y - start.y) + n.z * (plane.origin.z - start.z)) / denom;
		if (t < 0.0f) {
			return false;
		}

		outPoint.set(start.x + direction.x * t, start.y + direction.y * t, start.z + direction.z * t);
		return true;
	}

	/**
	 * Moller-Trumbore test. Both faces count. Sets outPoint to the hit; on a miss outPoint is left
	 * as it was.
	 */
	public boolean intersectsTriangle(Triangle triangle, Vertex outPoint) {
		Vertex v0 = triangle.vertex[0];
		Vertex v1 = triangle.vertex[1];
		Vertex v2 = triangle.vertex[2];

		float e1x = v1.x - v0.x, e1y = v1.y - v0.y, e1z = v1.z - v0.z;
		float e2x = v2.x - v0.x, e2y = v2.y - v0.y, e2z = v2.z - v0.z;

		// p = direction x e2
		float px = direction.y * e2z - direction.z * e2y;
		float py = direction.z * e2x - direction.x * e2z;
		float pz = direction.x * e2y - direction.y * e2x;

		// det is e1·(direction × e2). Its sign depends on which face the ray meets, and only its
		// magnitude is checked, so both faces count.
		float det = e1x * px + e1y * py + e1z * pz;
		if (Math.abs(det) < EPSILON) {
			return false;
		}
		float invDet = 1.0f / det;

		float tx = start.x - v0.x, ty = start.y - v0.y, tz = start.z - v0.z;
		// u and v are the hit's barycentric weights for corners 1 and 2. Each must lie in 0..1 and
		// their sum must not exceed 1, or the hit lies outside the triangle.
		float u = (tx * px + ty * py + tz * pz) * invDet;
		if (u < 0.0f || u > 1.0f) {
			return false;
		}

		// q = t x e1
		float qx = ty * e1z - tz * e1y;
		float qy = tz * e1x - tx * e1z;
		float qz = tx * e1y - ty * e1x;

		float v = (direction.x * qx + direction.y * qy + direction.z * qz) * invDet;
		if (v < 0.0f || u + v > 1.0f) {
			return false;
		}

		// t is the distance from start to the hit. For the triangle (0,0,0),(1,0,0),(0,1,0) and a
		// ray from (0.2,0.2,1) along (0,0,−1), u = 0.2, v = 0.2 and t = 1.
		float t = (e2x * qx + e2y * qy + e2z * qz) * invDet;
		if (t < 0.0f) {
			return false;
		}

		outPoint.set(start.x + direction.x * t, start.y + direction.y * t, start.z + direction.z * t);
		return true;
	}
}
