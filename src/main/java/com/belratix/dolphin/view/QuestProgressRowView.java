/*
 * Draws one row of the quest-progress dialog: a quest part's name, its progress count or a done
 * mark, an image, and a button to finish the part with Fp, labelled with the cost.
 * setupWithQuestPart must run before the button is used, because it stores the part and the
 * Delegate that a press is forwarded to. It can be called again to refresh the row. Progress is
 * read from the shared GameContext user info, and a completed quest counts every part as done. The
 * Delegate interface is how the row hands presses and close requests back to the dialog that owns
 * it.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.base.view.S8ImageView;
import com.belratix.dolphin.model.Quest;
import com.belratix.dolphin.model.QuestPart;
import com.belratix.dolphin.model.UserInfo;
import com.belratix.dolphin.utilities.ImageUtilExtensions;

public class QuestProgressRowView extends FrameLayout {
    /**
     * This stays null until setupWithQuestPart runs, and until then a button press does nothing.
     */
    public Delegate delegate;
    private QuestPart questPart;

    private TextView questPartNameLabel;
    private TextView questPartProgressLabel;
    private S8ImageView questPartImage;
    private ImageView progressImage;
    private ImageButton finishWithFpButton;
    private TextView finishWithFpLabel;


    /**
     * Implemented by the dialog that hosts the rows. Nothing in this class calls
     * questProgressDialogShouldClose.
     */
    public static interface Delegate {
        public void finishQuestPartWithFpButtonPressed(QuestPart questPart);

        public void questProgressDialogShouldClose();
    }

    /**
     * Both constructors run the same initViews. The AttributeSet form is the one Android uses when
     * the row is declared in a layout file.
     */
    public QuestProgressRowView(Context context) {
        super(context);
        initViews();
    }

    public QuestProgressRowView(Context context, AttributeSet attrsSet) {
        super(context, attrsSet);
        initViews();
    }

    private void initViews() {
        ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
            .inflate(R.layout.quest_progress_row_view, this, true);

        questPartNameLabel = (TextView) findViewById(R.id.quest_part_name_label);
        questPartProgressLabel = (TextView) findViewById(R.id.quest_part_progress_label);
        questPartImage = (S8ImageView) findViewById(R.id.quest_part_image);
        progressImage = (ImageView) findViewById(R.id.progress_image);
        finishWithFpButton = (ImageButton) findViewById(R.id.finish_with_fp_button);
        // Clicks go through finishWithFpButtonPressed, so the null-delegate check applies to them.
        finishWithFpButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithFpButtonPressed(v);
            }
        });
        finishWithFpLabel = (TextView) findViewById(R.id.finish_with_fp_label);

    }

    public void setupWithQuestPart(QuestPart p, Delegate delegate) {
        this.delegate = delegate;
        this.questPart = p;

        GameContext gcontext = GameContext.instance();
        UserInfo userInfo = gcontext.userInfo;

        // For a completed quest, progress is pinned at the threshold, so the row shows as done
        // without querying per-part progress. Otherwise the stored value is used, e.g. 4 with a
        // threshold of 10 shows "4 / 10".
        int threshold = p.threshold;
        int progress = threshold;
        if (!userInfo.isQuestCompleted(questPart.questId)) {
            progress = userInfo.questProgressForQuestId(questPart.questId, questPart.partId);
        }

        questPartNameLabel.setText(questPart.name);
        // Shrink the font for long quest part names
        int nameLength = questPart.name.length();
        // Names of 111 characters or more get size 11, names of 101 to 110 get size 12, and all
        // others get 14; e.g. a 105-character name gets 12.
        if (nameLength > 110) {
            questPartNameLabel.setTextSize(11);
        }
        else if (nameLength > 100) {
            questPartNameLabel.setTextSize(12);
        }
        else {
            questPartNameLabel.setTextSize(14);
        }

        // Reaching or passing the threshold counts as done. Progress of 12 against 10 shows the
        // done image, and the count label is hidden.
        if (progress < questPart.threshold) {
            questPartProgressLabel.setVisibility(View.VISIBLE);
            questPartProgressLabel.setText(String.format("%d / %d", progress, questPart.threshold));
            progressImage.setImageResource(R.drawable.dialog_quest_in_progress);
        }
        else {
            questPartProgressLabel.setVisibility(View.INVISIBLE);
            progressImage.setImageResource(R.drawable.dialog_quest_done);
        }

        // The item's own image is used when the part names an item, except for questType 23, which
        // always takes the default or quest image path below.
        if (questPart.itemId > 0 && questPart.questType != 23) {
            Item item = Item.loadById(questPart.itemId);

            questPartImage.setImageUrl(ImageUtilExtensions.itemThumbnailImageUrlWithFileName(item.imagePath));
        }
        else {
           // A non-empty app-wide default image takes precedence over the quest-specific
           // thumbnail.
           if (gcontext.appConstants.defaultQuestPartImage != null && gcontext.appConstants.defaultQuestPartImage.length() > 0) {
               questPartImage.setImageUrl(ImageUtilExtensions.itemThumbnailImageUrlWithFileName(gcontext.appConstants.defaultQuestPartImage));
           }
           else {
               // Fall back to the quest's dialog image thumbnail
               Quest quest = gcontext.quests.get(p.questId);
               // The file name gets a "thumb_" prefix before the URL is built, e.g. a dialogImage
               // of "host.png" becomes "thumb_host.png".
               String partImage = String.format("thumb_%s", quest.dialogImage);
               questPartImage.setImageUrl(ImageUtilExtensions.itemThumbnailImageUrlWithFileName(partImage));
           }
        }

        // The button is disabled and GONE, together with its cost label, in two cases: when the
        // part is done and when totalFpCost is 0. GONE frees the space they would take.
        if (progress >= threshold) {
            finishWithFpButton.setEnabled(false);
            finishWithFpButton.setVisibility(View.GONE);
            finishWithFpLabel.setVisibility(View.GONE);
        }
        else {
            // A zero total cost means the part cannot be finished with Fp, so no button is
            // offered.
            if (p.totalFpCost == 0) {
                finishWithFpButton.setEnabled(false);
                finishWithFpButton.setVisibility(View.GONE);
                finishWithFpLabel.setVisibility(View.GONE);
            }
            else {
                finishWithFpButton.setEnabled(true);
                finishWithFpButton.setVisibility(View.VISIBLE);
                finishWithFpLabel.setVisibility(View.VISIBLE);
                // The cost depends on the current progress and is computed by QuestPart; the label
                // shows just that number.
                int cost = p.fpCostToFinishAtProgress(progress);
                finishWithFpLabel.setText(String.valueOf(cost));
            }
        }
    }

    public void areaArrowButtonPressed(View sender) {
    }

    /**
     * If the row was never set up, there is no delegate and the press is ignored.
     */
    public void finishWithFpButtonPressed(View sender) {
        if (delegate != null) {
            delegate.finishQuestPartWithFpButtonPressed(questPart);
        }
    }
}
