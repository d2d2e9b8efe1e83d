/*
 * Feeds the music picker's list with a single section. Its rows are UserMusicPickerRowView items
 * built from the song collections. When there are none, it gives a single row and a header
 * carrying empty-state messages that depend on the type string. The row count comes from
 * numCollections, which reloadData recomputes, so reloadData must run after the list changes.
 */
package com.belratix.app.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.belratix.app.R;
import com.belratix.base.view.TableViewAdapter;
import com.belratix.dolphin.controllers.MusicController;
import com.belratix.dolphin.view.EmptyRowView;

import java.util.List;

class UserMusicPickerViewAdapter extends TableViewAdapter {
	private Context context;	
	private String type;
	private List<MusicController.SongCollection> collections;
	private int numCollections;
	
	public UserMusicPickerViewAdapter(Context aContext, String aType) {
		context 		= aContext;
		type    	= aType;
	}
	
	/**
	 * numCollections is cached here, so later changes to the list are not seen until this or
	 * reloadData is called again; null counts as zero.
	 */
	public void setCollections(List<MusicController.SongCollection> theCollections) {
		collections = theCollections;
		numCollections = 0;
		if (null != theCollections) {
			numCollections = collections.size();
		}
	}

	/**
	 * Recounts the same list before the base class reloads, so the row count matches the list's
	 * current size.
	 */
	@Override
	public void reloadData() {
		setCollections(collections);
		super.reloadData();
	}

	@Override
	protected int getSections() {
		return 1;
	}
	
	@Override
	protected int getRows(int section) {
		// An empty or null list still reports one row, the slot getView fills with the empty
		// message. Three collections give three rows.
		return numCollections > 0 ? numCollections : 1;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	/**
	 * Rows never register as enabled list items. Interaction comes only from each row's own play
	 * button.
	 */
	@Override
	public boolean isEnabled(int position) {
		return false;
	}
	
	@Override
	protected View getHeader(int section, View view, ViewGroup viewGroup) {
		View retval;
		// The header doubles as the empty state. With no collections it carries the header text
		// formatted with the type; otherwise it is a 10-pixel clickable spacer.
		if (numCollections <= 0) {
			EmptyRowView emptyView = new EmptyRowView(context);
			emptyView.setMessage(context.getResources().getString(R.string.no_music_header, type));
			retval = emptyView;
		} else {
			View spacer = new View(context);
			spacer.setMinimumHeight(10);		
			spacer.setClickable(true);
			retval = spacer;
		}

		return retval;
	}

	@Override
	protected View getView(int section, int row, View view, ViewGroup viewGroup) {
		View retval;
		if (numCollections <= 0) {
			EmptyRowView emptyView;
			
			// A recycled view is reused only if it is already an EmptyRowView. The type
			// "playlists" chooses its own message, and any other type gets the generic one.
			if (view != null && view instanceof EmptyRowView) {
				emptyView = (EmptyRowView)view;
			} else {
				emptyView = new EmptyRowView(context);
			}
			
			if ("playlists".equals(type)) {
				emptyView.setMessage(context.getResources().getString(R.string.no_playlists_message));
			} else {
				emptyView.setMessage(context.getResources().getString(R.string.no_music_message));
			}
			
			retval = emptyView;
		} else {
			UserMusicPickerRowView rowView;
			
			// Rows follow the same reuse rule. row indexes collections directly because there is
			// only one section.
			if (view != null && view instanceof UserMusicPickerRowView) {
				rowView = (UserMusicPickerRowView)view;
			} else {
				rowView = new UserMusicPickerRowView(context);
			}
			
			rowView.setupWithCollection(collections.get(row));
			retval = rowView;
		}
		return retval;
	}
}
