/*
 * Opens RiderMapActivity the way the order dialog and the order list do, and checks the Google Map
 * markers, camera, my-location layer, distance text and the customer and navigation buttons. setUp
 * makes a fresh GlobalRepository and sets the device position. tearDown clears both singletons by
 * reflection, so no state carries into the next test. open() builds the screen and idles the main
 * looper so the map is delivered before any assertions run.
 */
package com.cyvazo.gumione;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.cyvazo.tools.LocationTracker;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.packet.OrderDetail;

/**
 * The map screen as the order dialog's map button and the order list's map item open it: markers,
 * camera, my-location layer, distance line and the two buttons, on the Google Maps and Kakao
 * stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class RiderMapTest {

	/**
	 * Shared controller; tests set its mode before opening the screen.
	 */
	private PlaybackState state;

	@Before
	public void setUp() {
		state = GlobalRepository.createInstance().getController();
		LocationTracker.getInstance().setLocation(location(36.119500, 128.344200)); // 구미시청
	}

	@After
	public void tearDown() throws Exception {
		// Sets the static "instance" field of each singleton to null, so the next setUp starts
		// from new objects.
		for (Class<?> c : new Class<?>[] { GlobalRepository.class, LocationTracker.class }) {
			java.lang.reflect.Field f = c.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
	}

	@Test
	public void orderDialogMapButtonShowsCustomerDistanceAndNavigation() {
		state.setMode(2);
		// The rider position is in micro-degrees and sits in queue 2, used in manual mode 2.
		state.getQueue(2).setMicroCoords(36128700, 128331000);
		OrderDetail order = new OrderDetail();
		order.setLatitude(36107200);
		order.setLongitude(128419500);

		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		OrderInfoDialog dialog = new OrderInfoDialog(host, order, 2);
		dialog.show();
		dialog.findViewById(R.id.btnOrder4).performClick();
		Intent sent = shadowOf(host).getNextStartedActivity();
		assertEquals(RiderMapActivity.class.getName(), sent.getComponent().getClassName());

		RiderMapActivity screen = open(sent);
		GoogleMap map = screen.map;
		assertEquals(1, map.markers.size());
		assertEquals("고객님위치", map.markers.get(0).getTitle());
		// The order's 36107200 micro-degrees is 36.1072°, where the camera centres.
		assertCamera(map, 36.1072, 128.4195);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.llMenu).getVisibility());
		// from the device (구미시청), not from the rider position of the intent
		assertEquals("고객님과의 예상거리는 약 6.916Km", text(screen, R.id.tvCustomerKM));

		// rider and customer known: the my-location layer once the permission is granted
		assertFalse(map.myLocationEnabled);
		// The screen asks for fine location first and enables the layer only in
		// onRequestPermissionsResult.
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		screen.onRequestPermissionsResult(1, new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
				new int[] { PackageManager.PERMISSION_GRANTED });
		assertTrue(map.myLocationEnabled);

		// Clearing the target shows that the button itself moves the camera.
		map.cameraTarget = null;
		screen.findViewById(R.id.btnCustomer).performClick();
		assertCamera(map, 36.1072, 128.4195);

		// Kakao Navi not installed: its download page; installed: its intent to the customer
		screen.findViewById(R.id.btnNavi).performClick();
		assertEquals("https://kakaonavi.kakao.com/launch/index.do", shadowOf(screen).getNextStartedActivity().getDataString());
		PackageInfo navi = new PackageInfo();
		navi.packageName = d.d.a.b.a.NAVI_PACKAGE;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(navi);
		screen.findViewById(R.id.btnNavi).performClick();
		Intent go = shadowOf(screen).getNextStartedActivity();
		assertEquals(d.d.a.b.a.NAVI_PACKAGE, go.getPackage());
		// The navigation intent puts longitude in x and latitude in y, as WGS84 degrees.
		assertEquals("128.4195", go.getData().getQueryParameter("x"));
		assertEquals("36.1072", go.getData().getQueryParameter("y"));
		assertEquals("wgs84", go.getData().getQueryParameter("coord_type"));
	}

	@Test
	public void customerOnlyRiderOnlyAndMissingCustomer() {
		// the customer button pressed before the map has arrived: nothing yet, no crash
		RiderMapActivity early = Robolectric.buildActivity(RiderMapActivity.class, mapIntent(false, 0, 0, true, 36128700, 128331000)).create().get();
		early.findViewById(R.id.btnCustomer).performClick();
		assertNull(early.map);

		// customer only (no rider position in the order dialog): its marker, no my-location layer
		GoogleMap map = open(mapIntent(false, 0, 0, true, 36128700, 128331000)).map;
		assertEquals(1, map.markers.size());
		assertEquals("고객님위치", map.markers.get(0).getTitle());
		assertCamera(map, 36.1287, 128.331);
		assertFalse(map.myLocationEnabled);

		// rider only (order list map item), GPS modes 1 and 3: the rider's own position
		state.setMode(1);
		RiderMapActivity screen = open(mapIntent(true, 36119500, 128344200, false, 0, 0));
		map = screen.map;
		assertEquals(1, map.markers.size());
		assertEquals("기사님위치", map.markers.get(0).getTitle());
		assertCamera(map, 36.1195, 128.3442);
		// With no customer the menu bar is hidden.
		assertEquals(View.GONE, screen.findViewById(R.id.llMenu).getVisibility());

		// manual mode: moved by up to 150 micro-degrees each way (equal by chance 1 in 90601)
		state.setMode(2);
		map = open(mapIntent(true, 36119500, 128344200, false, 0, 0)).map;
		LatLng rider = map.markers.get(0).getPosition();
		assertEquals(36.1195, rider.latitude, 150e-6);
		assertEquals(128.3442, rider.longitude, 150e-6);
		// The marker must have moved, not just stayed within range.
		assertFalse(Math.abs(rider.latitude - 36.1195) < 1e-9 && Math.abs(rider.longitude - 128.3442) < 1e-9);
		assertEquals(18f, map.cameraZoom, 0f);

		// neither position in the order: the dialog's warning instead of the map
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		// An empty order has no customer position, so no activity starts and a toast shows
		// instead.
		OrderInfoDialog dialog = new OrderInfoDialog(host, new OrderDetail(), 2);
		dialog.show();
		dialog.findViewById(R.id.btnOrder4).performClick();
		assertNull(shadowOf(host).getNextStartedActivity());
		assertEquals("오더에 고객 위치가 포함되어 있지 않습니다.", ShadowToast.getTextOfLatestToast());

		// a customer without a position: the warnings, and no navigation
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// A customer flag with 0,0 coordinates counts as an unknown position.
		screen = open(mapIntent(true, 36119500, 128344200, true, 0, 0));
		assertEquals("고객 위치 정보 오류", ShadowToast.getTextOfLatestToast());
		assertEquals("고객님의 위치를 확인할 수 없습니다.", text(screen, R.id.tvCustomerKM));
		screen.findViewById(R.id.btnNavi).performClick();
		assertNull(shadowOf(screen).getNextStartedActivity());
		assertEquals("고객님의 위치를 확인할 수 없습니다.", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * The coordinates are put only when their flag is true, so the screen sees missing extras
	 * otherwise.
	 */
	private static Intent mapIntent(boolean rider, int riderLat, int riderLng, boolean customer, int lat, int lng) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RiderMapActivity.class);
		intent.putExtra("rider", rider);
		if (rider) {
			intent.putExtra("riderLatitude", riderLat);
			intent.putExtra("riderLongitude", riderLng);
		}
		intent.putExtra("customer", customer);
		if (customer) {
			intent.putExtra("customerLatitude", lat);
			intent.putExtra("customerLongitude", lng);
		}
		return intent;
	}

	private static void assertCamera(GoogleMap map, double lat, double lng) {
		assertEquals(lat, map.cameraTarget.latitude, 1e-9);
		assertEquals(lng, map.cameraTarget.longitude, 1e-9);
		// Every camera move uses zoom 18.
		assertEquals(18f, map.cameraZoom, 0f);
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static RiderMapActivity open(Intent intent) {
		RiderMapActivity screen = Robolectric.buildActivity(RiderMapActivity.class, intent).setup().get();
		// The map arrives in a posted callback, so the looper must run before screen.map is set.
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(screen.map);
		return screen;
	}

	private static Location location(double lat, double lng) {
		// No time is set; LocationTracker takes the fix directly.
		Location l = new Location("test");
		l.setLatitude(lat);
		l.setLongitude(lng);
		return l;
	}
}
