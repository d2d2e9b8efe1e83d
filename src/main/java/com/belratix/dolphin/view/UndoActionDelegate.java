/*
 * Callback contract for the undo confirmation: extends DialogView.Delegate with one confirm hook
 * that receives the sending view.
 */
package com.belratix.dolphin.view;

import android.view.View;

import com.belratix.base.view.DialogView;

/**
 * Delegate of ConfirmUndoDialogView: told when the user confirms the undo, and when the dialog
 * closes.
 */
public interface UndoActionDelegate extends DialogView.Delegate {
	public void undoWasConfirmed(View sender);
}
