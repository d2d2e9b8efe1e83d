/*
 * Caches loaded 3-D models by OBJ file name, so each file is parsed once and every caller shares
 * one Model3D instance. A single shared manager comes from instance(), and the synchronized
 * loadWithFileName does the check-load-store step.
 */
package com.belratix.dolphin.drive;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads each OBJ file once and hands the same Model3D to every primitive that asks for it.
 */
public class Model3DManager {
	private static Model3DManager managerInstance = null;

	/**
	 * Keys are the file name string exactly as passed, so the same file named by two different
	 * strings is loaded and cached twice.
	 */
	private final Map<String, Model3D> models = new HashMap<String, Model3D>();

	/**
	 * Created lazily without locking, like DriveScene.instance().
	 */
	public static Model3DManager instance() {
		if (managerInstance == null) {
			managerInstance = new Model3DManager();
		}
		return managerInstance;
	}

	/**
	 * Returns the cached model for the file, loading it on first use. A file that does not load
	 * gives null and is not cached, so a later call tries again.
	 */
	public synchronized Model3D loadWithFileName(String objFile) {
		Model3D model = models.get(objFile);
		if (model == null) {
			model = new Model3D();
			if (!model.loadWithFileName(objFile)) {
				return null;
			}
			models.put(objFile, model);
		}
		return model;
	}
}
