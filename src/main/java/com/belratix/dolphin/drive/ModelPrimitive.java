/*
 * Places a loaded Model3D into a per-texture vertex store and keeps that copy in step with the
 * primitive's transform. setTexKey asks the TextureModelGroup for a slot sized to the model. Once
 * the slot is granted, setVertexKey runs updateUnderlyingPosition, which writes rotated, scaled
 * and translated vertices with the primitive's color into the slot and marks the scene dirty.
 * Every group access is posted through AppBase.runOnGLThread, so key values are captured when each
 * task is built. A key of 0 means no slot is held.
 */
package com.belratix.dolphin.drive;

import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.drive.images.Color;

import java.util.List;

public class ModelPrimitive extends Primitive {

	/**
	 * Both keys use 0 for none, and removeFromModelGroup frees a slot only when both are nonzero.
	 */
	protected int vertexKey;
	protected int texKey;
	protected boolean hidden;
	protected Color color;
	protected Vertex position = Vertex.make();
	protected Vertex rotation = Vertex.make();
	protected float scaleX;
	protected float scaleY;
	protected float scaleZ;
	protected float textureScaleX;
	protected float textureScaleY;
	protected Vertex offset;
	protected Model3D model3D;

	protected String textureFileName = null;

	// constructor
	public ModelPrimitive(DriveStar owner) {
		// Leaves color null and every scale at 0, so these need setting before an update that
		// writes visible vertices.
		super(owner);
	}

	/**
	 * Sets an opaque white color, unit scales and the origin, then takes the model from
	 * Model3DManager by file name.
	 */
	public ModelPrimitive(String objFile) {
		// color
		if (this.color == null) {
			this.color = new Color(255, 255, 255, 255);
		} else {
			this.color.set(255, 255, 255, 255);
		}

		position.set(0.0f, 0.0f, 0.0f);
		rotation.set(0.0f, 0.0f, 0.0f);

		scaleX = 1.0f;
		scaleY = 1.0f;
		scaleZ = 1.0f;

		textureScaleX = 1.0f;
		textureScaleY = 1.0f;

		model3D = Model3DManager.instance().loadWithFileName(objFile);
	}

	@Override
	public void dealloc() { // similar in spirit to destructor
		// Frees the group slot before dropping the model.
		removeFromModelGroup();
		model3D = null;
		super.dealloc();
	}

	public void removeFromModelGroup() {
		if (texKey != 0 && vertexKey != 0) {
			// The keys are copied into the task because they are zeroed below, before the task
			// runs on the GL thread.
			AppBase.runOnGLThread(new Runnable() {
				// freeze values
				int texKey_ = texKey;
				int vertexKey_ = vertexKey;

				@Override
				public void run() {
					TextureModelGroup modelGroup = DriveEngine.currentScene.modelGroupForTexKey(texKey_);
					modelGroup.deleteVertexKey(vertexKey_);
				}
			});
		}
		texKey = 0;
		vertexKey = 0;
	}

	public void updateUnderlyingPosition() {
		// freeze these values for late running code in runOnGLThread
		AppBase.runOnGLThread(new Runnable() {
			int texKey_ = texKey;
			int vertexKey_ = vertexKey;
			Model3D model3D_ = model3D;
			boolean hidden_ = hidden;
			Vertex position_ = Vertex.make(position);
			Vertex rotation_ = Vertex.make(rotation);

			@Override
			public void run() {
				TextureModelGroup modelGroup = DriveEngine.currentScene.modelGroupForTexKey(texKey_);
				List<InterleavedVertex> vptr = modelGroup.rawDataForVertexKey(vertexKey_);

				// Nothing is written when the key has no data or when its size differs from the
				// model's vertex count.
				if (vptr == null) {
					return;
				}

				else if (vptr.size() == model3D_.vertexCount) {
					float x;
					float y;
					float z;

					// Hiding collapses every vertex to the origin with zero alpha instead of
					// freeing the slot.
					if (hidden_) {
						x = 0;
						y = 0;
						z = 0;

						for (int i = 0; i < model3D_.vertexCount; i++) {
							InterleavedVertex vertex = vptr.get(i);

							// additional logic to avoid NullPointerException
							if (vertex == null) {
								vertex = new InterleavedVertex();
								vptr.set(i, vertex);
							}

							vertex.x = x;
							vertex.y = y;
							vertex.z = z;
							vertex.u = 0.0f;
							vertex.v = 0.0f;
							vertex.r = 0;
							vertex.g = 0;
							vertex.b = 0;
							vertex.a = 0;
						}

					} else {

						x = position_.x;
						y = position_.y;
						z = position_.z;

						for (int i = 0; i < model3D_.vertexCount; i++) {
							InterleavedVertex v = model3D_.vertices[i];
							Vertex rot = Vertex.make(v.x, v.y, v.z); // rot is for rotation
							rot.rotateQ(rotation_.x, rotation_.y, rotation_.z);

							InterleavedVertex vertex = vptr.get(i);

							// additional logic to avoid NullPointerException
							if (vertex == null) {
								vertex = new InterleavedVertex();
								vptr.set(i, vertex);
							}

							// Rotation comes first, then scale, then translation plus 0.5 on x and
							// z: vertex (1,0,0), unrotated, with scale 2 and position (3,0,4)
							// lands at (5.5, 0, 4.5).
							vertex.x = rot.x * scaleX + 0.5f + x;
							vertex.y = rot.y * scaleY + y;
							vertex.z = rot.z * scaleZ + 0.5f + z;

							vertex.u = v.u * textureScaleX;
							vertex.v = v.v * textureScaleY;

							vertex.r = color.r;
							vertex.g = color.g;
							vertex.b = color.b;
							vertex.a = color.a;
						}
					}

					// Writes the slot back and flags the scene as changed.
					modelGroup.setVertexArrayForKey(vertexKey_, vptr);
					DriveEngine.currentScene.dirtyScene();
				}
			}
		});
	}

	public void setHidden(boolean newHidden) {
		// An unchanged value posts no GL task.
		if (hidden == newHidden) {
			return;
		}

		hidden = newHidden;
		updateUnderlyingPosition();
	}

	public boolean isHidden() {
		return this.hidden;
	}

	public void setColor(Color newColor) {
		// The color object is kept by reference, so later changes to it appear at the next update.
		color = newColor;
		updateUnderlyingPosition();
	}

	public void setPosition(Vertex newPosition) {
		// Copied so that later edits to the caller's vertex do not move the primitive outside an
		// update.
		position = Vertex.make(newPosition);
		updateUnderlyingPosition();
	}

	public void setRotation(Vertex newRotation) {
		rotation = Vertex.make(newRotation);
		updateUnderlyingPosition();
	}

	protected void setVertexKey(int newVertexKey) {
		// setTexKey's GL task calls this once a slot is granted, and it posts the first vertex
		// write.
		vertexKey = newVertexKey;
		updateUnderlyingPosition();
	}

	public void setTexKey(int newTexKey) {
		if (texKey == newTexKey) {
			return;
		}

		// The old slot is freed first; a new one is requested only for a nonzero key and a loaded
		// model.
		removeFromModelGroup();
		texKey = newTexKey;

		if (texKey == 0) {
			return;
		}

		if (model3D == null) {
			return;
		}

		AppBase.runOnGLThread(new Runnable() {
			int newTexKey_ = newTexKey;
			int vertexCount = model3D.vertexCount; // both  freeze newTexKey_ and vertexCount!

			@Override
			public void run() {
				TextureModelGroup modelGroup = DriveEngine.currentScene.modelGroupForTexKey(newTexKey_);
				// The check below reads the live texKey and vertexKey fields, not captured copies,
				// so it sees any key change made after posting.
				int newVertexKey = modelGroup.requestVertexKeyWithNumberOfVertices(vertexCount);
				// A slot requested for a texture no longer current, or when one is already held,
				// is given back at once.
				if (texKey != newTexKey_ || vertexKey != 0) {
					modelGroup.deleteVertexKey(newVertexKey);
					return;
				}
				setVertexKey(newVertexKey);
			}
		});
	}

	public int getTexKey() {
		return texKey;
	}

	public void setTextureFile(String textureFileName) {
		this.textureFileName = textureFileName;
		// The name "empty" clears the texture and marks the primitive hidden. hidden is assigned
		// directly, so no vertex update is posted here.
		if (textureFileName != null) {
			if (textureFileName.equals("empty")) {
				setTexKey(0);
				hidden = true;
			} else {
				setTexKey(TextureManager.instance.texKeyForTexFile(textureFileName));
				hidden = false;
			}
		}
	}

	/**
	 * The scale setters post no update, and their values apply at the next
	 * updateUnderlyingPosition.
	 */
	public void setScale(float scale) {
		scaleX = scale;
		scaleY = scale;
		scaleZ = scale;
	}

	public void setScaleX(float scale) {
		scaleX = scale;
	}

	public void setScaleY(float scale) {
		scaleY = scale;
	}

	public void setScaleZ(float scale) {
		scaleZ = scale;
	}

	public void setTextureScale(float scale) {
		textureScaleX = scale;
		textureScaleY = scale;
	}

	public void setTextureScaleX(float scale) {
		textureScaleX = scale;
	}

	public void setTextureScaleY(float scale) {
		textureScaleY = scale;
	}

	public void setOffset(Vertex offset) {
		this.offset = offset;
	}

	public Model3D model3D() {
		return model3D;
	}

	public Vertex getPosition() {
		// Returns a copy, so callers cannot move the primitive by editing it.
		return Vertex.make(position);
	}

}
