/*
 * Main menu hub. Each show method flips to the activity named by its CallCenter key, with the same
 * flip animations and sound. Back, unless ViewUtil handles it, and dismissed both slide to the
 * game screen.
 */
package com.belratix.dolphin.activity;

import android.content.Intent;
import android.view.View;

import com.belratix.app.R;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.DialogView;
import com.belratix.dolphin.AppBase;

public class MainMenuActivity extends S8Activity {
	private DialogView dialog;
	
	@Override
	public void onCreate () {
		super.onCreate();
		setContentView(R.layout.menu_activity);
	}

	@Override
	public void onBackPressed() {
		// Only when ViewUtil does not handle back does it leave the menu through dismissed.
		if (!ViewUtil.handleBackPressed()) {
			dismissed(null);
		}
	}
	
	public void dismissed (View view) {
		// Dismisses the dialog before leaving, if one was assigned.
		if (dialog != null) {
			dialog.dismiss();
		}
		AppBase.jumpToPage("GameActivity", 0, R.anim.slide_left, AppBase.menuSlideInSound);
	}
	
	public void showProfile (View view) {
		Intent intent = CallCenter.getActivityIntent(MainMenuActivity.this, "ProfileActivity");
		transitToActivity(intent, R.anim.flip_show, R.anim.flip_hide, AppBase.menuFlipOverSound);
	}

	public void showSocial (View view) {
		Intent intent = CallCenter.getActivityIntent(MainMenuActivity.this, "SocialActivity");
		transitToActivity(intent, R.anim.flip_show, R.anim.flip_hide, AppBase.menuFlipOverSound);
	}
	
  	public void showSettings (View view) {
		Intent intent = CallCenter.getActivityIntent(MainMenuActivity.this, "SettingsActivity");
		transitToActivity(intent, R.anim.flip_show, R.anim.flip_hide, AppBase.menuFlipOverSound);
	}
  	
  	public void showHelp (View view) {
		Intent intent = CallCenter.getActivityIntent(MainMenuActivity.this, "HelpActivity");
		transitToActivity(intent, R.anim.flip_show, R.anim.flip_hide, AppBase.menuFlipOverSound);
	}
  	public void showStorage (View view) {
		Intent intent = CallCenter.getActivityIntent(MainMenuActivity.this, "StorageActivity");
		transitToActivity(intent, R.anim.flip_show, R.anim.flip_hide, AppBase.menuFlipOverSound);
	}
  	 	
	public void showInvite (View view) {
		Intent intent = CallCenter.getActivityIntent(MainMenuActivity.this, "InviteActivity");
		transitToActivity(intent, R.anim.flip_show, R.anim.flip_hide, AppBase.menuFlipOverSound);
  }
}
