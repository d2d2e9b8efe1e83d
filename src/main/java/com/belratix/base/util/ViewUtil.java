/*
 * Keeps a stack of full-window overlay views shown over activities and routes the back and confirm
 * keys to the topmost one. showOverlay attaches a view to its activity's window and pushes it,
 * hideOverlay detaches it and drops it, and the queries read either the top entry or the whole
 * list. Entries leave the shared static list only through hideOverlay or popAllOverlays.
 */
package com.belratix.base.util;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;
import android.widget.RelativeLayout;

import com.belratix.app.AppConfig;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.view.DialogView;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.view.ConnectionErrorDialogView;
import com.belratix.dolphin.view.MandatoryDialogView;
import com.belratix.dolphin.view.MessageDialogView;
import com.belratix.dolphin.view.ProcessingView;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ViewUtil
{
	/**
	 * The last element is the topmost overlay, since views are appended as shown.
	 */
	private static List<View> showingOverlays = new LinkedList<View>();

	public static boolean isConnectionErrorShowing()
	{
		return showingOverlays.size() > 0 && showingOverlays.get(showingOverlays.size() - 1) instanceof ConnectionErrorDialogView;
	}

	public static boolean isProcessingShowing()
	{
		return showingOverlays.size() > 0 && showingOverlays.get(showingOverlays.size() - 1) instanceof ProcessingView;
	}

	//drops tracked overlays that do not belong to the game activity,
	//except non-dismissable mandatory dialogs
	public static void popAllOverlays()
	{
		// Only the tracking entry is removed; the view itself is not detached from its window
		// here.
		Iterator<View> iter = showingOverlays.iterator();
		while (iter.hasNext()) {
			View v = iter.next();
			if (v instanceof MandatoryDialogView && !((MandatoryDialogView)v).isDismissable()) {
				continue;
			}

			if (v.getContext() == CallCenter.getGameActivity()) {
				continue;
			}

			iter.remove();
		}
	}
	
	public static boolean handleBackPressed()
	{
		boolean consumed = false;
		// Returns true whenever an overlay is tracked, even for a ProcessingView where nothing
		// happens.
		if (showingOverlays.size() > 0) {
			consumed = true;
			int viewIndex = showingOverlays.size() - 1;
			View view = showingOverlays.get(viewIndex);

			// Processing view cannot be dismissed with the back key
			if (view instanceof ProcessingView) {
				// do nothing
				return consumed;
			}

			// A non-dismissable mandatory dialog or a connection error gives back a single
			// outcome: exiting the game activity.
			if (view instanceof MandatoryDialogView) {
				if (((MandatoryDialogView)view).isDismissable()) {
					((MandatoryDialogView)view).dismiss();
				}
				else {
					CallCenter.getGameActivity().exit();
				}
			}
			else if (view instanceof ConnectionErrorDialogView) {
				CallCenter.getGameActivity().exit();
			}
			else if (view instanceof DialogView) {
				((DialogView)view).dismiss();
			}
			else {
				hideOverlay(view);
			}
		}

		return consumed;
	}

	public static boolean handleConfirmPressed()
	{
		boolean consumed = false;
		if (showingOverlays.size() > 0) {
			consumed = true;
			int viewIndex = showingOverlays.size() - 1;
			View view = showingOverlays.get(viewIndex);

			// Only these three types respond to confirm; any other top overlay still consumes the
			// key without action.
			if (view instanceof MessageDialogView) {
				((MessageDialogView)view).mainButtonClicked();
			}
			else if (view instanceof MandatoryDialogView) {
				if (((MandatoryDialogView)view).isDismissable()) {
					((MandatoryDialogView)view).dismiss();
				}
				else {
					CallCenter.getGameActivity().exit();
				}
			}
			else if (view instanceof ConnectionErrorDialogView) {
				((ConnectionErrorDialogView)view).tryAgain();
			}
		}

		return consumed;
	}

	public static void showOverlay(View view)
	{
		// The view's context must be an Activity, or this cast fails before anything is added.
		Activity hostingActivity = (Activity)view.getContext();
		// Overlay UI is displayed on the entire window.
		hostingActivity.getWindow().addContentView(view, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));

		showingOverlays.add(view);
	}

	public static void hideOverlay(View view)
	{
		ViewParent parent = view.getParent();

		if (parent != null) {
			try {
				// removeView is looked up by reflection so any parent type that has it works; on
				// failure the error is logged and the view is still dropped from the list.
				Method method = parent.getClass().getMethod("removeView", new Class[] { View.class });
				method.invoke(parent, new Object[] { view });
			}
			catch (Exception e) {
				Log.d(AppConfig.LOG_TAG, "can't remove view \"" + view.toString() + "\" from its parent", e);
			}
		}

		showingOverlays.remove(view);
	}

	public static void setProcessing(boolean processing)
	{
		if (processing) {
			AppBase.showProcessing();
		}
		else {
			AppBase.hideProcessing();
		}
	}
	
	public static boolean showingOverlay(){
		return !showingOverlays.isEmpty();		
	}
	
	public static boolean showingOverlay(Class<? extends Object> clazz){
		boolean isShowing = false;
		// Scans every tracked overlay, not just the top one, and matches subclasses too.
		Iterator iter = showingOverlays.iterator();
		while(iter.hasNext()){
			Object o = iter.next();
			if(clazz.isInstance(o)){
				isShowing = true;
				break;
			}
		}
		return isShowing;
	}
}
