/*
 * Table adapter for the ensembles list. It reports two sections with one row each, two rows in
 * all, but returns null for every header and row view.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.belratix.base.view.TableViewAdapter;

class EnsembleListViewAdapter extends TableViewAdapter {
	private Context context;
	private EnsembleListView ensembleListView;

    public EnsembleListViewAdapter(Context context, EnsembleListView ensembleListView) {
    	this.context = context;

    	// Both the context and the owning list view are stored, but none of the shown methods
    	// reads them.
    	this.ensembleListView = ensembleListView;
	}
    
    protected int getSections() {
		return 2;
    }
    
    protected int getRows(int section) {
    	return 1;
    }
    
     protected View getHeader(int section, View view, ViewGroup parent) {
    	return null;
    }
    
    protected View getView(int section, int row, View convertView, ViewGroup parent) {
    	return null;
    }
}
