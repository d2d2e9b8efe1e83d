/*
 * Billboard whose stored offset is always shifted by (0.65, 0.5, 0.65) from the value passed in.
 * Both setters apply the shift, and originalOffset removes it. For example, setOffset(1, 0, 2)
 * stores (1.65, 0.5, 2.65), and originalOffset then returns (1, 0, 2).
 */
package com.belratix.dolphin.view;

import com.belratix.dolphin.drive.BillboardPrimitive;
import com.belratix.dolphin.drive.DriveStar;
import com.belratix.dolphin.drive.geometry.Vertex;

public class FarmBillboardPrimitive extends BillboardPrimitive {

	public FarmBillboardPrimitive(DriveStar owner) {
		super(owner);
	}

	@Override
	public void setOffset(Vertex offset) {
		Vertex v = Vertex.make(offset);
		v.x += 0.65f;
		v.y += 0.5f;
		v.z += 0.65f;
		this.offset = v;
	}
	
	public void setOffset(float x, float y, float z) {
		Vertex v = Vertex.make(x+0.65f, 0.5f+y, 0.65f+z);
		this.offset = v;
	}
	
	public Vertex originalOffset() {
		Vertex origOffset = Vertex.make(this.offset);
		origOffset.x -= 0.65f;
		origOffset.y -= 0.5f;
		origOffset.z -= 0.65f;
		return origOffset;
	}
}
