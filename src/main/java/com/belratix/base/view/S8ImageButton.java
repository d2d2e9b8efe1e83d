/*
 * Button version of S8ImageView with the same code: the button owns one ViewHolder and passes
 * every URL change to ImageUtil through it.
 */
package com.belratix.base.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * ImageButton whose image comes from a URL, loaded through ImageUtil like S8ImageView.
 */
public class S8ImageButton extends ImageButton {
	protected ViewHolder holder;

	public S8ImageButton(Context context) {
		super(context);
		// Both constructors create the holder, so it is never null once the button exists.
		holder = new ViewHolder(this);
	}

	public S8ImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		holder = new ViewHolder(this);
	}

	/**
	 * An empty URL clears the image; the URL already shown is not loaded again.
	 */
	public void setImageUrl(String fullUrl) {
		holder.setFullUrl(fullUrl);
		// The holder is marked as fetching before ImageUtil.placeImageInHolder decides how to fill
		// it.
		holder.setShowActivity(true);
		ImageUtil.placeImageInHolder(holder);
	}

	/**
	 * The flag is read only when an image is set, so it affects images delivered after this call.
	 */
	public void setUsePrivateDrawable(boolean usePrivateDrawable) {
		holder.setUsePrivateDrawable(usePrivateDrawable);
	}
}
