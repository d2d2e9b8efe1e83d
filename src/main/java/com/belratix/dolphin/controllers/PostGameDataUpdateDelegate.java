/*
 * Callback that carries only the name of the updated data; the delegate reads the new values
 * itself.
 */
package com.belratix.dolphin.controllers;

/**
 * Told by GameControllerBase when a server response has brought new game data under a name the
 * delegate registered for.
 */
public interface PostGameDataUpdateDelegate {
	public void gameDataDidUpdate(String dataName);
}
