/*
 * Frame layout that inflates the neighbor list and feeds its adapter with suggested group invites
 * held in GameContext. refresh checks the "groupMarker" key (isKeyValid is passed 30). When that
 * check fails, it requests fresh group data and shows no list until the callback refills the
 * adapter; otherwise it uses the cached invites.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.belratix.app.R;
import com.belratix.app.model.GameContext;
import com.belratix.base.StormApiRequestDelegate;
import com.belratix.base.StormHashMap;
import com.belratix.base.view.Refreshable;
import com.belratix.dolphin.StormApi;

import java.util.ArrayList;

public class FriendListView extends FrameLayout implements Refreshable {
    ListView friendsListTable;
    boolean editing;
    ArrayList<Object> suggestedGroupInvites;
	
    public FriendListView(Context context) {
        super(context);
        init();
    }
	
    void init() {
        System.gc();
		
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.neighbor_list_view, this, true);
		
        friendsListTable = (ListView) findViewById(R.id.neighbors_list_table);
        
        friendsListTable.setAdapter(new FriendListViewAdapter(getContext(), this));
    }
	
    FriendListViewAdapter getAdapter() {
        return (FriendListViewAdapter) friendsListTable.getAdapter();
    }
	
    void fetchGroupData() {
        suggestedGroupInvites = GameContext.instance().suggestedGroupInvites;
        // A missing list becomes an empty one, so the adapter receives a list on this path.
        if (suggestedGroupInvites == null) {
            suggestedGroupInvites = new ArrayList<Object>();
        }
    }
	
    void didReceiveGroupInfo(StormHashMap dict) {
        fetchGroupData();
        getAdapter().setData(suggestedGroupInvites);
        getAdapter().notifyDataSetChanged();
    }
	
    @Override
    public void refresh() {
        if (GameContext.instance().isKeyValid("groupMarker", 30) == false) {
            StormApi.instance().getGroupData(new StormApiRequestDelegate() {			
				@Override
				public void apiCalledWithResult(StormHashMap dict) {
					didReceiveGroupInfo(dict);
				}
			});
            // Until the callback reaches didReceiveGroupInfo, the adapter is given null instead of
            // old invites.
            suggestedGroupInvites = null;
        } else {
            fetchGroupData();
        }
		
        getAdapter().setData(suggestedGroupInvites);
        getAdapter().notifyDataSetChanged();
    }
	
    /**
     * Only notifies the adapter; it neither fetches nor replaces the data.
     */
    public void reloadData() {
        getAdapter().notifyDataSetChanged();	
    }
}
