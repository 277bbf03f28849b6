/*
 * Starts MainService through a Robolectric service controller and checks what its creation leaves
 * behind: the pieces stored in GlobalRepository, the enabled FlagStore, a foreground notification
 * and messages posted to a handler registered under the "MainTabActivity" name. A recording
 * Handler on the main looper keeps each message's what code, and those messages arrive only when
 * the looper is idled. A simulated GPS fix must then reach LocationTracker and post another code.
 * Destroying the service must switch FlagStore off. The handler is unregistered at the end so it
 * does not stay on the singleton.
 */
package com.cyvazo.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.cyvazo.gumione.MainTabSingleton;
import com.cyvazo.gumione.FlagStore;
import com.cyvazo.gumione.GlobalRepository;
import com.cyvazo.tools.LocationTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {

	@Test
	public void createsTheSharedStateAndFeedsTheLocation() {
		Application app = RuntimeEnvironment.getApplication();
		// Both location permissions are granted before the service is created, so it starts with
		// them already held.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		// The repository is created before the service, and the same instance is fetched again at
		// the assertions below.
		GlobalRepository.createInstance();
		final List<Integer> posted = new ArrayList<Integer>();
		// Only msg.what is kept. handleMessage runs only when the main looper is idled, so the
		// list is read after each idle().
		Handler recorder = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				posted.add(msg.what);
			}
		};
		// Registered before create(), so messages the service posts while it is being created
		// reach the recorder.
		MainTabSingleton.getInstance().registerHandler(recorder, "MainTabActivity");

		// create() runs only the service's onCreate. No start command is sent.
		ServiceController<MainService> controller = Robolectric.buildService(MainService.class).create();
		GlobalRepository repository = GlobalRepository.getInstance();
		assertNotNull(repository.getDispatchClient());
		assertNotNull(repository.getPrimarySocket());
		assertNotNull(repository.getNetworkWorker());
		assertNotNull(repository.getDatabaseManager());
		assertNotNull(repository.getVibrationHelper());
		assertNotNull(repository.getContext());
		assertTrue(FlagStore.getInstance().isEnabled());
		assertNotNull(shadowOf(controller.get()).getLastForegroundNotification());

		// Runs every message queued on the main looper during creation, which must include code
		// 29.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(posted.contains(29));

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(35.8242);
		fix.setLongitude(127.148);
		fix.setTime(System.currentTimeMillis());
		// The shadow LocationManager hands the fix to the listeners registered with it. The
		// following idle() runs whatever that posts to the main looper.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(35.8242, LocationTracker.getInstance().getLatitude(), 1e-6);
		assertTrue(posted.contains(33));

		// destroy() runs onDestroy, after which the flag must read as disabled.
		controller.destroy();
		assertFalse(FlagStore.getInstance().isEnabled());
		MainTabSingleton.getInstance().unregisterHandler(recorder);
	}
}
