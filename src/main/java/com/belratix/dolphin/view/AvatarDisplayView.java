/*
 * Shows a ProfileAvatar as a stack of image views, one per avatar location, and keeps them in step
 * with the avatar's worn items. setupWithAvatar sets the avatar and the interactive flag. setItem
 * and unsetItem change the avatar itself and then redraw. Every change ends in refresh, which
 * rescales the layout, shows or hides each layer and decides whether the two buttons appear. The
 * buttons only pass their taps to avatarChangeDelegate. dealloc breaks both references.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.belratix.app.R;
import com.belratix.app.model.Item;
import com.belratix.base.Deallocable;
import com.belratix.base.view.Refreshable;
import com.belratix.base.view.S8ImageView;
import com.belratix.dolphin.model.ProfileAvatar;
import com.belratix.dolphin.utilities.ImageUtilExtensions;

/**
 * Dressed-up avatar drawn as stacked layers, one image per avatar location (body, hair, clothes,
 * accessories). In interactive mode it also offers "undo all" and "buy all" for the items that are
 * worn but not bought yet, and hands those requests to its avatarChangeDelegate.
 */
public class AvatarDisplayView extends RelativeLayout implements Refreshable, Deallocable
{
	/**
	 * Avatar locations in drawing order, back to front, and the layer that shows each one.
	 */
	private static final String[] LAYER_LOCATIONS = {
		ProfileAvatar.AVATAR_JSON_BODY,
		ProfileAvatar.AVATAR_JSON_EYES,
		ProfileAvatar.AVATAR_JSON_MOUTH,
		ProfileAvatar.AVATAR_JSON_SHOES,
		ProfileAvatar.AVATAR_JSON_BOTTOM,
		ProfileAvatar.AVATAR_JSON_TOP,
		ProfileAvatar.AVATAR_JSON_HAIR,
		ProfileAvatar.AVATAR_JSON_FACE_ACCESSORY,
		ProfileAvatar.AVATAR_JSON_LEFT_ACCESSORY,
		ProfileAvatar.AVATAR_JSON_RIGHT_ACCESSORY,
		ProfileAvatar.AVATAR_JSON_UPPER_ACCESSORY,
	};
	/**
	 * Must match LAYER_LOCATIONS index for index and in length: refresh pairs entry i of each
	 * array and loops over this one's length, so a shorter LAYER_LOCATIONS would index past its
	 * end.
	 */
	private static final int[] LAYER_IDS = {
		R.id.avatar_body_image_view,
		R.id.avatar_eyes_image_view,
		R.id.avatar_mouth_image_view,
		R.id.avatar_shoes_image_view,
		R.id.avatar_bottom_image_view,
		R.id.avatar_top_image_view,
		R.id.avatar_hair_front_image_view,
		R.id.avatar_face_accessory_image_view,
		R.id.avatar_left_accessory_image_view,
		R.id.avatar_right_accessory_image_view,
		R.id.avatar_upper_accessory_image_view,
	};

	/**
	 * Scale of the drawn layout; the thumbnail subclass draws at half size.
	 */
	protected float xibScale = 1.0f;

	/**
	 * May be null, and refresh then hides every layer and both buttons; setItem and unsetItem need
	 * it set.
	 */
	public ProfileAvatar avatar;
	public AvatarChangeDelegate avatarChangeDelegate;
	public boolean interactiveDisplay;

	/**
	 * An entry is null when the inflated layout lacks that layer's id, and refresh skips it.
	 */
	private S8ImageView[] layerViews;
	private View undoAllButton;
	private View buyAllButton;

	public AvatarDisplayView(Context context)
	{
		super(context);
		init();
	}

	public AvatarDisplayView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	/**
	 * Called from init inside the constructor, so an override runs before the subclass's own field
	 * initializers and must not rely on them.
	 */
	public int getLayout()
	{
		return R.layout.avatar_display_view;
	}

	private void init()
	{
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Attaching to this view makes the layout's children findable by the lookups below.
		inflater.inflate(getLayout(), this, true);

		layerViews = new S8ImageView[LAYER_IDS.length];
		for (int i = 0; i < LAYER_IDS.length; i++) {
			layerViews[i] = (S8ImageView)findViewById(LAYER_IDS[i]);
		}

		// The thumbnail layout has no buttons, so both may be null.
		undoAllButton = findViewById(R.id.undo_all_button);
		if (undoAllButton != null) {
			undoAllButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (avatarChangeDelegate != null) {
						// The delegate is read at tap time, so it can be set after construction;
						// once dealloc clears it, taps do nothing.
						avatarChangeDelegate.undoAllRequested(AvatarDisplayView.this);
					}
				}
			});
		}
		buyAllButton = findViewById(R.id.buy_all_button);
		if (buyAllButton != null) {
			buyAllButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (avatarChangeDelegate != null) {
						avatarChangeDelegate.buyAllRequested(AvatarDisplayView.this);
					}
				}
			});
		}
	}

	public void setupWithAvatar(ProfileAvatar newAvatar)
	{
		// Non-interactive by default, so the undo and buy buttons stay hidden.
		setupWithAvatar(newAvatar, false);
	}

	public void setupWithAvatar(ProfileAvatar newAvatar, boolean interactive)
	{
		avatar = newAvatar;
		interactiveDisplay = interactive;
		// Both fields are set before refresh, because refresh reads each of them.
		refresh();
	}

	/**
	 * Puts the item on at its avatar location.
	 */
	public void setItem(Item item)
	{
		// The item's own location key picks the slot. Refresh redraws all layers and can reveal
		// the buttons if the new item is unpaid and the display is interactive.
		avatar.setItem(item.avatarLocationKey(), item);
		refresh();
	}

	/**
	 * Takes the item off; a mandatory location keeps it (ProfileAvatar.setItem refuses).
	 */
	public void unsetItem(Item item)
	{
		avatar.setItem(item.avatarLocationKey(), null);
		refresh();
	}

	public void refresh()
	{
		// The whole layout is scaled from its top-left corner.
		setPivotX(0);
		setPivotY(0);
		// Reapplied on each refresh, so a changed xibScale takes effect on the next redraw.
		setScaleX(xibScale);
		setScaleY(xibScale);

		for (int i = 0; i < LAYER_IDS.length; i++) {
			S8ImageView layerView = layerViews[i];
			if (layerView == null) {
				continue;
			}
			// For example, i = 6 reads the hair location and draws it into the hair-front image
			// view.
			Item item = (avatar != null) ? avatar.itemForKey(LAYER_LOCATIONS[i]) : null;
			// An item with id 0 counts as nothing worn. INVISIBLE rather than GONE keeps each
			// layer's space, so the other layers do not move.
			if (item != null && item.id != 0) {
				layerView.setImageUrl(ImageUtilExtensions.itemPreviewImageUrlWithFileName(item.previewImagePath));
				layerView.setVisibility(View.VISIBLE);
			} else {
				layerView.setVisibility(View.INVISIBLE);
			}
		}

		// Undo and buy are offered only while the avatar can be changed and something worn is
		// still unpaid.
		boolean showButtons = interactiveDisplay && avatar != null && !avatar.unpurchasedItems().isEmpty();
		if (undoAllButton != null) {
			undoAllButton.setVisibility(showButtons ? View.VISIBLE : View.INVISIBLE);
		}
		if (buyAllButton != null) {
			buyAllButton.setVisibility(showButtons ? View.VISIBLE : View.INVISIBLE);
		}
	}

	/**
	 * Drops the avatar and the delegate so the closed dialog is not kept alive.
	 */
	public void dealloc()
	{
		// After this, refresh hides everything, and setItem or unsetItem need a new
		// setupWithAvatar first.
		avatar = null;
		avatarChangeDelegate = null;
	}
}
