/*
 * Base view for dialogs shown as an overlay through ViewUtil: show puts it on screen, dismiss
 * removes it and then tells the optional delegate, and refresh and init are empty hooks for
 * subclasses.
 */
package com.belratix.base.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.belratix.base.StormHashMap;
import com.belratix.base.util.ViewUtil;

public class DialogView extends FrameLayout implements Refreshable
{
	public interface Delegate
	{
		public void dialogDidClose(View dialogView);
	}

	protected Delegate delegate = null;

	public DialogView(Context context)
	{

		super(context);

	}

	public void setDelegate(Delegate dele)
	{
		this.delegate = dele;
	}

	public void refresh()
	{
	}

	public void dismiss()
	{
		ViewUtil.hideOverlay(this);
		if (delegate != null)
		{
			delegate.dialogDidClose(this);
		}
	}
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{

		// Returning true consumes every touch, so none reaches the views beneath the dialog.
		return true;
	}

	public void init(StormHashMap dict)
	{
	}

	public void show()
	{
		ViewUtil.showOverlay(this);
	}

	public void show(Delegate dele)
	{
		this.delegate = dele;
		ViewUtil.showOverlay(this);
	}
}
