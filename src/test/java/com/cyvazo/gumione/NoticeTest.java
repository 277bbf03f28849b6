/*
 * Exercises notices end to end. start() boots the app and registers a Volley listener that counts
 * finished requests whose body has action=NOTICE, so a test can wait for a fetch that shows
 * nothing. Pushes from the dispatch side lead to a fetch; the tests find the dialog by the start
 * of its message, confirm it, and check the rider record, the notices list and the tbnotices
 * table. The notices-tab test seeds the database directly, deletes through the item dialog, and
 * loads the free-board page over real HTTP, because Robolectric's WebView fetches nothing. The
 * daily-start test saves a history row before startApp so the start notice has a row to clear.
 */
package com.cyvazo.gumione;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.volley.RequestQueue;
import com.cyvazo.tools.RequestQueueHolder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicInteger;

import app.db.DatabaseHelper;
import app.db.DatabaseManager;
import app.packet.OrderDetail;
import stubs.server.DispatchData;

/**
 * Notices against the stand-in servers: a server message with a notice id is fetched with NOTICE,
 * shown, stored and confirmed; one without an id is an alert; the notices tab lists, deletes and
 * shows the free board; the daily start notice clears the history once a day.
 */
@RunWith(RobolectricTestRunner.class)
public class NoticeTest {
	private AppHarness harness;
	/**
	 * JUnit builds a new instance per test, so each test starts counting from zero.
	 */
	private final AtomicInteger answered = new AtomicInteger();

	@After
	public void tearDown() {
		if (harness != null)
			harness.tearDown();
	}

	private MainTabActivity start() throws Exception {
		harness = new AppHarness();
		MainTabActivity main = harness.startApp(false);
		// Registered after startApp, so NOTICE requests finished during startup are not counted.
		RequestQueueHolder.getRequestQueue().addRequestEventListener((request, event) -> {
			try {
				// getBody may throw AuthFailureError; turning it into an AssertionError makes the
				// listener fail the test instead of silently skipping the count.
				if (event == RequestQueue.RequestEvent.REQUEST_FINISHED && new String(request.getBody()).contains("action=NOTICE"))
					answered.incrementAndGet(); // NOTICE requests answered
			} catch (com.android.volley.AuthFailureError e) {
				throw new AssertionError(e);
			}
		});
		return main;
	}

	@Test
	public void serverNoticeIsShownStoredConfirmedAndListed() throws Exception {
		MainTabActivity main = start();
		DispatchData.Notice notice = harness.servers.dispatch.pushNotice(1001, "배송 지연", "폭설로 배송이 늦어집니다.");

		AppHarness.waitFor("notice dialog", () -> shownAlert("제목:배송 지연") != null);
		// Looked up again because the wait's lambda keeps no result.
		AlertDialog dialog = shownAlert("제목:배송 지연");
		assertEquals("제목:배송 지연\n\n폭설로 배송이 늦어집니다.", shadowOf(dialog).getMessage().toString());
		// The pushed notice's id must reach the server as the msgid parameter of the NOTICE
		// request.
		assertEquals(String.valueOf(notice.id), harness.servers.http.lastRequest.get("NOTICE").get("msgid"));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		DispatchData.Rider rider = harness.servers.data.rider(1001);
		AppHarness.waitFor("notice confirmed", () -> rider.readNotices.contains(notice.id));

		main.getTabHost().setCurrentTab(2);
		NoticeListActivity list = (NoticeListActivity) main.getLocalActivityManager().getActivity("tab3");
		AppHarness.idle();
		assertEquals(1, list.noticeList.size());
		assertEquals("배송 지연", list.noticeList.get(0).get("title"));
		assertEquals("폭설로 배송이 늦어집니다.", list.noticeList.get(0).get("memo"));

		// The stored notices outlive the other screens opening the same database.
		main.getTabHost().setCurrentTab(1);
		AppHarness.idle();
		main.getTabHost().setCurrentTab(2);
		AppHarness.idle();
		assertEquals(1, list.noticeList.size());
	}

	@Test
	public void messageWithoutIdIsAnAlertAndNoticesShowOnlyInTheForeground() throws Exception {
		start();
		harness.servers.dispatch.pushMessage(1001, 0, "오늘 18시 센터 점검이 있습니다.");
		AppHarness.waitFor("alert", () -> shownAlert("오늘 18시 센터 점검이 있습니다.") != null);
		assertEquals("알림", shadowOf(shownAlert("오늘 18시 센터 점검이 있습니다.")).getTitle().toString());
		// A message with id 0 is shown as it is, without any NOTICE fetch.
		assertNull(harness.servers.http.lastRequest.get("NOTICE"));

		harness.main.pause().stop();
		harness.servers.dispatch.pushNotice(1001, "야간 할증", "22시부터 할증이 붙습니다.");
		// In the background no dialog appears to wait for, so the test waits for the NOTICE answer
		// itself.
		AppHarness.waitFor("NOTICE answered", () -> answered.get() == 1);
		AppHarness.idle();
		assertNull(shownAlert("제목:야간 할증"));
		assertEquals(0, count("tbnotices"));

		// a notice ('w') stands beside the service's notification
		harness.servers.dispatch.pushNotification(1001, "야간 할증", "22시부터 할증이 붙습니다.");
		NotificationManager manager = (NotificationManager) harness.app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Two notifications: the service's own and the one for this notice.
		AppHarness.waitFor("notice posted", () -> shadowOf(manager).getAllNotifications().size() == 2);
	}

	@Test
	public void noticesTabDeletesNoticesAndOpensTheFreeBoard() throws Exception {
		MainTabActivity main = start();
		// Rows go straight into the database, with no server involved.
		DatabaseManager store = GlobalRepository.getInstance().getDatabaseManager();
		store.insertNotice(701, "오늘의 공지", "오늘 오후 비 예보가 있습니다.", "1");
		store.insertNotice(702, "요금 안내", "다음 주부터 야간 할증이 적용됩니다.", "2");
		store.insertNotice(703, "휴무 안내", "이번 일요일 센터 휴무입니다.", "1");

		main.getTabHost().setCurrentTab(2);
		NoticeListActivity list = (NoticeListActivity) main.getLocalActivityManager().getActivity("tab3");
		AppHarness.idle();
		assertEquals(3, list.noticeList.size());
		// The row inserted last, 703, comes first.
		assertEquals("휴무 안내", list.noticeList.get(0).get("title"));

		list.showItemDialog(list.noticeList.get(0).get("nID"));
		// Item 0 deletes only the chosen notice, leaving 702 at the top.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0); // 해당공지삭제
		AppHarness.idle();
		assertEquals(2, list.noticeList.size());
		assertEquals("요금 안내", list.noticeList.get(0).get("title"));
		list.showItemDialog(list.noticeList.get(0).get("nID"));
		// Item 1 deletes every notice.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1); // 전제공지삭제
		AppHarness.idle();
		assertEquals(0, list.noticeList.size());
		// Checks that the table is empty and not only the in-memory list.
		assertEquals(0, count("tbnotices"));

		list.findViewById(R.id.btn_Freeboard).performClick();
		assertEquals(View.VISIBLE, list.findViewById(R.id.ic_freeboare).getVisibility());
		assertEquals(View.GONE, list.findViewById(R.id.ic_notice_list).getVisibility());
		WebView web = list.findViewById(R.id.wv_Web);
		String url = shadowOf(web).getLastLoadedUrl();
		// The board address carries the signed-in rider's id as riderid.
		assertEquals("http://127.0.0.1:4300/cbboard/freenote/list.aspx?board_no=3&coid=1&ntype=1&riderid=1001", url);
		// Robolectric's WebView loads nothing: fetch the page as the WebView would and hand over its title.
		HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
		assertEquals(200, page.getResponseCode());
		String html;
		try (InputStream in = page.getInputStream()) {
			html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		// The page lists 701 and 702 and leaves out 703.
		assertTrue(html.contains("오늘의 공지") && html.contains("요금 안내") && !html.contains("휴무 안내"));
		// Adding 7, the length of "<title>", skips the opening tag so only the text between the
		// tags is taken.
		String title = html.substring(html.indexOf("<title>") + 7, html.indexOf("</title>"));
		shadowOf(web).getWebChromeClient().onReceivedTitle(web, title);
		assertEquals(View.VISIBLE, web.getVisibility());

		// offline: the board's failure loads the fallback page; the fallback's own failure loads nothing
		WebViewClient client = shadowOf(web).getWebViewClient();
		client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_INTERNET_DISCONNECTED", url);
		String fallback = shadowOf(web).getLastLoadedUrl();
		assertNotEquals(url, fallback);
		// Loading a known URL first means any load caused by the next error would replace it.
		web.loadUrl("about:blank"); // marks the last load
		// The fallback URL is given with a trailing slash; even in this form the error must load
		// nothing.
		client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_INTERNET_DISCONNECTED", fallback + "/");
		assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void dailyStartNoticeClearsTheHistoryOncePerDay() throws Exception {
		harness = new AppHarness();
		OrderDetail yesterday = new OrderDetail();
		yesterday.setOrderId(4902);
		yesterday.setState(4);
		yesterday.setDeparture("형곡동 주민센터");
		// Saved through a separate DatabaseManager before the app starts, so the start check finds
		// one history row.
		new DatabaseManager(harness.app).saveHistory(yesterday);
		assertEquals(1, count("tbhistorys"));

		MainTabActivity main = harness.startApp(false);
		assertEquals(1, startNotices());
		assertEquals(0, count("tbhistorys"));
		Calendar next = Calendar.getInstance();
		// pref_key_startday holds the next time the start check is due, here expected tomorrow at
		// hour 7.
		next.setTimeInMillis(harness.app.getSharedPreferences(harness.app.getPackageName() + "_preferences",
				Context.MODE_PRIVATE).getLong("pref_key_startday", 0));
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), next.get(Calendar.DAY_OF_YEAR));
		assertEquals(7, next.get(Calendar.HOUR_OF_DAY));

		// Message 1000 reloads and runs the day check again; since the next check is tomorrow, the
		// count of shown start notices stays at one.
		MainTabSingleton.getInstance().sendEmpty(1000); // reload: checks the day again
		AppHarness.idle();
		assertEquals(1, startNotices());
		assertFalse(main.isFinishing());
	}

	private static int startNotices() {
		int n = 0;
		// getShownDialogs includes dialogs already closed, so this counts every start notice shown
		// in the test.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && "<업무시작>".equals(String.valueOf(shadowOf((AlertDialog) d).getTitle())))
				n++;
		return n;
	}

	private static AlertDialog shownAlert(String messageStart) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// Only dialogs still showing count, and the first alert whose message starts with the
			// prefix is returned.
			if (!(d instanceof AlertDialog) || !d.isShowing())
				continue;
			CharSequence message = ((ShadowAlertDialog) shadowOf((AlertDialog) d)).getMessage();
			if (message != null && message.toString().startsWith(messageStart))
				return (AlertDialog) d;
		}
		return null;
	}

	private int count(String table) {
		SQLiteDatabase db = new DatabaseHelper(harness.app).getReadableDatabase();
		// The table name is concatenated into the SQL and comes only from this class's constant
		// arguments; count(*) always yields one row, so moveToFirst always succeeds.
		try (Cursor c = db.rawQuery("select count(*) from " + table, null)) {
			c.moveToFirst();
			return c.getInt(0);
		} finally {
			// The database is closed in finally, so a failing query still releases it before the
			// next count opens another.
			db.close();
		}
	}
}
