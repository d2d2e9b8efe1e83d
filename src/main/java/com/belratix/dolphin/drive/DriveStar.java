package com.belratix.dolphin.drive;

import com.belratix.dolphin.drive.geometry.Line;
import com.belratix.dolphin.drive.geometry.Vertex;

import java.util.List;

public class DriveStar {
	protected DriveModel model = null;
	protected Vertex position = Vertex.make();
	protected boolean taggedForRemoval;

	/**
	 * The star starts untagged. dealloc later nulls the model and position and tags it for
	 * removal, so no other method may be used after dealloc.
	 */
	public DriveStar(DriveModel model) {
		this.setModel(model);
		this.taggedForRemoval = false;
	}

	public void dealloc() {
		this.model = null;
		this.position = null;
		this.taggedForRemoval = true;
	}

	public void refresh() {

	}

	public void clear() {

	}

	/**
	 * Adds any intersecting billboards to the given list.
	 */
	public void intersectsWithRay(Line ray, List<BillboardPrimitive> billboards) {
		// Collects every hit, including hidden billboards, and gives each test a fresh scratch
		// vertex. The base list is empty, so subclasses supply the billboards.
		for (BillboardPrimitive billboard : this.billboardList()) {
			if (billboard == null)
				continue;

			if (billboard.intersectsWithRay(ray, Vertex.make())) {
				billboards.add(billboard);
			}
		}
	}

	/**
	 * Determines if the given ray intersects any visible billboard managed by this
	 * DriveStar. The given <tt>intersectionPoint</tt> is passed on to the billboard
	 * test, and <tt>true</tt> is returned on the first hit.
	 */
	public boolean intersectsWithRay(Line ray, Vertex intersectionPoint) {
		boolean intersects = false;
		BillboardPrimitive[] billboards = this.billboardList();
		
		if(billboards != null)
		{
			for (int i = 0; i < billboards.length; ++i) {
				BillboardPrimitive  billboard = (BillboardPrimitive) billboards[i];
				if (billboard == null)
					continue;
	
				// Hidden billboards are skipped. The search stops at the first hit, so
				// intersectionPoint holds that billboard's result.
				if(!billboard.isHidden() &&  billboard.intersectsWithRay(ray, intersectionPoint)){
					intersects = true;
					break;
				}
			}
		}

		return intersects;
	}

	public BillboardPrimitive[] billboardList() {
		return new BillboardPrimitive[0];

	}

	public void setModel(DriveModel model) {
		this.model = model;
	}

	public DriveModel getModel() {
		return this.model;
	}

	/**
	 * Both the setter and the getter copy the vertex, so callers never share the internal
	 * position.
	 */
	public void setPosition(Vertex p) {
		this.position = Vertex.make(p);
	}

	public Vertex getPosition() {
		return Vertex.make(this.position);
	}

	public void billboardClearedByGLRefresh(BillboardPrimitive billboard) {
	}
}
