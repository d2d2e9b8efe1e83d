package com.belratix.dolphin.drive;

/**
 * One model vertex: position, texture coordinate and a 0..255 colour per channel.
 */
public class InterleavedVertex {
	public float x;
	public float y;
	public float z;
	public float u;
	public float v;
	public short r;
	public short g;
	public short b;
	public short a;

	public InterleavedVertex() {
	}

	public InterleavedVertex(InterleavedVertex src) {
		x = src.x;
		y = src.y;
		z = src.z;
		u = src.u;
		v = src.v;
		r = src.r;
		g = src.g;
		b = src.b;
		a = src.a;
	}
}
