/*
 * Turns server-supplied dictionaries into on-screen dialogs and carries out the string actions
 * those dialogs emit. A lazily created singleton keeps a map from simple class names to DialogView
 * subclasses: registerClass fills it, and getView looks up "dialogType" in that map and builds the
 * view through its Context constructor. handleAction tests an action against a fixed chain of
 * prefixes that lead to market purchases, page jumps or a browser intent, and passes unmatched
 * actions to an optional delegate. The showDialog overloads show an inline message dictionary or
 * fall back to one stored in the game's app resources under a resource key. The insufficient-cash
 * helpers size a cash offer and show it as a redeem dialog.
 */
package com.belratix.dolphin.utilities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.belratix.app.AppConfig;
import com.belratix.app.R;
import com.belratix.app.activity.MarketActivity;
import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.StringUtil;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.DialogView;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.activity.ConstructableActivity;
import com.belratix.dolphin.view.CrateResultView;
import com.belratix.dolphin.view.MessageDialogView;
import com.belratix.dolphin.view.RedeemDialogView;

import java.lang.reflect.Constructor;
import java.util.HashMap;

public class DialogManager {
	/**
	 * Created on the first call to instance() and kept for the life of the process.
	 */
	private static DialogManager instance = null;

	/**
	 * Keyed by the last dot-separated part of the class name, so registering a second class with
	 * the same simple name replaces the first.
	 */
	private HashMap<String, Class<? extends DialogView>> registeredClasses = new HashMap<String, Class<? extends DialogView>>();
	/**
	 * Consulted by handleAction only after every built-in prefix up to showMarket has failed to
	 * match.
	 */
	protected Delegate delegate;
	
	public interface Delegate {
		/**
		 * The returned flag becomes handleAction's own return value.
		 */
		boolean handleAction(String action);
	}

	private DialogManager() {
	}

	public static DialogManager instance() {
		if (instance == null) {
			instance = new DialogManager();
		}
		return instance;
	}

	/**
	 * Static, and goes through instance(), so classes can be registered before anything else
	 * touches the manager. Example: com.belratix.dolphin.view.MessageDialogView is stored under
	 * "MessageDialogView".
	 */
	public static void registerClass(Class<? extends DialogView> c) {
		String[] components = c.getName().split("\\.");

		Log.d(AppConfig.LOG_TAG, "register dialog "
				+ components[components.length - 1]);

		instance().registeredClasses.put(
				components[components.length - 1], c);
	}

	public Class<? extends DialogView> getClassForKey(String key) {
		return registeredClasses.get(key);
	}

	/**
	 * Returns null when the type is unregistered, when the class has no public Context
	 * constructor, or when construction or init throws; those errors are only logged.
	 */
	public DialogView getView(Context context, StormHashMap dict) {
		Class<? extends DialogView> dialogClass = getClassForKey(dict
				.getString("dialogType"));
		if (dialogClass != null) {
			try {
				Constructor<? extends DialogView> constructor = dialogClass
						.getConstructor(Context.class);
				if (constructor != null) {

					DialogView view = (DialogView) constructor
							.newInstance(context);
					view.init(dict);
					return view;
				}
			} catch (Exception e) {
				Log.d(AppConfig.LOG_TAG, "creating dialog \""
						+ dict.getString("dialogType") + "\" error.");
			}
		}
		return null;
	}

	/**
	 * Returns true for every recognized action and false only for an unrecognized one when no
	 * delegate is set. Branch order matters, because each test is a prefix match and the first
	 * match wins.
	 */
	public boolean handleAction(Context context, String action) {
		// navigateToViewController:
		if (action.startsWith("navigateToViewController:")) {
			// 25 is the length of "navigateToViewController:", so "navigateToViewController:Foo"
			// yields "Foo".
			String vc = action.substring(25);
			
			AppBase.jumpToPage(vc,
					R.anim.slide_out_from_right, R.anim.slide_left, AppBase.menuSlideOutSound);
		} 
		// StormApi:buyItem:
		else if (action.startsWith("StormApi:buyItem:")) {

			// 17 is the length of "StormApi:buyItem:". Text that is not an integer makes
			// Integer.valueOf throw NumberFormatException, which propagates from this method.
			String itemIdString = action.substring(17);

			int itemId = Integer.valueOf(itemIdString);
			// An id of 0 is skipped, but the action still counts as handled.
			if (itemId != 0) {
				MarketActivity.buyItem(itemId);
			}

		}
		// StormApi:buyCrate:
		else if (action.startsWith("StormApi:buyCrate:")) {

			// 18 is the length of "StormApi:buyCrate:".
			String itemIdString = action.substring(18);

			int itemId = Integer.valueOf(itemIdString);
			if (itemId != 0) {
				MarketActivity.buyCrate(itemId);
			}

		}
		// showOffers
		else if (action.startsWith("showOffers")) {
			// Anything after "showOffers" is ignored.
			MarketActivity.goToFPStore(null);
		}
		// goToUrl:
		else if (action.startsWith("goToUrl:")) {
			String url = action.substring(8);

			try {
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(url));
				// A failure such as having no activity for the URL is caught and logged; the
				// method still returns true.
				context.startActivity(intent);

			} catch (Exception e) {
				Log.d(AppConfig.LOG_TAG, "loading URL=" + url + " error", e);
			}
		}
		// StormApi:buyCash:
		else if (action.startsWith("StormApi:buyCash:")) {
			// Unlike the item and crate branches, a value of 0 is passed on unchanged.
			int fp = Integer.valueOf(action.substring("StormApi:buyCash:"
					.length()));
			MarketActivity.buyCash(fp);

		}
		// navigateToMainMenuController
		else if (action.startsWith("navigateToMainMenuController")) {
			AppBase.jumpToPage("MainMenuViewController", R.anim.flip_show,
					R.anim.flip_hide, AppBase.menuFlipOverSound);
		}
		// buyAllParts
		else if (action.startsWith("buyAllParts:")) {
			// "buyAllParts:42" splits into ["buyAllParts", "42"]; the purchase runs only if item
			// 42 loads.
			String[] parts = action.split(":");
			if (parts.length > 1) {
				int itemId = Integer.valueOf(parts[1]);
				Item item = Item.loadById(itemId);
				if (item != null) {
					ConstructableActivity.buyAllParts(itemId);
				}
			}
		}
		// showMarket
		else if (action.startsWith("showMarket:")) {
			// Example: "showMarket:3,2,i,105" sets category 3 and subcategory 2 and asks the
			// market to open on item 105. Fields that are missing stay 0.
			String catSubCatString = action.substring("showMarket:".length());

			String[] split = catSubCatString.split(",");
			int category = 0;
			int subcategory = 0;
			if (split.length > 0) {
				category = Integer.valueOf(split[0]);
			}
			if (split.length > 1) {
				subcategory = Integer.valueOf(split[1]);
			}

			// These values are stored before the jump so the market page can read them when it
			// opens.
			CallCenter.set("MarketActivity", "currentCategory",category);
			CallCenter.set("MarketActivity", "currentSubcategory", subcategory);

			// An offset applies only when all four fields are present. Any type other than "r" or
			// "i" is ignored.
			if (split.length > 3) {
				String offsetType = split[2];

				if (offsetType.equals("r")) {
					int itemRewardType = Integer.valueOf(split[3]);
					CallCenter.set("MarketActivity", "goToPageForItemRewardType", itemRewardType);					
				} else if (offsetType.equals("i")) {
					int itemId = Integer.valueOf(split[3]);
					CallCenter.set("MarketActivity", "goToPageForItemId", itemId);					
				}
			}
			
			AppBase.jumpToPage("MarketViewController", R.anim.slide_up,
					R.anim.slide_down, AppBase.menuSlideInSound);

		} else if (delegate != null) {
			// This test comes before inviteNeighbor, so a set delegate receives inviteNeighbor as
			// well, and its answer is returned as is.
			return delegate.handleAction(action);
		} else if (action.startsWith("inviteNeighbor")) {
			CallCenter.set("SocialActivity", "currentSection", "inviteFriend");

			AppBase.jumpToPage("SocialActivity", 
					R.anim.slide_up, R.anim.slide_down, AppBase.menuSlideInSound);			
		} else {
			Log.d(AppConfig.LOG_TAG, String.format(
					"Unrecognized dialog action: %s", action));
			return false;
		}
			return true;
	}

	/**
	 * Returns true only when the resource entry has a non-empty "dialogMessageDictionary" that was
	 * shown. A null or empty key, or resources that are not loaded, give false.
	 */
	public boolean showDialog(Context context, String resourceKey) {
		boolean shown = false;

		StormHashMap resourceDictionary = null;
		if (resourceKey != null && resourceKey.length() != 0) {
			// get message from resource
			StormHashMap appResources = GameContext.instance().appResources;
			if (appResources != null) {
				resourceDictionary = appResources
						.getDictionary(resourceKey);
				if (resourceDictionary != null) {
					StormHashMap messageDictionary = resourceDictionary
							.getDictionary("dialogMessageDictionary");
					if (messageDictionary != null
							&& !messageDictionary.isEmpty()) {
						// For the insufficient-FP dialog, a plain message view is forced when the
						// user is below level 3, is in the tutorial, or in-app purchases are
						// disabled.
						if ((GameContext.instance().userInfo
										.getLevel() < 3 ||
							 TutorialParser.instance().isUserInTutorial() ||
							 AppConfig.ENABLE_IAP == false ) &&
							resourceKey.equals("dialogInsufficientFP"))
							messageDictionary.put("dialogType",
									"MessageDialogView");

						// The insufficient-neighbors dialog always uses the message view, whatever
						// its "dialogType".
						if (resourceKey.equals("dialogInsufficientNeighbors"))
							MessageDialogView.getView(context,
									messageDictionary).show();
						else if (messageDictionary.getString("dialogType")
								.equals("RedeemDialogView"))
							RedeemDialogView.getView(context,
									messageDictionary).show();
						else {
							MessageDialogView.getView(context,
									messageDictionary).show();
						}
						shown = true;
					}
				}
			}
		}
		return shown;
	}

	/**
	 * An inline "dialogMessageDictionary" takes precedence. Without one, the
	 * "dialogMessageResourceKey" path is used, and the delegate is not passed on along that path.
	 */
	public boolean showDialog(Context context, StormHashMap result,
			DialogView.Delegate delegate) {
		boolean shown;

		if (result == null) {
			shown = false;
		}

		else {
			StormHashMap message = result
					.getDictionary("dialogMessageDictionary");
			if (message != null) {
				if ("RedeemDialogView".equals(
						message.getString("dialogType"))) {
					RedeemDialogView.getView(context, message).show(delegate);
				} else if ("CrateResultView".equals(
						message.getString("dialogType"))) {
					CrateResultView view = CrateResultView.getView(context, message);
					view.show(delegate);
					// The sound plays right after the crate result view is shown.
					AppBase.instance().playSound("fertilize_all");
				} else { 
			        // Only message dialogs whose "successType" is "energyRefill" play this sound.
			        if("energyRefill".equals(message.getString("successType")))
			        {
			        	AppBase.instance().playSound("fertilize_all");
			        }
					MessageDialogView.getView(context, message).show(delegate);
				}
				shown = true;
			} else {
				String resourceKey = result
						.getString("dialogMessageResourceKey");
				shown = showDialog(context, resourceKey);
			}
		}

		return shown;
	}

	public boolean showDialog(Context context, StormHashMap result) {
		return showDialog(context, result, null);
	}

	/**
	 * Worked example: cashNeeded 250 with 100 cash per bundle gives 1 + 249/100 = 3 bundles, a
	 * ceiling division. At 5 favors per bundle that is 15 favors. If the maximum suggestion is 10,
	 * this becomes 10/5 = 2 bundles and 10 favors, and the action becomes "StormApi:buyCash:10",
	 * which handleAction's buyCash branch handles. Because integer division truncates toward zero,
	 * cashNeeded 0 gives 1 bundle and -150 gives 0 bundles. The method returns false when the
	 * resource, its message or either per-bundle value is missing or not positive.
	 */
	public boolean showInsufficientCashDialogWithCashNeeded(Context context,
			int cashNeeded) {
		boolean shown = false;

		StormHashMap resourceDictionary = null;
		String resourceKey = "dialogInsufficientCash";
		StormHashMap appResources = GameContext.instance().appResources;
		resourceDictionary = appResources.getDictionary(resourceKey);

		if (resourceDictionary == null) {
			shown = false;
		} else {

			StormHashMap messageDictionary = resourceDictionary
					.getDictionary("dialogMessageDictionary");
			if (messageDictionary != null) {
				// clone this message dictionary because we need to change some
				// settings in presenting the dialog
				messageDictionary = (StormHashMap) messageDictionary.clone();
				int cashPerFavorsBundle = messageDictionary
						.getInt("cashPerFavorsBundle");
				if (cashPerFavorsBundle > 0) {
					int favorBundlesNeeded = 1 + ((cashNeeded - 1) / cashPerFavorsBundle);
					int favorsPerBundle = messageDictionary
							.getInt("favorsPerBundle");

					if (favorsPerBundle > 0) {
						int favorsNeeded = favorBundlesNeeded
								* favorsPerBundle;
						if (favorsNeeded > GameContext.instance().appConstants.maxFpSuggestion) {
							favorBundlesNeeded = GameContext.instance().appConstants.maxFpSuggestion
									/ favorsPerBundle;
							favorsNeeded = favorBundlesNeeded * favorsPerBundle;
						}
						
						// change the offer title
						if (AppBase.RPG_STORY())
							messageDictionary
									.put("offerTitle", String.format(
											"%s Cash",
											StringUtil.stringWithAmount(cashPerFavorsBundle
													* favorBundlesNeeded)));
						else
							messageDictionary
									.put("offerTitle", String.format(
											"%s Coins",
											StringUtil.stringWithAmount(cashPerFavorsBundle
													* favorBundlesNeeded)));

						// change the offer description
						messageDictionary.put("offerDescription", String.format("%s %s", StringUtil.stringWithAmount(favorsNeeded), context.getString(R.string.favor_points)));
						
						// change the action to call an action of
						// "StormApi:buyCash:favorsNeeded"
						messageDictionary.put("action", String.format("StormApi:buyCash:%d",favorsNeeded));

						RedeemDialogView view = RedeemDialogView.getView(context,messageDictionary);
						// Shown as an overlay rather than through show(), and the method returns
						// true immediately.
						ViewUtil.showOverlay(view);
						
						return true;
					}
				}
			}
		}
		return shown;
	}

	public boolean showInsufficientCashDialog(Context context, int itemId) {
		boolean shown = false;

		// got the cash needed for the item
		Item item = Item.loadById(itemId);

		if (item == null) {
			shown = false;
		} else {
			int itemCost = (int) item.cost;
			// Both values are truncated to int before subtracting. Example: cost 500 and cash 320
			// give 180.
			int cashNeeded = itemCost - (int)GameContext.instance().userInfo.cash;
			
			// An item id that does not load gives false without showing anything.
			shown = showInsufficientCashDialogWithCashNeeded(context, cashNeeded);
		}

		return shown;
	}
	
	public void setDelegate(Delegate delegate){
		// Passing null turns delegate routing off again.
		this.delegate = delegate;
	}	
}
