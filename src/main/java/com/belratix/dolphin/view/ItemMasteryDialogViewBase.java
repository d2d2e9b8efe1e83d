/*
 * Builds the dialog that reports a new item mastery rank and the rewards it grants. The
 * constructor inflates the layout, binds every widget to a field and wires the okay button to
 * dismiss, then calls init, which fills the text, item image, reward row and the four rank icons.
 * The static updateMasteryRatingIcons turns a rank number into lit and unlit icons. When the
 * dialog is dismissed, a second overlay showing the reward item follows if the mastery names one.
 * Because of that, init stores itemMastery before any early return.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.Item;
import com.belratix.base.util.StringUtil;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.DialogView;
import com.belratix.base.view.ImageUtil;
import com.belratix.base.view.S8ImageView;
import com.belratix.dolphin.model.ItemMastery;
import com.belratix.dolphin.model.UserItemMastery;
import com.belratix.dolphin.utilities.ImageUtilExtensions;

public class ItemMasteryDialogViewBase extends DialogView {

    /**
     * Labels and images bound from item_mastery_dialog_view in the constructor; all are null until
     * then, and init writes into them.
     */
    protected TextView itemNameLabel;
    protected TextView firstMessageLabel;
    protected TextView secondMessageLabel;
    protected TextView thirdMessageLabel;
    protected S8ImageView itemImageView;
    protected ImageView level1MasteryImageView;
    protected ImageView level2MasteryImageView;
    protected ImageView level3MasteryImageView;
    protected ImageView level4MasteryImageView;
    protected View coinsView;
    protected View gemsView;
    protected View experienceView;
    protected TextView coinsLabel;
    protected TextView gemsLabel;
    protected TextView experienceLabel;

    protected ImageView coinsImageView;
    protected ImageView gemsImageView;
    protected ImageView experienceImageView;

    /**
     * Kept after init so that dismiss can decide whether a reward-item dialog should follow.
     */
    protected ItemMastery itemMastery;

    /**
     * Lights the first masteryLevel icons and dims the rest, capped at four. For example, level 2
     * gives icons 1 and 2 active and 3 and 4 inactive; zero or a negative level dims all four, and
     * anything above 4 lights all four. sizeString is spliced into the file names, so "large_"
     * gives "leaf_mastery_large_active.png" and "leaf_mastery_large_inactive.png". Each name is
     * resolved to a resource id through ImageUtil.getResourceIdByName.
     */
    public static void updateMasteryRatingIcons(int masteryLevel,
            ImageView level1MasteryImageView, ImageView level2MasteryImageView,
            ImageView level3MasteryImageView, ImageView level4MasteryImageView, String sizeString)
    {
        String ITEM_MASTERY_MASTERED_ICON = String.format("leaf_mastery_%sactive.png", sizeString);
        String ITEM_MASTERY_NOT_YET_MASTERED_ICON = String.format("leaf_mastery_%sinactive.png", sizeString);
        
        // The branches test from the highest rank down, so each level falls into exactly one case.
        if (masteryLevel > 3)
        {
            level1MasteryImageView.setImageResource(ImageUtil.getResourceIdByName(ITEM_MASTERY_MASTERED_ICON));
            level2MasteryImageView.setImageResource(ImageUtil.getResourceIdByName(ITEM_MASTERY_MASTERED_ICON));
            level3MasteryImageView.setImageResource(ImageUtil.getResourceIdByName(ITEM_MASTERY_MASTERED_ICON));
            level4MasteryImageView.setImageResource(ImageUtil.getResourceIdByName(ITEM_MASTERY_MASTERED_ICON));
        }
        else if (masteryLevel > 2)
        {
            level1MasteryImageView.setImageResource(ImageUtil.getResourceIdByName(ITEM_MASTERY_MASTERED_ICON));
            level2MasteryImageView.setImageResource(ImageUtil.getResourceIdByName(ITEM_MASTERY_MASTERED_ICON));
            level3MasteryImageView.setImageResource(ImageUtil.getResourceIdByName(ITEM_MASTERY_MASTERED_ICON));
            level4MasteryImageView.setImageResource(ImageUtil.getResourceIdByName(ITEM_MASTERY_NOT_YET_MASTERED_ICON));
        }
        else if (masteryLevel > 1)
        {
            level1MasteryImageView.setImageResource(ImageUtil.getResourceIdByName(ITEM_MASTERY_MASTERED_ICON));
            level2MasteryImageView.setImageResource(ImageUtil.getResourceIdByName(ITEM_MASTERY_MASTERED_ICON));
            level3MasteryImageView.setImageResource(ImageUtil.getResourceIdByName(ITEM_MASTERY_NOT_YET_MASTERED_ICON));
            level4MasteryImageView.setImageResource(ImageUtil.getResourceIdByName(ITEM_MASTERY_NOT_YET_MASTERED_ICON));
        }
        else if (masteryLevel > 0)
        {
            level1MasteryImageView.setImageResource(ImageUtil.getResourceIdByName(ITEM_MASTERY_MASTERED_ICON));
            level2MasteryImageView.setImageResource(ImageUtil.getResourceIdByName(ITEM_MASTERY_NOT_YET_MASTERED_ICON));
            level3MasteryImageView.setImageResource(ImageUtil.getResourceIdByName(ITEM_MASTERY_NOT_YET_MASTERED_ICON));
            level4MasteryImageView.setImageResource(ImageUtil.getResourceIdByName(ITEM_MASTERY_NOT_YET_MASTERED_ICON));
        }
        else
        {
            level1MasteryImageView.setImageResource(ImageUtil.getResourceIdByName(ITEM_MASTERY_NOT_YET_MASTERED_ICON));
            level2MasteryImageView.setImageResource(ImageUtil.getResourceIdByName(ITEM_MASTERY_NOT_YET_MASTERED_ICON));
            level3MasteryImageView.setImageResource(ImageUtil.getResourceIdByName(ITEM_MASTERY_NOT_YET_MASTERED_ICON));
            level4MasteryImageView.setImageResource(ImageUtil.getResourceIdByName(ITEM_MASTERY_NOT_YET_MASTERED_ICON));
        }
    }        
           
    /**
     * Fills the already-bound widgets from the user's mastery record and the mastery definition.
     * The item is looked up by the user record's itemId. If either argument is null or the item
     * cannot be loaded, it returns early and leaves the widgets as inflated.
     */
    void init(UserItemMastery userItemMastery, ItemMastery itemMastery)
    {
        // This is assigned before the null checks so that dismiss still offers the reward item
        // when only userItemMastery or the item lookup is missing.
        this.itemMastery = itemMastery;
        if (userItemMastery == null || itemMastery == null)
        {
            return;
        }

        Item item = Item.loadById(userItemMastery.itemId);
        if (item == null)
        {
            return;
        }
        
        // The rank shown is the user's masteryLevel, so level 3 of an item named Rose reads "Rank
        // 3 of Rose".
        firstMessageLabel.setText(String.format("Rank %d of %s", userItemMastery.masteryLevel, item.name));
        
        secondMessageLabel.setText("You've Earned:");
        // The third line is shown only for a positive recurring bonus, formatted from
        // item_mastery_more_coins with the percent and item name. Otherwise it is blanked.
        if (itemMastery.rewardRecurringPercent > 0)
        {
            thirdMessageLabel.setText(getContext().getString(R.string.item_mastery_more_coins, 
                    itemMastery.rewardRecurringPercent, item.name));
        }
        else
        {
            thirdMessageLabel.setText("");
        }
        // setup the item image
        String imageFileName = item.imagePath;
        itemImageView.setImageUrl(ImageUtilExtensions.itemThumbnailImageUrlWithFileName(imageFileName));
        
        // rewards
        // if reward is set, gem is used, otherwise cash is used;
        // never use both
        if (itemMastery.rewardFavorPoints > 0)
        {
            coinsView.setVisibility(View.INVISIBLE);
            gemsView.setVisibility(View.VISIBLE);
            // The branch is entered only for values above zero, so the singular string is used
            // exactly when the reward is 1, and the plural for 2 and more.
            String favorPointString = itemMastery.rewardFavorPoints <= 1 ? 
                    getContext().getString(R.string.favor_point) : 
                    getContext().getString(R.string.favor_points);
            // For example, 3 points gives "+3 " followed by the favor_points string.
            gemsLabel.setText(String.format("+%d %s", itemMastery.rewardFavorPoints, favorPointString));
        }
        else
        {
            coinsView.setVisibility(View.VISIBLE);
            gemsView.setVisibility(View.INVISIBLE);
            // The cash amount is formatted by StringUtil.stringWithAmount and prefixed with a plus
            // sign.
            coinsLabel.setText(String.format("+%s", StringUtil.stringWithAmount(itemMastery.rewardCash)));
        }
        
        // icons
        updateMasteryRatingIcons(userItemMastery.masteryLevel,
                level1MasteryImageView, level2MasteryImageView,
                level3MasteryImageView, level4MasteryImageView, "large_");
        
        // experience
        experienceLabel.setText(String.format("+%d XP", itemMastery.rewardExperience));
    }

    /**
     * The widget lookups must come before init, because init writes into these fields right away.
     */
    public ItemMasteryDialogViewBase(Context context, UserItemMastery userItemMastery, ItemMastery itemMastery)
    {
        super(context);
        
        LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot set to true, the layout becomes this view's children, which is why the
        // findViewById calls below search this view.
        li.inflate(R.layout.item_mastery_dialog_view, this, true);

        itemNameLabel = (TextView) findViewById(R.id.item_name_label);
        firstMessageLabel = (TextView) findViewById(R.id.first_message_label);
        secondMessageLabel = (TextView) findViewById(R.id.second_message_label);
        thirdMessageLabel = (TextView) findViewById(R.id.third_message_label);
        itemImageView =  (S8ImageView) findViewById(R.id.item_image_view);
        
        level1MasteryImageView =  (ImageView) findViewById(R.id.level1_mastery_image_view);
        level2MasteryImageView =  (ImageView) findViewById(R.id.level2_mastery_image_view);
        level3MasteryImageView =  (ImageView) findViewById(R.id.level3_mastery_image_view);
        level4MasteryImageView =  (ImageView) findViewById(R.id.level4_mastery_image_view);
        coinsView = (View) findViewById(R.id.coins_view);
        gemsView = (View) findViewById(R.id.gems_view);
        experienceView = (View) findViewById(R.id.experience_view);
        
        coinsLabel = (TextView) findViewById(R.id.coins_label);
        gemsLabel = (TextView) findViewById(R.id.gems_label);
        experienceLabel = (TextView) findViewById(R.id.experience_label);

        View okayButton = findViewById(R.id.okay_button);
        okayButton.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                dismiss();
            }
        });
        
        init(userItemMastery, itemMastery);
    }    


    /**
     * Closes this dialog first and then opens the reward-item dialog as a new overlay, so the two
     * are never shown at once.
     */
    public void dismiss() 
    {
        super.dismiss();
        
        // if self has item reward
        // display item reward view
        if (itemMastery != null && itemMastery.rewardItemId != 0)
        {
            ItemMasteryItemDialogView itemMasteryItemDialogView = new ItemMasteryItemDialogView(getContext(), itemMastery.rewardItemId);
            ViewUtil.showOverlay(itemMasteryItemDialogView); 
        }
        
    }

}
