/*
 * Plain data holder for a player's profile summary, as shown for the owner of a visited board.
 */
package com.belratix.dolphin.model;

/**
 * Server-supplied summary of a player's profile, used for the visited (foreign) board owner. water
 * is how many waterings the visitor may still give on that board.
 */
public class ProfileInfo {
	public String profileId;
	public int accountId;
	public String name;
	public int level;
	public String avatar;
	public int rating;
	public int water;

	public ProfileInfo() {
	}
}
