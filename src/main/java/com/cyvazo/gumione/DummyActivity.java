package com.cyvazo.gumione;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

/**
 * Turns the screen on (also over the lock screen) and closes at once. Its window must be shown
 * for the flags to act, so it finishes when the window is attached, not in onCreate.
 */
public class DummyActivity extends Activity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The flags act only while this window is shown. Several are deprecated on newer APIs,
		// hence the suppression.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		finish();
	}
}
