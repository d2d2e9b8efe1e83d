/*
 * Holds one camera state shared by input handling and the GL thread. Input code sets goals through
 * setFocus and setZoomDiff, setupNextFrame advances toward them and loads the matrices, and
 * picking code projects points or casts rays from the axes that updateView caches. The
 * synchronized methods guard eye, axes and view size together. calculateFrustum must run after
 * setupNextFrame has loaded the matrices, and sphereInFrustum reads the planes it stores. World
 * units are grid cells, as setFocus compares positions directly with bounds.
 */
package com.belratix.dolphin.drive;

import android.graphics.Point;
import android.opengl.Matrix;

import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Line;
import com.belratix.dolphin.drive.geometry.Quad;
import com.belratix.dolphin.drive.geometry.Vertex;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * The scene camera: a perspective view of target, seen from above the board's high x / high z
 * side (the direction of setupCamera's (40,50,40)). The zoom is the width of world shown across
 * the screen's largest dimension, counted in 1/25 of a grid cell, so zoom 200 shows 8 cells
 * across; the eye distance follows from the zoom and fovD, which spans that largest dimension.
 * Screen points are view pixels, origin top left, y down.
 *
 * Every frame setupNextFrame moves target toward animateToPosition and zoom toward
 * animateToZoom, then loads the projection and modelview into GL. The scene stays dirty until
 * both have arrived.
 */
public class Camera {
	// zoom units per grid cell of world width
	private static final float ZOOM_PER_CELL = 25.0f;
	// how far in front of and behind the target the near and far planes sit
	private static final float DEPTH_RANGE = 100.0f;
	// share of the remaining way covered per second (clamped to all of it)
	private static final float ANIMATION_SPEED = 8.0f;
	// closer than this the animation jumps to its goal
	private static final float ZOOM_SNAP = 0.5f;
	/**
	 * In world units, which are grid cells here.
	 */
	private static final float POSITION_SNAP = 0.01f;

	// unit vector from the target toward the eye
	private static final float EYE_X;
	private static final float EYE_Y;
	private static final float EYE_Z;
	static {
		// length is sqrt(5700), about 75.5, so EYE_X and EYE_Z are about 0.530 and EYE_Y about
		// 0.662; nothing rotates this direction.
		float length = (float) Math.sqrt(40.0f * 40.0f + 50.0f * 50.0f + 40.0f * 40.0f);
		EYE_X = 40.0f / length;
		EYE_Y = 50.0f / length;
		EYE_Z = 40.0f / length;
	}

	/**
	 * Copied from eye by updateView on every rebuild; writing to it does not move the view.
	 */
	public Vertex position;
	public Vertex target;
	/**
	 * setFocus replaces this object rather than changing it, so a reference kept from earlier does
	 * not follow new goals.
	 */
	public Vertex animateToPosition;

	public float zoom;
	public float animateToZoom;
	/**
	 * Only setZoomDiff keeps zoom goals inside these limits; setZoom and setAnimateToZoom take any
	 * value.
	 */
	public float zoomMin;
	public float zoomMax;
	/**
	 * Degrees across the largest view dimension; the default of 1 gives a very narrow, nearly
	 * parallel projection.
	 */
	public float fovD;
	// roll of the view around its axis, in degrees
	public float screenAngle;
	// how far past the grid the focus may go, on every side
	public float scrollBorder;
	// extra room past the high (max) and low (min) edges of the grid
	public float maxBoundsModifier;
	public float minBoundsModifier;
	public int orientation;
	// the grid size, in cells
	public Point bounds;

	/**
	 * Zero means no ratio has been set, so updateTargetZoom then leaves zoomMin alone.
	 */
	private float zoomMinRatio = 0.0f;

	// view state from the last updateView; read from other threads under the lock
	private final float[] eye = new float[3];
	private final float[] right = new float[3];
	private final float[] up = new float[3];
	private final float[] forward = new float[3];
	private float tanHalfX;
	private float tanHalfY;
	private float viewWidth;
	private float viewHeight;
	private final float[] viewMatrix = new float[16];

	// frustum planes (a, b, c, d) from the last calculateFrustum; GL thread only
	private final float[][] frustum = new float[6][4];
	private final float[] projectionMatrix = new float[16];
	private final float[] modelviewMatrix = new float[16];
	private final float[] clipMatrix = new float[16];

	public Camera() {
		position = Vertex.make();
		target = Vertex.make();
		animateToPosition = Vertex.make();
		fovD = 1.0f;
		screenAngle = 0.0f;
		// Both limits scale with the screen's largest dimension.
		zoomMin = ScreenMetrics.largestDimension * 0.3750f;
		zoom = ScreenMetrics.largestDimension * 0.4200f;
		animateToZoom = zoom;
		zoomMax = 800.0f;
		scrollBorder = 2.0f;
		// the game runs in landscape only
		orientation = 3;
		bounds = new Point(0, 0);
		// Computes eye and axes right away so projection and picking work before the first frame;
		// without a GL size yet it uses a 1 by 1 view.
		updateView();
	}

	/**
	 * Only records the interface orientation: Android already lays the GL view out in the
	 * device's orientation, so there is nothing to rotate or animate here.
	 */
	void setOrientation(int newOrientation, double duration) {
		orientation = newOrientation;
	}

	/**
	 * Projects a world point to view pixels.
	 */
	synchronized CGPoint screenCoordinatesForVertex(Vertex v) {
		// Offset from the eye, which is then split into depth along forward and screen coordinates
		// along right and up.
		float rx = v.x - eye[0];
		float ry = v.y - eye[1];
		float rz = v.z - eye[2];

		float depth = rx * forward[0] + ry * forward[1] + rz * forward[2];
		float xc = rx * right[0] + ry * right[1] + rz * right[2];
		float yc = rx * up[0] + ry * up[1] + rz * up[2];

		// A point on the view axis gives xc = yc = 0 and lands on the view centre, (viewWidth / 2,
		// viewHeight / 2).
		float ndcX = xc / (depth * tanHalfX);
		float ndcY = yc / (depth * tanHalfY);
		// NDC y points up but view pixels go down, hence 1 - ndcY.
		return new CGPoint((1.0f + ndcX) * viewWidth / 2.0f, (1.0f - ndcY) * viewHeight / 2.0f);
	}

	/**
	 * The ray from the eye through a view pixel.
	 */
	synchronized Line getRay(Point screenPx) {
		float[] direction = new float[3];
		rayDirection(screenPx.x, screenPx.y, direction);
		// The direction is not normalized: its forward part is 1, so the ray parameter t equals
		// the depth used in screenCoordinatesForVertex.
		return new Line(Vertex.make(eye[0], eye[1], eye[2]), Vertex.make(direction[0], direction[1], direction[2]));
	}

	// direction (not normalized) of the ray through a view pixel
	private void rayDirection(float px, float py, float[] out) {
		// Inverse of the mapping in screenCoordinatesForVertex; the centre pixel gives ndc (0, 0)
		// and a direction equal to forward.
		float ndcX = 2.0f * px / viewWidth - 1.0f;
		float ndcY = 1.0f - 2.0f * py / viewHeight;
		for (int i = 0; i < 3; i++) {
			out[i] = forward[i] + right[i] * ndcX * tanHalfX + up[i] * ndcY * tanHalfY;
		}
	}

	/**
	 * A size.x by size.y quad around center, in the camera's right/up plane, turned angle degrees
	 * counterclockwise on screen. Corners go top left, top right, bottom right, bottom left, with
	 * GL texture coordinates (v = 1 at the top).
	 */
	synchronized void cameraFacingQuad(CGPoint size, Vertex center, float angle, Quad out) {
		// Positive angle turns the quad's axes counterclockwise within the right/up plane.
		double radians = Math.toRadians(angle);
		float cos = (float) Math.cos(radians);
		float sin = (float) Math.sin(radians);

		float halfW = size.x / 2.0f;
		float halfH = size.y / 2.0f;

		// half-width and half-height vectors
		float wx = (right[0] * cos + up[0] * sin) * halfW;
		float wy = (right[1] * cos + up[1] * sin) * halfW;
		float wz = (right[2] * cos + up[2] * sin) * halfW;
		float hx = (up[0] * cos - right[0] * sin) * halfH;
		float hy = (up[1] * cos - right[1] * sin) * halfH;
		float hz = (up[2] * cos - right[2] * sin) * halfH;

		// centre - w + h is the top left corner; the others follow clockwise on screen.
		out.vertex[0].set(center.x - wx + hx, center.y - wy + hy, center.z - wz + hz);
		out.vertex[1].set(center.x + wx + hx, center.y + wy + hy, center.z + wz + hz);
		out.vertex[2].set(center.x + wx - hx, center.y + wy - hy, center.z + wz - hz);
		out.vertex[3].set(center.x - wx - hx, center.y - wy - hy, center.z - wz - hz);

		out.u[0] = 0.0f;
		out.v[0] = 1.0f;
		out.u[1] = 1.0f;
		out.v[1] = 1.0f;
		out.u[2] = 1.0f;
		out.v[2] = 0.0f;
		out.u[3] = 0.0f;
		out.v[3] = 0.0f;
	}

	/**
	 * Moves target and zoom a step toward their goals, then loads the projection and modelview
	 * for this frame. Runs on the GL thread.
	 */
	synchronized void setupNextFrame(double secondsPassed) {
		// Example at 60 frames per second: 0.0167 * 8 covers about 13% of the remaining way each
		// frame, and a frame of 0.125 s or longer jumps all the way.
		float step = Math.min(1.0f, (float) secondsPassed * ANIMATION_SPEED);

		// The approach is geometric and never arrives exactly, so it snaps within half a zoom unit
		// to end the animation.
		if (Math.abs(animateToZoom - zoom) <= ZOOM_SNAP) {
			zoom = animateToZoom;
		} else {
			zoom += (animateToZoom - zoom) * step;
		}

		// The same for the target, within 0.01 cell; y is interpolated too.
		if (target.distance(animateToPosition) <= POSITION_SNAP) {
			target.set(animateToPosition);
		} else {
			target.set(target.x + (animateToPosition.x - target.x) * step,
					target.y + (animateToPosition.y - target.y) * step,
					target.z + (animateToPosition.z - target.z) * step);
		}

		// Runs after both steps, so this frame's matrices use the new zoom and target.
		updateView();

		// Example at fovD 1 and zoom 200: distance is about 458.4, near 358.4 and far 558.4.
		float distance = distanceForZoom(zoom);
		// The clamp keeps near positive, which glFrustumf requires, even when the eye is closer
		// than DEPTH_RANGE.
		float near = Math.max(distance - DEPTH_RANGE, 0.1f);
		float far = distance + DEPTH_RANGE;

		GLWrapper.gl.glMatrixMode(GL10.GL_PROJECTION);
		GLWrapper.gl.glLoadIdentity();
		// The frustum extents at near use the same tanHalfX and tanHalfY as the projection code,
		// so GL drawing and screenCoordinatesForVertex agree.
		GLWrapper.gl.glFrustumf(-near * tanHalfX, near * tanHalfX, -near * tanHalfY, near * tanHalfY, near, far);
		GLWrapper.gl.glMatrixMode(GL10.GL_MODELVIEW);
		// Replaces the whole modelview with the view matrix, so anything loaded earlier is
		// dropped.
		GLWrapper.gl.glLoadMatrixf(viewMatrix, 0);
	}

	/**
	 * Rebuilds eye, axes, view size and the view matrix from target, zoom, fovD and screenAngle.
	 */
	private synchronized void updateView() {
		float largest = Math.max(GLWrapper.width, GLWrapper.height);
		if (largest > 0) {
			viewWidth = GLWrapper.width;
			viewHeight = GLWrapper.height;
		} else {
			// no view size yet
			viewWidth = 1.0f;
			viewHeight = 1.0f;
			largest = 1.0f;
		}

		float tanLargest = (float) Math.tan(Math.toRadians(fovD) / 2.0);
		// Example for an 800 by 480 view: tanHalfX equals tanLargest and tanHalfY is 0.6 of it,
		// matching fovD across the width.
		tanHalfX = tanLargest * viewWidth / largest;
		tanHalfY = tanLargest * viewHeight / largest;

		float distance = distanceForZoom(zoom);
		eye[0] = target.x + EYE_X * distance;
		eye[1] = target.y + EYE_Y * distance;
		eye[2] = target.z + EYE_Z * distance;
		position.set(eye[0], eye[1], eye[2]);

		forward[0] = -EYE_X;
		forward[1] = -EYE_Y;
		forward[2] = -EYE_Z;

		// right = forward x world up, up = right x forward
		float rx = -forward[2];
		float rz = forward[0];
		float rLength = (float) Math.sqrt(rx * rx + rz * rz);
		rx /= rLength;
		rz /= rLength;
		// right x forward, with right's y component zero, gives these three terms.
		float ux = -rz * forward[1];
		float uy = rz * forward[0] - rx * forward[2];
		float uz = rx * forward[1];

		// Roll turns right and up within their plane; right[1] is only uy * sin because the
		// unrolled right has no y component.
		double roll = Math.toRadians(screenAngle);
		float cos = (float) Math.cos(roll);
		float sin = (float) Math.sin(roll);
		right[0] = rx * cos + ux * sin;
		right[1] = uy * sin;
		right[2] = rz * cos + uz * sin;
		up[0] = ux * cos - rx * sin;
		up[1] = uy * cos;
		up[2] = uz * cos - rz * sin;

		// column-major look-at
		viewMatrix[0] = right[0];
		viewMatrix[4] = right[1];
		viewMatrix[8] = right[2];
		viewMatrix[12] = -(right[0] * eye[0] + right[1] * eye[1] + right[2] * eye[2]);
		viewMatrix[1] = up[0];
		viewMatrix[5] = up[1];
		viewMatrix[9] = up[2];
		viewMatrix[13] = -(up[0] * eye[0] + up[1] * eye[1] + up[2] * eye[2]);
		viewMatrix[2] = -forward[0];
		viewMatrix[6] = -forward[1];
		viewMatrix[10] = -forward[2];
		// Minus the dot product of -forward with eye, written out.
		viewMatrix[14] = forward[0] * eye[0] + forward[1] * eye[1] + forward[2] * eye[2];
		viewMatrix[3] = 0.0f;
		viewMatrix[7] = 0.0f;
		viewMatrix[11] = 0.0f;
		viewMatrix[15] = 1.0f;
	}

	// eye distance from the target at which the given zoom's width fills the largest dimension
	private float distanceForZoom(float z) {
		float tanLargest = (float) Math.tan(Math.toRadians(fovD) / 2.0);
		// Visible world width is z / 25 cells at distance d when 2 * d * tan(fovD / 2) equals it;
		// zoom 200 at fovD 1 gives 8 / 0.01745, about 458.4.
		return (z / ZOOM_PER_CELL) / (2.0f * tanLargest);
	}

	/**
	 * Takes the frustum planes from the projection and modelview now in GL (read back through
	 * the matrix tracking of GLWrapper.gl). Runs on the GL thread while drawing.
	 */
	void calculateFrustum() {
		GLWrapper.gl.glGetFloatv(GL11.GL_PROJECTION_MATRIX, projectionMatrix, 0);
		GLWrapper.gl.glGetFloatv(GL11.GL_MODELVIEW_MATRIX, modelviewMatrix, 0);
		// clip = projection * modelview, taking world points straight to clip space.
		Matrix.multiplyMM(clipMatrix, 0, projectionMatrix, 0, modelviewMatrix, 0);

		// Each plane is row 3 of the clip matrix plus or minus row 0, 1 or 2.
		setFrustumPlane(0, 0, 1.0f);	// left
		setFrustumPlane(1, 0, -1.0f);	// right
		setFrustumPlane(2, 1, 1.0f);	// bottom
		setFrustumPlane(3, 1, -1.0f);	// top
		setFrustumPlane(4, 2, 1.0f);	// near
		setFrustumPlane(5, 2, -1.0f);	// far
	}

	// plane = clip row 3 + sign * clip row, normalized
	private void setFrustumPlane(int plane, int row, float sign) {
		float[] p = frustum[plane];
		// Column-major storage puts row r, column c at index 4c + r, so indices 3, 7, 11 and 15
		// are row 3.
		p[0] = clipMatrix[3] + sign * clipMatrix[row];
		p[1] = clipMatrix[7] + sign * clipMatrix[4 + row];
		p[2] = clipMatrix[11] + sign * clipMatrix[8 + row];
		p[3] = clipMatrix[15] + sign * clipMatrix[12 + row];

		// Normalizing makes the plane value a signed distance in world units, so it can be
		// compared with a radius.
		float length = (float) Math.sqrt(p[0] * p[0] + p[1] * p[1] + p[2] * p[2]);
		for (int i = 0; i < 4; i++) {
			p[i] /= length;
		}
	}

	/**
	 * False only when the sphere lies wholly outside one of the planes of the last
	 * calculateFrustum.
	 */
	boolean sphereInFrustum(Vertex center, float radius) {
		for (float[] p : frustum) {
			// A sphere that straddles a plane still counts as inside; for example, a centre 0.5
			// outside with radius 1 gives -0.5 > -1.
			if (p[0] * center.x + p[1] * center.y + p[2] * center.z + p[3] <= -radius) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Sets the focus goal, kept inside the grid plus scrollBorder and the bounds modifiers.
	 * While a finger drags the view (immediately true) the target jumps there; otherwise it
	 * glides there over the next frames.
	 */
	synchronized void setFocus(Vertex focus, boolean immediately) {
		// bounds.x and bounds.y limit world x and z; with a 20 by 20 grid, scrollBorder 2 and no
		// modifiers, x and z stay within -2..22.
		float minX = -scrollBorder - minBoundsModifier;
		float maxX = bounds.x + scrollBorder + maxBoundsModifier;
		float minZ = -scrollBorder - minBoundsModifier;
		float maxZ = bounds.y + scrollBorder + maxBoundsModifier;

		// y is not clamped.
		animateToPosition = Vertex.make(Math.max(minX, Math.min(maxX, focus.x)), focus.y,
				Math.max(minZ, Math.min(maxZ, focus.z)));
		if (immediately) {
			// Target and goal then match, so the next setupNextFrame snaps instead of gliding.
			target.set(animateToPosition);
		}
	}

	/**
	 * Multiplies the zoom goal by amount (below 1 zooms in), within zoomMin..zoomMax, keeping the
	 * ground point under focus where it is on screen. The ground point under a pixel moves
	 * linearly with the zoom around the target, so scaling the focus goal by the same ratio holds
	 * it in place, also while both glide.
	 */
	synchronized void setZoomDiff(CGPoint focus, float amount) {
		// Example: goal 200 and amount 0.5 give 100, unless zoomMin is higher.
		float newZoom = Math.max(zoomMin, Math.min(zoomMax, animateToZoom * amount));

		// ground point under focus in the view being animated to
		float distance = distanceForZoom(animateToZoom);
		float eyeX = animateToPosition.x + EYE_X * distance;
		float eyeY = animateToPosition.y + EYE_Y * distance;
		float eyeZ = animateToPosition.z + EYE_Z * distance;
		float[] direction = new float[3];
		rayDirection(focus.x, focus.y, direction);
		// Where the ray meets the horizontal plane at the goal's height.
		float t = (animateToPosition.y - eyeY) / direction[1];
		float groundX = eyeX + direction[0] * t;
		float groundZ = eyeZ + direction[2] * t;

		// Example: a ground point 4 cells right of the goal with ratio 0.5 puts the new focus 2
		// cells right of the old goal, half the way toward it.
		float ratio = newZoom / animateToZoom;
		Vertex newFocus = Vertex.make(groundX + (animateToPosition.x - groundX) * ratio, animateToPosition.y,
				groundZ + (animateToPosition.z - groundZ) * ratio);

		animateToZoom = newZoom;
		// setFocus may clamp the new focus, and near the scroll edge the pinched point can then
		// shift on screen.
		setFocus(newFocus, false);
	}

	/**
	 * Refits the zoom range to the view and grid size: zoomMin follows the ratio given to
	 * setZoomMinByRatio, and zoomMax shows the whole grid plus its scroll border across the
	 * screen.
	 */
	void updateTargetZoom() {
		if (zoomMinRatio > 0) {
			zoomMin = GLWrapper.largestDimension() * zoomMinRatio;
		}

		// the grid's width on screen, seen corner on
		float gridWidth = (bounds.x + bounds.y) / (float) Math.sqrt(2.0);
		// Never below zoomMin, so the range cannot be inverted.
		zoomMax = Math.max(zoomMin, ZOOM_PER_CELL * (gridWidth + 2.0f * scrollBorder));
	}

	void setAnimateToZoom(float z) {
		// Not clamped; setupNextFrame glides to whatever value is given.
		animateToZoom = z;
	}

	void setZoomMinByRatio(float ratio) {
		zoomMinRatio = ratio;
		// Applied now and stored, so updateTargetZoom reapplies it when the view size changes.
		zoomMin = GLWrapper.largestDimension() * ratio;
	}

	void setFovD(float fov) {
		// Takes effect at the next updateView, which changes both the eye distance and the
		// projection.
		fovD = fov;
	}

	void setZoom(float z) {
		// Jumps the current zoom only; animateToZoom stays, so later frames glide back to it
		// unless it is set too.
		zoom = z;
	}

	/**
	 * 1 when fully zoomed in, smaller as the view zooms out.
	 */
	float zoomFactor() {
		// Example: zoomMin 300 at zoom 600 gives 0.5.
		return zoomMin / zoom;
	}
}
