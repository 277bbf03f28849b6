package com.cyvazo.gumione;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.android.volley.RequestQueue;
import com.cyvazo.tools.RequestQueueHolder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import app.db.DatabaseManager;
import app.packet.OrderDetail;
import org.robolectric.shadows.ShadowDialog;
import stubs.server.DispatchData;

/**
 * The history tab: an order detail frame built byte by byte is saved to the local history and read
 * back with the same fields the order dialog shows; against the stand-in servers, the rider's orders
 * sent by the dispatch server are listed, open in the order dialog and deletable rows go on a long
 * press; the pickup list comes from CABALIST and a long press calls the helping rider.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderHistoryTest {
	private AppHarness harness;

	@After
	public void tearDown() {
		if (harness != null)
			harness.tearDown();
	}

	@Test
	public void savedOrderComesBackFromTheHistory() throws Exception {
		GlobalRepository.createInstance().setRemarkEOrderView(5);

		ByteArrayOutputStream body = new ByteArrayOutputStream();
		writeInt(body, 503); writeInt(body, 1); writeShort(body, 0); writeShort(body, 0);
		writeInt(body, 25000); writeInt(body, 3000); writeShort(body, 1); writeShort(body, 0);
		writeInt(body, 35820000); writeInt(body, 127140000);
		String text = "중앙대리\u000406312345678\u000414:25\u000401099998888\u0004김고객\u0004전주역\u0004익산역"
				+ "\u0004짐 있음\u0004-\u000414:30:00\u0004카드\u00041";
		body.write(text.getBytes("EUC-KR")); body.write(0);
		OrderDetail order = new OrderDetail();
		order.parse(body.toByteArray());
		order.setState(4);
		order.setCabaFlag(true);
		order.setTel4("8888");

		DatabaseManager history = new DatabaseManager(RuntimeEnvironment.getApplication());
		history.saveHistory(order);
		history.close();

		OrderHistoryListActivity screen = Robolectric.buildActivity(OrderHistoryListActivity.class).create().get();
		screen.refreshHistoryList();
		assertEquals("종료: 전주역", screen.historyItems.get(0).get("text1"));

		OrderDetail saved = screen.loadOrder(503);
		assertEquals(503, saved.getOrderId());
		assertEquals(4, saved.getState());
		assertTrue(saved.isDeletable());
		assertEquals("중앙대리", saved.getCompany());
		assertEquals("06312345678", saved.getPhoneNumber());
		assertEquals("14:25", saved.getTimeText());
		assertEquals("01099998888", saved.getGuestPhone());
		assertEquals("김고객", saved.getCustomerMemo());
		assertEquals("전주역", saved.getDeparture());
		assertEquals("익산역", saved.getDestination());
		assertEquals("전화후 출발", saved.getImportantNote());
		assertEquals(25000, saved.getAmount());
		assertEquals(3000, saved.getCoin());
		assertEquals("카드", saved.getAddress());
		assertEquals("1", saved.getTag());
		assertTrue(saved.getCabaFlag());
		assertEquals("8888", saved.getTel4());
		assertEquals(35820000, saved.getLatitude());
		assertEquals(127140000, saved.getLongitude());
		assertEquals(order.getRemark(), saved.getRemark());
		assertTrue(saved.getRemark().contains("배차: 14시 30분"));
	}

	@Test
	public void historyTabListsTheOrdersTheServerSends() throws Exception {
		harness = new AppHarness();
		DispatchData data = harness.servers.data;
		data.assign(data.order(5002), data.rider(1001)); // one order in hand besides 4901 done today
		MainTabActivity main = harness.startApp(false);

		main.getTabHost().setCurrentTab(1);
		OrderHistoryListActivity screen = (OrderHistoryListActivity) main.getLocalActivityManager().getActivity("tab2");
		AppHarness.waitFor("history rows", () -> screen.historyItems.size() == 2);
		assertEquals("배차: 구미시청", screen.historyItems.get(0).get("text1"));
		assertEquals("종료: 구미역", screen.historyItems.get(1).get("text1"));

		screen.historyList.performItemClick(null, 1, 0);
		Dialog shown = ShadowDialog.getLatestDialog();
		assertTrue(shown instanceof OrderInfoDialog && shown.isShowing());
		assertEquals(View.GONE, shown.findViewById(R.id.btnCancel).getVisibility());
		assertTrue(((android.widget.TextView) shown.findViewById(R.id.tvOfficeName)).getText().toString().contains("구미퀵배송센터"));
		shown.dismiss();

		longPress(screen.historyList, 0); // under way: stays
		longPress(screen.historyList, 1); // done: deleted
		assertEquals(1, screen.historyItems.size());
		assertEquals("배차: 구미시청", screen.historyItems.get(0).get("text1"));
		assertNull(screen.loadOrder(4901));
	}

	@Test
	public void pickupListComesFromTheServerAndCallsTheHelpingRider() throws Exception {
		harness = new AppHarness();
		MainTabActivity main = harness.startApp(false);
		main.getTabHost().setCurrentTab(1);
		OrderHistoryListActivity screen = (OrderHistoryListActivity) main.getLocalActivityManager().getActivity("tab2");
		AtomicInteger answered = new AtomicInteger();
		RequestQueueHolder.getRequestQueue().addRequestEventListener((request, event) -> {
			if (event == RequestQueue.RequestEvent.REQUEST_FINISHED && request.getUrl().endsWith("/service/action.asp"))
				answered.incrementAndGet();
		});

		AppHarness.waitFor("history rows", () -> screen.historyItems.size() == 1); // no list refresh pending

		screen.findViewById(R.id.btn_CabaList).performClick();
		AppHarness.waitFor("CABALIST answered", () -> answered.get() == 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(View.VISIBLE, screen.cabaIcon.getVisibility());
		assertEquals(2, screen.cabaList.getAdapter().getCount());
		Map<String, String> first = screen.cabaItems.get(0);
		assertEquals("배차", first.get("state"));
		assertEquals("이서연", first.get("ridername"));
		assertEquals("1001", harness.servers.http.lastRequest.get("CABALIST").get("riderid"));

		longPress(screen.cabaList, 0);
		AlertDialog call = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(shadowOf(call).getMessage().toString().startsWith(first.get("riderhp")));
		call.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHarness.idle();
		Intent dial = shadowOf(main.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, dial.getAction());
		assertEquals("01023456789", dial.getData().getSchemeSpecificPart().replace("-", ""));

		// An error reply (a rider the server doesn't know) leaves the list empty.
		MainTabActivity.riderId = 4242;
		screen.findViewById(R.id.btn_CabaList).performClick();
		AppHarness.waitFor("CABALIST answered again", () -> answered.get() == 2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("4242", harness.servers.http.lastRequest.get("CABALIST").get("riderid"));
		assertEquals(0, screen.cabaItems.size());
	}

	private static void longPress(ListView list, int position) {
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
		AppHarness.idle();
	}

	private static void writeInt(ByteArrayOutputStream out, int v) {
		out.write(v & 0xff); out.write((v >> 8) & 0xff); out.write((v >> 16) & 0xff); out.write((v >> 24) & 0xff);
	}

	private static void writeShort(ByteArrayOutputStream out, int v) {
		out.write(v & 0xff); out.write((v >> 8) & 0xff);
	}
}
