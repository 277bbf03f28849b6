package com.cyvazo.gumione;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.cyvazo.service.MainService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowViewGroup;

import java.util.concurrent.Callable;

import app.dispatch.socket.DispatchClient;
import app.prefs.PrefsStore;
import stubs.server.DispatchData;
import stubs.server.StandInServers;

/**
 * Shared test harness: the stand-in servers on 127.0.0.1 at the app's ports, the server_host setting,
 * every permission the manifest asks for, and the app driven from MainTabActivity through
 * LoadingActivity, MainService and the sign-in until the tabs are built.
 * Use: {@code h = new AppHarness(); h.startApp(true); ... h.tearDown();} (tearDown in @After).
 */
public class AppHarness {
	/**
	 * Robolectric's own shadows replace TabActivity.getTabHost and TabHost with a detached fake that
	 * builds no indicators and starts no tab activities; these empty shadows (robolectric.properties)
	 * take their place, so the real framework code runs.
	 */
	@Implements(android.app.TabActivity.class)
	public static class RealTabActivity extends ShadowActivityGroup {
	}

	@Implements(android.widget.TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(android.widget.TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	/** The tab activities start through ActivityThread.startActivityNow, whose SDK-sandbox check
	 *  asks a system package manager Robolectric doesn't have: no intent here is a sandbox one. */
	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class NoSdkSandbox {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			// false sends every intent down the ordinary activity start path.
			return false;
		}
	}

	/** The signed-in rider of the data file (김민수, coin 52000). */
	public static final String PHONE = "01012345678";
	/**
	 * The limit for each waitFor; looper and socket work must finish within it.
	 */
	public static final long TIMEOUT_MILLIS = 10000;

	public final Application app = RuntimeEnvironment.getApplication();
	public final StandInServers servers;
	public ActivityController<MainTabActivity> main;
	public ActivityController<LoadingActivity> loading;
	public ServiceController<MainService> service;

	public AppHarness() throws Exception {
		this(PHONE);
	}

	/** Starts the servers and sets up the device; phone = the SIM's number the app signs in with. */
	public AppHarness(String phone) throws Exception {
		clearShared();	// earlier tests may have left them, e.g. with another test's context
		if (System.getenv("HARNESS_LOG") != null)	// app log to stdout (surefire report)
			org.robolectric.shadows.ShadowLog.stream = System.out;
		// The servers listen on the ports the app dials, DispatchClient's two among them, so the
		// app connects unchanged.
		servers = new StandInServers(DispatchData.load(), 4300, 8585, DispatchClient.PRIMARY_PORT,
				DispatchClient.SECONDARY_PORT).start();
		// commit writes synchronously, so the host is stored before PrefsStore.init runs.
		app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit()
				.putString(PrefsStore.KEY_SERVER_HOST, "127.0.0.1").commit();
		PrefsStore.init(app);
		// Grants exactly what the manifest requests, so the app's permission checks pass.
		String[] asked = app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_PERMISSIONS).requestedPermissions;
		shadowOf(app).grantPermissions(asked);
		// The app reads this as the SIM's line number and signs in with it.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number(phone);
	}

	/**
	 * Starts the app from its launcher. viaTerms: agree to the three terms dialogs (else the terms
	 * preferences are preset). Returns once the sign-in is answered: with result 0 the tabs are built.
	 */
	public MainTabActivity startApp(boolean viaTerms) {
		if (!viaTerms) {
			PrefsStore.putBoolean("terms", true);
			PrefsStore.putBoolean("privacy", true);
			PrefsStore.putBoolean("location", true);
		}
		main = Robolectric.buildActivity(MainTabActivity.class).setup();
		// Robolectric only records the started intent, so LoadingActivity is built from it here.
		Intent next = shadowOf(app).getNextStartedActivity();
		assertTrue("MainTabActivity opens LoadingActivity", next != null
				&& LoadingActivity.class.getName().equals(next.getComponent().getClassName()));
		loading = Robolectric.buildActivity(LoadingActivity.class, next).setup();
		if (viaTerms)
			agreeTerms();
		startService();
		// Result 0 alone does not end the wait; the tabs must be built too. Any non-zero result
		// ends it at once.
		waitFor("sign-in answered", () -> GlobalRepository.getInstance().getLoginResult() != null
				&& (GlobalRepository.getInstance().getLoginResult().getResult() != 0 || tabsBuilt()));
		idle();
		if (loading.get().isFinishing())	// as Android would: a finished screen goes (and unregisters)
			loading.pause().stop().destroy();
		return main.get();
	}

	/** Presses "agree" on the three terms dialogs LoadingActivity shows in turn. */
	public void agreeTerms() {
		// Each click brings up the next dialog, so the looper is idled before the latest one is
		// read.
		for (int i = 0; i < 3; i++) {
			idle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertTrue("terms dialog " + (i + 1) + " shown", dialog != null && dialog.isShowing());
			dialog.findViewById(R.id.btn_right).performClick();
		}
		idle();
	}

	/** Starts the service the app asked for (Robolectric doesn't start services by itself). */
	public ServiceController<MainService> startService() {
		// peek leaves the intent in place so that the next line can take it.
		waitFor("MainService requested", () -> shadowOf(app).peekNextStartedService() != null);
		Intent intent = shadowOf(app).getNextStartedService();
		// Flags 0 and start id 1, as for a first start.
		service = Robolectric.buildService(MainService.class, intent).create().startCommand(0, 1);
		idle();
		return service;
	}

	public boolean tabsBuilt() {
		// Four is the tab count the app builds; any other count means not yet built.
		return main != null && main.get().getTabHost().getTabWidget().getChildCount() == 4;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper (and lets socket threads run) until the condition holds. */
	public static void waitFor(String what, Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
		try {
			while (true) {
				idle();
				// A null from the condition counts as false.
				if (Boolean.TRUE.equals(condition.call()))
					return;
				// Checked after the condition, so a condition that becomes true at the deadline
				// still passes.
				if (System.currentTimeMillis() > end)
					break;
				Thread.sleep(20);
			}
		} catch (Exception e) {
			// A condition that throws ends the wait at once, with its cause kept.
			throw new AssertionError(what, e);
		}
		fail("timed out waiting for: " + what);
	}

	/** Stops the service, the activities and the servers, and clears the singletons tests share. */
	public void tearDown() {
		// Errors from tearing down screens are swallowed, so the servers still stop and the shared
		// state is still cleared.
		try {
			if (service != null)
				service.destroy();
			// Skips screens already destroyed; startApp may have destroyed loading.
			for (ActivityController<? extends Activity> c : new ActivityController<?>[] { loading, main })
				if (c != null && !c.get().isDestroyed())
					c.destroy();
		} catch (RuntimeException ignored) {
		}
		servers.stop();
		clearShared();
	}

	/** Clears the singletons and statics that tests share. */
	static void clearShared() {
		for (Class<?> c : new Class<?>[] { GlobalRepository.class, AppSingleton.class, MainTabSingleton.class,
				OrderManager.class, FlagStore.class, RequestInfo.class, ResultCache.class, SummaryCache.class,
				EndOrderStore.class, RiderTongjangStore.class, com.cyvazo.tools.LocationTracker.class }) {
			try {
				// Every listed class must have a static field named instance; a missing one fails
				// as an AssertionError.
				java.lang.reflect.Field f = c.getDeclaredField("instance");
				f.setAccessible(true);
				// The receiver is null because the field is static.
				f.set(null, null);
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		}
		try { // the wake lock a test's wake left, timed by that test's clock
			java.lang.reflect.Field f = WakeLockHelper.class.getDeclaredField("wakeLock");
			f.setAccessible(true);
			f.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		MainTabActivity.riderId = 0;
		Constants.isReady = false;
		Constants.statusCheckSuspended = false;
		// Restores the default, so a later test that never sets the host uses it.
		Constants.serverHost = PrefsStore.DEFAULT_SERVER_HOST;
	}
}
