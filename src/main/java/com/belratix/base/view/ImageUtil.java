/*
 * Resolves images for ViewHolder objects. placeImageInHolder stops early if the holder already
 * shows its URL, then tries a bundled resource for certain file-name prefixes. Otherwise it queues
 * the holder under its URL in pendingViewHolders, and ImageLoader gets one task per URL.
 * ImageLoader reports back through imageLoaded, which passes the image to every queued holder
 * still pointing at that URL. The singleton's constructor registers it as the loader's delegate,
 * so instance() must run before any download finishes. Static helpers also build cache file paths,
 * look up resource ids and write bitmaps to the public Pictures folder.
 */
package com.belratix.base.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.util.Log;
import android.widget.ImageView;

import com.belratix.app.AppConfig;
import com.belratix.app.model.AppConstants;
import com.belratix.app.model.GameContext;
import com.belratix.dolphin.AppBase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ImageUtil implements ImageLoader.ImageDelegate {
	// static
	protected static ImageUtil instance = null;
	protected static String savedImagesFolder = null; // cached image folder

	/**
	 * Entries are regular expressions for replaceAll, hence the escaped "?". Because "_" is
	 * rewritten first, the "_N" codes added later are never re-encoded, so different URLs give
	 * different names. For example, "a_b/c?x=1" becomes "a_0b_1c_2x_31".
	 */
	protected static String[] fromStr = { "_", "/", "\\?", "=", "&", ":" };
	protected static String[] toStr = { "_0", "_1", "_2", "_3", "_4", "_5" };
	protected HashMap<String, SoftReference<BitmapDrawable>> savedImages;
	/**
	 * Maps a URL to the holders waiting for it; a key is present from the moment its download task
	 * is added until imageLoaded removes it.
	 */
	protected HashMap<String, List<ViewHolder>> pendingViewHolders;

	// image loading
	protected LinkedList<ViewHolder> viewHolderQueue;
	protected boolean loading;

	// singleton methods
	public static ImageUtil instance() {
		// The first call creates the instance, and its constructor wires it into ImageLoader.
		if (instance == null) {
			instance = new ImageUtil();
		}
		return instance;
	}

	// Implementation of ImageDelegate
	public void imageLoaded(String fullUrl, BitmapDrawable image) {
		// The entry is removed before the null checks, so when the image is null the waiting
		// holders are dropped unchanged, and a later request for that URL starts a new task.
		List<ViewHolder> holders = pendingViewHolders.remove(fullUrl);
		if (holders == null || image == null)
			return;

		Iterator<ViewHolder> iter = holders.iterator();
		while (iter.hasNext()) {
			ViewHolder holder = iter.next();
            String holderUrl = holder.getFullUrl();
            // A holder may have been given a different URL while it waited; only those still
            // asking for this URL receive the image.
            if (fullUrl.equals(holderUrl)) {
                holder.setShowActivity(false);
                holder.setImage(image, holderUrl);
            }
		}
	}

	// Initialization
	protected ImageUtil() {
		// init data
		this.savedImages = new HashMap<String, SoftReference<BitmapDrawable>>();
		this.pendingViewHolders = new HashMap<String, List<ViewHolder>>();

		// Load delegate
		ImageLoader.instance().setLoadImageDelegate(this);
	}

	protected void addHolderToPending(ViewHolder holder) {
		List<ViewHolder> holders = pendingViewHolders.get(holder.getFullUrl());
		// Only the first holder for a URL starts a download; later holders just join the list and
		// are served by the same callback.
		boolean addTask = false;
		if (holders == null) {
			holders = new ArrayList<ViewHolder>();
			pendingViewHolders.put(holder.getFullUrl(), holders);
			addTask = true;
		}

		holders.add(holder);

		if (addTask) {
			ImageLoader.instance().addTask(holder.getFullUrl(),
					holder.getFileName(), 1);
		}
	}

    public void releaseImages() {
        savedImages.clear();
    }

	public static BitmapDrawable savedImageAtUrl(String fullUrl) {
		SoftReference<BitmapDrawable> sr = instance().savedImages.get(fullUrl);
		// Returns null both for an unknown URL and for an entry whose drawable the garbage
		// collector has already reclaimed; the stale entry is dropped in the second case.
		if (sr == null) {
			return null;
		} else {
			BitmapDrawable image = sr.get();
			if (image == null) {
				instance().savedImages.remove(fullUrl);
			}
			return image;
		}
	}

	public static int getResourceIdByName(final String resName) {
        return getResourceIdByName(AppBase.instance(), resName);
    }

	public static int getResourceIdByName(final Context context, final String resName) {
		int id = 0;
		// Null or empty names give 0, as does a name getIdentifier cannot find. For
		// "Item-Icon.png", the lookup uses type "drawable" and base name "item_icon"; any name not
		// ending in ".png" is looked up as "raw".
		if (resName != null && resName.length() != 0) {
			final String shortName = resName.toLowerCase()
					.replaceAll("-", "_");
			final String resType = (shortName.endsWith(".png")) ? "drawable"
					: "raw";
			int index = shortName.indexOf('.');
			final String baseName = (index >= 0) ? shortName.substring(0,
					index) : shortName;
			id = context.getResources().getIdentifier(baseName, resType,
					context.getPackageName());
		}
		return id;
	}

	public static void placeImageInHolder(final ViewHolder holder) {
		placeImageInHolder(holder, true);
	}

    public static boolean placeImageInHolderFromBundle(final ViewHolder holder, int resId) {
        // Bundled art is used only when the content CDN version equals the client's built-in
        // version; otherwise this returns false and the caller falls back to downloading.
        if (GameContext.instance().contentCdnVersion.equals(AppConfig.CLIENT_CONTENT_CDN_VERSION)) {
            BitmapDrawable bitmap = null;
            try {
                bitmap = (BitmapDrawable)AppBase.instance().getResources()
                        .getDrawable(resId);
            } catch (OutOfMemoryError e) {
                // After an OutOfMemoryError, bitmap stays null, so the method reports false
                // instead of crashing.
                Log.d(AppConfig.LOG_TAG, "ImageLoader: use default image to handle out-of-memory error exception for resource #" + resId, e);
            }
            if (bitmap != null) {
                holder.setShowActivity(false);
                holder.setImage(bitmap, holder.getFullUrl());
                return true;
            }
        }
        return false;
    }

	/**
	 * With clear true, the previous image is removed at once, so a recycled view does not show
	 * stale art while the new one loads.
	 */
	public static void placeImageInHolder(final ViewHolder holder, final boolean clear) {
		final String fullUrl = holder.getFullUrl();

		if (fullUrl == null || fullUrl.length() == 0) {
			holder.clearImageNow();
			return;
		}

		final String prevUrl = holder.getLoadedImageFullUrl();
		// The holder already shows this URL, so only the activity indicator needs turning off.
		if (fullUrl.equals(prevUrl)) {
			// image was properly placed, stop activity
			holder.setShowActivity(false);
		} else {
			if (clear) {
				holder.clearImageNow();
			}

			// get image from bundled resources
            if (holder.filename != null) {
                String[] array = holder.filename.split("\\.");
                // The name must contain exactly one dot: "item_12.png" qualifies, while "a.b.png"
                // or a name without a dot skips the bundle lookup.
                if (array != null && array.length == 2) {
                    // search for resources only that start with following prefix
                    if (holder.filename.startsWith("item") ||
                            holder.filename.startsWith("thumb") ||
                            holder.filename.startsWith("category") ||
                            holder.filename.startsWith("header") ||
                            holder.filename.startsWith("notice") ||
                            holder.filename.startsWith("tab") ||
                            holder.filename.startsWith("catalog")) {
                        int resId = ImageUtil.getResourceIdByName(holder.filename);
                        if (resId > 0) {
                            if (ImageUtil.placeImageInHolderFromBundle(holder, resId))
                                return;
                        }
                    }
                }
            }

			// There is no usable bundled resource, so the holder waits for a download.
			instance().addHolderToPending(holder);
		}
	}

	public static String defaultImageUrlWithFileName(String fileName) {
		AppConstants appConstants = GameContext.instance().appConstants;

		// append CDN version as cache-busting query parameter
		return appConstants.defaultImagePath + fileName + "?v="
				+ GameContext.instance().cdnVersion;
	}

	public static String defaultImageUrlWithFileNameNoVersion(String fileName) {
		AppConstants appConstants = GameContext.instance().appConstants;
		return appConstants.defaultImagePath + fileName;
	}

	// Empty the cache
	public static void drainImageCache() {
		instance().savedImages.clear();
	}

	public static String savedImageDirectory() {
		// Computed once per process; if the directory can't be found or created, the empty string
		// is cached and returned on every later call.
		if (savedImagesFolder == null) {
			savedImagesFolder = "";

			File dir = new File(AppBase.instance().getCacheDir(), "saved_images");

			try {
				if (dir.exists() || dir.mkdirs()) {
					savedImagesFolder = dir.toString();
				}
			} catch (SecurityException se) {
				Log.d(AppConfig.LOG_TAG, "can't create image cache dir - "
						+ dir.toString(), se);
			}
		}
		return savedImagesFolder;
	}

	public static File getFileForFullUrl(String fullUrl) {
		File f = null;
		String fileName = savedImageDirectory();
		// An empty directory string makes this return null, so getPathForFullUrl yields "".
		if (fileName.length() != 0) {
			try {
				f = new File(fileName, encodeStringForFileSystem(fullUrl));
			} catch (Exception e) {
			}
		}
		return f;
	}

	public static String getPathForFullUrl(String fullUrl) {
		File f = getFileForFullUrl(fullUrl);
		return f == null ? "" : f.toString();
	}

	public static String encodeStringForFileSystem(String filename) {
		for (int i = 0; i < fromStr.length; i++) {
			filename = filename.replaceAll(fromStr[i], toStr[i]);
		}
		return filename;
	}

	// Saving the image in public storage, so that Gallery or other apps can use
	// them
	public static File storeBitmapInPublicPictureDirectory(Context context,
			Bitmap bitmap, String filename, boolean autoPostfix) {
		File resultFile = null;
		File picturesDirectory = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		File file = null;
		FileOutputStream fos = null;
		try {
			picturesDirectory.mkdirs();
			// Tries "name.png", then "name_1.png" through "name_99.png". When autoPostfix is
			// false, only the first name is considered. When all 100 names exist, the loop ends
			// and null is returned.
			for (int c = 0; c < 100; c++) {
				if (c == 0) {
					file = new File(picturesDirectory, filename + ".png");
				} else {
					file = new File(picturesDirectory, filename + "_" + c
							+ ".png");
				}
				if (file.exists() && autoPostfix) {
					continue;
				}

				// an existing file is not overwritten; null is returned instead
				if (!file.exists()) {
					fos = new FileOutputStream(file);
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
					fos.flush();
					fos.close();
					fos = null;

					// Registers the new file with the media index so gallery apps can list it.
					MediaScannerConnection.scanFile(context,
							new String[] { file.toString() }, null, null);
					resultFile = file;
				}
				break;
			}
		} catch (IOException ioe) {
			Log.e(AppConfig.LOG_TAG,
					"Error storing bitmap in public picture directory " + file,
					ioe);
		} finally {
			try {
				fos.close();
			} catch (Exception e) {
			}
		}
		return resultFile;
	}

	public static void deallocImageView(ImageView imageView) {
		if (imageView != null) {
			Drawable drawable = imageView.getDrawable();
			if (drawable != null) {
				// Detaching the callback stops the drawable from holding a reference to the view
				// before the view lets go of it.
				drawable.setCallback(null);
				imageView.setImageDrawable(null);
			}
		}
	}
}
