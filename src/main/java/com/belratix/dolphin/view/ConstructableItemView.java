/*
 * Holds one construction part slot: it inflates its layout and exposes the labels, images and
 * buttons as public fields. The code that owns the screen sets their text, images, visibility and
 * listeners itself; this class adds no behaviour.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratix.app.R;

/**
 * One part slot of the construction screen: the part's name, picture and collected count, with
 * "buy one" and "ask friends" buttons, or a check mark once enough parts are in. ConstructableActivity
 * fills the public views directly.
 */
public class ConstructableItemView extends RelativeLayout {
	public TextView partLabel;
	public TextView quantityLabel;
	public ImageView partImageView;
	public ImageView completedImageView;
	public Button buyOneButton;
	public View askFriendsButton;

	/**
	 * Only the attribute-set constructor exists, so the view is made by inflating XML.
	 */
	public ConstructableItemView(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Attaching the layout as children lets the lookups below find each part.
		inflater.inflate(R.layout.constructable_item_view, this, true);

		partLabel = (TextView)findViewById(R.id.part_label);
		quantityLabel = (TextView)findViewById(R.id.quantity_label);
		partImageView = (ImageView)findViewById(R.id.part_image_view);
		completedImageView = (ImageView)findViewById(R.id.completed_image_view);
		buyOneButton = (Button)findViewById(R.id.buy_one_button);
		// Kept as a plain View, so the layout may use any view type for this button.
		askFriendsButton = findViewById(R.id.ask_friends_button);
	}
}
