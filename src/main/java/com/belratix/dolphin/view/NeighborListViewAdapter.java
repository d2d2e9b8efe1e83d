/*
 * Lays out the neighbor screen as four sections over TableViewAdapter: a requests header image,
 * one row per invite, a single status row that appears only when there are no members, and one row
 * per member under a header that carries the edit toggle. NeighborListView pushes in the data and
 * the editing flag. getRows and getView must agree on which section holds which list, because rows
 * are fetched by index into the matching list.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.belratix.app.R;
import com.belratix.app.view.NeighborRequestRowView;
import com.belratix.app.view.NeighborRowView;
import com.belratix.base.StormHashMap;
import com.belratix.base.view.TableViewAdapter;

import java.util.ArrayList;

class NeighborListViewAdapter extends TableViewAdapter {

    private Context context;
    private ArrayList<Object> groupMembers;
    private ArrayList<Object> groupInvites;
    private boolean editing;
    private NeighborListView neighborListView;

    public NeighborListViewAdapter(Context context, NeighborListView neighborListView) {
        this.context = context;
        this.neighborListView = neighborListView;
    }

    public void setData(ArrayList<Object> groupMembers, ArrayList<Object> groupInvites) {
        this.groupMembers = groupMembers;
        this.groupInvites = groupInvites;
    }

    public void setEditing(boolean editing) {
        this.editing = editing;
    }

    protected int getSections() {
        return 4;
    }

    protected int getRows(int section) {
        switch (section) {
        case 0:
            // Section 0 has no rows and exists only to show the requests header image, which
            // showHeaderForEmptySection allows only when invites exist.
            return 0;
        case 1:
            return groupInvites != null ? groupInvites.size() : 0;
        case 2:
            // One placeholder row when the members list is null or empty, none otherwise; for
            // example, 3 members give 0 rows here and 3 rows in section 3.
            return (groupMembers == null || groupMembers.isEmpty()) ? 1 : 0;
        default:
            return groupMembers != null ? groupMembers.size() : 0;
        }
    }

    protected boolean showHeaderForEmptySection(int section) {
        return (section == 0 && groupInvites != null && !groupInvites.isEmpty());
    }

    /**
     * A passed-in view is reused as is; a new one is built only when view is null. The
     * default-branch header receives the list view so its button can toggle editing.
     */
    protected View getHeader(int section, View view, ViewGroup parent) {
        switch (section) {
        case 0:
            if (view == null) {
                ImageView header = new ImageView(context);
                header.setClickable(true);
                header.setImageResource(R.drawable.section_header_neighbor_requests);
                view = header;
            }
            break;
        case 1:
            if (view == null) {
                view = new NeighborRequestHeader(context);
            }
            break;
        case 2:
            if (view == null) {
                ImageView header = new ImageView(context);
                header.setClickable(true);
                header.setImageResource(R.drawable.section_header_neighbors);
                view = header;
            }
            break;
        default:
            if (view == null) {
                view = new NeighborListHeader(context, neighborListView);
            }
            break;
        }
        return view;
    }

    /**
     * Recycled views are cast to the row class of their section, so a view must only come back to
     * the same section it was built for.
     */
    protected View getView(int section, int row, View view, ViewGroup parent) {
        if (section == 1) {
            NeighborRequestRowView cell;
            if (view == null) {
                cell = new NeighborRequestRowView(context);
            } else {
                cell = (NeighborRequestRowView)view;
            }
            cell.setWithRequestItem((StormHashMap)groupInvites.get(row));
            view = cell;
        } else if (section == 2) {
            EmptyRowView cell;
            if (view == null) {
                cell = new EmptyRowView(context);
            } else {
                cell = (EmptyRowView)view;
            }
            // Null means the data is still being fetched (NeighborListView passes null during a
            // request), while an empty list means the player has no neighbors.
            if (groupMembers == null) {
                cell.setMessage("Loading...");
            } else {
                cell.setMessage(R.string.no_neighbor_message);
            }
            view = cell;
        } else if (section == 3) {
            NeighborRowView cell;
            if (view == null) {
                cell = new NeighborRowView(context);
            } else {
                cell = (NeighborRowView)view;
            }
            StormHashMap neighborItem = (StormHashMap)groupMembers.get(row);
            // The flag is set before setUp because setUp reads it to choose which buttons are
            // visible.
            if (editing) {
                cell.setEditing(true);
            } else {
                cell.setEditing(false);
            }
            cell.setUp(neighborItem);
            view = cell;
        } else {
            // Only sections 1 to 3 have row views.
            view = null;
        }

        return view;
    }

}
