/*
 * A tabbed picker for music, with playlists, albums and songs. Each tab loader clears
 * xibContainer, adds a new UserMusicPickerView over the matching MusicController list, marks its
 * own tab button as selected and records currentSection. onCreate binds the views and then reopens
 * the section in currentSection, falling back to playlists. Choosing a playlist passes it to
 * GameActivity and jumps back there.
 */
package com.belratix.app.activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import com.belratix.app.R;
import com.belratix.app.view.UserMusicPickerRowView;
import com.belratix.app.view.UserMusicPickerView;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.ImageUtil;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.activity.S8Activity;
import com.belratix.dolphin.controllers.MusicController;

public class UserMusicPickerActivity extends S8Activity implements UserMusicPickerRowView.Delegate {

	/**
	 * Section keys that jumpToSection compares against currentSection.
	 */
	public static final String PLAYLIST_VIEW = "playlists";
	public static final String ALBUM_VIEW = "albums";
	public static final String SONG_VIEW = "songs";

	protected Button playlistsButton;
	protected Button albumsButton;
	protected Button songsButton;

	protected UserMusicPickerView currentView;
	/**
	 * Read once by onCreate to pick the opening tab. null or any unknown value opens playlists.
	 */
	public String currentSection;
	/**
	 * The page that goBack jumps to. It also decides whether the back button is shown.
	 */
	public String onBackPageName;

	private ImageButton backButton;
	protected ViewGroup xibContainer;

	@Override
	protected void onCreate() {
		super.onCreate();
		setContentView(R.layout.user_music_picker_activity);

		backButton = (ImageButton) findViewById(R.id.back_button);
		if (backButton != null) {
			// The back button is made visible only for a non-empty target. Otherwise it keeps its
			// layout visibility.
			if (onBackPageName != null && onBackPageName.length() > 0) {
				backButton.setVisibility(View.VISIBLE);
			}
		}

		xibContainer = (ViewGroup) findViewById(R.id.xib_container);

		playlistsButton = (Button) findViewById(R.id.playlists_button);
		playlistsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				loadPlaylistsView(v);
			}
		});

		albumsButton = (Button) findViewById(R.id.albums_button);
		albumsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				loadAlbumsView(v);
			}
		});

		songsButton = (Button) findViewById(R.id.songs_button);
		songsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				loadSongsView(v);
			}
		});

		// This must run after the three buttons are bound, because each loader sets their
		// backgrounds.
		jumpToSection(currentSection);
	}

	@Override
	public void refresh() {
		if (currentView != null) {
			currentView.refresh();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each resume refreshes the current list view.
		refresh();
	}

	@Override
	public void onBackPressed() {
		if (!ViewUtil.handleBackPressed()) {
			// Back goes to onBackPageName only if ViewUtil did not handle the press.
			goBack(null);
		}
	}

	public void goBack(View view) {
		AppBase.jumpToPage(onBackPageName, R.anim.flip_show, R.anim.flip_hide, AppBase.menuFlipOverSound);
	}

	public void dismissed(View view) {
		// Always returns to GameActivity with a slide-down exit, no matter which page opened the
		// picker.
		AppBase.jumpToPage("GameActivity", 0, R.anim.slide_down, AppBase.menuSlideInSound);
	}

	public void loadPlaylistsView(View view) {
		currentSection = PLAYLIST_VIEW;
		// Each tap builds a new view. The container is cleared first, so it holds only one list.
		UserMusicPickerView newView = new UserMusicPickerView(this, MusicController.playlists(), "playlists");
		xibContainer.removeAllViews();
		xibContainer.addView(newView);
		// Exactly one tab shows its selected image, matching currentSection.
		playlistsButton.setBackgroundResource(ImageUtil.getResourceIdByName("playlists_selected_tab.png"));
		albumsButton.setBackgroundResource(ImageUtil.getResourceIdByName("albums_unselected_tab.png"));
		songsButton.setBackgroundResource(ImageUtil.getResourceIdByName("songs_unselected_tab.png"));

		currentView = newView;
		currentView.refresh();
		// Asks the VM to collect the list view that was just detached.
		System.gc();
	}

	public void loadAlbumsView(View view) {
		currentSection = ALBUM_VIEW;
		UserMusicPickerView newView = new UserMusicPickerView(this, MusicController.albums(), "albums");
		xibContainer.removeAllViews();
		xibContainer.addView(newView);
		playlistsButton.setBackgroundResource(ImageUtil.getResourceIdByName("playlists_unselected_tab.png"));
		albumsButton.setBackgroundResource(ImageUtil.getResourceIdByName("albums_selected_tab.png"));
		songsButton.setBackgroundResource(ImageUtil.getResourceIdByName("songs_unselected_tab.png"));

		currentView = newView;
		currentView.refresh();
		System.gc();
	}

	public void loadSongsView(View view) {
		currentSection = SONG_VIEW;
		UserMusicPickerView newView = new UserMusicPickerView(this, MusicController.songs(), "songs");
		xibContainer.removeAllViews();
		xibContainer.addView(newView);
		playlistsButton.setBackgroundResource(ImageUtil.getResourceIdByName("playlists_unselected_tab.png"));
		albumsButton.setBackgroundResource(ImageUtil.getResourceIdByName("albums_unselected_tab.png"));
		songsButton.setBackgroundResource(ImageUtil.getResourceIdByName("songs_selected_tab.png"));

		currentView = newView;
		currentView.refresh();
		System.gc();
	}

	// UserMusicPickerRowView.Delegate implementation
	@Override
	public void playlistSelected(MusicController.SongCollection playlist) {
		// The playlist goes to the game activity before this screen leaves.
		CallCenter.getGameActivity().playlistSelected(playlist);
		dismissed(null);
	}

	@Override
	public void jumpToSection(String section) {

		// Calling equals on the constant also works when section is null, which then falls through
		// to playlists.
		if (SONG_VIEW.equals(section)) {
			loadSongsView(null);
		} else if (ALBUM_VIEW.equals(section)) {
			loadAlbumsView(null);
		} else {
			loadPlaylistsView(null);
		}
	}

}
