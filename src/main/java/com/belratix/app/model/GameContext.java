/*
 * Keeps one process-wide GameContext, created lazily by instance(); Board and Cell read the
 * current board, the board type and the DJ set data through it.
 */
package com.belratix.app.model;

import com.belratix.dolphin.model.CurrentBoardType;
import com.belratix.dolphin.model.GameContextBase;

/**
 * The nightclub's game state, one per process. mergeChanges fills the public fields of this
 * class and its bases from the server's game data by name.
 */
public class GameContext extends GameContextBase {

	private static GameContext instance = null;

	public static GameContext instance() {
		if (instance == null) {
			instance = new GameContext();
		}
		return instance;
	}

	public GameContext() {
		// The player starts on the home board; visits switch to Foreign and back.
		boardType = CurrentBoardType.Home;
	}
}
