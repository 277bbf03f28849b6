package com.cyvazo.tools;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class ProgressDialogHelper {
	/**
	 * Non-null exactly while this helper regards a dialog as open; dismiss resets it to null.
	 */
	protected volatile ProgressDialog dialog = null;

	public synchronized void dismiss() {
		if (!isDialogShowing())
			return;
		
		dialog.dismiss();
		dialog = null;
	}
	
	protected boolean isDialogShowing() {
		return dialog != null;
	}

	public void show(Context context, String title, String message) {
		dismiss();

		dialog = ProgressDialog.show(context, title, message, false);
		final ProgressDialog shown = dialog;

		// Background watchdog: polls once a second and dismisses its own dialog after about five
		// seconds if it is still the current one. It calls dismiss off the thread that showed it.
		new Thread(new Runnable() {
			@Override
			public void run() {
				int i = 0;
				while (dialog == shown && i < 5) {
					try {
						Thread.sleep(1000);
					}
					catch (InterruptedException e) {
						Log.e("WaitDialog", e.getMessage());
					}

					i++;
				}

				synchronized (ProgressDialogHelper.this) {
					if (dialog == shown)
						dismiss();
				}
			}
		}).start();
	}
	
	/**
	 * Shows a progress dialog that closes itself after the given time. Call on the main thread.
	 */
	public static void showProgress(Context context, String title, String message, int millis) {
		final ProgressDialog progress = ProgressDialog.show(context, title, message, false);

		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					if (progress.isShowing())
						progress.dismiss();
				} catch (Exception e) {
					Log.e("WaitDialog", e.toString());
				}
			}
		}, millis);
	}
}
