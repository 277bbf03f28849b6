package com.cyvazo.tools;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * A Spinner that reports when its drop-down list closes. Opening happens in performClick; the
 * list takes the window focus while it is open, so the focus coming back to this window means
 * the list has closed (by a pick or by cancel). The listener gets a null DialogInterface because
 * the list is not a dialog this class can reach.
 */
public class SimpleSpinner extends Spinner {
	protected DialogInterface.OnDismissListener dismissListener = null;
	protected boolean dropdownOpen = false;

	public SimpleSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDismissListener(DialogInterface.OnDismissListener listener) {
		this.dismissListener = listener;
	}

	@Override
	public boolean performClick() {
		// Set before super, which opens the list and takes the focus.
		dropdownOpen = true;
		return super.performClick();
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);

		// Focus regained without a prior click, for example after another dialog, is ignored.
		if (dropdownOpen && hasWindowFocus) {
			// Cleared before the callback, so a listener that reopens the list is tracked again.
			dropdownOpen = false;
			if (dismissListener != null)
				dismissListener.onDismiss(null);
		}
	}
}
