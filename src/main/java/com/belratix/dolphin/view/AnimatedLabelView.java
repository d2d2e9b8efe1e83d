/*
 * Reward popup holding up to five rows, each an icon plus an amount. A reused label is emptied by
 * initialize(), filled through setupAnimatedLabel or the set methods, and placed with setCenter.
 * playFloatUp() then shows it and plays the float-up animation, which hides it again at the end.
 * The order matters: rows must be filled before setCenter, since centring measures the rows that
 * are visible.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Vertex;

import java.util.List;

/**
 * Floating reward label ("+50 coins, +3 XP") that rises over the board and fades out. It shows up
 * to five rows of icon plus amount; the game activity keeps a small pool of them and reuses the
 * oldest.
 */
public class AnimatedLabelView extends RelativeLayout {

	/**
	 * Parallel arrays, where index i is row i of the layout. Their length of five caps the number
	 * of rows.
	 */
	private static final int[] ICON_IDS = {R.id.item_icon1, R.id.item_icon2, R.id.item_icon3, R.id.item_icon4, R.id.item_icon5};
	private static final int[] LABEL_IDS = {R.id.item_label1, R.id.item_label2, R.id.item_label3, R.id.item_label4, R.id.item_label5};

	private ImageView[] iconViews = new ImageView[ICON_IDS.length];
	private TextView[] labelViews = new TextView[LABEL_IDS.length];
	/**
	 * Index of the next free row.
	 */
	private int rowCount;

	public AnimatedLabelView(Context context) {
		super(context);

		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.animated_label_view, this, true);

		for (int i = 0; i < ICON_IDS.length; i++) {
			iconViews[i] = (ImageView)findViewById(ICON_IDS[i]);
			labelViews[i] = (TextView)findViewById(LABEL_IDS[i]);
		}

		// Stays out of sight until playFloatUp() runs.
		setVisibility(View.INVISIBLE);
		// Starts with every row hidden and the row count at 0.
		initialize();
	}

	/**
	 * Stops a running animation and empties every row, ready for new amounts.
	 */
	public void initialize() {
		// Stops any float-up still running, so a reused label starts still.
		clearAnimation();
		setVisibility(View.INVISIBLE);
		// The next addRow fills row 0 again.
		rowCount = 0;
		for (int i = 0; i < ICON_IDS.length; i++) {
			iconViews[i].setVisibility(View.GONE);
			labelViews[i].setVisibility(View.GONE);
		}
	}

	/**
	 * Fills the rows from (amount, R.drawable icon id) pairs and centres the label over the board
	 * point. Zero amounts get no row.
	 */
	public void setupAnimatedLabel(List<Long> data, Vertex point) {
		initialize();

		// data holds (amount, icon) pairs, and an unpaired last element is ignored. [50, coins, 0,
		// xp, 3, gem] gives the rows "+50" and "+3", skipping the zero.
		for (int i = 0; i + 1 < data.size(); i += 2) {
			long amount = data.get(i);
			if (amount != 0) {
				// "%+,d" always shows the sign and groups digits by the default locale, so 1500
				// becomes "+1,500" and −20 becomes "−20".
				addRow(String.format("%+,d", amount), data.get(i + 1).intValue());
			}
		}

		// Same spot as the amount labels of the game activity: the snapped point, a quarter cell
		// back on x and z. The caller's vertex is left as it is.
		Vertex labelPoint = Vertex.make(point);
		labelPoint.snapToGrid();
		labelPoint.x -= 0.25f;
		labelPoint.z -= 0.25f;
		// The cast truncates the screen coordinates to whole pixels.
		CGPoint center = DriveEngine.currentScene.screenCoordinatesForVertex(labelPoint);
		setCenter((int)center.x, (int)center.y);
	}

	/**
	 * These setters show the text as given, with no sign or grouping, and append it after any rows
	 * already filled.
	 */
	public void setCoins(String coins) {
		addRow(coins, R.drawable.coins_small);
	}

	public void setGems(String gems) {
		addRow(gems, R.drawable.gem_small);
	}

	public void setExperience(String experience) {
		addRow(experience, R.drawable.exp_small);
	}

	public void setKarma(String karma) {
		addRow(karma, R.drawable.karma_small);
	}

	public void setWater(String water) {
		addRow(water, R.drawable.water_small);
	}

	public void setEnergy(String energy) {
		addRow(energy, R.drawable.energy_small);
	}

	/**
	 * Rows beyond the fifth are dropped.
	 */
	private void addRow(String text, int iconResourceId) {
		if (rowCount >= ICON_IDS.length) {
			return;
		}
		iconViews[rowCount].setImageResource(iconResourceId);
		iconViews[rowCount].setVisibility(View.VISIBLE);
		labelViews[rowCount].setText(text);
		labelViews[rowCount].setVisibility(View.VISIBLE);
		rowCount++;
	}

	/**
	 * Places the label so that its middle is at the given screen pixel.
	 */
	public void setCenter(int x, int y) {
		// Measuring with no size limit gives the label's natural size with its current rows. It
		// must run after the rows are filled, or the centring uses a stale size.
		measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// The left and top margins put the label's middle on the point. A 120x60 label centred at
		// (300,200) gets margins of 240 and 170.
		layoutParams.setMargins(x - getMeasuredWidth() / 2, y - getMeasuredHeight() / 2, 0, 0);
		setLayoutParams(layoutParams);
	}

	/**
	 * Shows the label and plays the float-up animation; the label hides itself when it ends.
	 */
	public void playFloatUp() {
		Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.animated_label);
		animation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation a) {
			}

			public void onAnimationRepeat(Animation a) {
			}

			public void onAnimationEnd(Animation a) {
				// Only hidden, not removed, so the pool can reuse the label.
				setVisibility(View.INVISIBLE);
			}
		});
		// Made visible first, since an invisible view would play the animation unseen.
		setVisibility(View.VISIBLE);
		startAnimation(animation);
	}
}
