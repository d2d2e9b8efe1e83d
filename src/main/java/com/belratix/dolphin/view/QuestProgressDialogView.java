/*
 * Lists a quest's parts, at most three, as rows and lets the player finish a part with Fp. The
 * constructor inflates the layout and wires the close button, then setupWithQuest fills the header
 * and rows. The dialog passes itself to each row as its Delegate, so a row's finish button calls
 * back into finishQuestPartWithFpButtonPressed. That handler asks BoardManager to complete the
 * part. On success it either closes the dialog, when the whole quest is now completed, or rebuilds
 * the rows in place to show the new progress.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.GameContext;
import com.belratix.base.view.DialogView;
import com.belratix.dolphin.model.Quest;
import com.belratix.dolphin.model.QuestPart;

import java.util.Map;

public class QuestProgressDialogView extends DialogView implements QuestProgressRowView.Delegate {
    /**
     * Set by setupWithQuest and read by the delegate callback. It is always set before a row can
     * fire, because the constructor calls setupWithQuest.
     */
    private Quest quest;
    private TextView headerLabel;
    private ImageButton closeButton;
    private QuestProgressRowView questProgressRowView1;
    private QuestProgressRowView questProgressRowView2;
    private QuestProgressRowView questProgressRowView3;


    public QuestProgressDialogView(Context context, Quest q) {
        super(context);

        ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
        .inflate(R.layout.quest_progress_dialog_view, this, true);

        headerLabel = (TextView) findViewById(R.id.header_label);
        closeButton = (ImageButton) findViewById(R.id.close_button);
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // The layout holds exactly three row views, so no fourth part can be shown.
        questProgressRowView1 = (QuestProgressRowView) findViewById(R.id.quest_progress_row_view1);
        questProgressRowView2 = (QuestProgressRowView) findViewById(R.id.quest_progress_row_view2);
        questProgressRowView3 = (QuestProgressRowView) findViewById(R.id.quest_progress_row_view3);

        // q must be non-null, since setupWithQuest reads q.name directly.
        setupWithQuest(q);
    }

    private void setupWithQuest(Quest q) {
        this.quest = q;
        headerLabel.setText(q.name);

        QuestPart part1 = null;
        QuestPart part2 = null;
        QuestPart part3 = null;

        // Parts are looked up under the keys "1", "2" and "3", so any other key is never shown. A
        // null map hides all three rows.
        Map<String, QuestPart> parts = q.parts;
        if (parts != null) {
            part1 = parts.get("1");
            part2 = parts.get("2");
            part3 = parts.get("3");
        }

        // A missing part leaves its row INVISIBLE, so the other rows keep their positions. For
        // example, parts "1" and "3" show the first and third rows with a gap between them.
        if (part1 != null) {
            // The row is filled before it is made visible, and this dialog becomes its delegate
            // for the finish button.
            questProgressRowView1.setupWithQuestPart(part1, this);
            questProgressRowView1.setVisibility(View.VISIBLE);
        }
        else {
            questProgressRowView1.setVisibility(View.INVISIBLE);
        }
        if (part2 != null) {
            questProgressRowView2.setupWithQuestPart(part2, this);
            questProgressRowView2.setVisibility(View.VISIBLE);
        }
        else {
            questProgressRowView2.setVisibility(View.INVISIBLE);
        }
        if (part3 != null) {
            questProgressRowView3.setupWithQuestPart(part3, this);
            questProgressRowView3.setVisibility(View.VISIBLE);
        }
        else {
            questProgressRowView3.setVisibility(View.INVISIBLE);
        }
    }

    public static QuestProgressDialogView viewWithQuest(Context context, Quest quest) {
        return new QuestProgressDialogView(context, quest);
    }

    //
    // QuestProgressRowView.Delegate
    //
    public void finishQuestPartWithFpButtonPressed(QuestPart questPart) {
        // BoardManager decides whether the part can be paid for and finished. A false result
        // leaves the dialog exactly as it was.
        boolean success = BoardManager.instance().finishQuestPartWithFp(questPart, quest);
        if (success) {
            // Completion of the whole quest is checked through userInfo after the part succeeds.
            // If this part finished the quest, there is nothing left to show.
            if (GameContext.instance().userInfo.isQuestCompleted(quest.id)) {
                dismiss();
            }
            else {
                // Rebuilding with the same quest makes each row re-read its progress from
                // userInfo, so a finished part switches to its done image and loses its finish
                // button.
                setupWithQuest(quest);
            }
        }
    }

    /**
     * This is the other Delegate callback; it just closes the dialog.
     */
    public void questProgressDialogShouldClose() {
        dismiss();
    }
}
