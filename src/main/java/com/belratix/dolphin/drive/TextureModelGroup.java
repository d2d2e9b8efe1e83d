/*
 * Collects the geometry of every model drawn with one texture and draws all of it as triangles in
 * a single call. Owners get an integer key per vertex slot from
 * requestVertexKeyWithNumberOfVertices and change the slot through rawDataForVertexKey,
 * setVertexArrayForKey or deleteVertexKey. Each change adjusts pointCount and sets dirty. draw()
 * then calls pack(), which rewrites the three direct float buffers (position, texture coordinate
 * and colour) in slot order before handing them to GL. compact() frees oversized buffers by
 * forcing a fresh allocation on the next pack.
 */
package com.belratix.dolphin.drive;

import com.belratix.app.AppConfig;
import com.belratix.dolphin.AppBase;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

import junit.framework.Assert;

/**
 * All model geometry drawn with one texture. Each ModelPrimitive owns a slot of vertices under a
 * key; draw() packs every slot into one set of arrays (repacked only after a change) and draws
 * them as triangles in one call. Everything runs on the GL thread.
 */
public class TextureModelGroup {

	// the total number of vertices over all slots
	public int pointCount = 0;

	/**
	 * A LinkedHashMap packs slots in the order their keys were first requested. Replacing a slot
	 * under an existing key keeps its place, so only deletions shift later slots.
	 */
	private final Map<Integer, List<InterleavedVertex>> vertexArrays = new LinkedHashMap<Integer, List<InterleavedVertex>>();

	// keys start at 1, since 0 means "unregistered" to ModelPrimitive
	private int lastVertexKey = 0;

	/**
	 * Set by every change to the slots. draw() repacks only when it is set, so an unchanged group
	 * costs no copying.
	 */
	private boolean dirty = false;

	// number of vertices the buffers below can hold
	private int capacity = 0;
	/**
	 * Parallel buffers holding 3, 2 and 4 floats per vertex. Vertex i sits at i*3, i*2 and i*4 in
	 * them.
	 */
	private FloatBuffer vertexBuffer;
	private FloatBuffer texCoordBuffer;
	private FloatBuffer colorBuffer;

	public TextureModelGroup() {
	}

	/**
	 * Reserves a slot of n vertices, all null until the owner fills them, and returns its key.
	 */
	public int requestVertexKeyWithNumberOfVertices(int n) {
		if (AppConfig.IS_QA)
			Assert.assertTrue(AppBase.isCurrentGLThread());

		List<InterleavedVertex> vertices = new ArrayList<InterleavedVertex>(n);
		for (int i = 0; i < n; i++) {
			vertices.add(null);
		}

		// Pre-increment means the first key handed out is 1. Keys are never reused after
		// deleteVertexKey.
		int key = ++lastVertexKey;
		vertexArrays.put(key, vertices);
		pointCount += n;
		dirty = true;
		return key;
	}

	/**
	 * The live slot list, or null for an unknown key. Changes to it show after
	 * setVertexArrayForKey.
	 */
	public List<InterleavedVertex> rawDataForVertexKey(int key) {
		if (AppConfig.IS_QA)
			Assert.assertTrue(AppBase.isCurrentGLThread());

		return vertexArrays.get(key);
	}

	public void setVertexArrayForKey(int key, List<InterleavedVertex> vertices) {
		if (AppConfig.IS_QA)
			Assert.assertTrue(AppBase.isCurrentGLThread());

		// An unknown key simply adds a new slot at the end. pointCount moves by the size
		// difference: replacing a 6-vertex slot with 9 vertices adds 3.
		List<InterleavedVertex> old = vertexArrays.put(key, vertices);
		pointCount += vertices.size() - (old != null ? old.size() : 0);
		dirty = true;
	}

	public void deleteVertexKey(int key) {
		if (AppConfig.IS_QA)
			Assert.assertTrue(AppBase.isCurrentGLThread());

		// Removing an unknown key changes nothing and leaves dirty as it was.
		List<InterleavedVertex> old = vertexArrays.remove(key);
		if (old != null) {
			pointCount -= old.size();
			dirty = true;
		}
	}

	/**
	 * Drops the packed arrays, so the next draw builds them again at exactly the size needed.
	 */
	public void compact() {
		if (AppConfig.IS_QA)
			Assert.assertTrue(AppBase.isCurrentGLThread());

		vertexBuffer = null;
		texCoordBuffer = null;
		colorBuffer = null;
		capacity = 0;
		dirty = true;
	}

	/**
	 * Draws every slot as triangles with position, texture and colour arrays. The texture is
	 * already bound by the caller. The colour array is switched off again afterwards.
	 */
	public void draw() {
		if (AppConfig.IS_QA)
			Assert.assertTrue(AppBase.isCurrentGLThread());

		// pack() can reallocate the buffers, so it must run before the pointers below are handed
		// to GL.
		if (dirty) {
			pack();
		}

		GLWrapper.gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		GLWrapper.gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		GLWrapper.gl.glEnableClientState(GL10.GL_COLOR_ARRAY);

		GLWrapper.gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
		GLWrapper.gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordBuffer);
		GLWrapper.gl.glColorPointer(4, GL10.GL_FLOAT, 0, colorBuffer);

		// GL_TRIANGLES takes consecutive triples across all slots together. A slot whose size is
		// not a multiple of three therefore shifts the triangles of every later slot.
		GLWrapper.gl.glDrawArrays(GL10.GL_TRIANGLES, 0, pointCount);

		GLWrapper.gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
	}

	/**
	 * Copies all slots into the arrays, growing them (to at least double) when too small. A
	 * vertex not filled in yet is written as zeros, with alpha 0, so later triangles stay aligned.
	 */
	private void pack() {
		if (vertexBuffer == null || capacity < pointCount) {
			// Growth is at least doubling. With capacity 100 and 130 vertices needed, the new
			// capacity is max(130, 200) = 200. On the first pack capacity is 0, so the size is
			// exactly pointCount.
			capacity = Math.max(pointCount, capacity * 2);
			vertexBuffer = allocFloats(capacity * 3);
			texCoordBuffer = allocFloats(capacity * 2);
			colorBuffer = allocFloats(capacity * 4);
		}

		int vpos = 0, tpos = 0, cpos = 0;
		for (List<InterleavedVertex> vertices : vertexArrays.values()) {
			for (InterleavedVertex vertex : vertices) {
				if (vertex != null) {
					// Absolute puts leave each buffer's position at 0, and that position is where
					// GL starts reading.
					vertexBuffer.put(vpos++, vertex.x);
					vertexBuffer.put(vpos++, vertex.y);
					vertexBuffer.put(vpos++, vertex.z);
					texCoordBuffer.put(tpos++, vertex.u);
					texCoordBuffer.put(tpos++, vertex.v);
					// Colour components are stored as 0 to 255 and scaled to GL's 0 to 1 range, so
					// 255 becomes 1.0 and 128 about 0.502.
					colorBuffer.put(cpos++, vertex.r / 255.0f);
					colorBuffer.put(cpos++, vertex.g / 255.0f);
					colorBuffer.put(cpos++, vertex.b / 255.0f);
					colorBuffer.put(cpos++, vertex.a / 255.0f);
				} else {
					for (int i = 0; i < 3; i++) {
						vertexBuffer.put(vpos++, 0.0f);
					}
					for (int i = 0; i < 2; i++) {
						texCoordBuffer.put(tpos++, 0.0f);
					}
					for (int i = 0; i < 4; i++) {
						colorBuffer.put(cpos++, 0.0f);
					}
				}
			}
		}

		dirty = false;
	}

	private static FloatBuffer allocFloats(int count) {
		// a float takes 4 bytes; GL reads the buffer directly, so native order
		ByteBuffer bytes = ByteBuffer.allocateDirect(count * 4);
		bytes.order(ByteOrder.nativeOrder());
		return bytes.asFloatBuffer();
	}
}
