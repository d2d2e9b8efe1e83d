/*
 * Avatar dialog that wires one of two layouts, chosen by AppBase.FASHION_STORY() when it is built.
 * In customized mode, a display view and a market tab view are linked to each other and to this
 * dialog. Closing first toggles a confirm panel that totals the cost of items not yet bought. When
 * nothing is left unbought, closeButtonTapped saves the avatar and returns the game to Home. In
 * old-style mode, gender buttons hide the overlay and pass a small JSON avatar string to a
 * ProfileActivity host. dealloc releases the child views and clears their references.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.activity.GameActivity;
import com.belratix.app.controllers.GameController;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.StringUtil;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.DialogView;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.activity.GameActivityBase;
import com.belratix.dolphin.activity.ProfileActivity;
import com.belratix.dolphin.model.ProfileAvatar;
import com.belratix.dolphin.model.UserInfo;

import java.util.List;

/**
 * The ChangeAvatarDialogView is a dialog the user can use to change the
 * user's avatar.
 */
public class ChangeAvatarDialogView extends DialogView {
	
	// The avatar sex (male or female)
	private String avatarSex;
	
	/**
	 * Looked up in both modes. In customized mode it toggles the confirm panel; in old-style mode
	 * it dismisses the dialog.
	 */
	private ImageButton closeButton;
	
	private ImageButton backButton;
	
	/**
	 * loadAvatarSet sets the selected state of this tab and girlAvatarsTab to mark the active
	 * gender.
	 */
	private ImageButton boyAvatarsTab;
	
	private ImageButton girlAvatarsTab;
	
	
	// The AvatarDisplayView responsible for displaying the avatar
	private AvatarDisplayView avatarDisplayView;
	

	// The AvatarMarketTabView views
	private AvatarMarketTabView avatarMarketTabView;
	
	
	// The confirm purchase view
	private View confirmPurchaseView;
	
	// The gem + coin view
	private View coinGemView;
	
	// The coin-only view
	private View coinOnlyView;
	
	// The currency image for the coin-only view
	private ImageView coinImageView;
	
	// The cost label for the coin-only view
	private TextView coinCostLabel;
	
	// The gem cost label for the gem + coin view
	private TextView gemCostLabel;
	
	// The coin+gem cost label for the gem + coin view
	private TextView coinGemCostLabel;
	
	/**
	 * Its label shows the user's cash, set by updateCoinsAndFavorPoints, and tapping it opens the
	 * cash store.
	 */
	private Button coinsAddButton;
	
	/**
	 * Its label shows the user's favorAmount, and tapping it opens the FP store.
	 */
	private Button favorAddButton;
	
	private ImageButton closeConfirmButton;
	
	/**
	 * Buy and undo are handled by avatarMarketTabView, not by this dialog.
	 */
	private ImageButton buyAllButton;
	
	private ImageButton undoAllButton;
	
	
	/**
	 * Creates a new ChangeAvatarDialogView.
	 */
	public static ChangeAvatarDialogView dialog(Context context) {
		return new ChangeAvatarDialogView(context);
	}

	/**
	 * Creates a new ChangeAvatarDialogView.
	 */
	public ChangeAvatarDialogView(Context context) {
	    super(context);
	    	    
	    // Add the view
	    LayoutInflater inflater = (LayoutInflater)context.getSystemService
	      		      (Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.change_avatar_dialog_view, this, true);
		
		// Fields set only by the customized path stay null in old-style mode. That is why refresh
		// and dealloc check avatarDisplayView and avatarMarketTabView for null before using them.
		if (!AppBase.FASHION_STORY()) {
			// We have the old style avatar view
			initViewsForOldStyleAvatar();
			
			return;
		}
		
		initViewsForCustomizedAvatar();
	}
	
	private void initViewsForCustomizedAvatar() {
		// The avatar display view
	    avatarDisplayView = (AvatarDisplayView)findViewById(R.id.avatar_display_view);
		
	    // The market view
	    avatarMarketTabView = (AvatarMarketTabView)findViewById(R.id.avatar_market_tab_view);
	    // Cross-links the views: the market tab can reach the displayed avatar and call back into
	    // this dialog, while the display view reports avatar changes to the market tab through
	    // avatarChangeDelegate.
	    avatarMarketTabView.avatarDisplayView = avatarDisplayView;
	    avatarMarketTabView.parentView = this;
	    
	    avatarDisplayView.avatarChangeDelegate = avatarMarketTabView;

	    // The confirm purchase view
	    confirmPurchaseView = findViewById(R.id.confirm_purchase_view);
	    
	    // Two alternative cost panels sit inside the confirm panel, and showConfirmPurchaseView
	    // makes at most one of them visible.
	    coinGemView = confirmPurchaseView.findViewById(R.id.coin_gem_view);
	    gemCostLabel = coinGemView.findViewById(R.id.gem_cost_label);
	    coinGemCostLabel = coinGemView.findViewById(R.id.coin_gem_cost_label);
	    
	    coinOnlyView = confirmPurchaseView.findViewById(R.id.coin_only_view);
	    coinImageView = coinOnlyView.findViewById(R.id.coin_image_view);
	    coinCostLabel = coinOnlyView.findViewById(R.id.coin_cost_label);
	    
	    
	    // Find the market header view
	    
	    View marketHeader = findViewById(R.id.market_header);
	    
	    // Setup the coins amount button
	    coinsAddButton = marketHeader.findViewById(R.id.coins_add_button);
	    coinsAddButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				goToCashStore(v);
			}
	    	
	    });
	    	    
	    // Setup the favor points button
	    favorAddButton = marketHeader.findViewById(R.id.favor_add_button);
	    favorAddButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				goToFPStore(v);
			}
	    });
	    
	    // One listener serves both the main close button and the confirm panel's close button, so
	    // both toggle the confirm panel instead of closing directly.
	    View.OnClickListener closeOnClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showConfirmPurchaseView(v);
			}
	    };	    
	    
	    closeButton = findViewById(R.id.close_button);
	    closeButton.setOnClickListener(closeOnClickListener);

   
	    closeConfirmButton = confirmPurchaseView.findViewById(R.id.close_confirm_button);
	    closeConfirmButton.setOnClickListener(closeOnClickListener);
	    
	    buyAllButton = confirmPurchaseView.findViewById(R.id.buy_all_button);
	    buyAllButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				avatarMarketTabView.buyAllRequested(v);
			}
	    });
	    
	    undoAllButton = confirmPurchaseView.findViewById(R.id.undo_all_button);
	    undoAllButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				avatarMarketTabView.undoAllRequested(v);
			}
	    });
	}
	
	/**
	 * Every lookup here is null-checked, so the layout may leave out any of these buttons without
	 * a crash. The direct button and the choose button for each gender share one listener.
	 */
	private void initViewsForOldStyleAvatar() {
		// Handler for boy and girl avatar
	    View.OnClickListener boyOnclickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				boyAvatarButtonTapped(v);				
			}
	    };
	    
	    View.OnClickListener girlOnclickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				girlAvatarButtonTapped(v);				
			}
	    };
	    
	    // Setup direct buttons for boy and girl
	    
	    ImageButton boyButton = findViewById(R.id.boy_avatar_button);
	    if (boyButton != null) {
	    	boyButton.setOnClickListener(boyOnclickListener);
	    }
	    
	    ImageButton boyChooseButton = findViewById(R.id.boy_choose_button);
	    if (boyChooseButton != null) {
	    	boyChooseButton.setOnClickListener(boyOnclickListener);
	    }
	    
	    ImageButton girlButton = findViewById(R.id.girl_avatar_button);
	    if (girlButton != null) {
	    	girlButton.setOnClickListener(girlOnclickListener);
	    }
	    
	    ImageButton girlChooseButton = findViewById(R.id.girl_choose_button);
	    if (girlChooseButton != null) {
	    	girlChooseButton.setOnClickListener(girlOnclickListener);
	    }
			    
	    closeButton = findViewById(R.id.close_button);
	    if (closeButton != null) {
	    	closeButton.setOnClickListener(new View.OnClickListener() {
	 
				@Override
				public void onClick(View v) {
					ChangeAvatarDialogView.this.dismiss();
				}
		    });
	    }
	    
	    backButton = findViewById(R.id.back_button);
	    if (backButton != null) {
	    	backButton.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					ChangeAvatarDialogView.this.dismiss();
				}
		    });
	    }
	}
			
	@Override
	public void dismiss() {
		
		// In customized mode, dismiss does not close at once: it toggles the confirm panel. The
		// real close happens in closeButtonTapped, once no unbought items remain.
		if (AppBase.FASHION_STORY()) {
			showConfirmPurchaseView(null);
		} else {
			// We have the old style selection
			dealloc();
			// dealloc runs before super.dismiss, so the child views are released while the dialog
			// is still attached.
			super.dismiss();
		}
	}
	
	// Returns the avatar json string for the given gender
	private String avatarJsonForGender(String gender) {
		// For example, male gives {"gender":"male"}. The value is concatenated without escaping,
		// and the only callers in this class pass the literals male and female.
		return "{\"gender\":\"" + gender + "\"}";
	}
	
	// Used to refresh the view
	@Override
	public void refresh() {			
				
		if (avatarDisplayView != null) {
		    GameContext gcontext = GameContext.instance();    
		    String avatarJsonString = gcontext.userInfo.avatar;
		    // The avatar is rebuilt from the JSON string stored on the shared user info each time
		    // refresh runs.
		    ProfileAvatar profileAvatar = ProfileAvatar.profileAvatarFromJson(avatarJsonString);
		    avatarDisplayView.setupWithAvatar(profileAvatar, true);
		}
		
		if (avatarMarketTabView != null) {
			avatarMarketTabView.refresh();			
		}
		
		updateCoinsAndFavorPoints();
	}
		
	/**
	 * Called to close the main window.
	 */
	public void closeButtonTapped(View sender) {
		
		// Writes the edited avatar back to the user info first, because dealloc below clears
		// avatarDisplayView.
		if ((avatarDisplayView != null) && (avatarDisplayView.avatar != null)) {
		   avatarDisplayView.avatar.updateUserInfoAvatar();
		}
		
		AppBase.instance().playTapSound();		
		dealloc();
		ViewUtil.hideOverlay(this);
		// The game activity from CallCenter is cast to GameActivity. GL rendering restarts, the
		// display state returns to Home, and the controller goes back to its previous update rate.
		GameActivity gvc = (GameActivity)CallCenter.getGameActivity();
		gvc.getGLView().startRendering();
		gvc.setDisplayState(GameActivityBase.GameDisplayState.Home);
		GameController.instance().setUpdateRateToPreviousRate();
	}
	
	/**
	 * Shows the confirm purchase view based on the current avatar
	 */
	public void showConfirmPurchaseView(View sender) {
		
		// Acts as a toggle: a visible panel is hidden and the avatar display becomes interactive
		// again, with no cost calculated.
		if (confirmPurchaseView.getVisibility() == View.VISIBLE) {
			confirmPurchaseView.setVisibility(View.INVISIBLE);
			avatarDisplayView.interactiveDisplay = true;
			avatarDisplayView.refresh();
			
			AppBase.instance().playTapSound();
			return;
		}
		
		// With no avatar to check, or with nothing left unbought, the dialog closes at once
		// instead of showing the panel.
		if ((avatarDisplayView == null) || (avatarDisplayView.avatar == null)) {
			closeButtonTapped(sender);
			return;
		}
		
		List<Item> unpurchasedItems = avatarDisplayView.avatar.unpurchasedItems();
		
		if (unpurchasedItems.isEmpty()) {
			closeButtonTapped(sender);			
			return;
		}
		
		confirmPurchaseView.setVisibility(View.VISIBLE);
		// Both cost panels are hidden first, so only the one chosen below ends up visible.
		coinGemView.setVisibility(View.INVISIBLE);
		coinOnlyView.setVisibility(View.INVISIBLE);
		
		// Costs are summed as ints over the unbought items. For example, items (cost 100,
		// favorCost 0) and (cost 50, favorCost 5) give coinCost 150 and favorCost 5. Both are
		// above zero, so coinGemView shows 5 on the gem label and 150 on the coin label.
		int coinCost = 0;
		int favorCost = 0;
		for (Item item : unpurchasedItems) {
			coinCost += item.cost;
			favorCost += item.favorCost;
		}
		
		View subview = null;
		
		if ((favorCost > 0) && (coinCost > 0)) {
			subview = coinGemView;
			gemCostLabel.setText(StringUtil.stringWithAmount(favorCost));
			coinGemCostLabel.setText(StringUtil.stringWithAmount(coinCost));
		} else if (favorCost > 0) {
			subview = coinOnlyView;
			coinImageView.setImageResource(R.drawable.factory_item_gems);
			coinCostLabel.setText(StringUtil.stringWithAmount(favorCost));
		} else if (coinCost > 0) {
			subview = coinOnlyView;
			coinImageView.setImageResource(R.drawable.factory_item_coins);
			coinCostLabel.setText(StringUtil.stringWithAmount(coinCost));			
		}
		subview.setVisibility(View.VISIBLE);
		
		// The avatar display stops being interactive while the confirm panel is up.
		avatarDisplayView.interactiveDisplay = false;
		avatarDisplayView.refresh();
		
		AppBase.instance().playTapSound();			
	}
	
	/**
	 * Called to go to the Cash store when the Add button is tapped.
	 */
	public void goToCashStore(View sender) {
		GameActivity gvc = (GameActivity)CallCenter.getGameActivity();
		gvc.goToCashStore();
	}
	
	/**
	 * Called to go to the FP store when the Add button is tapped.
	 */		
	public void goToFPStore(View sender) {
		GameActivity gvc = (GameActivity)CallCenter.getGameActivity();
		gvc.goToFPStore();
	}
	
	// Called when the boy avatar button is tapped
	public void boyAvatarButtonTapped(View sender) {
		
		// Outside a ProfileActivity, the tap only hides the overlay and plays the sound.
		ViewUtil.hideOverlay(this);
		
		AppBase.instance().playTapSound();		
		
		
		// Call the Profile activity delegate
	    if (getContext() instanceof ProfileActivity) {
	    	
			((ProfileActivity)getContext()).setAvatar(avatarJsonForGender("male"));
	    }
	}

	
	// Called when the girl avatar button is tapped
	public void girlAvatarButtonTapped(View sender) {
	
		ViewUtil.hideOverlay(this);
		
		AppBase.instance().playTapSound();		
		
		// Call the Profile activity delegate
	    if (getContext() instanceof ProfileActivity) {
	    	
			((ProfileActivity)getContext()).setAvatar(avatarJsonForGender("female"));
	    }
	}
	 
	public void loadAvatarSet(String avatarSet) {
		// Null or empty input defaults to male, and any other value is stored as it is. A value
		// that is neither male nor female leaves both tab selections unchanged.
		if ((avatarSet == null) || avatarSet.equals("")) {
			avatarSex = "male";
		} else {
			avatarSex = avatarSet;
		}
		
		if (avatarSex.equals("male")) {
			boyAvatarsTab.setSelected(true);
			girlAvatarsTab.setSelected(false);
		} else if (avatarSex.equals("female")) {
			boyAvatarsTab.setSelected(false);
			girlAvatarsTab.setSelected(true);
		}
	}
	
    public void avatarSexTabTapped(View button) {
		// The button's tag must be an Integer for this cast. Tag 0 loads male, tag 1 loads female,
		// and any other tag does nothing.
		if ((Integer)button.getTag() == 0) {
			loadAvatarSet("male");
		} else if ((Integer)button.getTag() == 1) {
			loadAvatarSet("female");
		}
	}
    
    public void avatarButtonTapped(View button) {
		
		ViewUtil.hideOverlay(this);
		
		AppBase.instance().playTapSound();		

		// Setup the avatar string
		String avatarString = String.format("{\"gender\":\"%s\",\"index\":%s}", avatarSex, button.getTag()); 
		
		// Call the Profile activity delegate
	    if (getContext() instanceof ProfileActivity) {
		
			((ProfileActivity)getContext()).setAvatar(avatarString);
		}
	}
	

	/**
	 * The data name is ignored; both amounts are redrawn on any update.
	 */
	public void gameDataDidUpdate(String name) {
		updateCoinsAndFavorPoints();
	}
	
	/**
	 * Updates the coin and favor points UI
	 */
	public void updateCoinsAndFavorPoints() {
		GameContext gcontext = GameContext.instance();
        UserInfo userInfo = gcontext.userInfo;
        
        
        // Reads cash and favorAmount from the shared user info and formats them through
        // StringUtil.stringWithAmount.
        coinsAddButton.setText(StringUtil.stringWithAmount(userInfo.cash));
        favorAddButton.setText(StringUtil.stringWithAmount(userInfo.favorAmount));
	}
	    
	/**
	 * Releases each child view and nulls its reference, so repeated calls skip views already
	 * released. System.gc is only a request to the VM.
	 */
	public void dealloc() {
		if (avatarDisplayView != null) {
			avatarDisplayView.dealloc();
			avatarDisplayView = null;
		}
		
		if (avatarMarketTabView != null) {
			avatarMarketTabView.dealloc();
			avatarMarketTabView = null;
		}
		
		System.gc();
	}
}
