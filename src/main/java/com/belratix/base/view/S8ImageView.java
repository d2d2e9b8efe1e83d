/*
 * Owns one ViewHolder bound to this view; setImageUrl updates the holder's URL and hands the
 * holder to ImageUtil, which fills the view now or once the image has loaded.
 */
package com.belratix.base.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that shows the image at a URL, loaded through ImageUtil (bundled drawable, disk cache
 * or download).
 */
public class S8ImageView extends ImageView {
	protected ViewHolder holder;

	public S8ImageView(Context context) {
		super(context);
		// Both constructors create the holder, so it is never null once the view exists.
		holder = new ViewHolder(this);
	}

	public S8ImageView(Context context, AttributeSet attrs) {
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
