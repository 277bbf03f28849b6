/*
 * Two Robolectric tests. The first adds a shadow orientation sensor, enables NMapCompassManager,
 * sends six azimuth readings and checks the headings passed to two listeners, the final heading,
 * and that disabling removes the sensor listener and invalidates the heading. The second grants
 * location permissions, seeds a fix before FusedLocationManager starts, then checks that the seed
 * is reported on connect, that a later fix is reported as a change, and that nothing is reported
 * after stopUpdates.
 */
package com.nhn.android.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** NMapCompassManager's heading and FusedLocationManager's fixes. */
@RunWith(RobolectricTestRunner.class)
public class CompassAndLocationTest {

    @Test
    @Config(qualifiers = "port")
    public void compassSmoothsOrientationEventsIntoAHeading() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SensorManager sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        // The manager is created only after the sensor is added, and enableCompass must then
        // succeed and register on it.
        shadowOf(sensorManager).addSensor(orientation);

        NMapCompassManager compass = new NMapCompassManager(activity);
        final List<Float> headings = new ArrayList<>();
        final List<Float> once = new ArrayList<>();
        // Two listeners are set, and both receive events. The second adds the heading and then
        // returns !true, which is false. The assertions expect it to get only the first heading,
        // while the first listener gets all five.
        compass.setOnCompassChangeListener((manager, heading) -> headings.add(heading));
        compass.setOnCompassChangeListener((manager, heading) -> !once.add(heading));
        assertTrue(compass.enableCompass());
        assertTrue(shadowOf(sensorManager).hasListener(compass, orientation));

        // the first reading after the orientation is known is skipped; 200 and 190 degrees come as
        // -160 and -170, and the jump from 30 to -160 restarts the average
        for (float azimuth : new float[] { 5f, 10f, 20f, 30f, 200f, 190f }) {
            shadowOf(sensorManager).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder(orientation, new float[] { azimuth, 0f, 0f }).build());
        }
        // The sequence traced: 5 is skipped, then 10 gives 10, the mean of 10 and 20 gives 15, and
        // the mean of 10, 20 and 30 gives 20. 200 comes as -160 and starts a new average, and -160
        // with -170 averages to -165.
        assertEquals(Arrays.asList(10f, 15f, 20f, -160f, -165f), headings);
        assertEquals(Arrays.asList(10f), once);
        assertEquals(-165f, compass.getHeading(), 0f);

        compass.disableCompass();
        // hasListener without a sensor argument checks every sensor, so the compass is
        // unregistered from all of them.
        assertFalse(shadowOf(sensorManager).hasListener(compass));
        assertFalse(compass.isHeadingValid());
    }

    /**
     * Builds a GPS-provider fix with the given position and time.
     */
    private static Location fix(double latitude, double longitude, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(time);
        return location;
    }

    @Test
    public void fusedLocationManagerDeliversTheLastLocationAndUpdates() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // Fixes use the current time, and later fixes are 5 s and 10 s newer than the seed.
        long now = System.currentTimeMillis();
        // Simulated before the manager exists, so onConnected reports this fix as the last known
        // location.
        locations.simulateLocation(fix(37.5665, 126.9780, now));

        final List<String> events = new ArrayList<>();
        FusedLocationManager manager = new FusedLocationManager(app, new FusedLocationManager.OnLocationListener() {
            @Override
            public void onConnected(FusedLocationManager m, Location location) {
                events.add("connected " + location.getLatitude());
            }

            @Override
            public void onDisconnected(FusedLocationManager m) {
                events.add("disconnected");
            }

            @Override
            public void onConnectionFailed(FusedLocationManager m) {
                events.add("failed");
            }

            @Override
            public void onLocationChanged(FusedLocationManager m, Location location) {
                events.add("changed " + location.getLatitude());
            }
        });
        manager.start();
        shadowOf(Looper.getMainLooper()).idle();
        locations.simulateLocation(fix(37.5700, 126.9800, now + 5000));
        shadowOf(Looper.getMainLooper()).idle();
        // The second fix's latitude 37.5700 prints as "37.57".
        assertEquals(Arrays.asList("connected 37.5665", "changed 37.57"), events);
        assertEquals(37.57, manager.getLastLocation().getLatitude(), 1e-9);

        // After stopUpdates a newer fix produces no event, so the list keeps its two entries.
        // stop() then ends the manager.
        manager.stopUpdates();
        locations.simulateLocation(fix(37.5800, 126.9900, now + 10000));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, events.size());
        manager.stop();
    }
}
