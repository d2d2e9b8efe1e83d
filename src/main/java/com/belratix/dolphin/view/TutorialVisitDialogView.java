/*
 * Inflates the tutorial layout into the dialog and wires its single okay button to visit().
 * visit() closes the dialog and then asks the game activity that was passed to the constructor to
 * open the board of the stored profile id.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.belratix.app.R;
import com.belratix.app.activity.GameActivity;
import com.belratix.base.view.DialogView;

/**
 * Tutorial step that sends the player to visit the tutorial neighbor's club; the visit is the
 * action that advances the step.
 */
public class TutorialVisitDialogView extends DialogView {

	protected GameActivity gameActivity;
	protected String tutorialProfileId;

	public TutorialVisitDialogView(GameActivity gameActivity, String tutorialProfileId) {
		super(gameActivity);
		this.gameActivity = gameActivity;
		this.tutorialProfileId = tutorialProfileId;

		// With attachToRoot true the layout's views become children of this dialog view, so
		// findViewById below finds the okay button inside it.
		LayoutInflater inflater = (LayoutInflater)gameActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.tutorial_visit_dialog_view, this, true);

		// The only way out is the visit itself, so there is no close button.
		findViewById(R.id.okay_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				visit();
			}
		});
	}

	/**
	 * Dismissal comes before navigation, so the dialog is already closed when the other board
	 * opens.
	 */
	protected void visit() {
		dismiss();
		gameActivity.gotoFriendsBoard(tutorialProfileId);
	}
}
