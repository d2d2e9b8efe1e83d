/*
 * Lists other apps as tappable rows. setup clears the container and, for each description, tests
 * it with launchable. It adds a row only if that test does not throw ActivityNotFoundException,
 * and logs the skipped ones. rowForApp fills each row from the package manager when the package is
 * installed, otherwise from the raw package name. A tap hands the package name to the game
 * activity. The close button only hides the overlay.
 */
package com.belratix.dolphin.view;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.belratix.app.AppConfig;
import com.belratix.app.R;
import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.model.GameAppDescription;

import java.util.ArrayList;

/**
 * Overlay listing the publisher's other games; tapping one launches it, or opens its store page
 * when it is not installed.
 */
public class GameAppListView extends FrameLayout {

	/**
	 * The container the rows go into; setup empties it on every call.
	 */
	ViewGroup appList;

	public GameAppListView(Context context) {
		super(context);
		init();
	}

	public GameAppListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	void init() {
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.game_app_list_view, this, true);

		appList = (ViewGroup)findViewById(R.id.game_app_list_view);

		findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only hides the overlay; the rows stay until the next setup.
				setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Rebuilds the rows. Installed or not, every game gets a row (a tap starts it or opens its
	 * store page); only a game whose launch check throws, because neither resolves, is skipped,
	 * as GameActivityBase does for its badge.
	 */
	public void setup(ArrayList<GameAppDescription> apps) {
		// Cleared first so a repeated setup does not add duplicate rows; a null list leaves it
		// empty.
		appList.removeAllViews();
		if (apps == null) {
			return;
		}

		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		for (GameAppDescription desc : apps) {
			try {
				// Its result is not used; the call only decides, by throwing or not, whether the
				// row is added.
				desc.launchable(getContext());
				appList.addView(rowForApp(inflater, desc));
			} catch (ActivityNotFoundException ex) {
				// Only this app is skipped and logged; the loop goes on with the next one.
				Log.e(AppConfig.LOG_TAG, "Server sent wrong package name: "+desc.appLaunchUrl, ex);
			}
		}
	}

	/**
	 * An installed game shows its own icon and label; otherwise the row keeps the layout's image
	 * and shows the package name.
	 */
	View rowForApp(LayoutInflater inflater, GameAppDescription desc) {
		// Inflated against appList without attaching, so the container's layout params apply while
		// setup does the adding.
		View row = inflater.inflate(R.layout.game_app_row_view, appList, false);
		ImageView imageView = (ImageView)row.findViewById(R.id.game_app_image_view);
		TextView nameLabel = (TextView)row.findViewById(R.id.game_app_name_label);

		// appLaunchUrl serves as the package name for the lookup, the fallback label and the
		// launch.
		final String packageName = desc.appLaunchUrl;
		nameLabel.setText(packageName);
		PackageManager pm = getContext().getPackageManager();
		try {
			// Throws NameNotFoundException when the package is not installed, and then the two
			// lines below are skipped.
			ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
			nameLabel.setText(pm.getApplicationLabel(info));
			imageView.setImageDrawable(pm.getApplicationIcon(info));
		} catch (PackageManager.NameNotFoundException e) {
			// Not installed: the package name and the layout's image stay.
		}

		row.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				CallCenter.getGameActivity().startGameApp(packageName);
			}
		});
		return row;
	}
}
