/*
 * Tells a phone (0) from a tablet (1) using the system screen-size class.
 */
package com.belratix.dolphin.drive;

import android.content.res.Configuration;
import android.content.res.Resources;

/**
 * Device idiom, as the camera setup asks for it.
 */
public class UI {

	/**
	 * 0 for a phone; 1 for a tablet (a large or extra large screen).
	 */
	public static int UI_USER_INTERFACE_IDIOM() {
		// The mask keeps only the size bits of screenLayout. Both large and extra large are at
		// least SCREENLAYOUT_SIZE_LARGE and so count as a tablet.
		int size = Resources.getSystem().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE ? 1 : 0;
	}
}
