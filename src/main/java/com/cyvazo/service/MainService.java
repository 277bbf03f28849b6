/*
 * Foreground service that sets up the app's shared objects and the location feed. onCreate first
 * goes foreground with an ongoing notice and loads preferences. It then fills GlobalRepository
 * with a database manager, a vibration helper and the two network clients, starts
 * FusedLocationManager and posts message 29 through MainTabSingleton. Each location fix is stored
 * in LocationTracker and announced with message 33, and onDestroy stops location, closes both
 * clients and turns FlagStore's flag off.
 */
package com.cyvazo.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.cyvazo.gumione.AppPreferences;
import com.cyvazo.gumione.MainTabSingleton;
import com.cyvazo.gumione.FlagStore;
import com.cyvazo.gumione.GlobalRepository;
import com.cyvazo.gumione.R;
import com.cyvazo.tools.DeviceInfo;
import com.cyvazo.tools.LocationTracker;
import com.cyvazo.tools.VibrationHelper;
import com.nhn.android.maps.FusedLocationManager;

import app.db.DatabaseManager;
import app.dispatch.socket.DispatchClient;
import app.dispatch.socket.NetworkWorker;
import app.prefs.PrefsStore;

/**
 * 백그라운드 서비스: keeps the shared state and both dispatch channels for the screens, runs in the
 * foreground and feeds LocationTracker. MainTabActivity connects and signs in on message 29.
 */
public class MainService extends Service {

	private static String TAG = "MainService";
	protected static final String CHANNEL_ID = "MainService";
	protected static final int NOTIFICATION_ID = -1;	// notices (CommonUtils.sendNotice) count up from 1

	/**
	 * These point at the same objects GlobalRepository holds; onDestroy uses them to shut the
	 * clients down.
	 */
	protected GlobalRepository repository = null;
	protected DispatchClient dispatchClient = null;
	protected NetworkWorker networkWorker = null;
	protected FusedLocationManager locationManager = null;

	/**
	 * onConnected and onLocationChanged both pass the fix on, so the first known position is used
	 * at once rather than waiting for the next update.
	 */
	protected FusedLocationManager.OnLocationListener locationListener = new FusedLocationManager.OnLocationListener() {
		@Override
		public void onConnected(FusedLocationManager manager, Location location) {
			onLocation(location);
		}

		@Override
		public void onDisconnected(FusedLocationManager manager) {
			Log.e(TAG, "location disconnected");
		}

		@Override
		public void onConnectionFailed(FusedLocationManager manager) {
			Log.e(TAG, "location connection failed");
		}

		@Override
		public void onLocationChanged(FusedLocationManager manager, Location location) {
			onLocation(location);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		// Returns null, so the service cannot be bound and is only started.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The notice is shown before the setup below, so the service is already in the foreground
		// while the shared objects are built.
		startForeground(NOTIFICATION_ID, buildNotification());

		// 서버 주소 설정을 읽는다
		PrefsStore.init(this);
		createSharedState();
		new AppPreferences(this).applyDefaults();
		// onDestroy switches this off again, so the flag is on only while this service runs.
		FlagStore.getInstance().setEnabled(true);

		locationManager = new FusedLocationManager(this, locationListener);
		locationManager.start();

		// MainTabActivity 가 접속과 로그인을 한다
		MainTabSingleton.getInstance().postEmpty(29);
	}

	/**
	 * Creates what is missing; objects the screens already hold (after a restart) are kept.
	 */
	protected void createSharedState() {
		// If the screens created the repository first, the same instance is reused and only its
		// missing parts are filled in, so a service restart keeps the database and the existing
		// clients.
		repository = GlobalRepository.getInstance();
		if (repository == null)
			repository = GlobalRepository.createInstance();
		// The application context is stored rather than the service, so the repository holds no
		// reference to a service that has been destroyed.
		repository.setContext(getApplicationContext());

		if (repository.getDatabaseManager() == null)
			repository.setDatabaseManager(new DatabaseManager(getApplicationContext()));
		if (repository.getVibrationHelper() == null)
			repository.setVibrationHelper(new VibrationHelper(this));

		// When both clients are new they share this DeviceInfo; a client that already exists keeps
		// whatever it was built with.
		DeviceInfo deviceInfo = new DeviceInfo(this);
		dispatchClient = repository.getDispatchClient();
		if (dispatchClient == null) {
			dispatchClient = new DispatchClient(deviceInfo, getApplicationContext());
			repository.setDispatchClient(dispatchClient);
		}
		networkWorker = repository.getNetworkWorker();
		if (networkWorker == null) {
			networkWorker = new NetworkWorker(deviceInfo, getApplicationContext());
			repository.setNetworkWorker(networkWorker);
		}
	}

	protected void onLocation(Location location) {
		if (location == null)
			return;
		// The fix is stored before message 33 goes out, so the handlers that react to it read the
		// new position from LocationTracker.
		LocationTracker.getInstance().setLocation(location);
		// MainTabActivity 가 위치를 보고한다
		MainTabSingleton.getInstance().postEmpty(33);
	}

	protected Notification buildNotification() {
		Notification.Builder builder;
		// From Android 8 a notification needs a channel; creating a channel that already exists is
		// allowed, so each onCreate can make this call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(this, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(this);
		}
		return builder.setSmallIcon(R.drawable.icon)
				.setContentTitle(getString(R.string.app_name))
				.setContentText("배차 서버에 접속 중입니다.")
				.setOngoing(true)
				.build();
	}

	@Override
	public void onDestroy() {
		if (locationManager != null) {
			locationManager.stopUpdates();
			locationManager.stop();
			locationManager = null;
		}
		if (dispatchClient != null)
			dispatchClient.close();
		if (networkWorker != null)
			networkWorker.stop();
		FlagStore.getInstance().setEnabled(false);
		// Passing true also removes the ongoing notice.
		stopForeground(true);
		super.onDestroy();
	}
}
