/*
 * Header row for the neighbor list whose only button toggles the list's editing mode. A click
 * flips the flag on the NeighborListView, asks it to redraw its rows, then swaps the button image
 * between done while editing and edit otherwise. The image is also set once at construction so it
 * starts out matching the list.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.belratix.app.R;

public class NeighborListHeader extends RelativeLayout {

    ImageButton editButton;
    NeighborListView listView;

    public NeighborListHeader(Context context, NeighborListView listView) {
        super(context);
        this.listView = listView;
        init();
        setClickable(true);
    }

    void init() {
        LayoutInflater inflater = (LayoutInflater)(getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        inflater.inflate(R.layout.neighbor_list_header, this, true);
        editButton = (ImageButton)findViewById(R.id.edit_button);
        editButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                editClicked(v);
            }
        });
        // listView is assigned before init runs, so refresh can already read its editing flag
        // here.
        refresh();
    }

    void refresh() {
        if (listView.getEditing()) {
            editButton.setBackgroundResource(R.drawable.neighbor_done_button);
        } else {
            editButton.setBackgroundResource(R.drawable.neighbor_edit_button);
        }
    }

    void editClicked(View view) {
        listView.setEditing(!listView.getEditing());
        listView.reloadData();
        refresh();
    }
}
