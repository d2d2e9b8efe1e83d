/*
 * Hosts a scrolling list of song collections for the picker. It inflates its layout, builds an
 * adapter for the given type, hands it the collections and attaches it to the list view. refresh
 * asks the adapter to re-read the same list, which picks up items added or removed since.
 */
package com.belratix.app.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.belratix.app.R;
import com.belratix.dolphin.controllers.MusicController;

import java.util.ArrayList;

public class UserMusicPickerView extends FrameLayout {

	ListView listView;
	UserMusicPickerViewAdapter viewAdapter;
	
	public UserMusicPickerView(Context context, ArrayList<MusicController.SongCollection> collections, String type) {
		super(context);
		init(collections, type);
	}
	
	void init(ArrayList<MusicController.SongCollection> collections, String type) {
    	LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.user_music_picker_view, this, true);

        listView = (ListView)findViewById(R.id.list_view);
		viewAdapter = new UserMusicPickerViewAdapter(this.getContext(), type);
		viewAdapter.setCollections(collections);
		
		listView.setAdapter(viewAdapter);
	}
	
	public void refresh() {
		viewAdapter.reloadData();
	}

}
