/*
 * A frame layout around the ensembles list. init and refresh do nothing at this level, and
 * getAdapter casts the list's adapter, so ensemblesListTable must be set and hold an
 * EnsembleListViewAdapter before getAdapter is called.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.belratix.base.view.Refreshable;

public class EnsembleListView extends FrameLayout implements Refreshable {
	ListView ensemblesListTable;
	
	public EnsembleListView(Context context) {
		super(context);
		init();
	}		

	public EnsembleListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}	

	void init() {
	}

	EnsembleListViewAdapter getAdapter() {
		return (EnsembleListViewAdapter) ensemblesListTable.getAdapter();
	}

	public void refresh() {
	}
	

}
