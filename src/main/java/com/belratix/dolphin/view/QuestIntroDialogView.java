/*
 * Builds a dialog that introduces a quest, showing its name, its description and a host image
 * loaded from the item thumbnail URL helper. The OK button dismisses the dialog. With a null
 * quest, the labels and image keep their layout defaults. viewWithQuest only forwards to the
 * constructor.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.base.view.DialogView;
import com.belratix.base.view.S8ImageView;
import com.belratix.dolphin.model.Quest;
import com.belratix.dolphin.utilities.ImageUtilExtensions;

public class QuestIntroDialogView extends DialogView {

    private ImageButton okButton;
    private TextView firstMessageLabel;
    private TextView dialogLabel;
    private S8ImageView hostImage;
    private Quest quest;

    public QuestIntroDialogView(Context context, Quest quest) {
        super(context);

        
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.quest_intro_dialog_view, this, true);


        firstMessageLabel = (TextView) this.findViewById(R.id.first_message_label);
        dialogLabel = (TextView) this.findViewById(R.id.dialog_label);
        hostImage = (S8ImageView) this.findViewById(R.id.host_image);
        
        okButton = (ImageButton) this.findViewById(R.id.ok_button);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QuestIntroDialogView.this.dismiss();
            }
        });
        
        
        this.quest = quest;
        
        
        // A null quest leaves the labels and image as the layout defines them.
        if(quest != null) {
            firstMessageLabel.setText(quest.name);
            dialogLabel.setText(quest.description);
            
            // The quest's dialogImage file name goes through the same thumbnail URL builder used
            // for item images.
            String imageUrl = ImageUtilExtensions.itemThumbnailImageUrlWithFileName(quest.dialogImage);
            hostImage.setImageUrl(imageUrl);
        }
        
    }

    public static QuestIntroDialogView viewWithQuest(Context context, Quest quest) { 
      return new QuestIntroDialogView(context, quest);
   }
}
