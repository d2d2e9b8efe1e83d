/*
 * Feeds a sectioned table for the invite screen. setData holds either null, meaning loading, or
 * the list of suggestion maps. getRows turns that into row counts, and getHeader and getView build
 * or reuse views and rebind them on every call. Tapping the header's name button or an invite
 * button casts the context to SocialActivity and hands it the account name, so this adapter only
 * works inside that activity.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.GameContext;
import com.belratix.base.StormHashMap;
import com.belratix.base.view.S8ImageView;
import com.belratix.base.view.TableViewAdapter;
import com.belratix.dolphin.activity.SocialActivity;
import com.belratix.dolphin.model.UserInfo;
import com.belratix.dolphin.utilities.ImageUtilExtensions;

import java.util.ArrayList;

/**
 * Two sections: 0 is the invite-by-account-name header over the suggested players, and 1 a single
 * "Loading..." row while the suggestions are being fetched. Invites go through the hosting
 * SocialActivity.
 */
class FriendListViewAdapter extends TableViewAdapter {

	private Context context;
	/**
	 * The elements are expected to be StormHashMap suggestions; getView casts each one.
	 */
	private ArrayList<Object> suggestedGroupInvites;

	/**
	 * Unlike NeighborListViewAdapter, nothing here calls back into the list view (there is no
	 * editing mode), so only the context is kept.
	 */
	public FriendListViewAdapter(Context context, FriendListView friendListView) {
		this.context = context;
	}

	/**
	 * Null means the fetch is still running.
	 */
	public void setData(ArrayList<Object> suggestedGroupInvites) {
		// Only stores the list; nothing here asks the list to redraw.
		this.suggestedGroupInvites = suggestedGroupInvites;
	}

	protected int getSections() {
		return 2;
	}

	protected int getRows(int section) {
		if (section == 0) {
			// null gives section 0 no rows and section 1 one row; a list of 3 gives 3 and 0. An
			// empty list gives 0 and 0, so only the invite header shows.
			return suggestedGroupInvites != null ? suggestedGroupInvites.size() : 0;
		}
		return suggestedGroupInvites == null ? 1 : 0;
	}

	protected boolean showHeaderForEmptySection(int section) {
		// The invite field is there even with no suggestions.
		return section == 0;
	}

	protected View getHeader(int section, View view, ViewGroup parent) {
		if (section == 0) {
			if (view == null) {
				// Created once per recycled header view; after that it is only rebound.
				view = createRequestHeader(parent);
			}
			// Bound on every call, so a name chosen meanwhile shows after the next refresh.
			bindRequestHeader(view);
		} else if (view == null) {
			// Don't show a label above the loading row.
			view = new View(context);
		}
		return view;
	}

	protected View getView(int section, int row, View view, ViewGroup parent) {
		if (section == 0) {
			if (view == null) {
				LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.friend_request_row_view, parent, false);
			}
			// Row is indexed straight into the list, so getRows and the data must agree; a non-map
			// element throws ClassCastException.
			bindSuggestionRow(view, (StormHashMap)suggestedGroupInvites.get(row));
		} else {
			EmptyRowView cell;
			if (view == null) {
				cell = new EmptyRowView(context);
			} else {
				// Assumes a recycled section 1 view is an EmptyRowView, which holds while section
				// 1 only ever hands out these.
				cell = (EmptyRowView)view;
			}
			cell.setMessage("Loading...");
			view = cell;
		}
		return view;
	}

	/**
	 * The header's buttons are wired once; what they act on is read when tapped.
	 */
	private View createRequestHeader(ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View header = inflater.inflate(R.layout.friend_request_header, parent, false);
		// Consumes taps instead of passing them to the list row beneath.
		header.setClickable(true);

		header.findViewById(R.id.choose_account_name_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The context must be a SocialActivity; the cast happens on each tap.
				SocialActivity.loadAccountNameView((SocialActivity)context);
			}
		});

		// Final so the listener can capture it; the text is read when the button is tapped, not
		// when it is wired.
		final EditText inviteField = (EditText)header.findViewById(R.id.invite_field);
		header.findViewById(R.id.invite_friend_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The keyboard is hidden before the invite's processing indicator and dialogs.
				inviteField.clearFocus();
				InputMethodManager inputManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
				// Then surrounding spaces are trimmed, so " chef42 " is sent as "chef42".
				inputManager.hideSoftInputFromWindow(inviteField.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
				((SocialActivity)context).invite(inviteField.getText().toString().trim());
			}
		});
		return header;
	}

	/**
	 * A player without an account name is offered to choose one; otherwise the name others can
	 * invite is shown.
	 */
	private void bindRequestHeader(View header) {
		// Read on every bind, so the header follows the current user info.
		UserInfo userInfo = GameContext.instance().userInfo;
		// Null and empty both count as having no account name.
		boolean hasAccountName = userInfo.accountName != null && userInfo.accountName.length() > 0;
		// GONE rather than INVISIBLE, so only one of the two panels takes space.
		header.findViewById(R.id.create_storm_id_view).setVisibility(hasAccountName ? View.GONE : View.VISIBLE);
		header.findViewById(R.id.change_storm_id_view).setVisibility(hasAccountName ? View.VISIBLE : View.GONE);
		if (hasAccountName) {
			((TextView)header.findViewById(R.id.account_name_label)).setText(userInfo.accountName);
		}
	}

	/**
	 * A suggested player: avatar, name and level, and an invite by the player's account name.
	 */
	private void bindSuggestionRow(View row, StormHashMap suggestion) {
		// Captured per bind. A reused row gets a new listener each time, so a tap invites the
		// suggestion the row shows now.
		final String accountName = suggestion.getString("accountName");

		TextView nameAndLevel = (TextView)row.findViewById(R.id.name_and_level);
		// For example, name "Chef" with level 12 shows "Chef (Level 12)".
		nameAndLevel.setText(String.format("%s (Level %d)", suggestion.getName("name"), suggestion.getInt("level")));

		// The avatar is optional in the layout, as in the other neighbor rows.
		S8ImageView avatarImageView = (S8ImageView)row.findViewById(R.id.avatar_image_view);
		if (avatarImageView != null) {
			avatarImageView.setImageResource(ImageUtilExtensions.avatarThumbnailImageWithAvatar(suggestion.getString("avatar")));
		}

		row.findViewById(R.id.invite_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((SocialActivity)context).invite(accountName);
			}
		});
	}
}
