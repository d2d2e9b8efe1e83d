package com.belratix.base.util;

import com.belratix.dolphin.AppBase;

/**
 * Plays the named sound effect.
 */
public class SoundEffect
{
	/**
	 * Delegates to AppBase, so the app instance must exist before this is called.
	 */
	public static void play(String filename)
	{
		AppBase.instance().playSound(filename);
	}
}
