/*
 * Builds the dialog shown for a connection error. The layout is inflated and its two buttons are
 * wired up in the constructor. getView then stores the message through init. The main button
 * closes the dialog and starts a new login. The small hidden image shows the stored message as a
 * toast, so init must run before that image is tapped.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.belratix.app.R;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.DialogView;
import com.belratix.dolphin.AppBase;

public class ConnectionErrorDialogView extends DialogView {
	
	protected String message;
	
	protected Button mainButton;
	
	protected ImageView hiddenButton;
	
	public ConnectionErrorDialogView(Context context) {
		super(context);
		Object service = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		LayoutInflater inflater = (LayoutInflater)service;
		// The layout is inflated with no parent, so its layout params are not applied, and it is
		// attached by hand through addView at the end of the constructor.
		View root = inflater.inflate(R.layout.connection_error_dialog_view, null, false);
		
		mainButton = (Button)root.findViewById(R.id.main_button);
		hiddenButton = (ImageView)root.findViewById(R.id.hidden_button);
		
		mainButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				tryAgain();
			}
		});
		
		hiddenButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				hiddenButtonPressed();
			}
		});
		
		this.addView(root);
	}
	
	public void init(String message_) {
		this.message = message_;
	}
	
	/**
	 * The dialog is dismissed before login starts. The processing indicator is turned on only when
	 * the game activity is already initialized.
	 */
	public void tryAgain() {
		this.dismiss();
		AppBase.instance().login();
		if(CallCenter.getGameActivity().isInitialized()){
			ViewUtil.setProcessing(true);
		}
	}
	
	public void hiddenButtonPressed() {
		AppBase.toast(this.message);
	}
	
	public static ConnectionErrorDialogView getView(Context context, String message) {
		ConnectionErrorDialogView cedv = new ConnectionErrorDialogView(context);
		cedv.init(message);
		return cedv;
	}

}
