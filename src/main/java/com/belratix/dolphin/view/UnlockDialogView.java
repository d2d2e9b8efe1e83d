/*
 * Offers to unlock one or more items for a favor-point cost before the user reaches their required
 * level. The constructor totals the cost of the items still above the user's level, finds the
 * lowest such level, and shows both. The main button spends the points through each item's
 * tryUnlock and reports each success to the delegate; the close button only dismisses.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.base.view.DialogView;
import com.belratix.base.view.S8ImageView;
import com.belratix.dolphin.model.UserInfo;
import com.belratix.dolphin.utilities.DialogManager;
import com.belratix.dolphin.utilities.ImageUtilExtensions;

import java.util.Arrays;
import java.util.List;

public class UnlockDialogView extends DialogView
{
    public ItemUnlockedProtocol itemUnlockedDelegate;
    
    /**
     * The layout that initializeView inflates; a subclass may return another layout that has the
     * same view ids.
     */
    protected int getLayout()
    {
        return R.layout.unlock_dialog_view;
    }
    
    protected TextView headerLabel;
    protected TextView levelLabel;
    protected TextView costLabel;
    protected S8ImageView itemImageView;
    protected ImageButton mainButton;
    protected ImageButton closeButton;
    
    private List<Item> items;
    private int unlockFpSum;
    
    public UnlockDialogView(Context context, List<Item> itemList, String title, String imageUrl, ItemUnlockedProtocol delegate)
    {
        super(context);
        // The labels are bound here, so this must run before they are filled below.
        initializeView();
        
        items = itemList;
        itemUnlockedDelegate = delegate;
        
        headerLabel.setText(title);
        
        itemImageView.setImageUrl(imageUrl);
        
        int level = Integer.MAX_VALUE;
        unlockFpSum = 0;
        
        int curLvl = GameContext.instance().userInfo.getLevel();
        // Only items above the current level count. At level 5 with items needing levels 7 (cost
        // 3), 9 (cost 4) and 4, the label shows level 7 and a cost of 7; if no item is above level
        // 5, level stays Integer.MAX_VALUE and the cost stays 0.
        for (Item item : items) {
            int itemMinLvl = item.minLevel;
            if (itemMinLvl > curLvl) {
                unlockFpSum += item.unlockFp();
                if (itemMinLvl < level) {
                    level = itemMinLvl;
                }
            }
        }
        
        levelLabel.setText(String.format("will become available when you reach level %d.", level));
        costLabel.setText(String.format("%d?", unlockFpSum));
    }
    
    public UnlockDialogView(Context context, Item item, ItemUnlockedProtocol delegate)
    {
        // The single item supplies both the header title and the thumbnail.
        this(context, Arrays.asList(item), item.name, ImageUtilExtensions.itemThumbnailImageUrlWithFileName(item.imagePath), delegate);
    }
    
    public static UnlockDialogView viewWithItem(Context context, Item item, ItemUnlockedProtocol delegate)
    {
        return new UnlockDialogView(context, item, delegate);
    }
    
    private void initializeView()
    {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(getLayout(), this, true);
        
        headerLabel = (TextView) findViewById(R.id.header_label);
        levelLabel = (TextView) findViewById(R.id.level_label);
        costLabel = (TextView) findViewById(R.id.cost_label);
        itemImageView = (S8ImageView) findViewById(R.id.item_image_view);
        itemImageView.setUsePrivateDrawable(true);
        mainButton = (ImageButton) findViewById(R.id.main_button);
        closeButton = (ImageButton) findViewById(R.id.close_button);
		
        closeButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
                dismiss();
			}
		});
		
		mainButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
                unlockItem(view);
			}
		});
    }
    
    public void unlockItem(View view)
    {
        // An empty list makes the button do nothing and leaves the dialog open.
        if (items.size() > 0) {
            UserInfo userInfo = GameContext.instance().userInfo;
            // Too few points shows a separate dialog and keeps this one open; otherwise each
            // still-locked item with a positive cost is tried, and the delegate hears only of
            // those whose tryUnlock returns true.
            if (unlockFpSum > userInfo.favorAmount) {
                DialogManager.instance().showDialog(this.getContext(), "dialogInsufficientFP");
            } else {
                int curLvl = userInfo.getLevel();
                for(Item item : items) {
                    if(curLvl < item.minLevel && item.unlockFp() > 0){
                        if (item.tryUnlock()) {
                            itemUnlockedDelegate.itemWasUnlocked(item);
                        }
                    }
                }
                dismiss();
            }
        }
    }
}
