/*
 * Callback set for taps on the board. Each call gets the tapped cell with both its screen point
 * and grid point, so a handler can check an action, ask for confirmation or act without converting
 * coordinates itself.
 */
package com.belratix.dolphin.controllers.InputHandling;

import com.belratix.app.model.Cell;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.AvatarBase;

/**
 * Decides what a tap on the board does: which cells take which actions, and which mode a point
 * suggests. Each board kind (home or foreign) has its own handler.
 */
public interface SelectionHandlerDelegate {
	/** Returns true when a tap on this cell must be confirmed before its action runs. */
	public boolean confirmTappedCell(Cell cell, Vertex point, Vertex gridPoint);

	public void tappedCell(Cell cell, Vertex point, Vertex gridPoint, boolean confirmingTap);

	/**
	 * action is a plain int code, checked against one cell at a time.
	 */
	public boolean isActionValidOnCell(int action, Cell cell);

	/**
	 * Receives the current mode, so a handler can hand it back when the point suggests no change.
	 */
	public int suggestedModeAtPoint(Vertex point, int currentMode);

	public void tappedAvatar(AvatarBase avatar);
}
