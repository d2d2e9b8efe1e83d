/*
 * Game side of board actions: supplies the handler for the current board, and plays the sound and
 * performs the effect of an ActionWrapper as two separate calls.
 */
package com.belratix.dolphin.controllers.InputHandling;

import com.belratix.dolphin.controllers.helpers.ActionWrapper;

/**
 * Runs queued board actions for the game: picks the selection handler for the current board and
 * performs each action with its sound.
 */
public interface SelectionManagerDelegate {
	public SelectionHandlerDelegate selectionHandler();

	public void playActionSound(ActionWrapper wrapper);

	public void performAction(ActionWrapper wrapper);
}
