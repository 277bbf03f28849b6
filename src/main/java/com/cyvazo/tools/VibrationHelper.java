package com.cyvazo.tools;

import android.content.Context;
import android.os.Vibrator;
import android.util.Log;

import com.cyvazo.gumione.GlobalRepository;
import com.cyvazo.gumione.PlaybackState;

import app.log.CommonUtils;

/**
 * Order alerts: the ding sound chosen in the settings and the vibration of each countdown second.
 * Needs GlobalRepository's instance and its controller; without them it does nothing.
 */
public class VibrationHelper {
	/**
	 * One pulse per countdown second, so it must stay well under a second.
	 */
	protected static final long VIBRATE_MILLIS = 500;

	protected Context context = null;

	public VibrationHelper(Context context) {
		// The application context, since the repository keeps this object beyond any screen.
		this.context = context.getApplicationContext();
	}

	/**
	 * Plays the ding sound of the given settings index (GlobalRepository.getDingSound).
	 */
	public void playEffect(int index) {
		GlobalRepository repository = GlobalRepository.getInstance();
		// With no repository there is no sound and no error.
		if (repository == null)
			return;

		// A missing or failing sound is only logged, so the alert flow goes on.
		try {
			CommonUtils.playSound(context, repository.getDingSound(index));
		} catch (Exception e) {
			Log.e("VibrationHelper", e.toString());
		}
	}

	/**
	 * Vibrates once when the "vibrate on order" setting (PlaybackState.isOrderOkVibrate) is on.
	 */
	public void vibrateByPreference() {
		GlobalRepository repository = GlobalRepository.getInstance();
		if (repository == null)
			return;

		PlaybackState state = repository.getController();
		if (state == null || !state.isOrderOkVibrate())
			return;

		// vibrate needs the VIBRATE permission; without it the call throws SecurityException.
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		if (vibrator != null)
			vibrator.vibrate(VIBRATE_MILLIS);
	}
}
