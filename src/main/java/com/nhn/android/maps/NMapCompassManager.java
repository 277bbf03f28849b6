/*
 * Reads the orientation sensor while enabled and turns its azimuth into a heading that allows for
 * how the screen is turned. The heading is smoothed over the last ten readings and each result
 * goes to the registered listeners. enableCompass registers this object with the SensorManager;
 * disableCompass unregisters it, sets the heading to NaN and clears the smoother. Sensor
 * callbacks, enabling, disabling and adding listeners all synchronize on the manager.
 */
package com.nhn.android.maps;

import android.app.Activity;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class NMapCompassManager implements SensorEventListener {
    // Listener interface for receiving changes to the device's compass.
    public interface OnCompassChangeListener {
        /*
         * Return whether we wish to be called again in the future.
         */
        public boolean onSensorChanged(NMapCompassManager manager, float heading);
    }

	/**
	 * Ring buffer to smooth out the compass updates.
	 */
	public static class HeadingSmoother {
	    private final int size;
	    private final float[] values;
	    private int count;
	    private int writeIndex;
	    
	    public HeadingSmoother(int smoothSize) {
	        size = smoothSize;
	        values = new float[size];
	        clear();
	    }
	
	    /**
	     * Sums only the first count slots; once the buffer has wrapped, count equals size, so this
	     * averages exactly the last size values in any slot order.
	     */
	    private float sum() {
	        float sum = 0;
	        for (int i=0; i<count; i++) {
	            sum += values[i];
	        }
	        return sum;
	    }
	    
	    /**
	     * writeIndex wraps to 0 at size and count stops at size: with size 10, the eleventh value
	     * overwrites slot 0 and count stays 10.
	     */
	    private void add(float value) {
	        values[writeIndex++] = value;
	        if (writeIndex >= size)
	            writeIndex = 0;
	        if (++count > size)
	            count = size;
	    }
	
	    /**
	     * The new value is added first, so count is at least 1 and the division never divides by
	     * zero; after 10, 20 and 30 it returns 20.
	     */
	    float smooth(float value) {
	        add(value);
	        return sum()/count;
	    }
	
	    /**
	     * Only the indices are reset; old slot values stay but are ignored, because sum reads just
	     * the first count slots.
	     */
	    void clear() {
	        writeIndex = 0;
	        count = 0;
	    }
	}

    private final Activity activity;

    /**
     * NaN while no heading is known; volatile so that getHeading and isHeadingValid can read it
     * without the lock.
     */
    private volatile float heading;
    private volatile boolean enabled;
    
    private final HeadingSmoother smoother;
    /**
     * Walked in updateHeading, which only the synchronized onSensorChanged calls, and added to
     * only under the same lock, so a walk and an add never overlap.
     */
    private final List<OnCompassChangeListener> listeners;

    /**
     * These start at 0, which differs from the portrait and landscape constants, so with either
     * configuration the first reading after construction is dropped as well.
     */
    private int lastOrientation;
    private int lastDisplayOrientation;
    /**
     * Previous adjusted heading in degrees, used to spot a jump across the plus or minus 180
     * boundary.
     */
    private float lastAzimuth;

	public NMapCompassManager(Activity activity) {
        this.smoother = new HeadingSmoother(10);
        this.listeners = new LinkedList<OnCompassChangeListener>();

        this.activity = activity;

        reset();
    }

	private void reset() {
        enabled = false;
        heading = Float.NaN;
        smoother.clear();
    }
	
	private void updateHeading(float value) {
        heading = value;

        Iterator<OnCompassChangeListener> iterator = listeners.iterator();
        while (iterator.hasNext()) {
            OnCompassChangeListener listener = iterator.next();
            // Removing through the iterator is what allows a listener to be dropped during the
            // walk.
            if (!listener.onSensorChanged(this, heading))
            	iterator.remove();
        }
	}
	
    public synchronized void disableCompass() {
        // Does nothing unless enabled, so repeated calls unregister only once.
        if (!enabled) return;
        SensorManager sensorManager = (SensorManager)activity.getSystemService(Activity.SENSOR_SERVICE);
        if (sensorManager != null) {
            try {                                                             
                sensorManager.unregisterListener(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        reset();
    }

    public synchronized boolean enableCompass() {
        if (!enabled) {
            SensorManager sensorManager = (SensorManager)activity.getSystemService(Activity.SENSOR_SERVICE);
            if (sensorManager != null) {
                boolean registered = true;
                try {
                    // enabled becomes true when the listener is registered, and also if
                    // registration throws, so disableCompass will still try to unregister.
                    registered = sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                enabled = registered;
            } else {
            	Log.w("NMapCompassManager", "enableCompass: Compass SensorManager was unavailable.");
            }
        }
        // Gives the current state, so a second call while enabled gives true without registering
        // again.
        return enabled;
    }
    
	public float getHeading() {
	    return heading;
	}

	public boolean isCompassEnabled() {
		return enabled;
	}

	public boolean isHeadingValid() {
	    return !Float.isNaN(heading);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	    /* ignored */
	}

	@Override
	public synchronized void onSensorChanged(SensorEvent event) {
	    if (!enabled) return;

	    // For the orientation sensor, values[0] is the azimuth in degrees.
	    final float currentAzimuth = event.values[0];
	    final float pitchChange = event.values[2]; // Front-rear tilt
	
	    int orientation = activity.getResources().getConfiguration().orientation;
	    // getOrientation gives the display rotation as 0 to 3 quarter turns.
	    int displayOrientaion = activity.getWindowManager().getDefaultDisplay().getOrientation();
	
	    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
	        // Tilt is used only at the natural rotation: a portrait reading with a pitch of 40 is
	        // handled as landscape at rotation 1, and with -40 at rotation 3; between -30 and 30
	        // nothing changes.
	        if (displayOrientaion == 0) {
	
	            /*
	             * Check front-rear tilt to decide whether to change orientation.
	             */
	
	            if (pitchChange < -30) {       // landscape (reverse)
	                orientation = Configuration.ORIENTATION_LANDSCAPE;
	                displayOrientaion = 3;
	            } else if (pitchChange > 30) {    // landscape
	                orientation = Configuration.ORIENTATION_LANDSCAPE;
	                displayOrientaion = 1;
	            }
	        }
	    } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
	        if (displayOrientaion == 0) {
	
	            /*
	             * Check front-rear tilt to decide whether to change orientation.
	             */
	
	            if (pitchChange < -30) {       // portrait (reverse)
	                orientation = Configuration.ORIENTATION_PORTRAIT;
	                displayOrientaion = 3;
	            } else if (pitchChange > 30) {    // portrait
	                orientation = Configuration.ORIENTATION_PORTRAIT;
	                displayOrientaion = 1;
	            }
	        }
	    }
	
	    // skip the first reading after the orientation has changed
	    if (orientation != lastOrientation ||
	        displayOrientaion != lastDisplayOrientation
	    ) {
	        lastOrientation = orientation;
	        lastDisplayOrientation = displayOrientaion;
	    	return;
	    }
	    lastOrientation = orientation;
	    lastDisplayOrientation = displayOrientaion;
	
	    float value = currentAzimuth;
	    // Both cases apply the same offset for each rotation (3 subtracts 90, 2 adds 180, 1 adds
	    // 90), so an azimuth of 100 at rotation 1 becomes 190.
	    switch (orientation) {
	        case Configuration.ORIENTATION_PORTRAIT:
	        {
	            if (displayOrientaion == 3) {
	                value -= 90f;
	            } else if (displayOrientaion == 2) {
	                value += 180f;
	            } else if (displayOrientaion == 1) {
	                value += 90f;
	            }
	            break;
	        }
	        case Configuration.ORIENTATION_LANDSCAPE:
	        {
	            if (displayOrientaion == 3) {
	                value -= 90f;   //rotate 90
	            } else if (displayOrientaion == 2) {
	                value += 180f;  //rotate 180
	            } else if (displayOrientaion == 1) {
	                value += 90f;  //rotate 90
	            }
	            break;
	        }
	    }
	
	    // This moves 190 to -170 and keeps every heading within -180 to 180.
	    if (value > 180.0f) {
	        value -= 360f;
	    }
	
	    // A jump of more than 180, as from 170 to -170, crosses the boundary; averaging across it
	    // would give about 0, so the smoother starts again from the new reading.
	    final float change = value - lastAzimuth;
	    if (change > 180 || change < -180) {
	        /* wrap around -- flush the smoother here */
	        smoother.clear();
	    }
	    // Stored before smoothing, so the next wrap check compares adjusted readings rather than
	    // averages.
	    lastAzimuth = value;
	    updateHeading(smoother.smooth(value));
	}

	
    public synchronized void setOnCompassChangeListener(OnCompassChangeListener listener) {
        // A listener added twice is kept once, so it is called once for each reading.
        if (listeners.contains(listener)) return;
        listeners.add(listener);
    }
}
