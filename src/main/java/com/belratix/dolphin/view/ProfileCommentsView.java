/*
 * Lists a profile's wall comments and reloads them from StormApi at most once every 30 seconds.
 * refresh either starts an asynchronous fetch and clears the list, so the adapter shows a loading
 * row, or passes the list it already holds back to the adapter. When the reply arrives,
 * didReceivecommentList stamps the time, takes the "comments" array and hands it to the adapter.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.belratix.app.R;
import com.belratix.base.StormApiRequestDelegate;
import com.belratix.base.StormHashMap;
import com.belratix.base.view.Refreshable;
import com.belratix.dolphin.StormApi;

import java.util.ArrayList;

public class ProfileCommentsView extends FrameLayout implements Refreshable {

    ListView                    listView;
    String                      profileId;
    ArrayList<StormHashMap>     commentList;

    /**
     * Seconds since the epoch of the last reply; 0 means nothing has been loaded yet.
     */
    int lastRefreshTime;


    public ProfileCommentsView(Context context, String profileId) {
        super(context);

        this.profileId = profileId;

        this.init();
    }


    void init() {

        LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.profile_comments_view, this, true);

        listView = (ListView) this.findViewById(R.id.list_view);
        listView.setAdapter(new ProfileCommentsViewAdapter(this.getContext(), profileId));

        lastRefreshTime = 0;

    }

    @SuppressWarnings("unchecked")
    void fetchcommentList(StormHashMap params) {
        // A null argument leaves the current list alone. A reply without "comments" becomes an
        // empty list, which the adapter shows as "no messages" rather than "loading".
        if (params != null) {
            commentList = (ArrayList<StormHashMap>) params.get("comments");
            if (commentList == null) {
                commentList = new ArrayList<StormHashMap>();
            }
        }
    }

    ProfileCommentsViewAdapter getAdapter() {
        return (ProfileCommentsViewAdapter) listView.getAdapter();
    }

    void didReceivecommentList(StormHashMap params) {
        // The time is stamped when the reply arrives, not when it was requested.
        lastRefreshTime = (int) (System.currentTimeMillis() / 1000);
        this.fetchcommentList(params);
        this.getAdapter().setcommentList(commentList);
        this.getAdapter().notifyDataSetChanged();
    }

    public void hardRefresh() {
        StormApi.instance().getCommentsForProfileId(profileId, 0, new StormApiRequestDelegate() {
            public void apiCalledWithResult(StormHashMap result) {
                ProfileCommentsView.this.didReceivecommentList(result);
            }
        });
    }

    public void refresh() {
        // For example, after a reply at second 1000, a refresh at 1029 reuses the list, and one at
        // 1030 or later fetches again.
        if ( lastRefreshTime == 0 || (System.currentTimeMillis()/1000 - lastRefreshTime >= 30) ) {
            this.hardRefresh();
            // Null tells the adapter to show its loading row until didReceivecommentList supplies
            // the real list.
            commentList = null;
        } else {
            this.fetchcommentList(null);
        }

        this.getAdapter().setcommentList(commentList);
        this.getAdapter().notifyDataSetChanged();
    }
}
