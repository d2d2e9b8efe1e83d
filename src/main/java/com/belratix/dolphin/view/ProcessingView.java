/*
 * Inflates the processing layout and makes itself clickable, so it swallows touches.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.belratix.app.R;

/**
 * Full-window "processing" overlay shown by AppBase.showProcessing while a request is running. It
 * takes every touch so nothing underneath can be tapped, and the back key cannot dismiss it.
 */
public class ProcessingView extends RelativeLayout {

	public ProcessingView(Context context) {
		super(context);

		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The layout is attached to this view, so the overlay's size and content come from it.
		inflater.inflate(R.layout.processing_view, this, true);

		// Swallows taps meant for the views below while processing.
		setClickable(true);
	}
}
