/*
 * Inflates the welcome back layout, writes the formatted coin amount into its label and closes
 * when the okay button is pressed.
 */
package com.belratix.app.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.base.util.StringUtil;
import com.belratix.base.view.DialogView;

/**
 * Dialog shown after the offline simulation, telling the player how many coins the club earned
 * while they were away.
 */
public class WelcomeBackView extends DialogView
{
	TextView coinsEarnedLabel;

	/**
	 * The second amount has no place in this layout; the only caller passes 0.
	 */
	public WelcomeBackView(Context context, int cashEarned, int second)
	{
		super(context);

		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.welcome_back_view, this, true);

		coinsEarnedLabel = (TextView)findViewById(R.id.coins_earned_label);
		// Within this class the label is filled once, at construction, from cashEarned as
		// formatted by StringUtil.stringWithAmount.
		coinsEarnedLabel.setText(StringUtil.stringWithAmount(cashEarned));

		View button = findViewById(R.id.okay_button);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View button) {
				// The okay button only dismisses the dialog; the earnings are shown here, not
				// granted.
				dismiss();
			}
		});
	}
}
