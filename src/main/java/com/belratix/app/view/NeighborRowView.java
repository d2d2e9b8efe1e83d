/*
 * This game's type for a neighbor list row; the constructor only forwards the context to
 * NeighborRowViewBase.
 */
package com.belratix.app.view;

import android.content.Context;

import com.belratix.dolphin.view.NeighborRowViewBase;

/**
 * This game's neighbor row; the gift, visit and remove behaviour all comes from the base.
 */
public class NeighborRowView extends NeighborRowViewBase
{
	public NeighborRowView(Context context)
	{
		super(context);
	}
}
