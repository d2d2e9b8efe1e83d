/*
 * Holds a triangle mesh as a flat array of interleaved vertices, where each consecutive triple
 * forms one triangle. The array is filled either by addTriangle or by parsing OBJ text through
 * loadWithFileName and parseWithFileContent. Rotations change the stored vertices in place, and
 * intersectedLine tests a line against each triple shifted by a position. populateBuffers copies
 * the array into three direct float buffers for positions, texture coordinates and normalized
 * colors. The dirty flag, set when vertices are added or copied, makes populateBuffers allocate
 * fresh buffers sized to the current vertex count.
 */
package com.belratix.dolphin.drive;

import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.drive.geometry.Line;
import com.belratix.dolphin.drive.geometry.Triangle;
import com.belratix.dolphin.drive.geometry.Vertex;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Model3D {

	/**
	 * Applied to every parsed "v" coordinate, so a file value of 250 becomes 2.5.
	 */
	public static final float DEFAULT_MODEL_SCALE = 0.01f;
	
	/**
	 * Only the first vertexCount entries count; entries i, i+1 and i+2, with i a multiple of 3,
	 * form one triangle.
	 */
	public InterleavedVertex vertices[];
	
	public FloatBuffer vertexBuffer;
	public FloatBuffer colorBuffer;
	public FloatBuffer texCoordBuffer;
	public ByteBuffer indexBuffer;
	
	public int vertexCount;
	/**
	 * Tracks the length of the vertices array; parseWithFileContent grows both together.
	 */
	public int capacity;
	
	/**
	 * Set when the vertex set changes, so the next populateBuffers reallocates its buffers for the
	 * new count.
	 */
	private boolean dirty;

	// constructor
	public Model3D() {
		this(10000);
	}

	// takes an initial capacity as a hint
	public Model3D(int initCapacity) {
		capacity = initCapacity;
		vertices = new InterleavedVertex[capacity];
		vertexCount = 0;
		dirty = false;
	}

	// copy constructor
	public Model3D(Model3D src) {
		// Sizes the array to exactly the source count, so the copy starts full and addTriangle
		// rejects further triangles until parsing grows the array.
		this(src.vertexCount);
		vertexCount = src.vertexCount;

		for (int i = 0; i < vertexCount; i++) {
			// Each vertex is copied, so rotating one model leaves the other's vertices in place.
			vertices[i] = new InterleavedVertex(src.vertices[i]);
		}

		// Marked dirty so that buffers are built from the copied vertices.
		dirty = true;
	}

	/**
	 * Each vertex goes through a temporary Vertex that does the rotation. The dirty flag is left
	 * alone because the count does not change and populateBuffers rewrites the contents on every
	 * call.
	 */
	public void rotateX(float angle) {
		for (int i = 0; i < vertexCount; i++) {
			Vertex v = Vertex.make(vertices[i].x, vertices[i].y, vertices[i].z);
			v.rotateX(angle);
			vertices[i].x = v.x;
			vertices[i].y = v.y;
			vertices[i].z = v.z;
		}
	}
	
	public void rotateY(float angle) {
		for (int i = 0; i < vertexCount; i++) {
			Vertex v = Vertex.make(vertices[i].x, vertices[i].y, vertices[i].z);
			v.rotateY(angle);
			vertices[i].x = v.x;
			vertices[i].y = v.y;
			vertices[i].z = v.z;
		}
	}

	public void rotateZ(float angle) {
		for (int i = 0; i < vertexCount; i++) {
			Vertex v = Vertex.make(vertices[i].x, vertices[i].y, vertices[i].z);
			v.rotateZ(angle);
			vertices[i].x = v.x;
			vertices[i].y = v.y;
			vertices[i].z = v.z;
		}
	}

	// adds the vertices of a triangle to the vertices array
	public void addTriangle(InterleavedVertex[] triangleVertices) {
		// Only the first three entries are used, and they are stored by reference, so later
		// changes to those objects show in the model.
		if (triangleVertices == null || triangleVertices.length < 3) {
			return;
		}

		// Rejects the triangle unless at least four slots are free: with capacity 10 and 7 used,
		// 10 <= 10 holds and nothing is added.
		if (capacity <= vertexCount + 3) {
			return;
		}

		for (int i = 0; i < 3; i++) {
			vertices[vertexCount++] = triangleVertices[i];
		}

		dirty = true;
	}

	/**
	 * Returns true at the first triangle the line crosses, after shifting every corner by
	 * position; the intersection point is discarded. Vertices are read in triples, so vertexCount
	 * is expected to be a multiple of 3, and position must not be null.
	 */
	public boolean intersectedLine(Line line, Vertex position) {
		if (line == null) {
			return false;
		}

		Triangle triangle;

		for (int i = 0; i < vertexCount; i += 3) {
			triangle = new Triangle();
			Vertex outIntersection = Vertex.make();

			triangle.vertex[0].set(vertices[i].x + position.x, vertices[i].y + position.y, vertices[i].z + position.z);
			triangle.vertex[1].set(vertices[i + 1].x + position.x, vertices[i + 1].y + position.y,
					vertices[i + 1].z + position.z);
			triangle.vertex[2].set(vertices[i + 2].x + position.x, vertices[i + 2].y + position.y,
					vertices[i + 2].z + position.z);

			if (line.intersectsTriangle(triangle, outIntersection)) {
				return true;
			}

		}

		return false;
	}

	
	/* returns string array with no empty strings (i.e. if empty strings "", then it doesn't get added to return array) */
	public static List<String> nonemptyStringArray(String[] array) {
		// Splitting "v  1 2 3" on single spaces yields an empty token between the two spaces, and
		// filtering leaves v, 1, 2, 3. Null input gives an empty list, never null.
		List<String> result = new ArrayList<String>();
		if (array != null && array.length > 0) {
			for (String s : array) {
				if (s != null && s.length() > 0) {
					result.add(s);
				} 
			}			
		}
		return result;
	}
	
	/**
	 * Reads a subset of OBJ: "v", "vt", and triangular "f" lines in v/vt form; other lines, "vn"
	 * among them, are ignored. Lines may end in CRLF. Returns false only for null content.
	 */
	public boolean parseWithFileContent(String fileContent) {
		if (fileContent == null) {
			return false;

		} else {
			Vertex fileVertices[] = new Vertex[10000]; // magic numbers
			float fileTextureU[] = new float[10000];
			float fileTextureV[] = new float[10000];

			// Counts start at 1 to match OBJ's 1-based numbering: the first "v" line lands in slot
			// 1, so face index 1 finds it directly and slot 0 stays unused.
			int fileVertexCount = 1;
			int fileTextureCount = 1;
			float x;
			float y;
			float z;
			float u;
			float v;

			List<String> tokens;

			// Dropping the CR matters for faces, since Integer.parseInt would reject a token such
			// as "3\r".
			for (String line : fileContent.split("\r?\n")) {
				// texture vertices
				if (line.startsWith("vt")) {
					tokens = nonemptyStringArray(line.split(" "));

					// Tokens 1 and 2 are u and v; a third w value, if present, is ignored.
					if (tokens.size() >= 3) {
						u = Float.parseFloat(tokens.get(1));
						v = Float.parseFloat(tokens.get(2));
						fileTextureU[fileTextureCount] = u;
						fileTextureV[fileTextureCount] = v;
						fileTextureCount++;
					}

				} else if (line.startsWith("v ")) {
					// vertices
					tokens = nonemptyStringArray(line.split(" "));

					// Tokens after z are ignored, and each coordinate is scaled as it is stored.
					if (tokens.size() >= 4) {
						x = Float.parseFloat(tokens.get(1));
						y = Float.parseFloat(tokens.get(2));
						z = Float.parseFloat(tokens.get(3));

						Vertex vertex = Vertex.make();
						vertex.x = DEFAULT_MODEL_SCALE * x;
						vertex.y = DEFAULT_MODEL_SCALE * y;
						vertex.z = DEFAULT_MODEL_SCALE * z;

						fileVertices[fileVertexCount] = vertex;
						fileVertexCount++;
					}

				} else if (line.startsWith("f")) {

					// Splitting on spaces and slashes flattens "f 1/1 2/2 3/3" into f, 1, 1, 2, 2,
					// 3, 3: seven tokens, read as vertex and texture index pairs.
					tokens = nonemptyStringArray(line.split("[ /]"));

					if (tokens.size() >= 7) { // 7 because first token is "f"

						// face
						int vid1 = Integer.parseInt(tokens.get(1));
						int tid1 = Integer.parseInt(tokens.get(2));
						int vid2 = Integer.parseInt(tokens.get(3));
						int tid2 = Integer.parseInt(tokens.get(4));
						int vid3 = Integer.parseInt(tokens.get(5));
						int tid3 = Integer.parseInt(tokens.get(6));

						// The capacity is a hint: a full model grows to take the face.
						if (capacity < vertexCount + 3) {
							// Grows to twice the needed size: with capacity 10000 and 9999 used,
							// the new capacity is 2 * 10002 = 20004.
							capacity = 2 * (vertexCount + 3);
							vertices = Arrays.copyOf(vertices, capacity);
						}

						// vertex 1
						InterleavedVertex v1 = new InterleavedVertex();
						// Indices are used as given, so they must point at filled slots in both
						// tables.
						Vertex vertex = fileVertices[vid1];
						float uValue = fileTextureU[tid1];
						float vValue = fileTextureV[tid1];
						v1.x = vertex.x;
						v1.y = vertex.y;
						v1.z = vertex.z;

						// Color and alpha start at 0; populateBuffers divides each channel by 255,
						// which implies a 0..255 range.
						v1.a = 0;
						v1.b = 0;
						v1.g = 0;
						v1.r = 0;

						v1.u = uValue;
						v1.v = vValue;

						// add vertex 1
						vertices[vertexCount++] = v1;

						// vertex 2
						InterleavedVertex v2 = new InterleavedVertex();
						vertex = fileVertices[vid2];
						uValue = fileTextureU[tid2];
						vValue = fileTextureV[tid2];
						v2.x = vertex.x;
						v2.y = vertex.y;
						v2.z = vertex.z;

						v2.a = 0;
						v2.b = 0;
						v2.g = 0;
						v2.r = 0;

						v2.u = uValue;
						v2.v = vValue;

						// add vertex 2
						vertices[vertexCount++] = v2;

						// vertex 3
						InterleavedVertex v3 = new InterleavedVertex();
						vertex = fileVertices[vid3];
						uValue = fileTextureU[tid3];
						vValue = fileTextureV[tid3];
						v3.x = vertex.x;
						v3.y = vertex.y;
						v3.z = vertex.z;

						v3.a = 0;
						v3.b = 0;
						v3.g = 0;
						v3.r = 0;

						v3.u = uValue;
						v3.v = vValue;

						// add vertex 3
						vertices[vertexCount++] = v3;

						// dirty
						dirty = true;
					}
				}
			}
			// New faces are appended after any vertices already held, because vertexCount is never
			// reset here.
			return true;
		}
	}

	/**
	 * Returns false when path is null or the resource cannot be opened; otherwise it returns the
	 * parser's result, which is false only when readObj gives null.
	 */
	public boolean loadWithFileName(String path) {

		if (path == null) {
			return false;
		}

		else {
			// load obj file
			JFile theFile = new JFile();
			if (!theFile.openFromResource(path, CallCenter.getGameActivity())) {
				return false;
			}

			String fileContent = theFile.readObj();

			// parse obj file with its file content
			boolean loadSuccess = this.parseWithFileContent(fileContent);

			return loadSuccess;
		}
	}

	public void populateBuffers() {
		// Buffers are reallocated only when they are missing or dirty, and only for a nonzero
		// count, so with no vertices an existing buffer is left as it is.
		int vpos = 0, tpos = 0, cpos = 0;

		if (vertexBuffer == null) {
			if (vertexCount > 0) {
				allocBuffers();
				dirty = false;
			}
		} else if (dirty) {
			if (vertexCount > 0) {
				allocBuffers();
				dirty = false;
			}
		}

		if (vertexBuffer != null) {
			// Absolute puts leave the buffer position untouched. Null entries are skipped, which
			// leaves the trailing slots of each buffer unwritten.
			for (int i = 0; i < vertexCount; i++) {
				if (vertices[i] != null) {
					vertexBuffer.put(vpos++, vertices[i].x);
					vertexBuffer.put(vpos++, vertices[i].y);
					vertexBuffer.put(vpos++, vertices[i].z);
					texCoordBuffer.put(tpos++, vertices[i].u);
					texCoordBuffer.put(tpos++, vertices[i].v);
					// Channels map from 0..255 to 0..1: r = 255 gives 1.0 and r = 51 gives 0.2.
					colorBuffer.put(cpos++, vertices[i].r / 255.0f);
					colorBuffer.put(cpos++, vertices[i].g / 255.0f);
					colorBuffer.put(cpos++, vertices[i].b / 255.0f);
					colorBuffer.put(cpos++, vertices[i].a / 255.0f);
				}
			}

			((Buffer) vertexBuffer).position(0);
			((Buffer) texCoordBuffer).position(0);
			((Buffer) colorBuffer).position(0);
		}
	}

	/**
	 * Sizes are in bytes: with 3 vertices they are 36 for positions, 24 for texture coordinates
	 * and 48 for colors. Native byte order keeps the float views in the platform's layout.
	 */
	private void allocBuffers() {

		// the 3 is for x, y, z
		ByteBuffer vertBuffer = ByteBuffer.allocateDirect(vertexCount * 3 * 4); // float takes 4 bytes
		vertBuffer.order(ByteOrder.nativeOrder());
		vertexBuffer = vertBuffer.asFloatBuffer();

		// the 2 is for u, v on the texture
		ByteBuffer texBuff = ByteBuffer.allocateDirect(vertexCount * 2 * 4); // float takes 4 bytes
		texBuff.order(ByteOrder.nativeOrder());
		texCoordBuffer = texBuff.asFloatBuffer();

		// the 4 is for r, g, b, a (float takes 4 bytes)
		ByteBuffer colorBuff = ByteBuffer.allocateDirect(vertexCount * 4 * 4);
		colorBuff.order(ByteOrder.nativeOrder());
		colorBuffer = colorBuff.asFloatBuffer();
	}

	/**
	 * Resets position and limit only, leaving the contents in place. The buffers must already have
	 * been allocated by populateBuffers.
	 */
	public void clearBuffers() {
		((Buffer) vertexBuffer).clear();
		((Buffer) texCoordBuffer).clear();
		((Buffer) colorBuffer).clear();
	}

	/**
	 * Forces the next populateBuffers to allocate new buffers.
	 */
	public void setDirty() {
		dirty = true;
	}

}
