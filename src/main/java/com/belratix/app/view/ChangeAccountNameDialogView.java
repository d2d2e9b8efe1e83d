/*
 * Inflates the account name layout into the dialog and wires three exits. The keyboard's Done
 * action and the okay button both go through saveAccountName, while the close button dismisses
 * without saving. Saving checks the text, records the change, updates the local userInfo, then
 * dismisses and refreshes the current activity.
 */
package com.belratix.app.view;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.GameContext;
import com.belratix.base.view.DialogView;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.model.ChangeEvent;
import com.belratix.dolphin.view.MessageDialogView;

/**
 * Dialog that asks for the account name other players use to invite this one as a neighbor.
 * There is no server call for it: the name is stored in userInfo and recorded as a "user" change
 * event, the way ClientApi records other user settings.
 */
public class ChangeAccountNameDialogView extends DialogView {
	private EditText nameEditor;

	public ChangeAccountNameDialogView(Context context) {
		super(context);

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.change_account_name_dialog_view, this, true);

		// Kept as a field because saveAccountName reads its text later.
		nameEditor = (EditText)findViewById(R.id.name_editor);
		// Only the keyboard's Done action submits, as in ChangeUserNameDialogView.
		nameEditor.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					saveAccountName();
					return true;
				}
				// Returning false for any other action leaves that action to the editor's default
				// handling.
				return false;
			}
		});

		findViewById(R.id.okay_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				saveAccountName();
			}
		});

		findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Closing throws away whatever was typed, and nothing is recorded.
				dismiss();
			}
		});
	}

	/**
	 * Opens the dialog; the name is set once the player confirms it.
	 */
	public void setAccountName() {
		show();
	}

	protected void saveAccountName() {
		// The text is used exactly as typed and only a zero length is rejected, so for example " a
		// " is stored with its spaces.
		String accountName = nameEditor.getText().toString();
		// An empty name shows a failure message and keeps the dialog open.
		if (accountName.length() == 0) {
			MessageDialogView.getViewWithFailureMessage(getContext(), getResources().getString(R.string.need_valid_name)).show();
			return;
		}

		GameContext gcontext = GameContext.instance();
		ChangeEvent.UserInfo ue = new ChangeEvent.UserInfo();
		// The event carries the game context's current time, a setting name and the new value, and
		// addChangeEvent queues it. userInfo is updated right after, so the screen refreshed below
		// reads the new name.
		ue.time = gcontext.now();
		ue.setting = "accountName";
		ue.value = accountName;
		gcontext.addChangeEvent(ue);
		gcontext.userInfo.accountName = accountName;

		dismiss();
		// The screen underneath (the invite list) now shows the name.
		AppBase.instance().currentActivity().refresh();
	}

	@Override
	public void dismiss() {
		// The keyboard is hidden while the dialog still has a window token.
		InputMethodManager inputManager = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
		super.dismiss();
	}
}
