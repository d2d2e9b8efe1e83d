/*
 * Carries everything ImageUtil needs about one view: the wanted URL and its file name, the URL
 * actually shown, and whether to copy the drawable. setFullUrl is called first, then ImageUtil
 * fills the view through setImage or clears it through clearImageNow, and both keep
 * loadedImageFullUrl in step with what the view shows.
 */
package com.belratix.base.view;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * Ties one image view to the URL it should show. ImageUtil places a bundled image in it at once,
 * or queues it until the loader delivers the image of that URL. S8ImageView and S8ImageButton
 * each own one.
 */
public class ViewHolder {
	public String filename;	// last part of the URL's path, without the query: "item12.png"
	/**
	 * The view this holder fills; set once in the constructor.
	 */
	protected ImageView imageView;
	protected String fullUrl;
	protected String loadedImageFullUrl;	// URL of the image now shown, null when none
	/**
	 * Read in setImage; see setImage for the reason.
	 */
	protected boolean usePrivateDrawable;
	protected boolean showActivity;	// true while the image of fullUrl is still being fetched

	public ViewHolder(ImageView imageView) {
		this.imageView = imageView;
	}

	/**
	 * "http://cdn/thumbs/item12.png?v=3" gives the file name "item12.png"; null or "" gives none.
	 */
	public void setFullUrl(String fullUrl) {
		this.fullUrl = fullUrl;
		// A null or empty URL leaves fullUrl as given but clears the file name.
		if (fullUrl == null || fullUrl.length() == 0) {
			filename = null;
		} else {
			String path = fullUrl;
			int query = path.indexOf('?');
			// Any query is cut first, so a '/' inside it cannot be taken for the last path
			// separator.
			if (query >= 0) {
				path = path.substring(0, query);
			}
			// Without a '/' lastIndexOf gives -1, so the whole path is the file name; a path
			// ending in '/' gives an empty name.
			filename = path.substring(path.lastIndexOf('/') + 1);
		}
	}

	public String getFullUrl() {
		return fullUrl;
	}

	public String getFileName() {
		return filename;
	}

	public String getLoadedImageFullUrl() {
		return loadedImageFullUrl;
	}

	public void setShowActivity(boolean showActivity) {
		this.showActivity = showActivity;
	}

	public void setUsePrivateDrawable(boolean usePrivateDrawable) {
		this.usePrivateDrawable = usePrivateDrawable;
	}

	/**
	 * ImageUtil hands the same drawable to every view showing a URL. A view that changes its
	 * drawable (alpha, filters) asks for a private copy, so the others are not changed with it.
	 */
	public void setImage(BitmapDrawable image, String fullUrl) {
		Drawable drawable = image;
		if (usePrivateDrawable) {
			// newDrawable from the constant state starts a second drawable on the same bitmap, and
			// mutate gives it state of its own, so alpha or filters set on it stay off the shared
			// one.
			drawable = image.getConstantState().newDrawable().mutate();
		}
		imageView.setImageDrawable(drawable);
		// Recorded only after the view has the drawable, so the URL always names what is on
		// screen.
		loadedImageFullUrl = fullUrl;
	}

	public void clearImageNow() {
		// loadedImageFullUrl is reset, so a later request for the same URL is treated as new.
		ImageUtil.deallocImageView(imageView);
		loadedImageFullUrl = null;
	}
}
