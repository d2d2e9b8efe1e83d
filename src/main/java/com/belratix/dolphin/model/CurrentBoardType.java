/*
 * Kind of board currently on screen.
 */
package com.belratix.dolphin.model;

/**
 * Which board the game is showing: the player's own, a visited neighbour's, a rival's, or one of
 * the two boardless RPG screens.
 */
public enum CurrentBoardType {
	Home,
	Foreign,
	Rival,
	RpgArea,
	Arena
}
