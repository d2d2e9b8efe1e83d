/*
 * Row view that, after the base initialization, gives the karma_stars container a rounded-corner
 * background when the inflated layout contains it.
 */
package com.belratix.app.view;

import android.content.Context;
import android.widget.RelativeLayout;

import com.belratix.app.R;
import com.belratix.dolphin.view.KarmaRowViewBase;

public class KarmaRowView extends KarmaRowViewBase
{
    RelativeLayout karmaStars;

    public KarmaRowView(Context context)
    {
        super(context);
    }

    @Override
    protected void init()
	{
		super.init();

		karmaStars = (RelativeLayout) findViewById(R.id.karma_stars);
		if (karmaStars != null) {
			karmaStars.setBackgroundResource(R.drawable.rounded_corner_karma);
		}
	}

}
