/*
 * Shows centered toasts through one static slot. Each show cancels the tracked toast before making
 * a new one, so only the latest tracked toast stays up; it sits at the screen center, shifted 70
 * pixels by the y offset. showToastIfContext skips a null context.
 */
package com.cyvazo.tools;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class ToastUtils {
	protected static Toast currentToast = null;
	
	public static void cancelToast() {
		if (null == currentToast) return;
		
		currentToast.cancel();
		currentToast = null;
	}
	
	public static void showToastIfContext(Context context, String message) {
		if (context != null) {
			showShortToast(context, message);
		}
	}
	
	public static void showToastWithDuration(Context context, String message, int duration) {
		showCenteredToast(context, message, duration);
	}
	
	public static void showShortToast(Context context, String message) {
		showCenteredToast(context, message, Toast.LENGTH_SHORT);
	}
	
	public static void showCenteredToast(Context context, String message, int duration) {
		cancelToast();
		currentToast = Toast.makeText(context, message, duration);
		currentToast.setGravity(Gravity.CENTER, 0, 70);
		currentToast.show();
	}
	
	
}
