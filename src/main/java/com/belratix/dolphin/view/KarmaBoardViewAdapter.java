/*
 * Adapts the karma list for a ListView, with one header row at position 0 followed by one
 * KarmaRowView for each entry. karmaListSize holds the state: -1 for no list yet, 0 for an empty
 * list and a positive count once entries exist. Without entries, the only row is an EmptyRowView
 * with a loading or "no users" message. With entries, the header shows the water_visit_others
 * string.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.belratix.app.R;
import com.belratix.app.view.KarmaRowView;
import com.belratix.base.StormHashMap;

import java.util.ArrayList;

class KarmaBoardViewAdapter extends BaseAdapter
{
    private Context context;
    /**
     * Two view types let ListView recycle header rows and karma rows separately, so each
     * convertView matches the cast applied to it in getView.
     */
    private final static int ITEM_VIEW_TYPE_EMPTY_ROW = 0;
    private final static int ITEM_VIEW_TYPE_KARMA_ROW = 1;
    private final static int NUM_ITEM_VIEW_TYPE = 2;

    //karmaList == null -> data hasnt arrived
    //karmaListSize (== 0) -> data arrived, but no visitors
    //karmaListSize (>0) -> data arrived, have visitors
    private int karmaListSize;
    private ArrayList<StormHashMap> karmaList;
    
    public KarmaBoardViewAdapter(Context context)
    {
        this.context = context;
        this.karmaListSize = -1;
    }

    /**
     * Caches the size so getItemViewType and getView can tell "not loaded" (-1) apart from "loaded
     * but empty" (0).
     */
    public void setKarmaList(ArrayList<StormHashMap> karmaListNew)
    {
        this.karmaList = karmaListNew;
        if (karmaList != null)
        {
            karmaListSize = karmaList.size();
        }
        else
        {
            karmaListSize = -1;
        }
    }

    /**
     * The header row is always counted, so a null list gives 1 row and a list of 3 entries gives
     * 4.
     */
    public int getCount()
    {
        return (karmaList != null ? karmaList.size() + 1 : 1);
    }

    public int getViewTypeCount()
    {
        return NUM_ITEM_VIEW_TYPE;
    }

    /**
     * Returns the karma row type only when entries exist and the position is past the header;
     * every other position is an empty row.
     */
    public int getItemViewType(int position)
    {
        return (karmaListSize > 0 && position != 0 ? ITEM_VIEW_TYPE_KARMA_ROW : ITEM_VIEW_TYPE_EMPTY_ROW);
    }

    /**
     * Positions are shifted by one for the header, so position 2 returns karmaList.get(1), and
     * position 0 returns null.
     */
    public Object getItem(int position)
    {
        return (position >= 1 && karmaList != null ? karmaList.get(position - 1) : null);
    }

    public long getItemId(int position)
    {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = null;
        // This branch ignores position, which matches getCount returning a single row when the
        // list is null or empty.
        if (karmaListSize <= 0)
        {
            EmptyRowView row = null;
            if (convertView == null)
            {
                row = new EmptyRowView(context);
            }
            else
            {
                row = (EmptyRowView)convertView;
            }
            view = row;
            
            if (karmaList == null)
            {
                row.setMessage("Loading...");
            }
            else
            {
                row.setMessage("No other users are online at this moment.");
            }
        }
        else if (position == 0)
        {
            EmptyRowView row = null;
            if (convertView == null)
            {
                row = new EmptyRowView(context);
            }
            else
            {
                row = (EmptyRowView)convertView;
            }
            view = row;
            
            row.setMessage(R.string.water_visit_others);
        }
        else
        {
            KarmaRowView row = null;
            if (convertView == null)
            {
                row = new KarmaRowView(context);
            }
            else
            {
                row = (KarmaRowView)convertView;
            }
            view = row;
            row.setWithKarmaItem(karmaList.get(position - 1));
        }
        return view;
    }

}
