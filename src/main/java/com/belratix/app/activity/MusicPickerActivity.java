/*
 * Lets the player pick a music genre or toggle shuffle, and returns to the game screen after a
 * pick. onCreate inflates the layout; during the tutorial it shows an overlay and flashes an
 * arrow, and otherwise hides both. Each genre button passes a fixed index from 0 to 5 to
 * selectMusic. selectMusic lets TutorialParser veto the genre, then records it, resets the
 * playlist, changes the music in the game activity and dismisses the picker.
 */
package com.belratix.app.activity;

import android.view.View;
import android.widget.ImageView;

import com.belratix.app.R;
import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.view.S8ImageButton;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.activity.S8Activity;
import com.belratix.dolphin.controllers.MusicController;
import com.belratix.dolphin.controllers.helpers.TutorialParserBase;

public class MusicPickerActivity extends S8Activity {
	public S8ImageButton shuffleButton;
	public String onClosePageName;
	private View tutorialOverlayView;
	private ImageView tutorialArrowView;

	@Override
	protected void onCreate() {
		super.onCreate();

		// getLayout() can be overridden to supply a different layout with the same view ids.
		setContentView(getLayout());

		tutorialOverlayView = findViewById(R.id.tutorial_overlay_view);
		tutorialArrowView = (ImageView) findViewById(R.id.tutorial_arrow_view);

		if (TutorialParser.instance().isUserInTutorial()) {
			tutorialOverlayView.setVisibility(View.VISIBLE);
			TutorialParserBase.flashArrow(tutorialArrowView, 5);
		}
		else {
			tutorialOverlayView.setVisibility(View.INVISIBLE);
			tutorialArrowView.setVisibility(View.INVISIBLE);
		}

		shuffleButton = (S8ImageButton) findViewById(R.id.shuffle_button);
		// The shuffle button may be absent from the layout; updateShuffleButton dereferences it,
		// so shuffleButtonPressed relies on the button existing.
		if (shuffleButton!=null)
			updateShuffleButton();
	}

	public int getLayout() {
		return R.layout.music_picker_activity;
	}

	public void dismissed(View view) {
		// A null view, as passed by selectMusic, always returns to the game; a real tap during the
		// tutorial is ignored.
		if (view==null || !TutorialParser.instance().isUserInTutorial())
			AppBase.jumpToPage("GameActivity", 0, R.anim.slide_down, AppBase.menuSlideInSound);
	}

	public void popMusicButtonPressed(View view) {
		selectMusic(0);
	}

	public void electroMusicButtonPressed(View view) {
		selectMusic(1);
	}

	public void danceMusicButtonPressed(View view) {
		selectMusic(2);
	}

	public void hiphopMusicButtonPressed(View view) {
		selectMusic(3);
	}

	public void countryMusicButtonPressed(View view) {
		selectMusic(4);
	}

	public void rnbMusicButtonPressed(View view) {
		selectMusic(5);
	}

	public void shuffleButtonPressed(View view) {
		// Reads the current shuffle state and stores its opposite, then redraws the button to
		// match.
		boolean inShuffle = MusicController.instance().shuffle();
		MusicController.instance().setShuffle(!inShuffle);
		updateShuffleButton();
	}

	protected void selectMusic(int genre) {
		// A genre the tutorial does not allow is ignored silently and the picker stays open.
		if (TutorialParser.instance().genreAllowed(genre)) {
			TutorialParser.instance().selectGenre(genre);
			GameActivity gvc = CallCenter.getGameActivity();
			gvc.resetiPodPlaylist();
			gvc.changeMusic(genre);
			dismissed(null);
		}
	}

	public void playlistButtonPressed(View view) {
		// Playlist picking is blocked while the user is in the tutorial.
		if (!TutorialParser.instance().isUserInTutorial())
			CallCenter.getGameActivity().pickForiPod();
	}

	protected void updateShuffleButton() {
		if (MusicController.instance().shuffle()) {
			shuffleButton.setBackgroundResource(R.drawable.dialog_button_music_shuffle_on);
		} else {
			shuffleButton.setBackgroundResource(R.drawable.dialog_button_music_shuffle_off);
		}
	}

}
