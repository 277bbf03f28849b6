/*
 * Drives the order list's point search screen and its pickup request screen through the app in
 * Robolectric, then checks what reached the server data in h.servers.data. setUp starts the app,
 * takes the order list from tab "tab1" and holds rider 1001's server record. Each test clicks
 * widgets and opens the started activity with next(). It then polls the rider record or the
 * pickups list with AppHarness.waitFor, because the app sends its requests asynchronously.
 * tearDown releases the harness after every test.
 */
package com.cyvazo.gumione;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.cyvazo.tools.LocationTracker;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import stubs.server.DispatchData;

/**
 * Point search and pickup request from the order list, against the stand-in dispatch server.
 */
@RunWith(RobolectricTestRunner.class)
public class PointSearchPickupTest {
	/**
	 * A fresh harness owns the app and the servers for each test and is released in tearDown.
	 */
	AppHarness h;
	MainTabActivity main;
	OrderListActivity orders;
	/**
	 * Server-side record of rider 1001; the tests read its fields to see what the app sent.
	 */
	DispatchData.Rider rider;

	@Before
	public void setUp() throws Exception {
		h = new AppHarness();
		main = h.startApp(false);
		// The tab host registers the order list under "tab1"; the cast throws if another activity
		// sits there.
		orders = (OrderListActivity) main.getLocalActivityManager().getActivity("tab1");
		rider = h.servers.data.rider(1001);
	}

	@After
	public void tearDown() {
		// h stays null when the AppHarness constructor throws, and teardown is then skipped.
		if (h != null)
			h.tearDown();
	}

	@Test
	public void pointSearchPicksTheManualPosition() {
		// The locate button opens the search only in manual mode; in GPS mode it just shows a
		// toast, as pointSearchRules checks.
		orders.toggleLocationSource(); // GPS -> manual (거점 사용)
		orders.findViewById(R.id.btnRiderLocate).performClick();
		SearchPointActivity screen = (SearchPointActivity) next(SearchPointActivity.class);
		Spinner groups = (Spinner) screen.findViewById(R.id.spinnerPointGroup);
		assertEquals(2, groups.getCount());
		assertEquals("인동 옥계", groups.getItemAtPosition(1));
		// Opening the screen reports the selected group, 1, to the server without any user action.
		AppHarness.waitFor("group 1 chosen", () -> rider.pointGroup == 1);

		search(screen, "구미");
		ListView list = (ListView) screen.findViewById(R.id.ListView01);
		// Clicking the last row loads more: row 5 grows the list from 6 to 11 rows, and then row
		// 10 grows it to 12.
		AppHarness.waitFor("first page", () -> list.getCount() == 6);
		list.performItemClick(null, 5, 0);
		AppHarness.waitFor("second page", () -> list.getCount() == 11);
		list.performItemClick(null, 10, 0);
		AppHarness.waitFor("third page", () -> list.getCount() == 12);
		// Rows are maps keyed "text1" and "text2", read through row().
		assertEquals("구미 병원", row(list, 11).get("text1"));

		// Picking row 1 finishes the screen, stores the point in queue 2 and sends source 2 in
		// micro-degrees: 36.1195° becomes 36119500.
		list.performItemClick(null, 1, 0);
		assertTrue(screen.isFinishing());
		PlaybackState state = GlobalRepository.getInstance().getController();
		assertEquals("구미시청", state.getQueue(2).getDisplayText());
		AppHarness.waitFor("position sent", () -> rider.positionSource == 2 && rider.lat == 36119500);
		assertEquals(128344200, rider.lon);
		assertEquals("구미시청", state.label);
		assertEquals(36119500, state.latitude);

		// the order list's map item shows the rider at that position
		orders.onMenuItemSelected(0, new RoboMenuItem(R.id.menu_order_map));
		// getNextStartedActivity consumes the intent, so a later call does not see it again.
		Intent map = shadowOf(h.app).getNextStartedActivity();
		assertEquals(RiderMapActivity.class.getName(), map.getComponent().getClassName());
		assertEquals(36119500, map.getIntExtra("riderLatitude", 0));
		assertEquals(128344200, map.getIntExtra("riderLongitude", 0));
		// The default is true, so the assertion also fails when the extra is missing.
		assertFalse(map.getBooleanExtra("customer", true));
	}

	@Test
	public void pointSearchRules() throws Exception {
		// In GPS mode the click only toasts; no search screen starts.
		orders.findViewById(R.id.btnRiderLocate).performClick(); // GPS mode: no search
		assertEquals(h.app.getString(R.string.please_do_not_use_gps), ShadowToast.getTextOfLatestToast());
		orders.toggleLocationSource();
		orders.findViewById(R.id.btnRiderLocate).performClick();
		SearchPointActivity screen = (SearchPointActivity) next(SearchPointActivity.class);
		ListView list = (ListView) screen.findViewById(R.id.ListView01);

		// The search term must be 2 to 10 characters. The 11-character term is refused, and the
		// field keeps the text.
		search(screen, "구");
		assertEquals("검색어를 2자 이상 입력하십시오.", ShadowToast.getTextOfLatestToast());
		search(screen, "구미시구미중앙로76번");
		assertEquals("검색어를 10자 이하로 입력하십시오.", ShadowToast.getTextOfLatestToast());
		assertEquals("구미시구미중앙로76번", ((EditText) screen.findViewById(R.id.etFind)).getText().toString());

		// another group empties the list; group 2 searched by address: 4 points fit one page
		search(screen, "구미");
		AppHarness.waitFor("group 1 page", () -> list.getCount() == 6);
		((Spinner) screen.findViewById(R.id.spinnerPointGroup)).setSelection(1);
		AppHarness.waitFor("group 2 chosen", () -> rider.pointGroup == 2);
		assertEquals(0, list.getCount());
		search(screen, "구미시");
		// Four points fit on one page, so the list has exactly 4 rows.
		AppHarness.waitFor("group 2 page", () -> list.getCount() == 4);
		assertEquals("인동 하나로마트", row(list, 0).get("text1"));
		assertEquals("구미시 대학로 61", row(list, 3).get("text2"));

		// nothing found: the empty list and the retry hint
		search(screen, "서울역");
		// An empty reply leaves the list empty and shows the retry toast.
		AppHarness.waitFor("empty reply", () -> "자료가 없습니다. 거점 검색어를 2자이상 다시 입력하십시오."
				.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, list.getCount());

		// a wait dialog shown again right after an early close keeps its own five seconds
		screen.dialogHelper.show(screen, "", "잠시만 기다려 주십시오.");
		Thread.sleep(2500);
		screen.dialogHelper.dismiss();
		screen.dialogHelper.show(screen, "", "잠시만 기다려 주십시오.");
		Dialog again = ShadowDialog.getLatestDialog();
		Thread.sleep(3750);
		// Runs the main-looper tasks that are now due, so an expired close would run here.
		AppHarness.idle();
		assertTrue(again.isShowing());

		// GPS/manual toggle: manual (2) -> GPS (1), reported as source 1
		screen.findViewById(R.id.btnGPS).performClick();
		assertTrue(screen.isFinishing());
		assertEquals(1, GlobalRepository.getInstance().getController().getMode());
		AppHarness.waitFor("GPS source sent", () -> rider.positionSource == 1);
	}

	@Test
	@Config(shadows = OneAddressGeocoder.class)
	public void pickupRequestFromTheOrderList() {
		shadowOf((LocationManager) h.app.getSystemService(Context.LOCATION_SERVICE))
				.simulateLocation(location(36.125, 128.375));
		// Waits until the simulated fix has reached LocationTracker.
		AppHarness.waitFor("device position", () -> LocationTracker.getInstance().getLatitude() > 0);
		// The new pickup is expected at index before.
		int before = h.servers.data.pickups.size();

		orders.findViewById(R.id.btnCaba).performClick();
		CabaActivity screen = (CabaActivity) next(CabaActivity.class);
		// the device's address, looked up away from the UI thread
		AppHarness.waitFor("address shown", () -> " 경상북도 구미시 송정대로 55".equals(
				((TextView) screen.findViewById(R.id.tv_myAddress)).getText().toString()));
		// The geocoder call ran on a thread other than the main thread.
		assertNotEquals(Looper.getMainLooper().getThread(), OneAddressGeocoder.caller);
		((EditText) screen.findViewById(R.id.etCabaStart)).setText("구미역");
		((EditText) screen.findViewById(R.id.etCabaEnd)).setText("인동 사거리");

		// Row 5 plus one step gives 6,000원 on the button and 6000 in the stored pickup.
		screen.findViewById(R.id.btn_Cost).performClick();
		Dialog cost = ShadowDialog.getLatestDialog();
		((ListView) cost.findViewById(R.id.lv_Money)).performItemClick(null, 5, 0);
		cost.findViewById(R.id.btn_MoneyPlus).performClick();
		cost.findViewById(R.id.btn_right).performClick();
		assertEquals("6,000원", ((Button) screen.findViewById(R.id.btn_Cost)).getText().toString());
		choose(screen, R.id.btn_Move, 1);
		assertEquals("킥보드", ((Button) screen.findViewById(R.id.btn_Move)).getText().toString());
		choose(screen, R.id.btn_Locate, 2);
		assertEquals("익산", ((Button) screen.findViewById(R.id.btn_Locate)).getText().toString());
		// another area tapped, then the dialog closed with the left button: still 익산 (2)
		screen.findViewById(R.id.btn_Locate).performClick();
		Dialog area = ShadowDialog.getLatestDialog();
		((ListView) area.findViewById(R.id.lv_Select)).performItemClick(null, 3, 0);
		// The left button discards the tapped row, so the earlier choice, row 2, stays.
		area.findViewById(R.id.btn_left).performClick();
		assertEquals("익산", ((Button) screen.findViewById(R.id.btn_Locate)).getText().toString());

		// The positive button sends a normal request, which the server records with state 1.
		screen.findViewById(R.id.btnCabaSend).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHarness.idle();
		assertTrue(screen.isFinishing());
		AppHarness.waitFor("pickup recorded", () -> h.servers.data.pickups.size() == before + 1);
		DispatchData.Pickup p = h.servers.data.pickups.get(before);
		assertEquals(1001, p.riderId);
		assertEquals("구미역", p.start);
		assertEquals("인동 사거리", p.end);
		assertEquals("킥보드", p.move);
		assertEquals(6000, p.cost);
		// The memo carries the chosen area's index, 2.
		assertEquals("2", p.memo);
		// 36.125° in micro-degrees is 36125000.
		assertEquals(36125000, p.lat);
		assertEquals(128375000, p.lon);
		assertEquals(1, p.state); // normal, not reserved
	}

	@Test
	public void pickupRulesReservedAndCancelFromTheMenu() {
		// Tab index 3 holds the "tab4" menu, and tile 5 opens the pickup screen.
		main.getTabHost().setCurrentTab(3);
		AppHarness.idle();
		GridView tiles = (GridView) main.getLocalActivityManager().getActivity("tab4").findViewById(R.id.gvMenuList);
		tiles.performItemClick(null, 5, 5);
		CabaActivity screen = (CabaActivity) next(CabaActivity.class);
		EditText start = (EditText) screen.findViewById(R.id.etCabaStart);
		EditText end = (EditText) screen.findViewById(R.id.etCabaEnd);

		// The start and end names are checked in that order, each with its own toast, and nothing
		// is sent.
		start.setText("");
		screen.findViewById(R.id.btnCabaSend).performClick();
		assertEquals("출발지명을 직접입력 하시고 등록요청하십시요.", ShadowToast.getTextOfLatestToast());
		start.setText("송정동");
		screen.findViewById(R.id.btnCabaSend).performClick();
		assertEquals("도착지명을 직접입력 하시고 등록요청하십시요.", ShadowToast.getTextOfLatestToast());

		// cost stays within 0 .. 20000
		screen.findViewById(R.id.btn_Cost).performClick();
		Dialog cost = ShadowDialog.getLatestDialog();
		TextView money = (TextView) cost.findViewById(R.id.tv_Money);
		// Minus at 0 stays at 0.
		cost.findViewById(R.id.btn_MoneyMinus).performClick();
		assertEquals("0원", money.getText().toString());
		((ListView) cost.findViewById(R.id.lv_Money)).performItemClick(null, 19, 0);
		for (int i = 0; i < 3; i++)
			cost.findViewById(R.id.btn_MoneyPlus).performClick();
		assertEquals("20,000원", money.getText().toString());
		cost.findViewById(R.id.btn_right).performClick();

		end.setText("형곡동");
		int before = h.servers.data.pickups.size();
		screen.findViewById(R.id.btnCabaSend).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		AppHarness.waitFor("reserved pickup recorded", () -> h.servers.data.pickups.size() == before + 1);
		DispatchData.Pickup p = h.servers.data.pickups.get(before);
		assertTrue(p.reserved);
		assertEquals(20000, p.cost);
		assertEquals("", p.move);

		// cancel: the rider's last open request
		tiles.performItemClick(null, 5, 5);
		screen = (CabaActivity) next(CabaActivity.class);
		screen.findViewById(R.id.btnCabaCancel).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHarness.waitFor("pickup cancelled", () -> p.state == 5);
	}

	/** The device's geocoder: one address for any position; notes the thread that asked. */
	@Implements(Geocoder.class)
	public static class OneAddressGeocoder {
		/**
		 * Volatile because a worker thread writes it and the test thread reads it.
		 */
		static volatile Thread caller;

		@Implementation
		protected List<Address> getFromLocation(double lat, double lng, int max) {
			caller = Thread.currentThread();
			Address a = new Address(Locale.KOREA);
			a.setAddressLine(0, "대한민국 경상북도 구미시 송정대로 55");
			// Returns one address whatever max is.
			return Collections.singletonList(a);
		}
	}

	/**
	 * Opens a choice dialog, clicks row index and confirms with the right button.
	 */
	void choose(Activity screen, int button, int index) {
		screen.findViewById(button).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		((ListView) d.findViewById(R.id.lv_Select)).performItemClick(null, index, 0);
		d.findViewById(R.id.btn_right).performClick();
	}

	static Location location(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		return l;
	}

	/**
	 * Robolectric records started activities without launching them. This method waits for the
	 * intent and then builds the activity from it. peek does not consume the intent while waiting;
	 * get does.
	 */
	Activity next(Class<? extends Activity> type) {
		AppHarness.waitFor(type.getSimpleName() + " started", () -> {
			Intent i = shadowOf(h.app).peekNextStartedActivity();
			return i != null && type.getName().equals(i.getComponent().getClassName());
		});
		Activity a = Robolectric.buildActivity(type, shadowOf(h.app).getNextStartedActivity()).setup().get();
		AppHarness.idle();
		return a;
	}

	/**
	 * Fills the search field and presses the find button; results arrive asynchronously.
	 */
	static void search(Activity screen, String text) {
		((EditText) screen.findViewById(R.id.etFind)).setText(text);
		screen.findViewById(R.id.btnFind).performClick();
	}

	@SuppressWarnings("unchecked")
	static HashMap<String, String> row(ListView list, int i) {
		return (HashMap<String, String>) list.getItemAtPosition(i);
	}
}
