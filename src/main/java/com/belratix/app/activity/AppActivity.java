package com.belratix.app.activity;

import android.app.Activity;

/**
 * App-level base activity between android.app.Activity and S8Activity. The game's shared
 * screen behaviour lives in S8Activity; this class only gives the app one common root.
 */
public class AppActivity extends Activity
{
}
