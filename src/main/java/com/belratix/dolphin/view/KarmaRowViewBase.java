/*
 * Shows one karma board entry: avatar, name, level and a star bar whose width grows with the karma
 * level. setWithKarmaItem reads the entry's fields and stores profileId. The go-to-farm button
 * passes that id to the hosting SocialActivity.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.base.StormHashMap;
import com.belratix.base.view.S8ImageView;
import com.belratix.dolphin.activity.SocialActivity;
import com.belratix.dolphin.controllers.helpers.KarmaHelper;
import com.belratix.dolphin.utilities.ImageUtilExtensions;

public class KarmaRowViewBase extends LinearLayout 
{
    TextView nameLabel;
    TextView levelLabel;
    protected S8ImageView avatarImageView;
    ImageView karmaStarsView;
    ImageButton goToFarmButton;
    /**
     * Set by setWithKarmaItem and read by visit, so a click reaches the profile of the most
     * recently bound entry.
     */
    String profileId;

    /**
     * Both constructors call this, so the layout and the click handler exist however the row is
     * created.
     */
    protected void init()
    {
        LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.karma_row_view, this, true);
        avatarImageView = (S8ImageView) findViewById(R.id.avatar_image_view);
        nameLabel = (TextView) findViewById(R.id.name_label);
        levelLabel = (TextView)findViewById(R.id.level_label);
        karmaStarsView = (ImageView) findViewById(R.id.karma_stars_view);
        goToFarmButton = (ImageButton) findViewById(R.id.go_to_farm_button);
        goToFarmButton.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                visit(v);
            }
        });
    }
    
    public KarmaRowViewBase(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }
    
    public KarmaRowViewBase(Context context)
    {
        super(context);
        init();
    }
    
    /**
     * Reads profileId, name, level, karma and avatar from the entry map. The avatar image view is
     * checked for null before use, unlike the other widgets.
     */
    public void setWithKarmaItem(StormHashMap karmaItem)
    {
        profileId = karmaItem.getString("profileId");
        String name = karmaItem.getString("name");
        int level = karmaItem.getInt("level");
        int karmaScore = karmaItem.getInt("karma");
        String avatarString = karmaItem.getString("avatar");
        
        if (avatarImageView != null)
        {
            avatarImageView.setImageResource(ImageUtilExtensions.avatarThumbnailImageWithAvatar(avatarString));
        }
        nameLabel.setText(name);
        levelLabel.setText(String.format("Level %d", level));
        
        float density = getResources().getDisplayMetrics().density;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)karmaStarsView.getLayoutParams();
        // The bar is 105 dp at maximum karma and scales linearly below that. The float cast
        // prevents integer division from truncating the ratio to 0. For example, level 3 of 5 at
        // density 2 gives 105 * 2 * 0.6 = 126 pixels.
        params.width = (int)(105.0f * density * ((float) KarmaHelper.getKarmaLevel(karmaScore) / KarmaHelper.getKarmaMaxLevel()));
        karmaStarsView.setLayoutParams(params);
    }

    /**
     * The context must be a SocialActivity; the cast throws ClassCastException for any other host.
     */
    public void visit(View view)
    {
        SocialActivity socialActivity = (SocialActivity)getContext();
        socialActivity.visit(profileId);
    }
}
