/*
 * Wraps a ListView whose adapter is made for one profile id. The adapter is created once in init,
 * and refresh only forwards to it.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.belratix.app.R;
import com.belratix.base.view.Refreshable;

/**
 * The profile's news feed tab: pending gifts, material requests and news, all kept by
 * NewsFeedListViewAdapter.
 */
public class ProfileNewsFeedView extends FrameLayout implements Refreshable {

	ListView newsfeedTable;
	String profileId;

	public ProfileNewsFeedView(Context context, String profileId) {
		super(context);

		// Set before init, because the adapter created there needs the profile id.
		this.profileId = profileId;

		init();
	}

	void init() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.profile_newsfeed_view, this, true);

		newsfeedTable = (ListView) findViewById(R.id.newsfeed_table);
		// The adapter is made once and bound to this profile id; refresh reuses it.
		newsfeedTable.setAdapter(new NewsFeedListViewAdapter(getContext(), profileId));
	}

	NewsFeedListViewAdapter getAdapter() {
		// The cast holds because init is the only place that sets the adapter.
		return (NewsFeedListViewAdapter) newsfeedTable.getAdapter();
	}

	/**
	 * The adapter fetches the news when its cached copy is stale and otherwise redraws from it.
	 */
	public void refresh() {
		getAdapter().refresh();
	}
}
