/*
 * One row of the music picker: it shows a song collection's name, an optional secondary name and
 * album art, and responds to its play button. The hosting Context acts as the listener through the
 * nested Delegate interface. A valid collection is handed to that listener, while an invalid one
 * brings up a failure message overlay instead. setupWithCollection must run before the button is
 * pressed.
 */
package com.belratix.app.view;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.base.StormHashMap;
import com.belratix.base.util.ViewUtil;
import com.belratix.dolphin.controllers.MusicController;
import com.belratix.dolphin.view.MessageDialogView;

public class UserMusicPickerRowView extends FrameLayout {
	private TextView nameLabel;
	private TextView secondaryNameLabel;
	private ImageView albumArtView;
	private ImageButton playButton;
	
	/**
	 * Implemented by the Context that hosts the row rather than assigned to the row.
	 * playButtonPressed finds it with an instanceof check.
	 */
	public interface Delegate {
		public void playlistSelected(MusicController.SongCollection songCollection);
	}
	
	private MusicController.SongCollection collection;
	
	public UserMusicPickerRowView(Context context) {
		// Delegates to the two-argument constructor, so both constructors inflate and wire the
		// same views.
		this(context, null);
	}
	
	public UserMusicPickerRowView(Context context, AttributeSet attributes) {
		super(context, attributes);
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.user_music_picker_row_view, this, true);

		nameLabel = (TextView)findViewById(R.id.name_label);
		secondaryNameLabel = (TextView)findViewById(R.id.second_message_label);
		albumArtView = (ImageView)findViewById(R.id.album_art_view);
		playButton = (ImageButton)findViewById(R.id.play_button);
		
		playButton.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				playButtonPressed(v);
			}
		});
	}
	
	public void setupWithCollection(MusicController.SongCollection aCollection) {
		collection = aCollection;
		
		nameLabel.setText(collection.name);
		// A null or empty secondary name hides the label with GONE, so it takes no space and the
		// primary name stands alone.
		if (collection.secondaryName != null && collection.secondaryName.length() != 0) {
			secondaryNameLabel.setText(collection.secondaryName);
			secondaryNameLabel.setVisibility(View.VISIBLE);
		} else {
			secondaryNameLabel.setVisibility(View.GONE);
		}
		
		// A collection without art falls back to a bundled default image, so a reused row does not
		// keep a previous collection's art.
		BitmapDrawable drawable = collection.getAlbumArt();
		if (null != drawable) {
			albumArtView.setImageDrawable(drawable);
		} else {
			albumArtView.setImageResource(R.drawable.album_default_backgr);
		}
	}


	/**
	 * Does nothing when the Context is not a Delegate. Otherwise, a collection whose isValid() is
	 * false is not passed on; instead a dialog with the failure header and the empty-playlist text
	 * is shown as an overlay.
	 */
	public void playButtonPressed(View view) {
		Context context = this.getContext();
		if (context instanceof Delegate) {
			if (collection.isValid()) {
				Delegate delegate = (Delegate)context;
				delegate.playlistSelected(collection);
			} else {
				StormHashMap options = new StormHashMap();
				options.put("headerImage", "header_failure.png");
				options.put("description", getResources().getString(R.string.empty_playlist_message));
				MessageDialogView dialog = MessageDialogView.getView(context, options);
		
				// show overlay
				ViewUtil.showOverlay(dialog);
			}
		}
	}
	
	
}
