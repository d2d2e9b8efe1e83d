/*
 * Shows the karma board as a list, filled from the list cached in GameContext or fetched through
 * StormApi. refresh checks whether the "karmaList" cache key is still valid for an interval of 20.
 * If it is not, refresh starts a request and hands the adapter a null list so it shows a loading
 * row. The request callback then re-reads GameContext and pushes the result to the adapter.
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

public class KarmaBoardView extends FrameLayout implements Refreshable {

     ArrayList<StormHashMap> karmaList;
     
     ListView listView;
 
     KarmaBoardViewAdapter getAdapter()
     {
         return (KarmaBoardViewAdapter)listView.getAdapter();
     }
     
     /**
      * Inflates the board layout into this view and attaches a new adapter. getAdapter casts the
      * list's adapter back, so it relies on this assignment.
      */
     void init()
     {
         System.gc();
         LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         li.inflate(R.layout.karma_board_view, this, true);
         listView = (ListView)findViewById(R.id.list_view);
         listView.setAdapter(new KarmaBoardViewAdapter(getContext()));
     }
     
     public KarmaBoardView(Context context, AttributeSet attrs)
     {
         super(context, attrs);
         init();
     }
 
     public KarmaBoardView(Context context)
     {
         super(context);
         init();
     }
     
     /**
      * Replaces a missing GameContext list with an empty one, so the adapter shows the "no users"
      * row rather than "Loading...".
      */
     void fetchKarmaList()
     {
         GameContext gameContext = GameContext.instance();
         karmaList = gameContext.karmaList;
         if (karmaList == null)
         {
             karmaList = new ArrayList<StormHashMap>();
         }
     }
     
     /**
      * The result argument is not read; the list is taken from GameContext again through
      * fetchKarmaList.
      */
     void didReceiveKarmaList(StormHashMap result)
     {
         fetchKarmaList();
         getAdapter().setKarmaList(karmaList);
         getAdapter().notifyDataSetChanged();
     }
     
     public void refresh()
     {
         final int KARMA_LIST_CACHING_INTERVAL = 20;

         // if we aren't cached, fetch from server
         GameContext gameContext = GameContext.instance();
         if (!gameContext.isKeyValid("karmaList", KARMA_LIST_CACHING_INTERVAL))
         {
             StormApi.instance().getKarmaList(new StormApiRequestDelegate()
             {
                 public void apiCalledWithResult(StormHashMap result)
                 {
                     didReceiveKarmaList(result);
                 }
             });
             // A null list tells the adapter that data has not arrived yet, so the loading message
             // is shown until didReceiveKarmaList runs.
             karmaList = null;
         }
         else
         {
             fetchKarmaList();
         }

         getAdapter().setKarmaList(karmaList);
         getAdapter().notifyDataSetChanged();
     }
    
}
