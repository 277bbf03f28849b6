package com.cyvazo.tools;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A message box with a title and one OK button. The click listener, if set, runs when OK is
 * pressed; the box closes either way.
 */
public class SimpleDialog {
	protected Context context = null;
	protected DialogInterface.OnClickListener clickListener = null;
	protected AlertDialog dialog = null;

	public SimpleDialog(Context context) {
		this.context = context;
	}

	public void setClickListener(DialogInterface.OnClickListener listener) {
		this.clickListener = listener;
	}

	/**
	 * Shows the message; a box this helper already shows is closed first.
	 */
	public void show(String message, String title) {
		// One box per helper. Otherwise the reference to an earlier box would be lost while it
		// stays on screen.
		dismiss();

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		// Back does not close it; only OK does.
		builder.setCancelable(false);
		builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				// The listener is read at click time, so one set after show still runs.
				if (clickListener != null)
					clickListener.onClick(dialogInterface, which);
			}
		});
		dialog = builder.create();
		dialog.show();
	}

	public void dismiss() {
		if (dialog == null)
			return;

		if (dialog.isShowing())
			dialog.dismiss();
		// Cleared even when the box has already closed itself through OK.
		dialog = null;
	}
}
