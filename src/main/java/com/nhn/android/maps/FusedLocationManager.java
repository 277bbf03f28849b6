/*
 * Wraps a Google Play services location client. The constructor builds a high-accuracy
 * LocationRequest and a GoogleApiClient with this object as its callbacks. start and stop connect
 * and disconnect, and each client event is passed on to the OnLocationListener. Once connected, it
 * reports the last known location and then requests updates. Update requests are skipped silently
 * unless the client is connected and Play services are available.
 */
package com.nhn.android.maps;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

public class FusedLocationManager implements ConnectionCallbacks, OnConnectionFailedListener, LocationListener {

	/**
	 * Receives what the manager passes on; the location given to onConnected is null when Play
	 * services are unavailable.
	 */
	public interface OnLocationListener {
		public void onConnected(FusedLocationManager manager, Location location);
		public void onDisconnected(FusedLocationManager manager);
		public void onConnectionFailed(FusedLocationManager manager);
		public void onLocationChanged(FusedLocationManager manager, Location location);
	}
	
    public final static int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
    
    public final static int MILLISECONDS_PER_SECOND = 1000;
    public final static int UPDATE_INTERVAL_IN_SECONDS = 1;
    /**
     * 1000 ms per second times 1 second gives an update interval of 1000 ms.
     */
    public final static long UPDATE_INTERVAL_IN_MILLISECONDS = MILLISECONDS_PER_SECOND * UPDATE_INTERVAL_IN_SECONDS;

    public final static int FAST_CEILING_IN_SECONDS = 1;
    public final static long FAST_INTERVAL_CEILING_IN_MILLISECONDS = MILLISECONDS_PER_SECOND * FAST_CEILING_IN_SECONDS;
    
    /**
     * Distance in metres the device must move before a new update, passed to
     * setSmallestDisplacement.
     */
    public final static float LOCATION_UPDATE_MIN_DISTANCE = 1.5f;
    
    private GoogleApiClient apiClient;
    private LocationRequest locationRequest;
    private final OnLocationListener listener;
    private final Context context;
    
    /**
     * A call made before the client connects does nothing, but onConnected calls this itself, so
     * updates still start once the connection comes up.
     */
    private void requestUpdates() {
    	if (apiClient.isConnected() == false) return;
    	LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
    }
    
    private static boolean isPlayServicesAvailable(Context context) {
    	return GooglePlayServicesUtil.isGooglePlayServicesAvailable( context ) == ConnectionResult.SUCCESS;
    }
    
    private void removeUpdates() {
    	if (apiClient.isConnected() == false) return;
    	LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
    }
    
    /**
     * Gives null without using the client when Play services are unavailable.
     */
    public Location getLastLocation() {
    	return isPlayServicesAvailable(context)
    		? LocationServices.FusedLocationApi.getLastLocation(apiClient)
    		: null;
    }
    
    public FusedLocationManager(Context context, OnLocationListener listener) {
    	this.context = context;
    	this.listener = listener;
    	// Starts at a 1 s interval, 1.5 m displacement and high accuracy; setUpdateFrequency
    	// changes only the first two.
    	locationRequest = LocationRequest.create();
    	locationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
    	locationRequest.setSmallestDisplacement(LOCATION_UPDATE_MIN_DISTANCE);
    	locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    	
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(context);
        builder.addApi(LocationServices.API);
        builder.addConnectionCallbacks(this);
        builder.addOnConnectionFailedListener(this);
        // The client is built but not connected; start must be called before updates can begin.
        apiClient = builder.build();
    }
    
	/**
	 * Called by the Location Services if the attempt to Location Services fails.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult result) {
        // The details in the result are not passed on; the listener only learns that connecting
        // failed.
        listener.onConnectionFailed(this);
	}

	@Override
	public void onConnectionSuspended(int cause) {
        // nothing to do
	}

	/**
	 * Connects the API client.
	 */
	public void start() {
		apiClient.connect();
	}

	/**
	 * Disconnects the API client.
	 */
	public void stop() {
		apiClient.disconnect();
	}

	/**
	 * Does nothing until the client is connected.
	 */
	public void startUpdates() {
    	if (isPlayServicesAvailable(context)) {
    		requestUpdates();
    	}
	}

	public void stopUpdates() {
    	if (isPlayServicesAvailable(context)) {
    		removeUpdates();
    	}
	}

	/**
	 * Called by the Google API client to indicate that the client is connected to Google Play services
	 */
	@Override
	public void onConnected(Bundle connectionHint) {
		// The listener gets the last known location before any updates are requested.
		listener.onConnected(this, getLastLocation());
		requestUpdates();
	}

	/**
	 * Called by the com.google.android.gms.location service to indicate that the
	 * location has changed.
	 * 
	 * @param location    The updated location.
	 */
	@Override
	public void onLocationChanged(Location location) {
		listener.onLocationChanged(this, location);
	}

	/**
	 * Update the interval and distance between each location update.
	 */
	public void setUpdateFrequency(long updateIntervalInMillis, float updateMinDistanceInMeter) {
		// requestLocationUpdates is not called here, so the new values are sent only the next time
		// updates are requested, for example on the next connection.
		locationRequest.setInterval(updateIntervalInMillis);
		locationRequest.setSmallestDisplacement(updateMinDistanceInMeter);
	}
	
	
}
