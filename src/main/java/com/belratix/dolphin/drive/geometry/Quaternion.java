/*
 * Rotation quaternion built from an axis and an angle, combined by multiplication and turned into
 * a GL rotation matrix.
 */
package com.belratix.dolphin.drive.geometry;

/**
 * A rotation quaternion (x, y, z, w).
 */
public class Quaternion {
	private float x;
	private float y;
	private float z;
	private float w;

	// identity
	public Quaternion() {
		w = 1.0f;
	}

	/**
	 * From {axis x, axis y, axis z, angle in degrees}; the axis is expected at unit length.
	 */
	public Quaternion(float[] axisAngle) {
		// The angle is halved. For 90° about (0,0,1), the half angle is 45° and s ≈ 0.7071, giving
		// (0, 0, 0.7071, 0.7071).
		double halfAngle = Math.toRadians(axisAngle[3]) / 2.0;
		float s = (float) Math.sin(halfAngle);
		create(axisAngle[0] * s, axisAngle[1] * s, axisAngle[2] * s, (float) Math.cos(halfAngle));
	}

	public void create(float x, float y, float z, float w) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.w = w;
	}

	/**
	 * this = a * b. Either argument may be this.
	 */
	public void multiply(Quaternion a, Quaternion b) {
		// All four results are computed into locals before create() writes them, so passing this
		// as a or b still uses the old values.
		float nx = a.w * b.x + a.x * b.w + a.y * b.z - a.z * b.y;
		float ny = a.w * b.y - a.x * b.z + a.y * b.w + a.z * b.x;
		float nz = a.w * b.z + a.x * b.y - a.y * b.x + a.z * b.w;
		float nw = a.w * b.w - a.x * b.x - a.y * b.y - a.z * b.z;
		create(nx, ny, nz, nw);
	}

	/**
	 * Like Vertex.normalize, a zero quaternion stays zero.
	 */
	public void normalize() {
		float length = (float) Math.sqrt(x * x + y * y + z * z + w * w);
		if (length != 0) {
			x /= length;
			y /= length;
			z /= length;
			w /= length;
		}
	}

	/**
	 * The rotation matrix of this (unit) quaternion, column-major.
	 */
	public Matrix4x4 createMatrix() {
		// The new matrix starts as identity, so only the upper 3x3 block is written. The
		// translation column and bottom row stay 0, 0, 0, 1.
		Matrix4x4 m = new Matrix4x4();
		float[] d = m.data;

		// With data[column * 4 + row], d[1] and d[2] are rows 1 and 2 of column 0. For the 90° z
		// rotation above this gives d[0] = 0 and d[1] = 1, mapping x onto y.
		d[0] = 1.0f - 2.0f * (y * y + z * z);
		d[1] = 2.0f * (x * y + z * w);
		d[2] = 2.0f * (x * z - y * w);

		d[4] = 2.0f * (x * y - z * w);
		d[5] = 1.0f - 2.0f * (x * x + z * z);
		d[6] = 2.0f * (y * z + x * w);

		d[8] = 2.0f * (x * z + y * w);
		d[9] = 2.0f * (y * z - x * w);
		d[10] = 1.0f - 2.0f * (x * x + y * y);

		return m;
	}
}
