/*
 * Inflates the request header layout into itself and nothing more.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.belratix.app.R;

/**
 * Header row above the pending neighbor invites; it only shows its layout.
 */
public class NeighborRequestHeader extends RelativeLayout {

	/**
	 * Only the code constructor exists, so the header is made in code, not inflated from XML.
	 */
	public NeighborRequestHeader(Context context) {
		super(context);
		// The layout is in place before the view is made clickable.
		init();
		// Consumes taps instead of passing them to the list row beneath, as NeighborListHeader does.
		setClickable(true);
	}

	void init() {
		LayoutInflater inflater = (LayoutInflater)(getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		inflater.inflate(R.layout.neighbor_request_header, this, true);
	}
}
