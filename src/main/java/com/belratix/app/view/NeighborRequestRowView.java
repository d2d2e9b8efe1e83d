/*
 * This game's type for a neighbor invite row; the constructor only forwards the context to
 * NeighborRequestRowViewBase.
 */
package com.belratix.app.view;

import android.content.Context;

import com.belratix.dolphin.view.NeighborRequestRowViewBase;

/**
 * This game's neighbor invite row; accept and decline come from the base.
 */
public class NeighborRequestRowView extends NeighborRequestRowViewBase
{
	public NeighborRequestRowView(Context context)
	{
		super(context);
	}
}
