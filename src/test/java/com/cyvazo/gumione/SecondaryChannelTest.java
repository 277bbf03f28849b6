package com.cyvazo.gumione;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The signed-in app's sockets against the stand-in dispatch server: a dropped connection, the
 * position feed and the auto-assign settings.
 */
@RunWith(RobolectricTestRunner.class)
public class SecondaryChannelTest {
	AppHarness h;
	MainTabActivity main;

	@Before
	public void setUp() throws Exception {
		h = new AppHarness();
		main = h.startApp(false);
		assertTrue(h.tabsBuilt());
	}

	@After
	public void tearDown() {
		h.tearDown();
	}

	@Test
	public void droppedConnectionReconnectsBothChannels() {
		// Both channels must be connected before the drop; otherwise the drop could come before
		// the secondary connects, and the reconnect check below would pass without a real
		// reconnect.
		AppHarness.waitFor("secondary hello", () -> h.servers.dispatch.isConnected(1001, false));
		h.servers.dispatch.dropConnections();
		// At least 2 'M' requests: the sign-in at start plus at least one after the drop.
		AppHarness.waitFor("signed in again", () -> h.servers.dispatch.requestCount(true, 'M') >= 2
				&& h.servers.dispatch.isConnected(1001, true) && h.servers.dispatch.isConnected(1001, false));

		// the new secondary session is read: a coin push reaches the header
		h.servers.data.rider(1001).coin = 61000;
		h.servers.dispatch.pushCoin(1001);
		TextView money = (TextView) main.findViewById(R.id.tvMoney);
		AppHarness.waitFor("coin in the header", () -> "코인 : 61,000원".equals(money.getText().toString()));
	}

	@Test
	public void positionFixReachesTheServer() {
		fix(36.1287, 128.331);	// 구미역
		AppHarness.waitFor("PacketPosition", () -> h.servers.dispatch.lastRequest(false, 0x12) != null);
		ByteBuffer body = ByteBuffer.wrap(h.servers.dispatch.lastRequest(false, 0x12)).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(1, body.getInt());		// GPS
		// 36.1287 × 1,000,000 = 36,128,700; the delta of 1 lets a double product just under the
		// integer be cut to 36,128,699.
		assertEquals(36128700, body.getInt(), 1);	// microdegrees, cut by PointInfo.setCoordinates
		assertEquals(128331000, body.getInt(), 1);
		// the server's answer (0x16, the nearest place) comes back on the same channel to the order list
		TextView place = (TextView) main.getLocalActivityManager().getActivity("tab1").findViewById(R.id.btnRiderLocate);
		AppHarness.waitFor("place", () -> place.getText().toString().startsWith("구미역"));
	}

	@Test
	public void settingsEchoStartsAutoDispatch() {
		fix(36.1072, 128.4195);	// at the pickup of order 5001
		// The server keeps microdegrees: 36.1072 becomes 36,107,200.
		AppHarness.waitFor("position stored", () -> h.servers.data.rider(1001).lat == 36107200);

		OrderListActivity list = (OrderListActivity) main.getLocalActivityManager().getActivity("tab1");
		list.findViewById(R.id.btnAssignSetting).performClick();
		AppHarness.waitFor("settings echoed", () -> GlobalRepository.getInstance().getController().isServerAssignment()
				&& h.servers.data.rider(1001).settings != null && h.servers.data.rider(1001).settings[0] == 1);
		// the 20 s timer's first run takes the nearest order with 'P'
		AppHarness.waitFor("auto dispatch", () -> RequestInfo.getInstance().getAssignedOrder() != null);
		assertEquals(5001, RequestInfo.getInstance().getAssignedOrder().getOrderId());
		assertEquals(1001, h.servers.data.order(5001).riderId);
		// Exactly one 'P': the timer took the order once and did not ask again.
		assertEquals(1, h.servers.dispatch.requestCount(true, 'P'));

		// the server turns assignment off (0x14 on the same channel): the state follows
		h.servers.data.storeSettings(h.servers.data.rider(1001), new int[] {0, 1500, 0, 0});
		h.servers.dispatch.pushFlags(1001);
		AppHarness.waitFor("assignment off", () -> !GlobalRepository.getInstance().getController().isServerAssignment()
				&& GlobalRepository.getInstance().getController().getAssignDistance() == 1500);
	}

	/**
	 * Feeds a GPS fix through Robolectric's shadow LocationManager, stamped with the current time.
	 */
	void fix(double lat, double lon) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) h.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
	}
}
