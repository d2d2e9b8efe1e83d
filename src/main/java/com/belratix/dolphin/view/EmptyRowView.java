/*
 * A clickable row that inflates empty_row_view into itself and shows one message in its label,
 * given either as text or as a string resource id.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratix.app.R;

public class EmptyRowView extends RelativeLayout {
	TextView label;
	
	public EmptyRowView(Context context) {
		super(context);
		init();

		setClickable(true);
	}
	
	void init() {
		LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.empty_row_view, this, true);
		
		// label is found here during construction, so setMessage works on any constructed instance
		// as long as the layout holds R.id.label.
		label = (TextView) findViewById(R.id.label);
	}
	
	public void setMessage(String message) {
        label.setText(message);
	}

    public void setMessage(int id) {
        label.setText(id);
    }
}
