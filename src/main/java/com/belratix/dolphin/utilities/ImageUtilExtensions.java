/*
 * Builds content image URLs and chooses local avatar drawables. Most builders join a path prefix
 * from the game's AppConstants, a file name and a "?v=" query that carries the current content CDN
 * version, so bumping that version changes every URL. The builders that test the file name return
 * an empty string for a null or empty name. Frame and crop variants first rewrite ".png" inside
 * the name. The quest, UI and area builders format their URLs without checking the name.
 */
package com.belratix.dolphin.utilities;

import com.belratix.app.R;
import com.belratix.app.model.AppConstants;
import com.belratix.app.model.GameContext;
import com.belratix.base.view.ImageUtil;

public class ImageUtilExtensions extends ImageUtil {
	/**
	 * Example: prefix P, "chair.png" and version 7 give "Pchair.png?v=7".
	 */
	public static String itemThumbnailImageUrlWithFileName(String imageFileName)	{
		String urlString = "";
		if (imageFileName != null && imageFileName.length() != 0) {
			AppConstants appConstants = GameContext.instance().appConstants;
			urlString = appConstants.itemThumbnailImagePath + imageFileName +
					"?v=" + GameContext.instance().contentCdnVersion;
		}
		return urlString;		

	}
	
	public static String itemPreviewImageUrlWithFileName(String imageFileName)	{
		String urlString = "";
		if (imageFileName != null && imageFileName.length() != 0) {
			AppConstants appConstants = GameContext.instance().appConstants;
			urlString = appConstants.itemPreviewImagePath + imageFileName +
					"?v=" + GameContext.instance().contentCdnVersion;
		}
		return urlString;		
	}	

	/**
	 * String.replace rewrites every ".png" in the name, so "chair.png" with frame 2 becomes
	 * "chair-2.png" before the one-argument version adds the path and version. A name without
	 * ".png" passes through unchanged.
	 */
	public static String itemPreviewImageUrlWithFileName(String imageFileName, int frame)	{
		String urlString = "";
		if (imageFileName != null && imageFileName.length() != 0) {
			imageFileName = imageFileName.replace(".png", "-" + frame + ".png");
			urlString = itemPreviewImageUrlWithFileName(imageFileName);
		}
		return urlString;		

	}
	
	/**
	 * "chair.png" with origin 10, 20 becomes "chair_10x20.png", joined to the preview path.
	 */
	public static String itemPreviewImageUrlWithFileNameWithCropping(String imageFileName, int originX, int originY)	{
		String urlString = "";
		if (imageFileName != null && imageFileName.length() != 0) {
			imageFileName = imageFileName.replace(".png", "_"  + originX + "x" + originY + ".png");
			AppConstants appConstants = GameContext.instance().appConstants;
			urlString = appConstants.itemPreviewImagePath + imageFileName +
					"?v=" + GameContext.instance().contentCdnVersion;
		}
		return urlString;		
	}

	/**
	 * Combines both suffixes: frame 2 at 10, 20 gives "chair-2_10x20.png".
	 */
	public static String itemPreviewImageUrlWithFileNameWithCropping(String imageFileName, int frame, int originX, int originY)	{
		String urlString = "";
		if (imageFileName != null && imageFileName.length() != 0) {
			imageFileName = imageFileName.replace(".png", "-" + frame + "_" + originX + "x" + originY + ".png");
			AppConstants appConstants = GameContext.instance().appConstants;
			urlString = appConstants.itemPreviewImagePath + imageFileName +
					"?v=" + GameContext.instance().contentCdnVersion;
		}
		return urlString;		
	}	
	
	public static String itemCategoryImageUrlWithFileName(String imageFileName){
		String urlString = "";
		if (imageFileName != null && imageFileName.length() != 0) {
			AppConstants appConstants = GameContext.instance().appConstants;
			urlString = appConstants.itemCategoryImagePath + imageFileName +
					"?v=" + GameContext.instance().contentCdnVersion;
		}
		return urlString;
	}
	
	public static String itemImageUrlWithFileName(String imageFileName){
		String urlString = "";
		if (imageFileName != null && imageFileName.length() != 0) {
			AppConstants appConstants = GameContext.instance().appConstants;
			urlString = appConstants.itemImagePath + imageFileName +
					"?v=" + GameContext.instance().contentCdnVersion;
		}
		return urlString;
	}

	public static String colorButtonImageUrlWithFileName(String imageFileName){
		String urlString = "";
		if (imageFileName != null && imageFileName.length() != 0) {
			AppConstants appConstants = GameContext.instance().appConstants;
			urlString = appConstants.colorButtonImagePath + imageFileName +
					"?v=" + GameContext.instance().contentCdnVersion;
		}
		return urlString;
	}
	
	public static int avatarThumbnailImageWithAvatar(String avatar)	{
		// Only this exact JSON text selects the boy image. Null, any other text and differently
		// spaced JSON all get the girl image.
		if (avatar != null && avatar.equals("{\"gender\":\"male\"}"))
			return R.drawable.avatar_boy_thumb;
		else 
			return R.drawable.avatar_girl_thumb;		
	}

	public static int avatarProfileImageWithAvatar(String avatar){
		// Uses the same exact-text test as the thumbnail variant.
		if (avatar != null && avatar.equals("{\"gender\":\"male\"}"))
			return R.drawable.avatar_boy;
		else 
			return R.drawable.avatar_girl;
	}
	
	public static String questThumbnailImageUrlWithFileName(String imageFileName){
		GameContext gc = GameContext.instance();
		AppConstants appConstants = gc.appConstants;
		// Appends "&x=1" after the version. A null name is formatted as the text "null".
		String path = String.format("%s%s?v=%s&x=1",
				appConstants.questThumbnailImagePath, imageFileName, gc.contentCdnVersion);
		return path;
	}
	
	public static String uiImagePathWithName(String fileName){
		GameContext gc = GameContext.instance();
		AppConstants appConstants = gc.appConstants;
		// The name is looked up in uiImagePaths, and the relative path found is joined to
		// serverImagePathRoot.
		String relativePath = appConstants.uiImagePaths.getString(fileName);
		return appConstants.serverImagePathRoot + relativePath + "?v=" + gc.contentCdnVersion;
	}
	
	public static String areaSmallImageUrlWithAredId(int areaId)	{
		GameContext gc = GameContext.instance();
		AppConstants appConstants = gc.appConstants;
		// Area 4 gives "area_small_4.png" under the area path.
		String path = String.format("%sarea_small_%d.png?v=%s",
				appConstants.areaImagePath, areaId, gc.contentCdnVersion);
		return path;
	}
	
	public static String areaIntroImageUrlWithAreaId(int areaId)	{
		GameContext gc = GameContext.instance();
		AppConstants appConstants = gc.appConstants;
		// Area 4 gives "area_intro_4.png" under the same area path.
		String path = String.format("%sarea_intro_%d.png?v=%s",
				appConstants.areaImagePath, areaId, gc.contentCdnVersion);
		return path;
	}
	
}
