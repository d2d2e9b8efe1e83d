/*
 * Holds two recipient rows side by side and exposes both as fields.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * One gift recipient list row holding two recipients side by side; the adapter fills each half and
 * hides the right one when the count is odd.
 */
public class PairRecipientsRowView extends LinearLayout {

	public RecipientsRowView left;
	public RecipientsRowView right;

	public PairRecipientsRowView(Context context) {
		super(context);
		setOrientation(HORIZONTAL);

		// Both halves share the row width equally.
		left = new RecipientsRowView(context);
		// A width of 0 with weight 1.0 on both halves splits the row width evenly, whatever each
		// half holds.
		addView(left, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f));
		right = new RecipientsRowView(context);
		addView(right, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f));
	}
}
