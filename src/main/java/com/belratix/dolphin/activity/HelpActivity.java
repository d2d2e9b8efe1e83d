/*
 * Shows the help page from the user's helpUrl in a WebView with JavaScript enabled, under a label
 * that joins the app name and version with a space. Back and goBack flip to the main menu, and
 * dismissed slides to the game screen.
 */
package com.belratix.dolphin.activity;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.GameContext;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.ViewUtil;
import com.belratix.dolphin.AppBase;

public class HelpActivity extends S8Activity {
	@Override
	protected void onCreate() {
		super.onCreate();
		
		setContentView(R.layout.help_activity);

		WebView webView = (WebView) findViewById(R.id.web_view);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(GameContext.instance().userInfo.helpUrl);

		TextView versionLabel = (TextView) findViewById(R.id.version_label);
		String text = String.format("%s %s", getResources().getString(R.string.app_name), AppBase.getVersionName());
		versionLabel.setText(text);
	}

	@Override
	public void onBackPressed() {
		// Only when ViewUtil reports it did not handle the press does back navigate to the main
		// menu.
		if (!ViewUtil.handleBackPressed()) {
			goBack(null);
		}
	}

	public void goBack(View view) {
		Intent intent = CallCenter.getActivityIntent(HelpActivity.this, "MainMenuActivity");
		transitToActivity(intent, R.anim.flip_show, R.anim.flip_hide, AppBase.menuFlipOverSound);
	}

	public void dismissed(View view) {
		AppBase.jumpToPage("GameActivity", 0, R.anim.slide_left, AppBase.menuSlideInSound);
	}
	
	/**
	 * Intentionally empty: nothing on this screen needs refreshing.
	 */
	@Override
	public void refresh() {}
}
