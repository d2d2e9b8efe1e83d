/*
 * Shows a finished quest's rewards in a dialog. The constructor inflates the layout, binds its
 * labels and host image, and fills them from the Quest in one pass. The OK button only dismisses
 * the dialog. The reward area shows either a favor-point line or a cash line, and the experience
 * line sits beside it. All filling, and the level-up sound, happen only when shouldPlaySound is
 * true. viewWithQuest is a static factory that forwards to the constructor.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.base.util.StringUtil;
import com.belratix.base.view.DialogView;
import com.belratix.base.view.S8ImageView;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.model.Quest;
import com.belratix.dolphin.utilities.ImageUtilExtensions;

public class QuestMasteryDialogView extends DialogView {

    private Quest quest;
    private TextView firstMessageLabel;
    private TextView dialogLabel;
    private View coinsView;
    private View gemsView;
    private TextView coinsLabel;
    private TextView gemsLabel;
    private TextView experienceLabel;
    private S8ImageView hostImage;
    private ImageButton okButton;

    public QuestMasteryDialogView(Context context, final Quest quest, boolean shouldPlaySound) {
        super(context);

        ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.quest_mastery_dialog_view, this, true);

        // These lookups must follow the inflate call, because findViewById searches only the
        // children that inflate attached to this view.
        firstMessageLabel = (TextView) findViewById(R.id.first_message_label);
        dialogLabel = (TextView) findViewById(R.id.dialog_label);
        coinsView = findViewById(R.id.coins_view);
        gemsView = findViewById(R.id.gems_view);
        coinsLabel = (TextView) findViewById(R.id.coins_label);
        gemsLabel = (TextView) findViewById(R.id.gems_label);
        experienceLabel = (TextView) findViewById(R.id.experience_label);
        hostImage = (S8ImageView) findViewById(R.id.host_image);
        okButton = (ImageButton) findViewById(R.id.ok_button);
        // Pressing OK only dismisses the dialog; nothing in this class changes game state.
        okButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        this.quest = quest;

        // This flag gates all label and image content as well as the sound, so with false the
        // dialog shows only what the layout resource defines.
        if (shouldPlaySound) {
            if (quest != null) {
                firstMessageLabel.setText(quest.name);
                dialogLabel.setText(quest.rewardText);
                // The host image is loaded from a thumbnail URL built from the quest's dialogImage
                // file name.
                hostImage.setImageUrl(ImageUtilExtensions.itemThumbnailImageUrlWithFileName(quest.dialogImage));
            }

            if (quest != null) {
                // Favor points take precedence: any positive rewardFavorPoints hides the cash
                // view, even if rewardCash is also set. INVISIBLE rather than GONE keeps both
                // views' space, so the layout does not shift between the two cases.
                if (quest.rewardFavorPoints > 0) {
                    coinsView.setVisibility(View.INVISIBLE);
                    gemsView.setVisibility(View.VISIBLE);
                    // The singular resource is picked at 1, e.g. 1 gives "+1 " plus the
                    // favor_point text and 3 gives "+3 " plus the favor_points text.
                    gemsLabel.setText(String.format("+%d %s", quest.rewardFavorPoints, getResources().getString(quest.rewardFavorPoints <= 1 ? R.string.favor_point: R.string.favor_points)));
                } else {
                    coinsView.setVisibility(View.VISIBLE);
                    gemsView.setVisibility(View.INVISIBLE);
                    // Cash is formatted by StringUtil.stringWithAmount and then prefixed with a
                    // plus sign.
                    coinsLabel.setText(String.format("+%s", StringUtil.stringWithAmount(quest.rewardCash)));
                }
                experienceLabel.setText(String.format("+%d", quest.rewardExperience));
            }

            // The sound plays whenever the flag is set, even when quest is null and nothing was
            // filled.
            AppBase.instance().playSound("level_up");
        }
    }

    public static QuestMasteryDialogView viewWithQuest(Context context, Quest q, boolean shouldPlaySound) {
        return new QuestMasteryDialogView(context, q, shouldPlaySound);
    }
}
