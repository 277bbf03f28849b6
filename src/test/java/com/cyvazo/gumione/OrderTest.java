package com.cyvazo.gumione;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.packet.OrderDetail;

/**
 * Orders against the stand-in dispatch server, each job from its start in the app: the order list
 * (rows, filters, trash, attendance), taking an order (row click, auto-dispatch), the server-assigned
 * order prompt, and the order dialog (calls, map, completion report, cancel).
 * Rider fix (36.105, 128.41): orders 5001 0.9 km, 5005 2.3 km, 5003 3.8 km, 5002 6.1 km (zone 1:
 * 5002, 5004, 5005; zone 2: 5001, 5003), pickup-support order 5004 6.8 km.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderTest {
	AppHarness h;
	MainTabActivity main;
	OrderListActivity list;

	@After
	public void tearDown() {
		if (h != null)
			h.tearDown();
	}

	@Test
	public void serverOrdersBecomeRowsMeasuredFromTheRider() throws Exception {
		start(AppHarness.PHONE);
		assertEquals(List.of("5001", "5005", "5003", "5002", "5004"), ids());
		Map<String, String> row = rows().get("5001");
		assertEquals("인동 하나로마트", row.get("SMemo"));
		assertEquals("구미역", row.get("DMemo"));
		assertEquals("8", row.get("Cost"));
		assertEquals("0.9", row.get("KM"));
		row = rows().get("5004"); // pickup-support order
		assertEquals("원평동 시장/송정동 아파트", row.get("SMemo"));
		assertEquals("(픽)\n6.8", row.get("KM"));
		assertEquals("5건", text(main, R.id.tvOrderCount));

		// another rider takes an order: it leaves this rider's list and the count
		h.servers.dispatch.takeFor(1002, 5002);
		AppHarness.waitFor("5002 gone", () -> !rows().containsKey("5002"));
		assertEquals("4건", text(main, R.id.tvOrderCount));
		assertEquals("전체 : 4건", text(list, R.id.TextViewOrderCount));
	}

	@Test
	public void filtersPickTheRows() throws Exception {
		start(AppHarness.PHONE);
		// order type 1: the server keeps that region's orders in the list
		list.findViewById(R.id.btnToggleOrderType).performClick();
		AppHarness.waitFor("zone 1 only", () -> ids().equals(List.of("5005", "5002", "5004")));
		for (int i = 0; i < 5; i++) // on round to 0 = all
			list.findViewById(R.id.btnToggleOrderType).performClick();
		AppHarness.waitFor("all again", () -> ids().size() == 5);

		list.findViewById(R.id.btnCallGroup).performClick();
		choose(2); // call group 2
		assertEquals(List.of("5001", "5003"), ids());
		list.findViewById(R.id.btnCallGroup).performClick();
		choose(0);

		list.findViewById(R.id.btnOrderLocate).performClick(); // orders only
		assertEquals(List.of("5001", "5005", "5003", "5002"), ids());
		list.findViewById(R.id.btnOrderLocate).performClick(); // pickups only
		assertEquals(List.of("5004"), ids());
		list.findViewById(R.id.btnOrderLocate).performClick();

		selectSpinner(R.id.spinnerOrderViewDistance, 1); // 1 km; pickups always shown
		assertEquals(List.of("5001", "5004"), ids());
		selectSpinner(R.id.spinnerOrderViewDistance, 7);

		menu(R.id.menu_order_sort);
		choose(3); // by receipt number
		assertEquals(List.of("5005", "5003", "5002", "5001", "5004"), ids());
	}

	@Test
	public void callGroupPicksTheRowsOfTheSignInList() throws Exception {
		start(AppHarness.PHONE); // no event before the pick resends the rows
		list.findViewById(R.id.btnCallGroup).performClick();
		choose(2);
		assertEquals(List.of("5001", "5003"), ids());
		list.findViewById(R.id.btnCallGroup).performClick();
		choose(1);
		assertEquals(List.of("5005", "5002", "5004"), ids());
	}

	@Test
	public void trashedOrdersStayHiddenAfterAReload() throws Exception {
		start(AppHarness.PHONE);
		ListView view = list.findViewById(R.id.listViewOrder);
		// press and hold the pickup row: the trash dialog, and no click (no take) when the finger lifts
		view.setSelection(ids().indexOf("5004")); // scrolled into the short list
		AppHarness.idle();
		View row = view.getChildAt(ids().indexOf("5004") - view.getFirstVisiblePosition());
		float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		later(1); // past the long-press timeout
		view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		AppHarness.idle();
		assertEquals(0, h.servers.dispatch.requestCount(true, 'J'));
		ShadowDialog.getLatestDialog().findViewById(R.id.myOrderGO).performClick(); // "담기"
		list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN)); // top row
		assertEquals(List.of("5005", "5003", "5002"), ids());

		list.findViewById(R.id.btn_reorder).performClick();
		OrderManager orders = OrderManager.getInstance();
		AppHarness.waitFor("list reloaded", () -> orders.standardOrders.size() == 4 && orders.reservedOrders.size() == 1);
		for (int i = 0; i < 3; i++) // redraw (locate button round)
			list.findViewById(R.id.btnOrderLocate).performClick();
		assertEquals(List.of("5005", "5003", "5002"), ids());
	}

	@Test
	public void riderWhoHasNotReportedIsAskedAndTheServerTakesTheAttendance() throws Exception {
		start("01023456789"); // 이서연, attendance not reported
		AlertDialog ask = dialog("출근보고");
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHarness.waitFor("attendance taken", () -> "1".equals(h.servers.data.rider(1002).options.get("attend")));
	}

	@Test
	public void rowClickTakesTheOrderAndARefusalSaysWhy() throws Exception {
		start(AppHarness.PHONE);
		take("5003");
		OrderInfoDialog d = orderDialog(5003);
		assertEquals("구미퀵배송센터", ((TextView) d.findViewById(R.id.tvOfficeName)).getText().toString());
		assertEquals(1001, h.servers.data.order(5003).riderId);
		assertFalse(rows().containsKey("5003"));
		d.findViewById(R.id.btnOrder5).performClick();
		take("5001");
		orderDialog(5001).findViewById(R.id.btnOrder5).performClick();

		take("5005"); // a third order while two are in hand
		AppHarness.waitFor("refusal shown", () -> message("진행중인 오더가 있습니다!") != null);
		assertTrue(message("진행중인").contains("코드=0x200"));
		assertEquals(1, h.servers.data.order(5005).state);
	}

	@Test
	public void autoDispatchTakesTheNearestOrderTheMoneyFilterLets() throws Exception {
		start(AppHarness.PHONE);
		menu(R.id.menu_order_money_sort);
		choose(3); // 15,000원 이상
		later(3);
		selectSpinner(R.id.spinnerServerAssignDistance, 5); // 3 km
		list.findViewById(R.id.btnAssignSetting).performClick(); // 수동 -> 자동
		AppHarness.waitFor("5005 auto-dispatched", () -> h.servers.data.order(5005).riderId == 1001);
		assertArrayEquals(new int[] { 1, 3000, 0, 15000 }, h.servers.data.rider(1001).settings);
		assertEquals("자동", text(list, R.id.btnAssignSetting));
		RoboMenu options = new RoboMenu(list); // the options menu names the same mode
		list.onCreateOptionsMenu(options);
		list.onPrepareOptionsMenu(options);
		assertEquals("자동", options.findItem(R.id.menu_order_auto_menul).getTitle().toString());
		orderDialog(5005).findViewById(R.id.btnOrder5).performClick();

		menu(R.id.menu_order_money_sort);
		choose(0); // 전체
		later(3);
		AppHarness.waitFor("nearest order auto-dispatched", () -> h.servers.data.order(5001).riderId == 1001);
		assertEquals(0, h.servers.data.rider(1001).settings[3]);
	}

	@Test
	public void serverAssignedOrderIsAcceptedInTwoSteps() throws Exception {
		start(AppHarness.PHONE);
		h.servers.dispatch.pushOffer(1001, 5002);
		Confirm1Service prompt = prompt();
		assertEquals("구미시청", ((TextView) prompt.overlayView.findViewById(R.id.TextPos1)).getText().toString());
		prompt.overlayView.findViewById(R.id.ButtonGo).performClick();
		Robolectric.buildActivity(ConfirmOrder2Activity.class, started(ConfirmOrder2Activity.class.getName())).setup().get()
				.findViewById(R.id.ButtonGo).performClick();
		orderDialog(5002);
		assertEquals(2, h.servers.data.order(5002).state);
		assertEquals(1001, h.servers.data.order(5002).riderId);
	}

	@Test
	public void unansweredPromptTimesOutAndGivesTheOrderBack() throws Exception {
		start(AppHarness.PHONE);
		h.servers.dispatch.pushOffer(1001, 5003);
		Confirm1Service prompt = prompt();
		later(13);
		AppHarness.waitFor("order open again", () -> h.servers.data.order(5003).state == 1);
		assertTrue(shadowOf(prompt).isStoppedBySelf());
		assertEquals(1, h.servers.dispatch.requestCount(true, 'Q'));

		// A prompt with no assigned order stops at once; its countdown ends with the service.
		RequestInfo.getInstance().setAssignedOrder(null);
		ServiceController<Confirm1Service> empty = Robolectric.buildService(Confirm1Service.class).create().startCommand(0, 1);
		assertTrue(shadowOf(empty.get()).isStoppedBySelf());
		empty.destroy();
		later(13);
		Thread.sleep(500); // a late cancel would reach the server by now
		assertEquals(1, h.servers.dispatch.requestCount(true, 'Q'));
	}

	@Test
	public void orderDialogCallsShowsTheMapAndReportsCompletion() throws Exception {
		start(AppHarness.PHONE);
		take("5003"); // report flag 1
		OrderInfoDialog d = orderDialog(5003);
		while (shadowOf(h.app).getNextStartedActivity() != null)
			;
		d.findViewById(R.id.btnOrder1).performClick();
		assertEquals("tel:01098763333", call().getData().toString());
		d.findViewById(R.id.btnOrder2).performClick();
		assertEquals("tel:0544510000", call().getData().toString());
		d.findViewById(R.id.btnOrder4).performClick();
		Intent map = shadowOf(h.app).getNextStartedActivity();
		assertEquals(RiderMapActivity.class.getName(), map.getComponent().getClassName());
		assertEquals(36138500, map.getIntExtra("customerLatitude", 0));
		assertEquals(128416000, map.getIntExtra("customerLongitude", 0));

		d.findViewById(R.id.btnOrder3).performClick();
		AlertDialog report = d.reportDialog;
		assertEquals(View.VISIBLE, report.findViewById(R.id.ll_complete_report).getVisibility());
		((EditText) report.findViewById(R.id.et_destination)).setText("");
		report.findViewById(R.id.myOrderGO).performClick();
		assertNotNull(message("총요금을 입력해 주세요."));
		((EditText) report.findViewById(R.id.et_all_price)).setText("15000");
		EditText after = report.findViewById(R.id.et_after_price);
		after.setText("1.0");	// the zero after the separator stays, so 1.05 can follow
		assertEquals("1.0", after.getText().toString());
		after.setText("");
		report.findViewById(R.id.myOrderGO).performClick();
		assertNotNull(message("도착지를 입력해 주세요."));
		assertEquals(0, h.servers.dispatch.requestCount(true, 'F'));
		((EditText) report.findViewById(R.id.et_destination)).setText("형곡동 주민센터");
		report.findViewById(R.id.myOrderGO).performClick();

		AppHarness.waitFor("coin charged", () -> "코인 : 50,500원".equals(text(main, R.id.tvMoney)));
		assertEquals("15000\u00040\u0004형곡동 주민센터", h.servers.data.order(5003).reportText);
		assertFalse(d.isShowing());
		AppHarness.waitFor("in the history", () -> history().contains("종료: 옥계 우체국"));
		later(2); // the report's check finds the result and sends no more
		assertFalse(report.isShowing());
		assertEquals(1, h.servers.dispatch.requestCount(true, 'F'));
	}

	@Test
	public void reportWithoutTheFlagSendsNoPricesAndCancelGivesTheOrderBack() throws Exception {
		start(AppHarness.PHONE);
		take("5001"); // report flag 0
		OrderInfoDialog d = orderDialog(5001);
		d.findViewById(R.id.btnOrder3).performClick();
		assertEquals(View.GONE, d.reportDialog.findViewById(R.id.ll_complete_report).getVisibility());
		d.reportDialog.findViewById(R.id.myOrderGO).performClick();
		AppHarness.waitFor("5001 done", () -> h.servers.data.order(5001).state == 4);
		assertEquals("0\u00040\u0004\u0000", new String(h.servers.dispatch.lastRequest(true, 'F'), 4, 5, "EUC-KR"));

		take("5002");
		d = orderDialog(5002);
		assertEquals(View.VISIBLE, d.cancelButton.getVisibility());
		later(61); // the cancel window (cancelsec 60) ends
		assertEquals(View.GONE, d.cancelButton.getVisibility());
		d.findViewById(R.id.btnOrder5).performClick();

		h.servers.data.order(5005).customerTel = "05051235555";
		take("5005");
		d = orderDialog(5005);
		d.findViewById(R.id.tvGuestTel).performClick();
		assertNotNull(message("전화번호 : 0505-123-5555"));
		d.cancelButton.performClick();
		AppHarness.waitFor("5005 given back", () -> h.servers.data.order(5005).state == 1
				&& message("오더가 취소 되었습니다!") != null);
	}

	// ---- helpers

	void start(String phone) throws Exception {
		h = new AppHarness(phone);
		main = h.startApp(false);
		list = (OrderListActivity) main.getLocalActivityManager().getActivity("tab1");
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(36.105);
		fix.setLongitude(128.41);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) h.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		AppHarness.waitFor("orders measured from the fix", () -> rows().size() == 5 && "0.9".equals(rows().get("5001").get("KM")));
	}

	/** The rows the list view shows, by order id, in list order. */
	Map<String, Map<String, String>> rows() {
		ListView view = list.findViewById(R.id.listViewOrder);
		Map<String, Map<String, String>> rows = new LinkedHashMap<>();
		for (int i = 0; i < view.getAdapter().getCount(); i++) {
			@SuppressWarnings("unchecked")
			Map<String, String> row = (Map<String, String>) view.getAdapter().getItem(i);
			rows.put(row.get("_id"), row);
		}
		return rows;
	}

	void take(String id) {
		ListView view = list.findViewById(R.id.listViewOrder);
		int at = ids().indexOf(id);
		view.performItemClick(null, at, at);
	}

	/** Waits for the order dialog of the order the server handed over. */
	static OrderInfoDialog orderDialog(int orderId) {
		OrderInfoDialog[] found = { null };
		AppHarness.waitFor("order dialog " + orderId, () -> {
			OrderDetail order = RequestInfo.getInstance().getAssignedOrder();
			for (Dialog d : ShadowDialog.getShownDialogs())
				if (d instanceof OrderInfoDialog && d.isShowing() && order != null && order.getOrderId() == orderId)
					found[0] = (OrderInfoDialog) d;
			return found[0] != null;
		});
		return found[0];
	}

	/** Builds the prompt service the app started (Robolectric doesn't start services). */
	Confirm1Service prompt() {
		Intent[] found = { null };
		AppHarness.waitFor("prompt started", () -> {
			Intent i = shadowOf(h.app).getNextStartedService();
			if (i != null && Confirm1Service.class.getName().equals(i.getComponent().getClassName()))
				found[0] = i;
			return found[0] != null;
		});
		return Robolectric.buildService(Confirm1Service.class, found[0]).create().startCommand(0, 1).get();
	}

	Intent started(String className) {
		Intent[] found = { null };
		AppHarness.waitFor(className + " started", () -> {
			for (Intent i; (i = shadowOf(h.app).getNextStartedActivity()) != null;)
				if (i.getComponent() != null && className.equals(i.getComponent().getClassName()))
					found[0] = i;
			return found[0] != null;
		});
		return found[0];
	}

	Intent call() {
		Intent i = shadowOf(h.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, i.getAction());
		return i;
	}

	static void later(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	static List<String> history() {
		List<String> rows = new ArrayList<>();
		for (Map<String, String> row : OrderHistoryListActivity.getInstance().historyItems)
			rows.add(row.get("text1"));
		return rows;
	}

	/** The message of a shown alert that holds this text, or null. */
	static String message(String part) {
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && d.isShowing()) {
				CharSequence m = shadowOf((AlertDialog) d).getMessage();
				if (m != null && m.toString().contains(part))
					return m.toString();
			}
		return null;
	}

	List<String> ids() {
		return new ArrayList<>(rows().keySet());
	}

	static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Picks an item of the latest single-choice dialog and confirms it. */
	static void choose(int item) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(d).clickOnItem(item);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHarness.idle();
	}

	void menu(int item) {
		list.findViewById(R.id.btnSubMenu).performClick();
		android.widget.PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
	}

	void selectSpinner(int id, int position) {
		AdapterView<?> spinner = list.findViewById(id);
		spinner.getOnItemSelectedListener().onItemSelected(spinner, null, position, position);
	}

	/** The shown dialog with this title. */
	static AlertDialog dialog(String title) {
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && d.isShowing() && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle())))
				return (AlertDialog) d;
		throw new AssertionError("no dialog " + title);
	}
}
