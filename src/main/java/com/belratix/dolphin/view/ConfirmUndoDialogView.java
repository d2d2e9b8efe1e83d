package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.base.view.DialogView;
import com.belratix.dolphin.AppBase;

public class ConfirmUndoDialogView extends DialogView {
	private TextView textLabel;
	private ImageButton undoButton;
	private ImageButton keepButton;
	
	public UndoActionDelegate undoActionDelegate;
	
	/**
	 * Creates a new ConfirmUndoDialogView with the given delegate that will be 
	 * called when the user taps the undo button.
	 */
	public static ConfirmUndoDialogView dialogWithDelegate(Context context, UndoActionDelegate delegate) {
		return new ConfirmUndoDialogView(context, delegate);
	}
	
	
	/**
	 * Creates a new ConfirmUndoDialogView with the given delegate that will be 
	 * called when the user taps the undo button, and sets the text label to the
	 * provided string.
	 */
	public static ConfirmUndoDialogView dialogWithDelegate(Context context, UndoActionDelegate delegate, String textLabel) {
		ConfirmUndoDialogView dialog = new ConfirmUndoDialogView(context, delegate);
		dialog.setText(textLabel);
		return dialog;
	}
	
	/**
	 * Constructor that takes in the delegate to call when the user taps the undo button.
	 */
	public ConfirmUndoDialogView(Context context, UndoActionDelegate aDelegate) {
	    super(context);
		
	    this.undoActionDelegate = aDelegate;
	    // The delegate is stored twice: once as the typed undo delegate and once as the base
	    // dialog delegate.
	    this.delegate = aDelegate;
			    
	    // Add the view
	    LayoutInflater inflater = (LayoutInflater)context.getSystemService
	      		      (Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.confirm_undo_dialog_view, this, true);
			
		textLabel = (TextView)findViewById(R.id.text_label);
		
	    undoButton = (ImageButton)findViewById(R.id.undo_button);
		undoButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View sender) {
				undoTapped(sender);
			}
			
		});

	    keepButton = (ImageButton)findViewById(R.id.keep_button);
		keepButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View sender) {
				ConfirmUndoDialogView.this.dismiss();
			}
			
		});
	}
	
	/**
	 * The delegate performs the undo before the dialog closes, and receives this dialog as its
	 * argument.
	 */
	public void undoTapped(View sender) {
		undoActionDelegate.undoWasConfirmed(ConfirmUndoDialogView.this);

		AppBase.instance().playTapSound();		
		
		this.dismiss();
	}
	
	@Override
	public void dismiss() {
		// Every close path, including the keep button, plays the tap sound here.
		AppBase.instance().playTapSound();
		super.dismiss();
	}
	
	/**
	 * The label exists only after the constructor has inflated the layout. The factory with text
	 * therefore calls this after construction.
	 */
	public void setText(String text) {
		textLabel.setText(text);
	}
}
