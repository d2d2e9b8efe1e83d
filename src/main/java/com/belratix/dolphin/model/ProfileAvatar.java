/*
 * Holds an avatar as a JSON object that maps slot keys to item ids stored as strings, plus a
 * gender entry. A null or empty input falls back to the app's default avatar, and a parse failure
 * falls back to an empty object. Callers edit slots with setItem and setGender.
 * undoUnpurchasedItems can then put back the stored user avatar's item in any slot that holds an
 * item with a cost but none in storage. updateUserInfoAvatar compares the result with the stored
 * avatar, grants quest mastery for each changed body or clothing slot, and passes the JSON to
 * ProfileActivity.setAvatar.
 */
package com.belratix.dolphin.model;

import android.util.Log;

import com.belratix.app.AppConfig;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.activity.ProfileActivity;
import com.belratix.dolphin.activity.S8Activity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileAvatar {

	public static final String AVATAR_JSON_BODY             = "body";
	public static final String AVATAR_JSON_HAIR             = "hair";
	public static final String AVATAR_JSON_EYES             = "eyes";
	public static final String AVATAR_JSON_MOUTH            = "mouth";
	public static final String AVATAR_JSON_SHOES            = "shoes";
	public static final String AVATAR_JSON_BOTTOM           = "bottom";
	public static final String AVATAR_JSON_TOP              = "top";
	public static final String AVATAR_JSON_LEFT_ACCESSORY   = "leftAccessory";
	public static final String AVATAR_JSON_RIGHT_ACCESSORY  = "rightAccessory";
	public static final String AVATAR_JSON_UPPER_ACCESSORY  = "upperAccessory";
	public static final String AVATAR_JSON_FACE_ACCESSORY   = "faceAccessory";
	public static final String AVATAR_JSON_GENDER           = "gender";

	/**
	 * Keys that are not item slots: equals compares them, but updateUserInfoAvatar ignores them
	 * when granting mastery.
	 */
	private static final String nonLocations[] = {AVATAR_JSON_GENDER};
	/**
	 * The list a changed key falls in decides which quest action updateUserInfoAvatar reports,
	 * body or clothing.
	 */
	private static final String bodyLocations[] = {AVATAR_JSON_HAIR, AVATAR_JSON_EYES, AVATAR_JSON_MOUTH, AVATAR_JSON_BODY};
	private static final String clothingLocations[] = {AVATAR_JSON_SHOES, AVATAR_JSON_BOTTOM, AVATAR_JSON_TOP, AVATAR_JSON_LEFT_ACCESSORY, AVATAR_JSON_RIGHT_ACCESSORY, AVATAR_JSON_UPPER_ACCESSORY, AVATAR_JSON_FACE_ACCESSORY};
	// sorted so that Arrays.binarySearch can be used on them
	static {
		Arrays.sort(bodyLocations);
		Arrays.sort(clothingLocations);
	}

	/**
	 * Never null once the constructor returns, so the other methods call it without checks.
	 */
	private JSONObject jsonData;
	
	/**
	 * A null or empty string is replaced by the configured default avatar, and a malformed string
	 * is logged.
	 */
	private ProfileAvatar(String jsonString){
		if ((jsonString == null) || (jsonString.length() == 0)) {
			GameContext gcontext = GameContext.instance();
			
			jsonString = gcontext.appConstants.defaultAvatar;
		}

		// Needed because the default avatar itself may be null.
		if (jsonString != null) {
			try {
				jsonData = new JSONObject (jsonString);
			} catch (JSONException e) {
				Log.e(AppConfig.LOG_TAG, "ProfileAvatar: avatar json string is in invalid format - " + jsonString);
			}
		}
		// Covers both a null default and a parse failure, leaving an empty avatar with no slots.
		if (jsonData == null) {
			jsonData = new JSONObject();
		}
	}

	public static ProfileAvatar profileAvatarFromJson(String jsonString) {
		return new ProfileAvatar(jsonString);
	}

	public String JSONFragment() {
		return jsonData.toString();
	}

	/**
	 * Compares the item id as a decimal string against the value of every key, gender included,
	 * and stops at the first match; e.g. id 42 matches "top":"42".
	 */
	public boolean isWearingItem(Item item) {
		String	itemIdStr = String.valueOf(item.id);
		boolean result = false;
		
		for (Iterator<?> iter = jsonData.keys(); iter.hasNext(); ) {
			String key = iter.next().toString();
			if (itemIdStr.equals(jsonData.optString(key))) {
				result = true;
				break;
			}
		}

		return result;
	}
	
	/**
	 * A missing or non-numeric key gives id 0, which is passed to Item.loadById unchanged.
	 */
	public Item itemForKey(String avatarJsonKey) {
		int itemId = jsonData.optInt(avatarJsonKey);
		Item item = Item.loadById(itemId);
		
		return item;
	}

	/**
	 * A null item clears the slot, unless the key is listed as mandatory, in which case the slot
	 * is kept and false is returned. Otherwise it returns true, even if put threw.
	 */
	public boolean setItem(String avatarJsonKey, Item item) {
		if (item == null) {
			GameContext gcontext = GameContext.instance();
			
			List<String> mandatoryAvatarItemLocations = gcontext.appConstants.mandatoryAvatarItemLocations;
			if (mandatoryAvatarItemLocations != null && mandatoryAvatarItemLocations.contains(avatarJsonKey)) {
				return false;
			}
			
			jsonData.remove(avatarJsonKey);
		} else {
			try {
				jsonData.put(avatarJsonKey, String.valueOf(item.id));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return true;
	}

	/**
	 * Reports "female" when no gender key is present.
	 */
	public String gender() {
		String	gender = jsonData.optString(AVATAR_JSON_GENDER, null);
		if (gender == null) {
			gender = "female";
		}
		
		return gender;
	}

	public void setGender(String newGender) {
		try {
			jsonData.put(AVATAR_JSON_GENDER, newGender);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Lists slot items with none in storage and a positive cash or favor cost; slots whose item
	 * fails to load are skipped.
	 */
	public ArrayList<Item> unpurchasedItems()
	{
		ArrayList<Item> unpurchasedItems = new ArrayList<Item>();

		BoardManager boardManager = BoardManager.instance();
		for (Iterator<?> iter = jsonData.keys(); iter.hasNext(); ) {
			String key = iter.next().toString();
			int itemId = jsonData.optInt(key);
			int numOwned = boardManager.numberOfItemsInStorage(itemId);
			if (numOwned == 0) {
				Item item = Item.loadById(itemId);
				if (item!=null) {
					if (item.cost>0 || item.favorCost>0) {
						unpurchasedItems.add(item);
					}
				}
			}
		}
	  
		return unpurchasedItems;
	}

	/**
	 * If the stored avatar's item for a slot loads as null, setItem clears that slot, or leaves
	 * the unowned item in place when the slot is mandatory.
	 */
	public void undoUnpurchasedItems()
	{
		GameContext gcontext = GameContext.instance();
		ProfileAvatar	oldAvatar = ProfileAvatar.profileAvatarFromJson(gcontext.userInfo.avatar);

		JSONObject	currentJson;
		try {
			currentJson = new JSONObject(jsonData.toString());
		} catch (JSONException e) {
			// On failure nothing is reverted.
			Log.e(AppConfig.LOG_TAG, "ProfileAvatar: avatar json string is in invalid format - [" + jsonData.toString() + "]", e);
			return;
		}
		// iterate over a copy, since setItem modifies jsonData
		BoardManager boardManager = BoardManager.instance();
		for (Iterator<?> iter = currentJson.keys(); iter.hasNext(); ) {
			String key = iter.next().toString();
			int itemId = currentJson.optInt(key);
			int numOwned = boardManager.numberOfItemsInStorage(itemId);
			if (numOwned == 0) {
				Item anItem = Item.loadById(itemId);
				if (anItem!=null) {
					if (anItem.cost>0 || anItem.favorCost>0) {
						setItem(key, oldAvatar.itemForKey(key));
					}
				}
			}
		}		
	}

	/**
	 * Only keys present in the current avatar are checked, and a key missing from the stored
	 * avatar reads as 0. E.g. "top" changing from "12" to "40" grants clothing mastery for item
	 * 40, while a gender change grants nothing.
	 */
	public void updateUserInfoAvatar() {
		GameContext gcontext = GameContext.instance();
		UserInfo	userInfo = gcontext.userInfo;

		ProfileAvatar	oldAvatar = profileAvatarFromJson(userInfo.avatar);
		if (!equals(oldAvatar)) {
			for (Iterator<?> iter = jsonData.keys(); iter.hasNext(); ) {
				String key = iter.next().toString();

				int oldItemId = oldAvatar.jsonData.optInt(key);
				int newItemId = jsonData.optInt(key);
				if (oldItemId != newItemId) {
					if (Arrays.binarySearch(bodyLocations, key) >= 0) {
						UserInfo.GainQuestMasteryResult questMasteryResult = userInfo.gainQuestMasteryForItemId(newItemId, Quest.QuestActionChangeAvatarBody);
						BoardManagerBase.showQuestMasteryRankedUpDialog(questMasteryResult);
					} else if (Arrays.binarySearch(clothingLocations, key) >= 0) {
						UserInfo.GainQuestMasteryResult questMasteryResult = userInfo.gainQuestMasteryForItemId(newItemId, Quest.QuestActionChangeAvatarClothing);
						BoardManagerBase.showQuestMasteryRankedUpDialog(questMasteryResult);
					}
				}
			}

			// Reached only when the avatars differ, after all mastery updates.
			S8Activity currentActivity = AppBase.instance().currentActivity();
			ProfileActivity.setAvatar(currentActivity, JSONFragment());
		}
	}
	
	/**
	 * Compares the 12 listed keys as strings, so a missing key equals an empty one and keys
	 * outside the lists are ignored.
	 */
	@Override
	public boolean equals(Object object) {
		boolean result = false;
		
		if (object instanceof ProfileAvatar) {
			ProfileAvatar other = (ProfileAvatar) object;
			
			String	keyValues[][] = {nonLocations, bodyLocations, clothingLocations};
			for (String[] set : keyValues) {
				for (String key : set) {
					if (! jsonData.optString(key).equals(other.jsonData.optString(key))) {
						return result;
					}
				}
			}
			
			result = true;
		}
		
		return result;
	}
}
