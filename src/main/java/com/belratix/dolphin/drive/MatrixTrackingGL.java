/*
 * Wraps a GL11 and forwards every GL10 and GL11 call to it unchanged, while mirroring the matrix
 * commands on three float stacks held here. glMatrixMode picks which stack later matrix calls
 * change, starting on modelview as GL does. Each load, multiply, push, pop, translate, rotate,
 * scale, frustum and ortho call is sent to the driver first and then replayed on that stack
 * through android.opengl.Matrix. glGetFloatv reads the top of a stack back for the three matrix
 * queries. Fixed-point variants convert their 16.16 arguments to float before replaying them.
 */
package com.belratix.dolphin.drive;

import android.opengl.Matrix;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * The GL context every draw goes through (GLWrapper.gl). Each call is forwarded to the wrapped
 * GL11; on the way the modelview, projection and texture matrix stacks are tracked, so that
 * glGetFloatv can answer GL_MODELVIEW_MATRIX, GL_PROJECTION_MATRIX and GL_TEXTURE_MATRIX from
 * the copy kept here (ES 1.0 drivers cannot read the matrices back).
 */
public class MatrixTrackingGL implements GL10, GL11 {
	/**
	 * Driver context that every call ends in; only the matrix calls and the three glGetFloatv
	 * matrix queries also touch state kept here.
	 */
	private final GL11 mgl;

	private final MatrixStack modelview = new MatrixStack();
	private final MatrixStack projection = new MatrixStack();
	private final MatrixStack texture = new MatrixStack();
	/**
	 * Stack that matrix calls change; it starts on modelview to match GL's initial matrix mode and
	 * is moved only by glMatrixMode.
	 */
	private MatrixStack current = modelview;

	/**
	 * The tracked stacks stay in step with the driver only while every matrix call reaches it
	 * through this wrapper; a matrix call made on the wrapped GL11 directly is never seen here.
	 */
	public MatrixTrackingGL(GL11 gl) {
		mgl = gl;
	}

	/*== Tracked matrix calls: forwarded, then applied to the current stack ==*/

	public void glMatrixMode(int mode) {
		// The driver sees every mode, but the tracked stack changes only for the three listed; any
		// other value leaves current where it was, so later calls keep replaying on the previously
		// chosen stack.
		mgl.glMatrixMode(mode);
		switch (mode) {
		case GL10.GL_MODELVIEW:
			current = modelview;
			break;
		case GL10.GL_PROJECTION:
			current = projection;
			break;
		case GL10.GL_TEXTURE:
			current = texture;
			break;
		}
	}

	public void glLoadIdentity() {
		// The driver is called before the tracked copy changes, the order every tracked method
		// keeps; if the driver call throws, the stack stays as it was.
		mgl.glLoadIdentity();
		current.loadIdentity();
	}

	public void glLoadMatrixf(float[] m, int offset) {
		mgl.glLoadMatrixf(m, offset);
		// Copies 16 floats starting at offset into the top slot only, so m needs at least offset +
		// 16 elements or arraycopy throws.
		current.load(m, offset);
	}

	public void glLoadMatrixf(FloatBuffer m) {
		// Position is read first and the copy uses absolute gets, so the 16 values come from where
		// the matrix started and the tracking copy leaves the caller's buffer position alone.
		int position = m.position();
		mgl.glLoadMatrixf(m);
		current.load(toArray(m, position), 0);
	}

	public void glLoadMatrixx(int[] m, int offset) {
		mgl.glLoadMatrixx(m, offset);
		// Fixed-point matrices are converted element by element into a new float array, then
		// loaded like the float form.
		current.load(fixedToFloat(m, offset), 0);
	}

	public void glLoadMatrixx(IntBuffer m) {
		int position = m.position();
		mgl.glLoadMatrixx(m);
		current.load(fixedToFloat(m, position), 0);
	}

	public void glMultMatrixf(float[] m, int offset) {
		mgl.glMultMatrixf(m, offset);
		// Post-multiplies the top, current = current * m, the same order glMultMatrix uses.
		current.multiply(m, offset);
	}

	public void glMultMatrixf(FloatBuffer m) {
		int position = m.position();
		mgl.glMultMatrixf(m);
		current.multiply(toArray(m, position), 0);
	}

	public void glMultMatrixx(int[] m, int offset) {
		mgl.glMultMatrixx(m, offset);
		current.multiply(fixedToFloat(m, offset), 0);
	}

	public void glMultMatrixx(IntBuffer m) {
		int position = m.position();
		mgl.glMultMatrixx(m);
		current.multiply(fixedToFloat(m, position), 0);
	}

	public void glPushMatrix() {
		mgl.glPushMatrix();
		// The driver and the tracker each enforce their own depth; the tracked stack holds 32
		// matrices and ignores pushes beyond that.
		current.push();
	}

	public void glPopMatrix() {
		mgl.glPopMatrix();
		// Popping the only matrix is ignored by the tracked stack, so its top never goes below
		// slot 0.
		current.pop();
	}

	public void glTranslatef(float x, float y, float z) {
		mgl.glTranslatef(x, y, z);
		current.translate(x, y, z);
	}

	public void glTranslatex(int x, int y, int z) {
		mgl.glTranslatex(x, y, z);
		// Each 16.16 argument is converted separately, e.g. glTranslatex(65536, 0, -131072)
		// replays as translate(1, 0, -2).
		current.translate(fixedToFloat(x), fixedToFloat(y), fixedToFloat(z));
	}

	public void glRotatef(float angle, float x, float y, float z) {
		mgl.glRotatef(angle, x, y, z);
		// angle is in degrees for both the driver and Matrix.setRotateM, so it is passed through
		// without conversion.
		current.rotate(angle, x, y, z);
	}

	public void glRotatex(int angle, int x, int y, int z) {
		mgl.glRotatex(angle, x, y, z);
		current.rotate(fixedToFloat(angle), fixedToFloat(x), fixedToFloat(y), fixedToFloat(z));
	}

	public void glScalef(float x, float y, float z) {
		mgl.glScalef(x, y, z);
		current.scale(x, y, z);
	}

	public void glScalex(int x, int y, int z) {
		mgl.glScalex(x, y, z);
		current.scale(fixedToFloat(x), fixedToFloat(y), fixedToFloat(z));
	}

	public void glFrustumf(float left, float right, float bottom, float top, float zNear, float zFar) {
		mgl.glFrustumf(left, right, bottom, top, zNear, zFar);
		// Replayed as a multiplication by the frustum matrix, not a replacement, so a frustum set
		// without a prior glLoadIdentity is combined with whatever the stack already held.
		current.frustum(left, right, bottom, top, zNear, zFar);
	}

	public void glFrustumx(int left, int right, int bottom, int top, int zNear, int zFar) {
		mgl.glFrustumx(left, right, bottom, top, zNear, zFar);
		current.frustum(fixedToFloat(left), fixedToFloat(right), fixedToFloat(bottom), fixedToFloat(top),
				fixedToFloat(zNear), fixedToFloat(zFar));
	}

	public void glOrthof(float left, float right, float bottom, float top, float zNear, float zFar) {
		mgl.glOrthof(left, right, bottom, top, zNear, zFar);
		// e.g. glOrthof(0, 480, 320, 0, -1, 1) right after glLoadIdentity leaves the top equal to
		// the ortho matrix itself, since identity * O = O.
		current.ortho(left, right, bottom, top, zNear, zFar);
	}

	public void glOrthox(int left, int right, int bottom, int top, int zNear, int zFar) {
		mgl.glOrthox(left, right, bottom, top, zNear, zFar);
		current.ortho(fixedToFloat(left), fixedToFloat(right), fixedToFloat(bottom), fixedToFloat(top),
				fixedToFloat(zNear), fixedToFloat(zFar));
	}

	/**
	 * The three matrix queries are answered from the tracked stacks; every other query goes to
	 * the wrapped context.
	 */
	public void glGetFloatv(int pname, float[] params, int offset) {
		// stackForQuery returns null for anything but the three matrix names, which sends the
		// query to the driver untouched.
		MatrixStack stack = stackForQuery(pname);
		if (stack != null) {
			// Writes the 16 column-major values of the top matrix; params needs offset + 16
			// elements.
			stack.get(params, offset);
		} else {
			mgl.glGetFloatv(pname, params, offset);
		}
	}

	public void glGetFloatv(int pname, FloatBuffer params) {
		MatrixStack stack = stackForQuery(pname);
		if (stack != null) {
			// The top is copied to a fresh array first, then written with absolute puts at
			// position + i, so the buffer's position does not move; the buffer needs 16 elements
			// from that position, else put throws IndexOutOfBoundsException.
			float[] m = new float[16];
			stack.get(m, 0);
			for (int i = 0; i < 16; i++) {
				params.put(params.position() + i, m[i]);
			}
		} else {
			mgl.glGetFloatv(pname, params);
		}
	}

	/**
	 * The answer does not depend on the current matrix mode, so the projection matrix can be read
	 * while modelview is selected.
	 */
	private MatrixStack stackForQuery(int pname) {
		switch (pname) {
		case GL11.GL_MODELVIEW_MATRIX:
			return modelview;
		case GL11.GL_PROJECTION_MATRIX:
			return projection;
		case GL11.GL_TEXTURE_MATRIX:
			return texture;
		default:
			return null;
		}
	}

	// 16.16 fixed point to float
	private static float fixedToFloat(int x) {
		// Divides by 2^16: 65536 gives 1.0, 32768 gives 0.5 and -98304 gives -1.5.
		return x / 65536.0f;
	}

	/**
	 * Reads exactly 16 ints from offset into a new array, so the conversion never alters the
	 * caller's matrix.
	 */
	private static float[] fixedToFloat(int[] m, int offset) {
		float[] result = new float[16];
		for (int i = 0; i < 16; i++) {
			result[i] = fixedToFloat(m[offset + i]);
		}
		return result;
	}

	/**
	 * Absolute gets from the saved position leave the IntBuffer's position unchanged.
	 */
	private static float[] fixedToFloat(IntBuffer m, int position) {
		float[] result = new float[16];
		for (int i = 0; i < 16; i++) {
			result[i] = fixedToFloat(m.get(position + i));
		}
		return result;
	}

	/**
	 * Float counterpart of the IntBuffer conversion, without scaling; copying into an array lets
	 * MatrixStack work only with float[] and an offset.
	 */
	private static float[] toArray(FloatBuffer m, int position) {
		float[] result = new float[16];
		for (int i = 0; i < 16; i++) {
			result[i] = m.get(position + i);
		}
		return result;
	}

	/**
	 * One matrix stack, column-major like GL. A push past the depth or a pop of the last matrix
	 * is ignored, which is what GL does with the command after raising its stack error.
	 */
	private static class MatrixStack {
		/**
		 * Number of matrices one stack can hold, counting the bottom one.
		 */
		private static final int MAX_DEPTH = 32;

		/**
		 * All levels stored end to end; level k occupies floats 16k to 16k + 15, so 32 levels take
		 * 512 floats.
		 */
		private final float[] stack = new float[MAX_DEPTH * 16];
		/**
		 * Scratch space: floats 0 to 15 hold a copy of the top during multiply and 16 to 31 hold
		 * the rotate, frustum or ortho matrix being built, so neither overwrites the other.
		 */
		private final float[] temp = new float[32];
		/**
		 * Float index of the top matrix, a multiple of 16 from 0 to 496, since it only ever moves
		 * by 16; depth is topOffset / 16 + 1.
		 */
		private int topOffset = 0;

		MatrixStack() {
			// Only slot 0 is set to identity; higher slots get their contents from push.
			loadIdentity();
		}

		void loadIdentity() {
			Matrix.setIdentityM(stack, topOffset);
		}

		void load(float[] m, int offset) {
			// Replaces only the top; lower levels saved by push are untouched.
			System.arraycopy(m, offset, stack, topOffset, 16);
		}

		void multiply(float[] m, int offset) {
			// current = current * m
			System.arraycopy(stack, topOffset, temp, 0, 16);
			// The top is copied to temp first because multiplyMM must not write over either of its
			// inputs; multiplying in place would read values it had already overwritten.
			Matrix.multiplyMM(stack, topOffset, temp, 0, m, offset);
		}

		void push() {
			// Allowed while another full slot fits: at topOffset 480, 496 < 512 so it pushes to
			// 496; at 496, 512 < 512 fails and the push is ignored.
			if (topOffset + 16 < stack.length) {
				// The new top starts as a copy of the old one, as glPushMatrix requires.
				System.arraycopy(stack, topOffset, stack, topOffset + 16, 16);
				topOffset += 16;
			}
		}

		void pop() {
			if (topOffset > 0) {
				// The popped slot is not cleared; the next push overwrites it.
				topOffset -= 16;
			}
		}

		void translate(float x, float y, float z) {
			// translateM with a single array and offset updates the matrix in place as M * T,
			// matching glTranslate's post-multiplication.
			Matrix.translateM(stack, topOffset, x, y, z);
		}

		void rotate(float angle, float x, float y, float z) {
			// Built at temp offset 16 so that multiply, which copies the top into temp 0 to 15,
			// does not overwrite it.
			Matrix.setRotateM(temp, 16, angle, x, y, z);
			multiply(temp, 16);
		}

		void scale(float x, float y, float z) {
			// scaleM in place scales the first three columns, which is the same as current * S.
			Matrix.scaleM(stack, topOffset, x, y, z);
		}

		void frustum(float left, float right, float bottom, float top, float zNear, float zFar) {
			Matrix.frustumM(temp, 16, left, right, bottom, top, zNear, zFar);
			multiply(temp, 16);
		}

		void ortho(float left, float right, float bottom, float top, float zNear, float zFar) {
			Matrix.orthoM(temp, 16, left, right, bottom, top, zNear, zFar);
			multiply(temp, 16);
		}

		void get(float[] m, int offset) {
			// Copies the top only; deeper levels cannot be read back.
			System.arraycopy(stack, topOffset, m, offset, 16);
		}
	}

	/*== Everything else is forwarded unchanged ==*/

	public void glActiveTexture(int texture) {
		// The parameter named texture shadows the texture stack field here, so only the int is
		// forwarded and the tracked stacks are untouched; the same holds for glBindTexture and
		// glIsTexture.
		mgl.glActiveTexture(texture);
	}

	public void glAlphaFunc(int func, float ref) {
		mgl.glAlphaFunc(func, ref);
	}

	public void glAlphaFuncx(int func, int ref) {
		mgl.glAlphaFuncx(func, ref);
	}

	public void glBindTexture(int target, int texture) {
		mgl.glBindTexture(target, texture);
	}

	public void glBlendFunc(int sfactor, int dfactor) {
		mgl.glBlendFunc(sfactor, dfactor);
	}

	public void glClear(int mask) {
		mgl.glClear(mask);
	}

	public void glClearColor(float red, float green, float blue, float alpha) {
		mgl.glClearColor(red, green, blue, alpha);
	}

	public void glClearColorx(int red, int green, int blue, int alpha) {
		mgl.glClearColorx(red, green, blue, alpha);
	}

	public void glClearDepthf(float depth) {
		mgl.glClearDepthf(depth);
	}

	public void glClearDepthx(int depth) {
		mgl.glClearDepthx(depth);
	}

	public void glClearStencil(int s) {
		mgl.glClearStencil(s);
	}

	public void glClientActiveTexture(int texture) {
		mgl.glClientActiveTexture(texture);
	}

	public void glColor4f(float red, float green, float blue, float alpha) {
		mgl.glColor4f(red, green, blue, alpha);
	}

	public void glColor4x(int red, int green, int blue, int alpha) {
		mgl.glColor4x(red, green, blue, alpha);
	}

	public void glColorMask(boolean red, boolean green, boolean blue, boolean alpha) {
		mgl.glColorMask(red, green, blue, alpha);
	}

	public void glColorPointer(int size, int type, int stride, Buffer pointer) {
		mgl.glColorPointer(size, type, stride, pointer);
	}

	public void glCompressedTexImage2D(int target, int level, int internalformat, int width, int height, int border, int imageSize, Buffer data) {
		mgl.glCompressedTexImage2D(target, level, internalformat, width, height, border, imageSize, data);
	}

	public void glCompressedTexSubImage2D(int target, int level, int xoffset, int yoffset, int width, int height, int format, int imageSize, Buffer data) {
		mgl.glCompressedTexSubImage2D(target, level, xoffset, yoffset, width, height, format, imageSize, data);
	}

	public void glCopyTexImage2D(int target, int level, int internalformat, int x, int y, int width, int height, int border) {
		mgl.glCopyTexImage2D(target, level, internalformat, x, y, width, height, border);
	}

	public void glCopyTexSubImage2D(int target, int level, int xoffset, int yoffset, int x, int y, int width, int height) {
		mgl.glCopyTexSubImage2D(target, level, xoffset, yoffset, x, y, width, height);
	}

	public void glCullFace(int mode) {
		mgl.glCullFace(mode);
	}

	public void glDeleteTextures(int n, int[] textures, int offset) {
		mgl.glDeleteTextures(n, textures, offset);
	}

	public void glDeleteTextures(int n, IntBuffer textures) {
		mgl.glDeleteTextures(n, textures);
	}

	public void glDepthFunc(int func) {
		mgl.glDepthFunc(func);
	}

	public void glDepthMask(boolean flag) {
		mgl.glDepthMask(flag);
	}

	public void glDepthRangef(float zNear, float zFar) {
		mgl.glDepthRangef(zNear, zFar);
	}

	public void glDepthRangex(int zNear, int zFar) {
		mgl.glDepthRangex(zNear, zFar);
	}

	public void glDisable(int cap) {
		mgl.glDisable(cap);
	}

	public void glDisableClientState(int array) {
		mgl.glDisableClientState(array);
	}

	public void glDrawArrays(int mode, int first, int count) {
		// Drawing uses the driver's own matrices; the tracked copies are read only through
		// glGetFloatv.
		mgl.glDrawArrays(mode, first, count);
	}

	public void glDrawElements(int mode, int count, int type, Buffer indices) {
		mgl.glDrawElements(mode, count, type, indices);
	}

	public void glEnable(int cap) {
		mgl.glEnable(cap);
	}

	public void glEnableClientState(int array) {
		mgl.glEnableClientState(array);
	}

	public void glFinish() {
		mgl.glFinish();
	}

	public void glFlush() {
		mgl.glFlush();
	}

	public void glFogf(int pname, float param) {
		mgl.glFogf(pname, param);
	}

	public void glFogfv(int pname, float[] params, int offset) {
		mgl.glFogfv(pname, params, offset);
	}

	public void glFogfv(int pname, FloatBuffer params) {
		mgl.glFogfv(pname, params);
	}

	public void glFogx(int pname, int param) {
		mgl.glFogx(pname, param);
	}

	public void glFogxv(int pname, int[] params, int offset) {
		mgl.glFogxv(pname, params, offset);
	}

	public void glFogxv(int pname, IntBuffer params) {
		mgl.glFogxv(pname, params);
	}

	public void glFrontFace(int mode) {
		mgl.glFrontFace(mode);
	}

	public void glGenTextures(int n, int[] textures, int offset) {
		mgl.glGenTextures(n, textures, offset);
	}

	public void glGenTextures(int n, IntBuffer textures) {
		mgl.glGenTextures(n, textures);
	}

	/**
	 * Returns only the driver's error flag; the tracking code raises no errors of its own.
	 */
	public int glGetError() {
		return mgl.glGetError();
	}

	public void glGetIntegerv(int pname, int[] params, int offset) {
		// Integer queries always reach the driver, matrix names included; only glGetFloatv reads
		// the tracked stacks.
		mgl.glGetIntegerv(pname, params, offset);
	}

	public void glGetIntegerv(int pname, IntBuffer params) {
		mgl.glGetIntegerv(pname, params);
	}

	public String glGetString(int name) {
		return mgl.glGetString(name);
	}

	public void glHint(int target, int mode) {
		mgl.glHint(target, mode);
	}

	public void glLightModelf(int pname, float param) {
		mgl.glLightModelf(pname, param);
	}

	public void glLightModelfv(int pname, float[] params, int offset) {
		mgl.glLightModelfv(pname, params, offset);
	}

	public void glLightModelfv(int pname, FloatBuffer params) {
		mgl.glLightModelfv(pname, params);
	}

	public void glLightModelx(int pname, int param) {
		mgl.glLightModelx(pname, param);
	}

	public void glLightModelxv(int pname, int[] params, int offset) {
		mgl.glLightModelxv(pname, params, offset);
	}

	public void glLightModelxv(int pname, IntBuffer params) {
		mgl.glLightModelxv(pname, params);
	}

	public void glLightf(int light, int pname, float param) {
		mgl.glLightf(light, pname, param);
	}

	public void glLightfv(int light, int pname, float[] params, int offset) {
		mgl.glLightfv(light, pname, params, offset);
	}

	public void glLightfv(int light, int pname, FloatBuffer params) {
		mgl.glLightfv(light, pname, params);
	}

	public void glLightx(int light, int pname, int param) {
		mgl.glLightx(light, pname, param);
	}

	public void glLightxv(int light, int pname, int[] params, int offset) {
		mgl.glLightxv(light, pname, params, offset);
	}

	public void glLightxv(int light, int pname, IntBuffer params) {
		mgl.glLightxv(light, pname, params);
	}

	public void glLineWidth(float width) {
		mgl.glLineWidth(width);
	}

	public void glLineWidthx(int width) {
		mgl.glLineWidthx(width);
	}

	public void glLogicOp(int opcode) {
		mgl.glLogicOp(opcode);
	}

	public void glMaterialf(int face, int pname, float param) {
		mgl.glMaterialf(face, pname, param);
	}

	public void glMaterialfv(int face, int pname, float[] params, int offset) {
		mgl.glMaterialfv(face, pname, params, offset);
	}

	public void glMaterialfv(int face, int pname, FloatBuffer params) {
		mgl.glMaterialfv(face, pname, params);
	}

	public void glMaterialx(int face, int pname, int param) {
		mgl.glMaterialx(face, pname, param);
	}

	public void glMaterialxv(int face, int pname, int[] params, int offset) {
		mgl.glMaterialxv(face, pname, params, offset);
	}

	public void glMaterialxv(int face, int pname, IntBuffer params) {
		mgl.glMaterialxv(face, pname, params);
	}

	public void glMultiTexCoord4f(int target, float s, float t, float r, float q) {
		mgl.glMultiTexCoord4f(target, s, t, r, q);
	}

	public void glMultiTexCoord4x(int target, int s, int t, int r, int q) {
		mgl.glMultiTexCoord4x(target, s, t, r, q);
	}

	public void glNormal3f(float nx, float ny, float nz) {
		mgl.glNormal3f(nx, ny, nz);
	}

	public void glNormal3x(int nx, int ny, int nz) {
		mgl.glNormal3x(nx, ny, nz);
	}

	public void glNormalPointer(int type, int stride, Buffer pointer) {
		mgl.glNormalPointer(type, stride, pointer);
	}

	public void glPixelStorei(int pname, int param) {
		mgl.glPixelStorei(pname, param);
	}

	public void glPointSize(float size) {
		mgl.glPointSize(size);
	}

	public void glPointSizex(int size) {
		mgl.glPointSizex(size);
	}

	public void glPolygonOffset(float factor, float units) {
		mgl.glPolygonOffset(factor, units);
	}

	public void glPolygonOffsetx(int factor, int units) {
		mgl.glPolygonOffsetx(factor, units);
	}

	public void glReadPixels(int x, int y, int width, int height, int format, int type, Buffer pixels) {
		mgl.glReadPixels(x, y, width, height, format, type, pixels);
	}

	public void glSampleCoverage(float value, boolean invert) {
		mgl.glSampleCoverage(value, invert);
	}

	public void glSampleCoveragex(int value, boolean invert) {
		mgl.glSampleCoveragex(value, invert);
	}

	public void glScissor(int x, int y, int width, int height) {
		mgl.glScissor(x, y, width, height);
	}

	public void glShadeModel(int mode) {
		mgl.glShadeModel(mode);
	}

	public void glStencilFunc(int func, int ref, int mask) {
		mgl.glStencilFunc(func, ref, mask);
	}

	public void glStencilMask(int mask) {
		mgl.glStencilMask(mask);
	}

	public void glStencilOp(int fail, int zfail, int zpass) {
		mgl.glStencilOp(fail, zfail, zpass);
	}

	public void glTexCoordPointer(int size, int type, int stride, Buffer pointer) {
		mgl.glTexCoordPointer(size, type, stride, pointer);
	}

	public void glTexEnvf(int target, int pname, float param) {
		mgl.glTexEnvf(target, pname, param);
	}

	public void glTexEnvfv(int target, int pname, float[] params, int offset) {
		mgl.glTexEnvfv(target, pname, params, offset);
	}

	public void glTexEnvfv(int target, int pname, FloatBuffer params) {
		mgl.glTexEnvfv(target, pname, params);
	}

	public void glTexEnvx(int target, int pname, int param) {
		mgl.glTexEnvx(target, pname, param);
	}

	public void glTexEnvxv(int target, int pname, int[] params, int offset) {
		mgl.glTexEnvxv(target, pname, params, offset);
	}

	public void glTexEnvxv(int target, int pname, IntBuffer params) {
		mgl.glTexEnvxv(target, pname, params);
	}

	public void glTexImage2D(int target, int level, int internalformat, int width, int height, int border, int format, int type, Buffer pixels) {
		mgl.glTexImage2D(target, level, internalformat, width, height, border, format, type, pixels);
	}

	public void glTexParameterf(int target, int pname, float param) {
		mgl.glTexParameterf(target, pname, param);
	}

	public void glTexParameterx(int target, int pname, int param) {
		mgl.glTexParameterx(target, pname, param);
	}

	public void glTexSubImage2D(int target, int level, int xoffset, int yoffset, int width, int height, int format, int type, Buffer pixels) {
		mgl.glTexSubImage2D(target, level, xoffset, yoffset, width, height, format, type, pixels);
	}

	public void glVertexPointer(int size, int type, int stride, Buffer pointer) {
		mgl.glVertexPointer(size, type, stride, pointer);
	}

	public void glViewport(int x, int y, int width, int height) {
		// The viewport is not tracked; the stacks here cover only the three matrix modes.
		mgl.glViewport(x, y, width, height);
	}

	public void glGetPointerv(int pname, Buffer[] params) {
		mgl.glGetPointerv(pname, params);
	}

	public void glBindBuffer(int target, int buffer) {
		mgl.glBindBuffer(target, buffer);
	}

	public void glBufferData(int target, int size, Buffer data, int usage) {
		mgl.glBufferData(target, size, data, usage);
	}

	public void glBufferSubData(int target, int offset, int size, Buffer data) {
		mgl.glBufferSubData(target, offset, size, data);
	}

	public void glClipPlanef(int plane, float[] equation, int offset) {
		mgl.glClipPlanef(plane, equation, offset);
	}

	public void glClipPlanef(int plane, FloatBuffer equation) {
		mgl.glClipPlanef(plane, equation);
	}

	public void glClipPlanex(int plane, int[] equation, int offset) {
		mgl.glClipPlanex(plane, equation, offset);
	}

	public void glClipPlanex(int plane, IntBuffer equation) {
		mgl.glClipPlanex(plane, equation);
	}

	public void glColor4ub(byte red, byte green, byte blue, byte alpha) {
		mgl.glColor4ub(red, green, blue, alpha);
	}

	public void glColorPointer(int size, int type, int stride, int offset) {
		// The int-offset pointer and draw forms address the currently bound buffer object and are
		// forwarded as they are.
		mgl.glColorPointer(size, type, stride, offset);
	}

	public void glDeleteBuffers(int n, int[] buffers, int offset) {
		mgl.glDeleteBuffers(n, buffers, offset);
	}

	public void glDeleteBuffers(int n, IntBuffer buffers) {
		mgl.glDeleteBuffers(n, buffers);
	}

	public void glDrawElements(int mode, int count, int type, int offset) {
		mgl.glDrawElements(mode, count, type, offset);
	}

	public void glGenBuffers(int n, int[] buffers, int offset) {
		mgl.glGenBuffers(n, buffers, offset);
	}

	public void glGenBuffers(int n, IntBuffer buffers) {
		mgl.glGenBuffers(n, buffers);
	}

	public void glGetBooleanv(int pname, boolean[] params, int offset) {
		mgl.glGetBooleanv(pname, params, offset);
	}

	public void glGetBooleanv(int pname, IntBuffer params) {
		mgl.glGetBooleanv(pname, params);
	}

	public void glGetBufferParameteriv(int target, int pname, int[] params, int offset) {
		mgl.glGetBufferParameteriv(target, pname, params, offset);
	}

	public void glGetBufferParameteriv(int target, int pname, IntBuffer params) {
		mgl.glGetBufferParameteriv(target, pname, params);
	}

	public void glGetClipPlanef(int pname, float[] eqn, int offset) {
		mgl.glGetClipPlanef(pname, eqn, offset);
	}

	public void glGetClipPlanef(int pname, FloatBuffer eqn) {
		mgl.glGetClipPlanef(pname, eqn);
	}

	public void glGetClipPlanex(int pname, int[] eqn, int offset) {
		mgl.glGetClipPlanex(pname, eqn, offset);
	}

	public void glGetClipPlanex(int pname, IntBuffer eqn) {
		mgl.glGetClipPlanex(pname, eqn);
	}

	public void glGetFixedv(int pname, int[] params, int offset) {
		// Fixed-point queries go to the driver even for the matrix names; only the float query is
		// answered from the tracked stacks.
		mgl.glGetFixedv(pname, params, offset);
	}

	public void glGetFixedv(int pname, IntBuffer params) {
		mgl.glGetFixedv(pname, params);
	}

	public void glGetLightfv(int light, int pname, float[] params, int offset) {
		mgl.glGetLightfv(light, pname, params, offset);
	}

	public void glGetLightfv(int light, int pname, FloatBuffer params) {
		mgl.glGetLightfv(light, pname, params);
	}

	public void glGetLightxv(int light, int pname, int[] params, int offset) {
		mgl.glGetLightxv(light, pname, params, offset);
	}

	public void glGetLightxv(int light, int pname, IntBuffer params) {
		mgl.glGetLightxv(light, pname, params);
	}

	public void glGetMaterialfv(int face, int pname, float[] params, int offset) {
		mgl.glGetMaterialfv(face, pname, params, offset);
	}

	public void glGetMaterialfv(int face, int pname, FloatBuffer params) {
		mgl.glGetMaterialfv(face, pname, params);
	}

	public void glGetMaterialxv(int face, int pname, int[] params, int offset) {
		mgl.glGetMaterialxv(face, pname, params, offset);
	}

	public void glGetMaterialxv(int face, int pname, IntBuffer params) {
		mgl.glGetMaterialxv(face, pname, params);
	}

	public void glGetTexEnviv(int env, int pname, int[] params, int offset) {
		mgl.glGetTexEnviv(env, pname, params, offset);
	}

	public void glGetTexEnviv(int env, int pname, IntBuffer params) {
		mgl.glGetTexEnviv(env, pname, params);
	}

	public void glGetTexEnvxv(int env, int pname, int[] params, int offset) {
		mgl.glGetTexEnvxv(env, pname, params, offset);
	}

	public void glGetTexEnvxv(int env, int pname, IntBuffer params) {
		mgl.glGetTexEnvxv(env, pname, params);
	}

	public void glGetTexParameterfv(int target, int pname, float[] params, int offset) {
		mgl.glGetTexParameterfv(target, pname, params, offset);
	}

	public void glGetTexParameterfv(int target, int pname, FloatBuffer params) {
		mgl.glGetTexParameterfv(target, pname, params);
	}

	public void glGetTexParameteriv(int target, int pname, int[] params, int offset) {
		mgl.glGetTexParameteriv(target, pname, params, offset);
	}

	public void glGetTexParameteriv(int target, int pname, IntBuffer params) {
		mgl.glGetTexParameteriv(target, pname, params);
	}

	public void glGetTexParameterxv(int target, int pname, int[] params, int offset) {
		mgl.glGetTexParameterxv(target, pname, params, offset);
	}

	public void glGetTexParameterxv(int target, int pname, IntBuffer params) {
		mgl.glGetTexParameterxv(target, pname, params);
	}

	public boolean glIsBuffer(int buffer) {
		return mgl.glIsBuffer(buffer);
	}

	public boolean glIsEnabled(int cap) {
		return mgl.glIsEnabled(cap);
	}

	public boolean glIsTexture(int texture) {
		return mgl.glIsTexture(texture);
	}

	public void glNormalPointer(int type, int stride, int offset) {
		mgl.glNormalPointer(type, stride, offset);
	}

	public void glPointParameterf(int pname, float param) {
		mgl.glPointParameterf(pname, param);
	}

	public void glPointParameterfv(int pname, float[] params, int offset) {
		mgl.glPointParameterfv(pname, params, offset);
	}

	public void glPointParameterfv(int pname, FloatBuffer params) {
		mgl.glPointParameterfv(pname, params);
	}

	public void glPointParameterx(int pname, int param) {
		mgl.glPointParameterx(pname, param);
	}

	public void glPointParameterxv(int pname, int[] params, int offset) {
		mgl.glPointParameterxv(pname, params, offset);
	}

	public void glPointParameterxv(int pname, IntBuffer params) {
		mgl.glPointParameterxv(pname, params);
	}

	public void glPointSizePointerOES(int type, int stride, Buffer pointer) {
		mgl.glPointSizePointerOES(type, stride, pointer);
	}

	public void glTexCoordPointer(int size, int type, int stride, int offset) {
		mgl.glTexCoordPointer(size, type, stride, offset);
	}

	public void glTexEnvi(int target, int pname, int param) {
		mgl.glTexEnvi(target, pname, param);
	}

	public void glTexEnviv(int target, int pname, int[] params, int offset) {
		mgl.glTexEnviv(target, pname, params, offset);
	}

	public void glTexEnviv(int target, int pname, IntBuffer params) {
		mgl.glTexEnviv(target, pname, params);
	}

	public void glTexParameterfv(int target, int pname, float[] params, int offset) {
		mgl.glTexParameterfv(target, pname, params, offset);
	}

	public void glTexParameterfv(int target, int pname, FloatBuffer params) {
		mgl.glTexParameterfv(target, pname, params);
	}

	public void glTexParameteri(int target, int pname, int param) {
		mgl.glTexParameteri(target, pname, param);
	}

	public void glTexParameteriv(int target, int pname, int[] params, int offset) {
		mgl.glTexParameteriv(target, pname, params, offset);
	}

	public void glTexParameteriv(int target, int pname, IntBuffer params) {
		mgl.glTexParameteriv(target, pname, params);
	}

	public void glTexParameterxv(int target, int pname, int[] params, int offset) {
		mgl.glTexParameterxv(target, pname, params, offset);
	}

	public void glTexParameterxv(int target, int pname, IntBuffer params) {
		mgl.glTexParameterxv(target, pname, params);
	}

	/**
	 * Like everything after the matrix section, this only forwards and never touches the tracked
	 * stacks.
	 */
	public void glVertexPointer(int size, int type, int stride, int offset) {
		mgl.glVertexPointer(size, type, stride, offset);
	}
}
