/*
 * Feeds the comments list: one section headed by a WallCommentHeader, then either one row per
 * comment or a single placeholder row. A null commentList means the comments are still loading,
 * and an empty one means none exist, so the placeholder text differs.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.belratix.base.StormHashMap;
import com.belratix.base.view.TableViewAdapter;

import java.util.ArrayList;

class ProfileCommentsViewAdapter extends TableViewAdapter {

    private ArrayList<StormHashMap> commentList;
    private Context context;
    private String profileId;

    public ProfileCommentsViewAdapter(Context context, String profileId) {
        this.context = context;
        this.profileId = profileId;
    }

    public void setcommentList(ArrayList<StormHashMap> commentList) {
        this.commentList = commentList;
    }

    protected View getHeader(int section, View contentView, ViewGroup parent) {
        return contentView == null ? new WallCommentHeader(this.context, this.profileId) : contentView;
    }

    protected int getRows(int section) {
        // An empty or missing list still yields one row for the placeholder; five comments give
        // five rows.
        return commentList == null || commentList.isEmpty() ? 1 : commentList.size();
    }

    protected int getSections() {
        return 1;
    }

    protected View getView(int section, int row, View contentView, ViewGroup parent) {
        RelativeLayout layout;
        if (commentList != null && !commentList.isEmpty()) {

            // The recycled view is reused only if it has the right type, because the same position
            // switches between placeholder and comment rows.
            WallRowView rowView = contentView == null || !(contentView instanceof WallRowView) ? new WallRowView(this.context) : (WallRowView) contentView;
            layout = rowView;

            StormHashMap comment = commentList.get(row);
            rowView.setWithProfileId(this.profileId, comment.getName("fromName"), comment.getString("fromId"), comment.getString("richText"), comment.getString("storyId"), comment.getInt("createdTime"));
        }
        else {
            EmptyRowView rowView = contentView == null || !(contentView instanceof EmptyRowView) ? new EmptyRowView(this.context) : (EmptyRowView) contentView;

            // Null and empty lists are kept apart so loading is not reported as having no
            // messages.
            if (commentList == null) {
                rowView.setMessage("Loading...");
            } else {
                rowView.setMessage("No one has written any messages yet.");
            }

            layout = rowView;
        }
        return layout;
    }
}
