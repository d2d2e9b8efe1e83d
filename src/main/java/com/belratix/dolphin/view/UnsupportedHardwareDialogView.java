/*
 * Inflates the unsupported-hardware layout, keeps its description label and main button, and makes
 * the button do nothing but dismiss the dialog. getView builds the view and calls init with the
 * message, so the label text is set before the caller shows it.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.base.view.DialogView;

/**
 * Tells the player the device cannot run the game; the caller's delegate closes the activity when
 * the dialog is dismissed.
 */
public class UnsupportedHardwareDialogView extends DialogView {

	protected TextView descriptionLabel;

	protected View mainButton;

	public UnsupportedHardwareDialogView(Context context) {
		super(context);

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.unsupported_hardware_dialog_view, this, true);

		descriptionLabel = (TextView)findViewById(R.id.description_label);
		mainButton = findViewById(R.id.main_button);

		mainButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				dismiss();
			}
		});
	}

	/**
	 * Replaces the label text. It may be called again later to change the message.
	 */
	public void init(String message) {
		descriptionLabel.setText(message);
	}

	public static UnsupportedHardwareDialogView getView(Context context, String message) {
		UnsupportedHardwareDialogView uhdv = new UnsupportedHardwareDialogView(context);
		uhdv.init(message);
		return uhdv;
	}

}
