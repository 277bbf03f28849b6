package com.cyvazo.gumione;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ListView;

import com.android.volley.RequestQueue;
import com.cyvazo.tools.RequestQueueHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The four reports of the menu grid against the stand-in HTTP server (rider 1001 of the data file):
 * the tile's request fills the store and opens the screen, the screen's date picker asks again and
 * the same screen shows the new rows and sum row; the ledger's seven-day limit; a failed request
 * retried after 10 seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuReportsTest {
	/**
	 * Read once, so every expected date in a test is computed from the same day.
	 */
	static final LocalDate TODAY = LocalDate.now();
	AppHarness h;
	MainTabActivity main;
	/**
	 * Kept so a test can take the screen through pause, stop and destroy.
	 */
	ActivityController<? extends Activity> last; // of the screen opened() built

	@Before
	public void setUp() throws Exception {
		h = new AppHarness();
		main = h.startApp(false);
	}

	@After
	public void tearDown() {
		if (h != null)
			h.tearDown();
	}

	@Test
	public void ledgerSumsRefreshOnDatePickWithinSevenDays() {
		tile(1);
		RiderTongjangActivity screen = opened(RiderTongjangActivity.class);
		// today: the fee of order 4901, the balance after it (the rider's coin); the sum row last
		assertRows(screen.recordSource.getRecords(), "Type", "Price", "SumCoin",
				"수수료|-700|52,000", "합계|-700|52,000");
		// The list shows the sum row too, so the adapter count equals the record count.
		assertEquals(2, list(screen, R.id.lvRiderTongjang).getAdapter().getCount());

		// a start 7 days back: the same screen shows the four entries, the sum of the amounts and
		// the last balance
		pick(screen, R.id.btnYMD, TODAY.minusDays(7));
		waitForRequest("TONGJANG1", "ymd", TODAY.minusDays(7));
		// Five rows: the four entries and the sum row.
		AppHarness.waitFor("ledger refreshed", () -> screen.recordSource.getRecords().size() == 5);
		assertRows(screen.recordSource.getRecords(), "Type", "Price", "SumCoin", "입금|30,000|54,700",
				"수수료|-1,100|53,600", "수수료|-900|52,700", "수수료|-700|52,000", "합계|27,300|52,000");
		// The refresh has to reuse the screen already shown and must not start a second one.
		assertNoScreenOpened(RiderTongjangActivity.class);

		// 8 days: refused with a toast, nothing asked
		pick(screen, R.id.btnYMD, TODAY.minusDays(8));
		assertEquals("7일 이하로 검색 하여주세요!.", ShadowToast.getTextOfLatestToast());
		// The last ymd the server saw is still the 7-day one, so the refused pick sent no request.
		assertEquals(compact(TODAY.minusDays(7)), h.servers.http.lastRequest.get("TONGJANG1").get("ymd"));
	}

	@Test
	public void dailyCallsSumCountsCostsReceiptsAndTax() {
		tile(2);
		RiderTongjangSumActivity screen = opened(RiderTongjangSumActivity.class);
		assertRows(screen.recordSource.getRecords(), "date", "cnt", "cost", "receipts", "taxpay",
				dashed(TODAY) + "|1|7,000|7,000|70", "합계|1|7,000|7,000|70");

		pick(screen, R.id.btnYMD, TODAY.minusDays(2));
		// Four rows: three days and the sum row.
		AppHarness.waitFor("daily calls refreshed", () -> screen.recordSource.getRecords().size() == 4);
		// 4903 cash 11000, 4902 card 9000 (no receipts), 4901 cash 7000; tax 10% of the fees
		assertRows(screen.recordSource.getRecords(), "date", "cnt", "cost", "receipts", "taxpay",
				dashed(TODAY.minusDays(2)) + "|1|11,000|11,000|110", dashed(TODAY.minusDays(1)) + "|1|9,000|0|90",
				dashed(TODAY) + "|1|7,000|7,000|70", "합계|3|27,000|18,000|270");
		// 27,000 = 7,000 + 9,000 + 11,000; receipts of 18,000 leave out the card order.
		assertEquals(4, list(screen, R.id.lvRiderTongjang).getAdapter().getCount());
		assertNoScreenOpened(RiderTongjangSumActivity.class);
	}

	@Test
	public void completedOrdersOfThePickedDay() {
		tile(3);
		RiderOrderActivity screen = opened(RiderOrderActivity.class);
		assertRows(screen.orderStore.getOrders(), "SMemo", "DMemo", "Cost", "PayType", "구미역|원평동 시장|7,000|현금");

		pick(screen, R.id.btnYMD, TODAY.minusDays(1));
		waitForRequest("ORDER", "ymd", TODAY.minusDays(1));
		// The row count stays 1, so the refresh is detected by the first row's SMemo changing.
		AppHarness.waitFor("orders refreshed", () -> "형곡동 주민센터".equals(screen.orderStore.getOrders().get(0).get("SMemo")));
		assertRows(screen.orderStore.getOrders(), "SMemo", "DMemo", "Cost", "PayType", "형곡동 주민센터|구미시청|9,000|카드");
		assertNoScreenOpened(RiderOrderActivity.class);
	}

	@Test
	public void monthlyReportSumsTheMonthAndRefreshesForAnotherMonth() {
		tile(6);
		RiderMonthReport screen = opened(RiderMonthReport.class);
		// the completed orders of rider 1001 in this month, one row a day, then the sum row
		int cnt = 0, cost = 0, fee = 0;
		List<Map<String, String>> rows = (List) screen.monthStore.getRecords();
		// Only days in the current month count. On the 2nd, days 0 and 1 count: cnt 2, cost
		// 16,000, fee 1,600, taxpay 160.
		for (int d = 0; d <= 2; d++) {
			LocalDate day = TODAY.minusDays(d);
			if (day.getMonthValue() == TODAY.getMonthValue()) {
				cnt++;
				cost += new int[] { 7000, 9000, 11000 }[d];
				fee += new int[] { 700, 900, 1100 }[d];
			}
		}
		assertEquals(cnt + 1, rows.size());
		// Rows are in date order, so today's row comes just before the sum row; the date is the
		// day of the month without padding.
		assertEquals(String.valueOf(TODAY.getDayOfMonth()), rows.get(cnt - 1).get("date"));
		assertRows(rows.subList(cnt, cnt + 1), "date", "cnt", "cost", "receipts", "taxpay",
				"합계|" + cnt + "|" + String.format("%,d", cost) + "|" + String.format("%,d", fee) + "|" + String.format("%,d", fee / 10));

		// a month without orders: the same screen, emptied, with its "no data" toast
		pick(screen, R.id.btnYMD1, TODAY.minusMonths(2));
		String month = TODAY.minusMonths(2).format(DateTimeFormatter.ofPattern("yyyy-MM"));
		// The month is sent as yyyy-MM under ymd1.
		AppHarness.waitFor("month asked", () -> month.equals(h.servers.http.lastRequest.get("MonthReport").get("ymd1")));
		AppHarness.waitFor("month refreshed", () -> screen.monthStore.getRecords().isEmpty());
		assertEquals("자료가 없습니다.", ShadowToast.getTextOfLatestToast());
		assertNoScreenOpened(RiderMonthReport.class);

		// left: the screen is no longer reachable
		last.pause().stop().destroy();
		// Once destroyed, the screen no longer answers getInstance().
		assertNull(RiderMonthReport.getInstance());
	}

	@Test
	public void failedLedgerRequestIsRetriedAfterTenSeconds() {
		int rider = MainTabActivity.riderId;
		// riderId is static. It is restored before the retry fires so that the retry succeeds.
		MainTabActivity.riderId = 9999; // the server knows no such rider: {"result":0}
		AtomicInteger finished = new AtomicInteger();
		// Counts finished requests, so the wait ends only after the refusal's response has been
		// handled.
		RequestQueueHolder.getRequestQueue().addRequestEventListener((request, event) -> {
			if (event == RequestQueue.RequestEvent.REQUEST_FINISHED)
				finished.incrementAndGet();
		});
		tile(1);
		AppHarness.waitFor("refusal handled", () -> finished.get() == 1);
		assertNoScreenOpened(RiderTongjangActivity.class);

		MainTabActivity.riderId = rider;
		// Moves the main looper's clock 10 s forward so the scheduled retry runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		RiderTongjangActivity screen = opened(RiderTongjangActivity.class);
		assertEquals(2, screen.recordSource.getRecords().size());
	}

	// ---- helpers

	void tile(int position) {
		// Tab index 3 is the menu tab, registered as "tab4".
		main.getTabHost().setCurrentTab(3);
		AppHarness.idle();
		MenuListActivity menu = (MenuListActivity) main.getLocalActivityManager().getActivity("tab4");
		GridView grid = menu.findViewById(R.id.gvMenuList);
		grid.performItemClick(null, position, position);
	}

	<T extends Activity> T opened(Class<T> screen) {
		Intent[] found = { null };
		AppHarness.waitFor(screen.getSimpleName() + " opened", () -> {
			// Drains every started intent and keeps the last one for this screen; other intents
			// are discarded.
			for (Intent i; (i = shadowOf(h.app).getNextStartedActivity()) != null;)
				if (i.getComponent() != null && screen.getName().equals(i.getComponent().getClassName()))
					found[0] = i;
			return found[0] != null;
		});
		// setup() runs create, start and resume.
		last = Robolectric.buildActivity(screen, found[0]).setup();
		return screen.cast(last.get());
	}

	void assertNoScreenOpened(Class<?> screen) {
		AppHarness.idle();
		for (Intent i; (i = shadowOf(h.app).getNextStartedActivity()) != null;)
			assertFalse("a second " + screen.getSimpleName(), screen.getName().equals(i.getComponent().getClassName()));
	}

	/** Opens the date dialog of a button, sets the date and presses OK. */
	static void pick(Activity screen, int button, LocalDate date) {
		screen.findViewById(button).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((DatePicker) dialog.findViewById(R.id.dpYmd)).updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
		dialog.findViewById(R.id.cmdDialOK).performClick();
		AppHarness.idle();
	}

	void waitForRequest(String action, String key, LocalDate date) {
		// containsKey comes first because an action not yet asked has no entry.
		AppHarness.waitFor(action + " asked", () -> h.servers.http.lastRequest.containsKey(action)
				&& compact(date).equals(h.servers.http.lastRequest.get(action).get(key)));
	}

	static ListView list(Activity screen, int id) {
		return screen.findViewById(id);
	}

	/** Each row's values under the keys, joined by '|'. */
	static void assertRows(List<? extends Map<String, String>> rows, Object... keysThenRows) {
		int keys = 0;
		// The leading arguments without '|' are keys, and the first one containing '|' starts the
		// rows. ("Type", "Price", "a|b") gives 2 keys and 1 row, so each row needs at least two
		// keys.
		while (!((String) keysThenRows[keys]).contains("|"))
			keys++;
		assertEquals(keysThenRows.length - keys, rows.size());
		for (int r = 0; r < rows.size(); r++) {
			StringBuilder b = new StringBuilder();
			for (int k = 0; k < keys; k++)
				b.append(k == 0 ? "" : "|").append(rows.get(r).get(keysThenRows[k]));
			assertEquals(keysThenRows[keys + r], b.toString());
		}
	}

	static String compact(LocalDate d) {
		// yyyyMMdd, as the server's ymd parameters take it.
		return d.format(DateTimeFormatter.BASIC_ISO_DATE);
	}

	static String dashed(LocalDate d) {
		// yyyy-MM-dd.
		return d.toString();
	}
}
