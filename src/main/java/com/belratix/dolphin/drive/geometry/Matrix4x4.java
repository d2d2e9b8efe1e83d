/*
 * Column-major 4x4 matrix that starts as the identity (elements 0, 5, 10 and 15 set to 1).
 */
package com.belratix.dolphin.drive.geometry;

/**
 * A 4x4 matrix stored column-major, as GL takes it: data[column * 4 + row].
 */
public class Matrix4x4 {
	public float[] data = new float[16];

	public Matrix4x4() {
		data[0] = 1.0f;
		data[5] = 1.0f;
		data[10] = 1.0f;
		data[15] = 1.0f;
	}
}
