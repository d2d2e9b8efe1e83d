/*
 * Feeds a three-section list for a profile: section 0 holds pending received gifts, section 1
 * holds material requests, and section 2 holds news comments. Its data always comes from the
 * shared GameContext news map. refresh reuses that map while the map passes GameContext's validity
 * check. Otherwise hardRefresh asks StormApi for the feed, and the callback copies the map's
 * arrays into the three lists. The loaded flag lets the comments section show a "Loading"
 * placeholder between the request and its callback.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.belratix.app.R;
import com.belratix.app.model.GameContext;
import com.belratix.base.StormApiRequestDelegate;
import com.belratix.base.StormHashMap;
import com.belratix.base.view.TableViewAdapter;
import com.belratix.dolphin.StormApi;
import com.belratix.dolphin.model.ReceivedGiftItem;

import java.util.List;

class NewsFeedListViewAdapter extends TableViewAdapter {

    private Context context;
    private String profileId;
    /**
     * The lists hold untyped elements; getView casts them per section, gifts to ReceivedGiftItem
     * and requests and comments to StormHashMap.
     */
    private List<?> comments = null;
    private List<?> receivedGifts = null;
    private List<?> partRequests = null;

    /**
     * Stays false from a hard refresh until its callback runs, and while false the comments
     * section shows its "Loading" row.
     */
    private boolean loaded;

    public NewsFeedListViewAdapter(Context context, String profileId) {
        this.context = context;
        this.profileId = profileId;
    }

    /**
     * The response argument is never read, which is why refresh can pass null; a null news map
     * empties all three lists.
     */
    protected void refreshFromServerCallResult(StormHashMap response) {
        this.loaded = true;
        StormHashMap currentNews = GameContext.instance().news;
        if (currentNews == null) {
            comments = null;
            receivedGifts = null;
            partRequests = null;
        } else {
            comments = currentNews.getArray("content");
            receivedGifts = currentNews.getArray("receivedGifts");
            partRequests = currentNews.getArray("partRequests");
        }

        this.notifyDataSetChanged();
    }

    public void hardRefresh() {
        this.loaded = false;
        comments = null;
        receivedGifts = null;
        StormApi sapi = StormApi.instance();
        sapi.getNewsFeed(new StormApiRequestDelegate() {
            public void apiCalledWithResult(StormHashMap response) {
                refreshFromServerCallResult(response);
            }
        });
        // Notifying right away redraws the comments section as "Loading" while the request is
        // pending; the callback notifies again once data arrives.
        this.notifyDataSetChanged();
    }

    public void refresh() {
        // If the cached "news" entry fails GameContext's validity check with 30 as its argument, a
        // full fetch is started; otherwise the cached map is reused without a request.
        if (!GameContext.instance().isKeyValid("news", 30)) {
            this.hardRefresh();
            return;
        }

        this.refreshFromServerCallResult(null);
    }

    protected View getHeader(int section, View convertView, ViewGroup parent) {
        View header;
        ImageView imageView;

        // An empty or absent gifts or requests section gets a blank View as its header, so no
        // label is shown; the news header in section 2 is always shown.
        if (section == 0) {
            if ((receivedGifts != null) && !receivedGifts.isEmpty()) {
                imageView = new ImageView(context);
                imageView.setImageResource(R.drawable.section_header_pending_gifts);
                header = imageView;
            }
            else {
                // Don't show the label.
                header = new View(context);
            }
        }
        else if (section == 1) {
            if ((partRequests != null) && !partRequests.isEmpty()) {
                imageView = new ImageView(context);
                imageView.setImageResource(R.drawable.section_header_materials_requests);
                header = imageView;
            }
            else {
                // Don't show the label.
                header = new View(context);
            }
        }
        else {
            imageView = new ImageView(context);
            imageView.setImageResource(R.drawable.section_header_news_feed);
            header = imageView;
        }

        return header;
    }

    protected int getRows(int section) {
        int nRows;

        // Examples: gifts null gives 0 rows, comments null or empty gives 1 row, and 4 comments
        // give 4 rows.
        if (section == 0) {
            nRows = (receivedGifts == null) ? 0 : receivedGifts.size();
        }
        else if (section == 1) {
            nRows = (partRequests == null) ? 0 : partRequests.size();
        }
        else {
            // One placeholder row when there are no comments.
            int nRowsInThisSection;
            if (comments == null) {
                nRowsInThisSection = 1;
            }
            else if (comments.size() == 0 ) {
                nRowsInThisSection = 1;
            }
            else {
                nRowsInThisSection = comments.size();
            }

            nRows = nRowsInThisSection;
        }
        return nRows;
    }

    protected int getSections() {
        // Fixed at three, matching the three branches in getHeader, getRows and getView.
        return 3;
    }

    protected View getView(int section, int row, View convertView, ViewGroup parent) {
        View cell;

        if (section == 0) {
            // The cast assumes any recycled convertView came from this same section, because each
            // section uses a different row class.
            ReceivedGiftRowView rgrView = (ReceivedGiftRowView) convertView;
            if (rgrView == null) {
                rgrView = new ReceivedGiftRowView(context);
            }

            rgrView.setWithReceivedGiftItem((ReceivedGiftItem) receivedGifts.get(row));
            cell = rgrView;
        }
        else if (section == 1) {
            PartRequestRowView praView = (PartRequestRowView) convertView;
            if (praView == null) {
                praView = new PartRequestRowView(context);
            }

            praView.setWithRequestItem((StormHashMap) partRequests.get(row));
            cell = praView;
        }
        else {
            NewsFeedRowView rowView = (NewsFeedRowView) convertView;
            if (rowView == null) {
                rowView = new NewsFeedRowView(context);
            }

            // Loading is checked before emptiness, so before the first callback the single
            // placeholder says "Loading" even though comments is null.
            if (!loaded) {
                rowView.setUp("", "", "", "Loading", "", 0);
            }
            else if ((comments == null) || (comments.size() == 0)) {
                rowView.setUp("", "", "", "No news yet", "", 0);
            }
            else {
                // Row index maps straight into comments; this branch is reached only when comments
                // has at least one entry, in which case getRows returned its size.
                StormHashMap d = (StormHashMap) comments.get(row);
                rowView.setUp(profileId, d.getName("fromName"), d.getString("fromId"),
                        d.getString("content"), d.getString("storyId"), d.getInt("createdTime"));
            }
            cell = rowView;
        }

        return cell;
    }

}
