/*
 * Builds the daily bonus dialog. The constructor inflates the layout into this view, binds the
 * bonus label and the okay button, and binds four day images only when the 4-day bonus is enabled.
 * It then calls init, which writes the formatted bonus amount. When the feature is on, init also
 * marks each day image as a past, current or upcoming day, based on how many days in a row the
 * bonus has been claimed.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.base.util.StringUtil;
import com.belratix.base.view.DialogView;
import com.belratix.dolphin.AppBase;

public class DailyBonusView extends DialogView {
	
	ImageView day1ImageView;
	ImageView day2ImageView;
	ImageView day3ImageView;
	ImageView day4ImageView;
	
	TextView bonusLabel;
	
	public DailyBonusView(Context context, long bonus, long daysInRow) {
		super(context);
		
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.daily_bonus_view, this, true);
		
		bonusLabel = (TextView)findViewById(R.id.bonus_label);
		
		// The day images are bound only under this flag, and init checks the same flag before
		// using them.
		if(AppBase.HAS_4DAY_DAILY_BONUS()){
			day1ImageView = (ImageView)findViewById(R.id.day1_image_view);
			day2ImageView = (ImageView)findViewById(R.id.day2_image_view);
			day3ImageView = (ImageView)findViewById(R.id.day3_image_view);
			day4ImageView = (ImageView)findViewById(R.id.day4_image_view);
		}
		
		View button = findViewById(R.id.okay_button);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View button) {
				dismiss();
			}
		});

		this.init(bonus, daysInRow);
	}
	
	void init(final long bonus, final long daysInRow) {
		this.bonusLabel.setText(StringUtil.stringWithAmount(bonus));
		
		if(AppBase.HAS_4DAY_DAILY_BONUS()){
			ImageView[] imageViews = new ImageView[]{day1ImageView, day2ImageView,
					day3ImageView, day4ImageView};

			// The images are compared against daysInRow-1. For daysInRow = 2, day 1 shows as past,
			// day 2 as current, and days 3 and 4 as upcoming. A value of 0 marks all four as
			// upcoming, and any value above 4 marks all four as past.
			for(int i=0; i < 4; ++i){
				if(i < daysInRow-1){
					imageViews[i].setImageResource(R.drawable.bonus_prev_day_backgr);
				} else if(i == daysInRow-1){
					imageViews[i].setImageResource(R.drawable.bonus_curr_day_backgr);
				} else if(i > daysInRow-1) {
					imageViews[i].setImageResource(R.drawable.bonus_next_day_backgr);
				}
			}
		}
	}
	
}
