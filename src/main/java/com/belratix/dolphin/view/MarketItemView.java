/*
 * Fills one market tile from an item. The tile shows harvest time or an icon for variations or
 * parts, the cost in favor points or coins, and experience. It also shows income or food,
 * population, happiness or energy, neighbor requirements, a limited-time overlay, sale styling and
 * a constructable info button. setup first lets the base class store the item, then updates the
 * tutorial-driven enabled state and sets each widget, skipping any widget the layout lacks.
 * Several branches also depend on which game variant AppBase reports. A tap goes through
 * itemButtonPressed, which checks affordability and then hands the item to MarketActivity, either
 * through its static methods or through the current activity when that activity is a
 * MarketActivity.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.belratix.app.AppConfig;
import com.belratix.app.R;
import com.belratix.app.activity.MarketActivity;
import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.app.model.GameContext;
import com.belratix.base.util.StringUtil;
import com.belratix.base.util.ViewUtil;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.model.UserItemMastery;
import com.belratix.dolphin.utilities.DialogManager;

import java.util.List;

public class MarketItemView extends MarketItemViewBase {

    /**
     * Any widget below can be null when the inflated layout doesn't contain it, which is why setup
     * guards every use.
     */
    protected TextView harvestTime;
    protected TextView harvestTimeLabel;
    protected ImageView harvestTimeClock;
    protected TextView experienceLabel;
    protected TextView extraInfoLabel;
    protected TextView costLabel;
    protected TextView incomeLabel;
    protected ImageView costImage;
    protected ImageView limitedTimeOverlay;
    protected TextView timeLeftLabel;
    protected ImageView incomeImage;
    /**
     * The population, happiness and sale views aren't looked up in this constructor, so their
     * branches in setup do nothing unless these fields are assigned elsewhere.
     */
    protected ImageView populationImageView;
    protected TextView populationLabel;
    protected ImageView happinessImageView;
    protected TextView happinessLabel;
    protected ImageView saleImageView;
    protected ImageButton constructableInfoButton;

    protected View costView;
    
    protected boolean isGift = false;
    protected boolean hasPopulation = false;
    protected boolean hasHappiness = false;
    
    public MarketItemView(Context context) {
        super(context);

        harvestTime = (TextView)findViewById(R.id.harvest_time);
        harvestTimeLabel = (TextView)findViewById(R.id.harvest_time_label);
        harvestTimeClock = (ImageView)findViewById(R.id.timer_image);
        experienceLabel = (TextView)findViewById(R.id.experience_label);
        extraInfoLabel = (TextView)findViewById(R.id.extra_info_label);
        costLabel = (TextView)findViewById(R.id.cost_label);
        incomeLabel = (TextView)findViewById(R.id.income_label);
        costImage = (ImageView)findViewById(R.id.cost_image);
        timeLeftLabel = (TextView)findViewById(R.id.time_left_label);
        limitedTimeOverlay = (ImageView)findViewById(R.id.limited_time_overlay);
        incomeImage = (ImageView)findViewById(R.id.income_image);

        costView = findViewById(R.id.cost_view);

        // The info button exists only in some layouts. When it is present, setup's parts branch is
        // skipped, so the build icon isn't used.
        constructableInfoButton = (ImageButton)findViewById(R.id.constructable_info_button);
        if (constructableInfoButton != null) {
            constructableInfoButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    constructableInfoButtonPressed();
                }
            });
        }
    }
    
    @Override
    protected int getLayout() {
        // Layout resource for this tile; MarketItemViewAnimated returns its own layout, which adds
        // the sparkle views.
        return R.layout.market_item_view;
    }
    
    protected float getLeftPadding() {
        return 12;
    }

    public void setup(Object object) {
        super.setup(object);
        // With no item, nothing beyond the base setup happens.
        if (item == null)
            return;
        adaptButtonEnabledState();
        // Fill in proper values from item.
        if (incomeLabel != null)
            incomeLabel.setText(String.format("+%s Coins", StringUtil.stringWithAmount(item.income)));
        // Exactly one of four states is chosen, in this priority: positive maturity shows its two
        // strings and a timer icon, variations show a palette icon, parts show a build icon when
        // there is no info button, and otherwise all three views are hidden.
        if (item.maturity > 0) {
            // Has a non-zero harvest time.
            if (harvestTime != null)
                harvestTime.setVisibility(View.VISIBLE);
            if (harvestTimeClock != null)
                harvestTimeClock.setVisibility(View.VISIBLE);
            if (harvestTimeLabel != null)
                harvestTimeLabel.setVisibility(View.VISIBLE);

            // The list is read at index 0 for the time view and index 1 for the label, so it needs
            // at least two entries whenever maturity is positive.
            List<String> strings = item.maturityStrings();
            if (harvestTime != null)
                harvestTime.setText(strings.get(0));
            if (harvestTimeLabel != null)
                harvestTimeLabel.setText(strings.get(1));
            if (harvestTimeClock != null)
                harvestTimeClock.setImageResource(R.drawable.thumbnail_timer);
        } else if (item.hasVariations()) {
            // Item has variations.
            if (harvestTime != null)
                harvestTime.setVisibility(View.INVISIBLE);
            if (harvestTimeClock != null)
                harvestTimeClock.setVisibility(View.VISIBLE);
            if (harvestTimeLabel != null)
                harvestTimeLabel.setVisibility(View.INVISIBLE);
            if (harvestTimeClock != null)
                harvestTimeClock.setImageResource(R.drawable.thumbnail_palette);
        } else if (item.parts() != null && !item.parts().isEmpty() && constructableInfoButton == null)  {
            // Item has several parts.
            if (harvestTime != null)
                harvestTime.setVisibility(View.INVISIBLE);
            if (harvestTimeClock != null)
                harvestTimeClock.setVisibility(View.VISIBLE);
            if (harvestTimeLabel != null)
                harvestTimeLabel.setVisibility(View.INVISIBLE);
            if (harvestTimeClock != null)
                harvestTimeClock.setImageResource(R.drawable.thumbnail_build);
        } else {
            if (harvestTime != null) 
                harvestTime.setVisibility(View.INVISIBLE);
            if (harvestTimeClock != null)
                harvestTimeClock.setVisibility(View.INVISIBLE);
            if (harvestTimeLabel != null)
                harvestTimeLabel.setVisibility(View.INVISIBLE);
        }
        // A positive favorCost takes precedence, so an item with both costs shows only the favor
        // cost here, although canAffordItem checks both.
        if (item.favorCost > 0) {
            // Buy for favor points.
            if (costImage != null)
                costImage.setImageResource(R.drawable.gem_xsmall);
            if (costLabel != null)
                costLabel.setText(StringUtil.stringWithAmount(item.favorCost));
        } else {
            // Buy for cash.
            if (costImage != null)
                costImage.setImageResource(R.drawable.coins_xsmall);
            if (costLabel != null)
                costLabel.setText(StringUtil.stringWithAmount(item.cost));
        }
        // Example: experience 10 and harvestExperience 5 show '+15 XP'. GONE removes the label's
        // space when there is no experience.
        if (item.experience+item.harvestExperience > 0) {
            // Give some experience.
            if (experienceLabel != null) {
                experienceLabel.setVisibility(View.VISIBLE);
                experienceLabel.setText(String.format("+%d XP", (item.experience+item.harvestExperience)));
            }
        } else {
            if (experienceLabel != null)
                experienceLabel.setVisibility(View.GONE);
        }
        // Income is hidden only when both coin income and food are zero or less, so a food-only
        // item still reaches the branches below.
        if (item.income <= 0 && item.food <= 0) {
            // No income.
            if (incomeLabel != null)
                incomeLabel.setVisibility(View.GONE);
            if (incomeImage != null)
                incomeImage.setVisibility(View.GONE);
        } else {
            // By Java precedence this reads (!CITY && !EMPIRE) || isContract. Income shows in
            // every other variant, and in those two variants only for contracts.
            if (!AppBase.CITY_STORY() && !AppBase.EMPIRE_STORY() || item.isContract()) {
                // City and empire show no income (except for contracts)
                if (incomeLabel != null)
                    incomeLabel.setVisibility(View.VISIBLE);
                if (incomeImage != null)
                    incomeImage.setVisibility(View.VISIBLE);
                // Amounts are scaled by the item's mastery multiplier and truncated by the long
                // cast. For example, a multiplier of 1.5 on income 7 gives 10.5, shown as '+10'.
                if (AppBase.BAKERY_STORY()) {
                    // Bakery shows the income without the Coins suffix.
                    if (incomeLabel != null)
                        incomeLabel.setText(String.format("+%s", StringUtil.stringWithAmount((long)(UserItemMastery.incomeMultiplier(item.id) * item.income))));
                } else if (AppBase.ZOO_STORY()) {
                    // Service buildings hide the income and harvest views and use extraInfoLabel
                    // to show how many animal exhibits the population value allows. The neighbor
                    // check further down keeps that label visible for them.
                    if (item.isServiceBuilding()) {
                        // Zoo service building
                        if (incomeLabel != null)
                            incomeLabel.setVisibility(View.GONE);
                        if (incomeImage != null)
                            incomeImage.setVisibility(View.GONE);
                        if (harvestTimeLabel != null)
                            harvestTimeLabel.setVisibility(View.GONE);
                        if (harvestTime != null)
                            harvestTime.setVisibility(View.GONE);
                        if (harvestTimeClock != null)
                            harvestTimeClock.setVisibility(View.GONE);
                        
                        if (extraInfoLabel != null) {
                            extraInfoLabel.setVisibility(View.VISIBLE);
                            extraInfoLabel.setText(String.format("+%s Animal\nExhibits Allowed", StringUtil.stringWithAmount(item.population)));
                        }                        
                    } else {
                        // Crops and trees report food with the food icon, and other zoo items
                        // report coins with the coin icon. The icon is set in both cases so it
                        // always matches the amount shown.
                        if (item.isCrop() || item.isTree()) {
                            // Zoo plants
                            if (incomeLabel != null)
                                incomeLabel.setText(String.format("+%s", StringUtil.stringWithAmount((long)(UserItemMastery.incomeMultiplier(item.id) * item.food))));
                            if (incomeImage != null)
                                incomeImage.setImageResource(R.drawable.food_xsmall);
                        } else {
                            if (incomeLabel != null)
                                incomeLabel.setText(String.format("+%s", StringUtil.stringWithAmount((long)(UserItemMastery.incomeMultiplier(item.id) * item.income))));
                            if (incomeImage != null)
                                incomeImage.setImageResource(R.drawable.coins_xsmall);
                        }
                    }
                } else { 
                    if (incomeLabel != null)
                        incomeLabel.setText(String.format("+%s Coins", StringUtil.stringWithAmount((long)(UserItemMastery.incomeMultiplier(item.id) * item.income))));
                }
            } else {
                if (incomeLabel != null)
                    incomeLabel.setVisibility(View.GONE);
                if (incomeImage != null)
                    incomeImage.setVisibility(View.GONE);
            }
        }
        // Don't show population and happiness by default.
        if (populationLabel != null)
            populationLabel.setVisibility(View.INVISIBLE);
        if (populationImageView != null)
            populationImageView.setVisibility(View.INVISIBLE);
        if (happinessLabel != null)
            happinessLabel.setVisibility(View.INVISIBLE);
        if (happinessImageView != null)
            happinessImageView.setVisibility(View.INVISIBLE);
        if (item.population > 0) {
            // Give some population.
            if (populationLabel != null )
                populationLabel.setText(StringUtil.stringWithAmount(item.population));
            if (populationLabel != null )
                populationLabel.setVisibility(View.VISIBLE);
            if (populationImageView != null)
                populationImageView.setVisibility(View.VISIBLE);
        } else if (item.happiness > 0) {
            // Give some happiness.
            if (happinessLabel != null)
                happinessLabel.setText(StringUtil.stringWithAmount(item.happiness));
            if (happinessLabel != null)
                happinessLabel.setVisibility(View.VISIBLE);
            if (happinessImageView != null)
                happinessImageView.setVisibility(View.VISIBLE);
        } else if(item.energy > 0) {
            // Give some energy.
            if (populationLabel != null)
                populationLabel.setText(String.format("+%d Max", item.energy));
            if (populationLabel != null)
                populationLabel.setVisibility(View.VISIBLE);
            if (populationImageView != null)
                populationImageView.setVisibility(View.VISIBLE);
        }
        
        if (extraInfoLabel != null) {
            // Example: minGroupSize 3 gives neighbors 2 and the text '2 neighbors required';
            // minGroupSize 2 gives '1 neighbor required'.
            if (item.minGroupSize > 1) {
                // Has extra constraints.
                extraInfoLabel.setVisibility(View.VISIBLE);
                int neighbors = item.minGroupSize-1;
                extraInfoLabel.setText(neighbors+((neighbors > 1)?" neighbors":" neighbor")+" required");
            } else {
                extraInfoLabel.setVisibility(View.GONE);
                // Zoo service buildings keep the label visible
                if (AppBase.ZOO_STORY() && item.isServiceBuilding()) {
                    extraInfoLabel.setVisibility(View.VISIBLE);
                }
            }
        }
        // getTimeLeft is read only once, during setup; nothing in this class refreshes the label
        // afterwards.
        if (item.expiryTime > 0) {
            // Limited time items.
            if (limitedTimeOverlay != null)
                limitedTimeOverlay.setVisibility(View.VISIBLE);
            if (timeLeftLabel != null) {
                timeLeftLabel.setText(item.getTimeLeft());
                timeLeftLabel.setVisibility(View.VISIBLE);
            }
        } else {
            // Permanent items.
            if (limitedTimeOverlay != null)
                limitedTimeOverlay.setVisibility(View.GONE);
            if (timeLeftLabel != null)
                timeLeftLabel.setVisibility(View.GONE);
        }

        // Scans the sale id list and stops at the first match, which sets the sale background and
        // badge. The (int) unboxing compares values rather than Integer identities.
        if (canBeOnSale()) {
            boolean onSale = false;
            GameContext gcontext = GameContext.instance();
            for (Integer id : gcontext.saleItems()) {
                if (item.id == (int)id) {
                    onSale = true;
                    itemButton.setBackgroundResource(R.drawable.thumbnail_backgr_sale);

                    if (saleImageView != null)
                        saleImageView.setVisibility(View.VISIBLE);
                    break;
                }
            }
            // Without a match, the background from getBackgroundImageId is applied and the sale
            // badge is hidden.
            if (!onSale) {
                if (AppBase.ZOO_STORY()) {
                    itemButton.setBackgroundResource(getBackgroundImageId());
                } else {
                    itemButton.setBackgroundResource(getBackgroundImageId());
                }
                
                if (saleImageView != null)
                    saleImageView.setVisibility(View.INVISIBLE);
            }
        }
        // Shown for constructable items and removed from the layout otherwise.
        if (constructableInfoButton != null)
        	constructableInfoButton.setVisibility(item.isConstructable() ? View.VISIBLE : View.GONE);
    }

    /**
     * Background used when the item isn't on sale; it is public and can be overridden.
     */
    public int getBackgroundImageId() {
        return R.drawable.thumbnail_backgr;
    }

    /**
     * Returns true here, so the sale scan always runs. An override returning false skips the scan
     * and leaves the button background untouched by setup.
     */
    public boolean canBeOnSale() {
        return true;
    }
    /**
     * Formats the constructable_info_message string with the item name and shows it in a
     * success-message overlay.
     */
    public void constructableInfoButtonPressed() {
    	ViewUtil.showOverlay(MessageDialogView.getViewWithSuccessMessage(getContext(), 
    			String.format(this.getResources().getString(R.string.constructable_info_message), this.item.name)));
    }

    /**
     * Checks in a fixed order (favor points, then coins, then level) and reacts only to the first
     * failure. For example, favorCost 5 against favorAmount 3 shows only the insufficient FP
     * dialog, even if coins are also short. Returns true only when all checks pass.
     */
    public boolean canAffordItem() {
        
        GameContext gcontext = GameContext.instance();
        if (this.item.favorCost > gcontext.userInfo.favorAmount) {
            // Show insufficient FP dialog.
            DialogManager.instance().showDialog(getContext(), "dialogInsufficientFP");
        } else if (this.item.cost > gcontext.userInfo.cash) {
            // Show insufficient coins dialog.
            DialogManager.instance().showInsufficientCashDialog(getContext(), this.item.id);
        } else if (this.item.minLevel > gcontext.userInfo.getLevel() && !this.item.isUnlocked()) {
            // A locked item above the player's level only logs and returns false, with no dialog.
            Log.d(AppConfig.LOG_TAG, "Should be unreachable");
        } else {
            return true;
        }
        return false;
    }
    
    @Override
    protected void itemButtonPressed(View sender) {
        // An unaffordable tap returns before the tap sound, so the dialog is the only feedback.
        if (!canAffordItem()) {
            return;
        }
        playTapSound();
        
        // Call the right handler for the item type.
        if (this.item.rewardType == 3) {
            // rewardType is tested before width, so an item with one of these types never reaches
            // the direct-buy or placement paths. Types 3, 4 and 5 use static MarketActivity calls,
            // while 6 acts on the current activity.
            MarketActivity.fertilizerSelected(this.item.favorCost);
        } else if (this.item.rewardType == 4) {
            MarketActivity.fertilizeAll();
        } else if (this.item.rewardType == 6) {
            // The configured gather-all item id triggers the bulk action; other items of this type
            // go through itemSelected, like placeable items.
            if( this.item.id == GameContext.instance().appConstants.gatherAllAnimalsTreesItemId ) {
                // Special case for gathering all animals
                if (AppBase.instance().currentActivity() instanceof MarketActivity) {
                    ((MarketActivity)(AppBase.instance().currentActivity())).gatherAllAnimalsTrees();
                }
            } else {
                // When the current activity isn't a MarketActivity, the tap does nothing further.
                if (AppBase.instance().currentActivity() instanceof MarketActivity) {
                    ((MarketActivity)(AppBase.instance().currentActivity())).itemSelected(this.item.id);
                }
            }
        } else if (this.item.rewardType == 5) {
            MarketActivity.buyCrate(this.item.id);
        } else if (this.item.width == 0) {
            // Items with zero width are bought at once without placement; all others enter
            // placement mode in the current MarketActivity.
            MarketActivity.buyItem(this.item.id);
        } else {
            // Ask the market activity to change to placement mode for the current item.
            if (AppBase.instance().currentActivity() instanceof MarketActivity) {
                ((MarketActivity)(AppBase.instance().currentActivity())).itemSelected(this.item.id);
            }
        }
    }
    
    /**
     * Enables the tile only when the tutorial allows both the item's category and the item itself.
     * Otherwise the tile is disabled and drawn at alpha 128 instead of 255.
     */
    public void adaptButtonEnabledState() {        
        TutorialParser tutParser = TutorialParser.instance();
        
        if (tutParser.categoryAllowed(item.category) && tutParser.itemAllowed(item.id)) {
        	itemButton.setEnabled(true);
        	itemButton.setAlpha(255);
        } else {
        	itemButton.setEnabled(false);
        	itemButton.setAlpha(128);
        }
    }    
}
