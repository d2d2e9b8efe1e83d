package com.misavik.nightclubstory;

import com.google.android.c2dm.C2DMBaseReceiver;

/**
 * Completely handled by the C2DMBaseReceiver parent class.
 */
public class C2DMReceiver extends C2DMBaseReceiver {
}
