/*
 * Neighbor screen that holds a ListView of group invites and members and feeds them to a
 * NeighborListViewAdapter. refresh uses the lists cached in GameContext while the groupMarker key
 * is valid. Otherwise it starts a StormApi group-data request and passes null lists until the
 * callback rereads GameContext. The editing flag lives here and is copied into the adapter, which
 * uses it to render member rows.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.util.AttributeSet;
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

public class NeighborListView extends FrameLayout implements Refreshable {

    ListView neighborsListTable;
    ArrayList<Object> groupMembers;
    ArrayList<Object> groupInvites;
    boolean editing;

    public NeighborListView(Context context) {
        super(context);
        init();
    }

    public NeighborListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    void init() {
        System.gc();
        LayoutInflater inflater = (LayoutInflater)(getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        inflater.inflate(R.layout.neighbor_list_view, this, true);
        neighborsListTable = (ListView)findViewById(R.id.neighbors_list_table);
        neighborsListTable.setAdapter(new NeighborListViewAdapter(getContext(), this));
    }

    NeighborListViewAdapter getAdapter() {
        return (NeighborListViewAdapter)neighborsListTable.getAdapter();
    }

    /**
     * Substitutes empty lists for null ones, so the adapter shows the no-neighbors message instead
     * of "Loading...".
     */
    void fetchGroupData() {
        groupMembers = GameContext.instance().groupMembers;
        if (groupMembers == null) {
            groupMembers = new ArrayList<Object>();
        }
        groupInvites = GameContext.instance().groupInvites;
        if (groupInvites == null) {
            groupInvites = new ArrayList<Object>();
        }
    }

    /**
     * Does not read result; it rereads the lists from GameContext and pushes them to the adapter.
     */
    void didReceiveNeighborInfo(StormHashMap result) {
        fetchGroupData();
        getAdapter().setData(groupMembers, groupInvites);
        getAdapter().notifyDataSetChanged();
    }

    public void refresh() {
        if (!GameContext.instance().isKeyValid("groupMarker", 30)) {
            StormApi.instance().getGroupData(new StormApiRequestDelegate() {
                public void apiCalledWithResult(StormHashMap result) {
                    didReceiveNeighborInfo(result);
                }
            });
            // With both lists null, the adapter shows its Loading row until didReceiveNeighborInfo
            // supplies data.
            groupMembers = null;
            groupInvites = null;
        } else {
            fetchGroupData();
        }
        getAdapter().setData(groupMembers, groupInvites);
        // Also pushes the current editing flag, so rows rebuilt by this refresh render in the
        // right mode.
        getAdapter().setEditing(editing);
        getAdapter().notifyDataSetChanged();
    }

    public boolean getEditing() {
        return editing;
    }

    public void setEditing(boolean editing) {
        this.editing = editing;
        getAdapter().setEditing(editing);
    }

    /**
     * Redraws rows without refetching data; the header calls this after toggling editing.
     */
    public void reloadData() {
        getAdapter().notifyDataSetChanged();
    }

}
