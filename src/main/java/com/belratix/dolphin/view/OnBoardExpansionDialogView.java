/*
 * Offers a board expansion that can be bought with cash or with favor points, built from a pair of
 * item ids. The first id is the cash item and the second is the gem item. The constructor inflates
 * the layout and wires the buttons, then init fills the labels and decides whether the cash button
 * is usable based on player level and neighbor count. Each buy button carries its item id as a
 * tag; buyExpansion reloads that item, checks the player's balance, and either opens an
 * insufficient-funds dialog or starts the purchase and closes the dialog.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.activity.MarketActivity;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.base.util.StringUtil;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.DialogView;
import com.belratix.dolphin.utilities.DialogManager;

public class OnBoardExpansionDialogView extends DialogView {

    private ImageButton buyButton;
    private ImageButton buyWithGemsButton;
    private TextView coinsLabel;
    private TextView description;
    private TextView gemsLabel;
    private TextView neighborsLabel;

    public OnBoardExpansionDialogView(Context context, int[] itemIds) {
        super(context);

        LayoutInflater inflater;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.on_board_expansion_dialog_view, this, true);

        buyButton = (ImageButton) findViewById(R.id.buy_button);
        buyButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both buy buttons share one handler, which tells the items apart only by the tag
                // init puts on each button.
                buyExpansion(v);
            }
        });
        buyWithGemsButton = (ImageButton) findViewById(R.id.buy_with_gems_button);
        buyWithGemsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                buyExpansion(v);
            }
        });
        coinsLabel = (TextView) findViewById(R.id.coins_label);
        description = (TextView) findViewById(R.id.description_label);
        gemsLabel = (TextView) findViewById(R.id.gems_label);
        neighborsLabel = (TextView) findViewById(R.id.neighbors_label);

        ImageButton closeButton = (ImageButton) findViewById(R.id.close_button);
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        init(itemIds);
    }

    private void init(int[] itemIds) {
        // Anything other than exactly two ids leaves the layout unfilled and the buttons untagged.
        if ((itemIds == null) || (itemIds.length != 2)) {
            return;
        }

        int coinExpansionId = itemIds[0];
        int gemExpansionId = itemIds[1];
        // The ids are stored as boxed Integers and are unboxed again in buyExpansion.
        buyButton.setTag(coinExpansionId);
        buyWithGemsButton.setTag(gemExpansionId);
        Item coinExpansion = Item.loadById(coinExpansionId);
        Item gemExpansion = Item.loadById(gemExpansionId);
        // Integer division: rewardValue 1440 and rewardValue2 1200 give "Expand to 12x10!".
        description.setText(String.format("Expand to %dx%d!",
                coinExpansion.rewardValue / 120, coinExpansion.rewardValue2 / 120));
        // Only the cash path is gated here; the gem button stays as the layout defines it.
        if (coinExpansion.minLevel <= GameContext.instance().userInfo.getLevel()) {
            coinsLabel.setVisibility(View.VISIBLE);
            buyButton.setVisibility(View.VISIBLE);
            int currentNeighbors = 0;
            if (GameContext.instance().groupMembers != null)
                currentNeighbors = GameContext.instance().groupMembers.size();
            // Example: minGroupSize 5 with 3 members gives 5 > 4, so the button is disabled and
            // the label reads "(2 more neighbors needed)"; with 4 members, 5 > 5 is false and the
            // button is enabled.
            if (coinExpansion.minGroupSize > currentNeighbors + 1) {
                int neededNeighbors = coinExpansion.minGroupSize - currentNeighbors;
                neighborsLabel.setText(String.format("(%d more neighbor%s needed)",
                        neededNeighbors, (neededNeighbors == 1) ? "" : "s"));
                neighborsLabel.setVisibility(View.VISIBLE);
 
                buyButton.setEnabled(false);
                // ImageView.setAlpha(int) takes 0 to 255, so 127 draws the button image at about
                // half opacity and 255 restores it.
                buyButton.setAlpha(127);
            }
            else {
                neighborsLabel.setVisibility(View.GONE);
                buyButton.setEnabled(true);
                buyButton.setAlpha(255);
            }
        }
        else {
            // When the level is too low, the neighbor label is reused for the level requirement
            // and the cash label's visibility is left unchanged.
            neighborsLabel.setText(String.format("(Level %d Required)", coinExpansion.minLevel));
            neighborsLabel.setVisibility(View.VISIBLE);
            buyButton.setEnabled(false);
            buyButton.setAlpha(127);
        }
        // Both price labels are filled whether or not the buttons are enabled.
        coinsLabel.setText(String.format("Expand for %s Cash", StringUtil.stringWithAmount(coinExpansion.cost)));
        gemsLabel.setText(String.format("Expand for %d %s",
                gemExpansion.favorCost, getContext().getResources().getString(R.string.favor_points)));
    }

    public void buyExpansion(View sender) {
        if (!(sender instanceof ImageButton)) {
            return;
        }

        ImageButton button = (ImageButton) sender;
        final Item item = Item.loadById((Integer) button.getTag());
        // Cash is checked before favor points, and each check applies only when that cost is
        // positive, so an item with no cash cost skips straight to the favor check.
        if (item.cost > 0 && item.cost > GameContext.instance().userInfo.cash) {
            DialogManager.instance().showInsufficientCashDialog(getContext(), item.id);
        }
        else if (item.favorCost > 0 && item.favorCost > GameContext.instance().userInfo.favorAmount) {
            DialogManager.instance().showDialog(getContext(), "dialogInsufficientFP");
        }
        else {
            // Processing is switched on before the purchase request and the dialog is closed
            // afterwards.
            ViewUtil.setProcessing(true);
            MarketActivity.buyItem(item.id);
            dismiss();
        }
    }

}
