/*
 * Drives the menu tab of a started app under Robolectric: each test gets a fresh AppHarness and
 * main tab activity from setUp, acts on a grid tile, a popup or a posted message, then waits on
 * the harness for dispatch requests, dialogs or started intents. Robolectric only records started
 * activities, so the tests take each intent with getNextStartedActivity and build the target
 * screen themselves. The wake test reads two locks: the helper's private static lock through
 * reflection, and the latest PowerManager wake lock. It sets the shadow ActivityManager's task
 * list to decide which screen counts as on top.
 */
package com.cyvazo.gumione;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.PowerManager;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.cyvazo.service.MainService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowProcess;

import java.time.Duration;
import java.util.Collections;

/**
 * The rest of the menu tab against the stand-in servers (rider 1001): rider info, the remaining-orders
 * chart (from the order list's sub-menu), the screen wake and the exit.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuTabTest {
	AppHarness h;
	MainTabActivity main;

	@Before
	public void setUp() throws Exception {
		h = new AppHarness();
		main = h.startApp(false);
	}

	@After
	public void tearDown() {
		// Null when the harness constructor threw, so teardown does not hide the original failure.
		if (h != null)
			h.tearDown();
	}

	@Test
	public void riderInfoTileShowsTheRidersRecordAndConfirms() {
		// Captured before the tap because the sign-in's dialog can still be the latest one, and
		// the wait below must tell the tile's dialog from it.
		Dialog signIn = OrderTest.dialog("<기사 정보>"); // the sign-in's own rider info
		tile(0);
		// The message check makes sure the text is filled in before the exact comparison that
		// follows.
		AppHarness.waitFor("rider info shown", () -> ShadowDialog.getLatestDialog() != signIn && ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& ShadowDialog.getLatestDialog().isShowing() && message().contains("김민수"));
		// today: order 4901 done (7000), no deposit, coin 52000
		assertEquals("[기   사] 김민수\n\n[건   수] 1건\n[금   액] 7,000원\n[입   금] 0원\n[코   인] 52,000원\n\n[성   별] 남자", message());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waits for exactly one counted '7' request; a second one would keep the condition false
		// until the wait gives up.
		AppHarness.waitFor("confirmation sent", () -> h.servers.dispatch.requestCount(true, '7') == 1);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as drawn
	public void remainingOrdersChartShowsOpenOrdersPerZone() throws Exception {
		OrderListActivity list = (OrderListActivity) main.getLocalActivityManager().getActivity("tab1");
		list.findViewById(R.id.btnSubMenu).performClick(); // the order list's sub-menu
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		// Calls the listener the order list registered, with the remaining-orders item, as a tap
		// on that entry would.
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menu_order_remain));
		// One-slot array so the lambda can store the intent it finds.
		Intent[] opened = { null };
		AppHarness.waitFor("chart opened", () -> {
			// Drains every started intent and keeps the last chart intent; the others are dropped.
			for (Intent i; (i = shadowOf(h.app).getNextStartedActivity()) != null;)
				if (RemainOrderActivity.class.getName().equals(i.getComponent().getClassName()))
					opened[0] = i;
			return opened[0] != null;
		});
		RemainOrderActivity screen = Robolectric.buildActivity(RemainOrderActivity.class, opened[0]).setup().get();
		// The chart view is added as the first child of the chart layout.
		BarChartView chart = (BarChartView) ((LinearLayout) screen.findViewById(R.id.chart)).getChildAt(0);
		// open orders: zone 1 holds 5002, 5004, 5005; zone 2 holds 5001, 5003
		assertArrayEquals(new String[] { "구미 시내", "인동 옥계" }, chart.labels);
		assertArrayEquals(new Integer[] { 3, 2 }, chart.values);

		// a zone name so wide that the bar area is narrower than labelWidth: the draw still ends
		chart.setData(new String[] { "구미 시내 원평동 송정동 형곡동", "인동 옥계" }, chart.values);
		// Draws on a separate daemon thread joined for at most 10 seconds, so a draw that never
		// returns fails the assertion and does not keep the JVM alive.
		Canvas canvas = new Canvas(Bitmap.createBitmap(480, 400, Bitmap.Config.ARGB_8888));
		Thread draw = new Thread(() -> chart.draw(canvas));
		draw.setDaemon(true);
		draw.start();
		draw.join(10000);
		assertFalse("chart drawing hangs", draw.isAlive());
	}

	@Test
	public void wakeMessagesTurnTheScreenOnUnlessTheAppIsOnTop() throws Exception {
		// 7777 from NotiActivity: always
		assertTrue(Robolectric.buildActivity(NotiActivity.class).setup().get().isFinishing());
		AppHarness.idle();
		Intent dummy = nextStarted();
		assertEquals(DummyActivity.class.getName(), dummy.getComponent().getClassName());
		assertWoken();
		DummyActivity screen = Robolectric.buildActivity(DummyActivity.class, dummy).setup().get();
		// Each flag is masked out so other window flags do not affect the comparison.
		int flags = screen.getWindow().getAttributes().flags;
		assertEquals(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON, flags & WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		assertEquals(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED, flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		assertTrue(screen.isFinishing());
		// the bright lock releases itself after ten seconds
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertFalse(helperLock().isHeld());

		// 5555: not while one of the app's screens is on top, else the same
		ActivityManager am = (ActivityManager) h.app.getSystemService(Context.ACTIVITY_SERVICE);
		// With one of the app's own screens as the top activity, the 5555 message must start
		// nothing.
		shadowOf(am).setTasks(Collections.singletonList(task(new ComponentName(h.app, MenuListActivity.class))));
		// Cleared so that getLatestWakeLock in assertWoken sees only the lock taken for this wake.
		ShadowPowerManager.clearWakeLocks();
		MainTabSingleton.getInstance().sendEmpty(5555);
		AppHarness.idle();
		assertEquals(null, nextStarted());
		// With the launcher on top, the same message now wakes the screen.
		shadowOf(am).setTasks(Collections.singletonList(task(new ComponentName("com.android.launcher", "com.android.launcher.Home"))));
		MainTabSingleton.getInstance().sendEmpty(5555);
		AppHarness.idle();
		assertEquals(DummyActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertWoken();
	}

	@Test
	public void exitTileAsksThenStopsTheServiceAndEnds() {
		tile(7);
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("프로그램을 종료하시겠습니까?", message());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHarness.idle();
		// Stopping the service is recorded by the shadow application rather than performed.
		assertEquals(MainService.class.getName(), shadowOf(h.app).getNextStoppedService().getComponent().getClassName());
		// The finish and the process kill run after a delay, so the looper clock is moved on by
		// one second first.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(main.isFinishing());
		// ShadowProcess records the kill of the test's own pid instead of ending the JVM.
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	// ---- helpers

	void tile(int position) {
		// Index 3 of the tab host is the activity registered as "tab4".
		main.getTabHost().setCurrentTab(3);
		AppHarness.idle();
		MenuListActivity menu = (MenuListActivity) main.getLocalActivityManager().getActivity("tab4");
		shadowOf(menu).setParent(main); // Robolectric's getParent() knows only what it is told
		((GridView) menu.findViewById(R.id.gvMenuList)).performItemClick(null, position, position);
		// Runs the work the click posted, so a dialog or request exists when the caller checks.
		AppHarness.idle();
	}

	static String message() {
		TextView text = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
		// Gives "" when the latest dialog has no standard message view, so the contains() in the
		// waits never meets null.
		return text == null ? "" : text.getText().toString();
	}

	Intent nextStarted() {
		return shadowOf(h.app).getNextStartedActivity();
	}

	/** The screen-on lock of WakeLockHelper is held; the dim wake-up lock was taken and let go. */
	static PowerManager.WakeLock helperLock() throws Exception {
		// The field is static, so it is read with a null target; setAccessible is needed because
		// it is private.
		java.lang.reflect.Field f = WakeLockHelper.class.getDeclaredField("wakeLock");
		f.setAccessible(true);
		return (PowerManager.WakeLock) f.get(null);
	}

	static void assertWoken() throws Exception {
		assertTrue(helperLock().isHeld());
		PowerManager.WakeLock wake = ShadowPowerManager.getLatestWakeLock();
		assertEquals("dytaxi", shadowOf(wake).getTag());
		// Taken once and no longer held: the wake-up lock is acquired and released again.
		assertEquals(1, shadowOf(wake).getTimesHeld());
		assertFalse(wake.isHeld());
	}

	static ActivityManager.RunningTaskInfo task(ComponentName top) {
		// Only topActivity is set, because the wake check reads only the top of the task list.
		ActivityManager.RunningTaskInfo info = new ActivityManager.RunningTaskInfo();
		info.topActivity = top;
		return info;
	}
}
