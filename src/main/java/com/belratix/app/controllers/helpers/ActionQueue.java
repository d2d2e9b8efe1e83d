/*
 * Keeps one game-wide action queue, created on the first call to instance() and reused after that,
 * with all of its behaviour inherited from ActionQueueBase.
 */
package com.belratix.app.controllers.helpers;

import com.belratix.dolphin.controllers.helpers.ActionQueueBase;

/**
 * The game's queue of pending board actions. All the queue logic lives in ActionQueueBase.
 */
public class ActionQueue extends ActionQueueBase {
	private static ActionQueue instance = null;

	public static ActionQueue instance() {
		if (instance == null) {
			instance = new ActionQueue();
		}
		return instance;
	}
}
