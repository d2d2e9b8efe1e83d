/*
 * Checks the vector math with hand-worked cases. Line-plane intersection writes the hit point only
 * on success. Ray-quad picking reports which of the quad's two triangles was hit and the texture
 * coordinates there. Line-triangle tests ignore triangles behind the start. Quaternions and
 * Vertex.rotateQ turn points as expected.
 */
package com.belratix.dolphin.drive.geometry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The ray and rotation math the board picking (DriveScene, BillboardPrimitive, Model3D) and ModelPrimitive rest on. */
public class GeometryTest {
	/**
	 * Tolerance for float comparisons, since results such as 0.25 pass through several
	 * multiplications.
	 */
	private static final float EPS = 0.0001f;

	private static void assertVertex(float x, float y, float z, Vertex v) {
		assertEquals("x of " + v, x, v.x, EPS);
		assertEquals("y of " + v, y, v.y, EPS);
		assertEquals("z of " + v, z, v.z, EPS);
	}

	@Test
	public void screenRayMeetsGroundPlaneOrLeavesDefault() {
		// as DriveScene.worldPointFromScreenPoint: a plane at the given height, facing up
		Plane plane = new Plane();
		plane.origin.set(0, 1, 0);
		plane.normal.set(0, 1, 0);
		Vertex hit = Vertex.make(0, 1, 0);
		// Starting at height 11 and dropping 2 per step, the line reaches height 1 after 5 steps:
		// x = 5·1 and z = 5·3, giving (5, 1, 15).
		assertTrue(new Line(Vertex.make(0, 11, 0), Vertex.make(1, -2, 3)).intersectsPlane(plane, hit));
		assertVertex(5, 1, 15, hit);

		Vertex untouched = Vertex.make(7, 1, 7);
		// A direction parallel to the plane never meets it, and one pointing up from above moves
		// away. Both return false and leave the output vertex unchanged.
		assertFalse(new Line(Vertex.make(0, 11, 0), Vertex.make(1, 0, 0)).intersectsPlane(plane, untouched));
		assertFalse(new Line(Vertex.make(0, 11, 0), Vertex.make(0, 1, 0)).intersectsPlane(plane, untouched));
		assertVertex(7, 1, 7, untouched);
	}

	/** A unit quad in z = 0 filled as the camera does: top left, top right, bottom right, bottom left. */
	private static Quad billboardQuad() {
		Quad quad = new Quad();
		float[][] corners = {{0, 1}, {1, 1}, {1, 0}, {0, 0}};
		for (int i = 0; i < 4; i++) {
			quad.vertex[i].set(corners[i][0], corners[i][1], 0);
			quad.u[i] = corners[i][0];
			// v counts down from the top, so the top edge (y 1) has v 0 and the bottom edge has v
			// 1.
			quad.v[i] = 1 - corners[i][1];
		}
		return quad;
	}

	@Test
	public void rayThroughQuadGivesHitHalfAndItsUv() {
		Quad quad = billboardQuad();
		GeoCollision gc = new GeoCollision();
		Triangle scratch = new Triangle();

		// lower left half: triangle 0,2,3
		assertTrue(gc.lineIntersectsQuad(new Line(Vertex.make(0.25f, 0.25f, 5), Vertex.make(0, 0, -1)), quad, scratch));
		// (0.25, 0.25) lies below the diagonal from corner 0 at (0,1) to corner 2 at (1,0). The
		// hit triangle is therefore 0,2,3, whose second vertex is corner 2 at (1,0).
		assertVertex(0.25f, 0.25f, 0, gc.getIntersectionPoint());
		Triangle half = gc.getIntersectionTriangle();
		assertVertex(1, 0, 0, half.vertex[1]);
		Vertex uv = half.getUVFromVertex(gc.getIntersectionPoint());
		assertEquals(0.25f, uv.x, EPS);
		// Here u equals x and v equals 1 − y, so the point maps to (0.25, 0.75).
		assertEquals(0.75f, uv.y, EPS);

		// upper right half: triangle 0,1,2
		assertTrue(gc.lineIntersectsQuad(new Line(Vertex.make(0.75f, 0.5f, 5), Vertex.make(0, 0, -1)), quad, scratch));
		assertVertex(1, 1, 0, gc.getIntersectionTriangle().vertex[1]);
		uv = gc.getIntersectionTriangle().getUVFromVertex(gc.getIntersectionPoint());
		assertEquals(0.75f, uv.x, EPS);
		// Above the diagonal the second vertex is corner 1 at (1,1). u is 0.75 and v is 1 − 0.5 =
		// 0.5.
		assertEquals(0.5f, uv.y, EPS);
	}

	@Test
	public void rayBesideOrBehindMisses() {
		Quad quad = billboardQuad();
		GeoCollision gc = new GeoCollision();
		assertFalse(gc.lineIntersectsQuad(new Line(Vertex.make(1.5f, 0.5f, 5), Vertex.make(0, 0, -1)), quad, new Triangle()));
		// After a miss there is no intersection triangle to read.
		assertNull(gc.getIntersectionTriangle());

		// Model3D's triangle test: the triangle lies behind the ray's start
		Triangle triangle = new Triangle();
		triangle.vertex[0].set(0, 0, 0);
		triangle.vertex[1].set(1, 0, 0);
		triangle.vertex[2].set(0, 1, 0);
		Vertex out = Vertex.make(9, 9, 9);
		// The line starts at z −5 and points further down z, so the triangle at z 0 lies behind
		// it: no hit, and out is untouched. Reversing the direction hits at (0.2, 0.2, 0).
		assertFalse(new Line(Vertex.make(0.2f, 0.2f, -5), Vertex.make(0, 0, -1)).intersectsTriangle(triangle, out));
		assertVertex(9, 9, 9, out);
		assertTrue(new Line(Vertex.make(0.2f, 0.2f, -5), Vertex.make(0, 0, 1)).intersectsTriangle(triangle, out));
		assertVertex(0.2f, 0.2f, 0, out);
	}

	@Test
	public void quaternionRotationMatrixAndRotateQ() {
		// 90 degrees about y, column-major: x goes to -z; twice makes 180 degrees
		Quaternion yaw = new Quaternion(new float[] {0, 1, 0, 90});
		float[] m = yaw.createMatrix().data;
		assertEquals(0, m[0], EPS);
		assertEquals(-1, m[2], EPS);
		// In column-major order, m[0] is the new x of the x axis (cos 90 = 0), m[2] its new z
		// (−1), and m[8] the new x of the z axis (1).
		assertEquals(1, m[8], EPS);
		Quaternion half = new Quaternion();
		half.multiply(yaw, yaw);
		// The yaw composed with itself makes 180 degrees, so x maps to −x and m[0] is −1.
		assertEquals(-1, half.createMatrix().data[0], EPS);

		// ModelPrimitive turns each model vertex with rotateQ; no angle keeps it, the length stays
		Vertex still = Vertex.make(3, 4, 5);
		still.rotateQ(0, 0, 0);
		assertVertex(3, 4, 5, still);
		Vertex turned = Vertex.make(2, 0, 0);
		turned.rotateQ(0, 0, 90);
		// A 90-degree third argument turns about z, taking (2,0,0) to (0,2,0) and keeping its
		// length of 2.
		assertVertex(0, 2, 0, turned);
	}
}
