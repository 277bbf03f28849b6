package com.cyvazo.gumione;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

/**
 * Start and sign-in from the launcher against the stand-in dispatch server: the accepted rider gets
 * the tabs, a refused one (code 8) the sign-in error dialog, one short of coin (1000) its dialog; a
 * required version above the app's starts the upgrade check, through MainReceiver to the download.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
	AppHarness h;

	@After
	public void tearDown() {
		// h is assigned inside each test, so it stays null if the harness constructor threw.
		if (h != null)
			h.tearDown();
	}

	@Test
	public void signInThroughTermsAndPermissionsBuildsTheTabs() throws Exception {
		h = new AppHarness();
		MainTabActivity main = h.startApp(true);
		assertTrue(h.tabsBuilt());
		assertTrue(main.getLocalActivityManager().getActivity("tab1") instanceof OrderListActivity);
		// the header shows the app's name and the rider's coin; the rider info names rider 1001
		assertEquals(1001, MainTabActivity.riderId);
		assertEquals("코인 : 52,000원", ((TextView) main.findViewById(R.id.tvMoney)).getText().toString());
		assertTrue(h.servers.dispatch.isConnected(1001, true));
		// the hello on the secondary channel names the rider too
		AppHarness.waitFor("secondary hello", () -> h.servers.dispatch.isConnected(1001, false));
		assertEquals(null, h.servers.http.lastRequest.get("UPGRADE")); // the app's version is the one required
		// the rider info of the sign-in is shown; 확인 confirms it
		AlertDialog info = OrderTest.dialog("<기사 정보>");
		assertTrue(shadowOf(info).getMessage().toString().contains("김민수"));
		info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Confirming the rider info sends exactly one '7' request.
		AppHarness.waitFor("rider info confirmed", () -> h.servers.dispatch.requestCount(true, '7') == 1);
	}

	@Test
	public void restrictedRiderGetsTheSignInErrorDialog() throws Exception {
		h = new AppHarness("01034567890");
		h.startApp(false);
		AlertDialog dialog = awaitDialog("인증 오류");
		assertTrue(shadowOf(dialog).getMessage().toString().contains("코드=8"));
		assertTrue(!h.tabsBuilt());
	}

	@Test
	public void riderShortOfCoinGetsTheCoinDialog() throws Exception {
		h = new AppHarness("01045678901");
		h.startApp(false);
		AlertDialog dialog = awaitDialog("기사정보-코인부족");
		assertTrue(shadowOf(dialog).getMessage().toString().contains("최도윤"));
		assertEquals(1000, GlobalRepository.getInstance().getLoginResult().getResult());
		assertTrue(!h.tabsBuilt());
	}

	@Test
	public void newerRequiredVersionStartsTheUpgradeThroughMainReceiverToTheDownload() throws Exception {
		h = new AppHarness();
		h.servers.data.settings.put("version", "106"); // above the app's own, Constants.version
		h.startApp(false);
		List<Intent> downloads = new ArrayList<>();
		// getNextStartedActivity consumes each intent, so the list sits outside the lambda and
		// collects across polling rounds until both download starts are seen.
		AppHarness.waitFor("download screen opened twice", () -> {
			for (Intent i; (i = shadowOf(h.app).getNextStartedActivity()) != null;)
				if (DownloadActivity.class.getName().equals(i.getComponent().getClassName()))
					downloads.add(i);
			return downloads.size() == 2;
		});
		assertEquals("1001", h.servers.http.lastRequest.get("UPGRADE").get("riderid"));
		assertEquals("http://127.0.0.1:4300/download/cyvaZoJB.apk", Constants.downloadUrl); // the newest, 106
		// the direct start and the one MainReceiver relays (a new task, cleared to the top)
		int top = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP;
		// The two starts can arrive in either order, so the relayed one is picked by its flags.
		Intent relayed = (downloads.get(0).getFlags() & top) == top ? downloads.get(0) : downloads.get(1);
		Intent direct = relayed == downloads.get(0) ? downloads.get(1) : downloads.get(0);
		assertEquals(top, relayed.getFlags() & top);
		assertEquals(0, direct.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// The screen is built from the relayed intent, the one that went through MainReceiver.
		DownloadActivity screen = Robolectric.buildActivity(DownloadActivity.class, relayed).setup().get();
		AppHarness.waitFor("install offered", () -> ShadowDialog.getLatestDialog() != null && MenuTabTest.message().startsWith("다운로드가 끝났습니다."));
		File apk = new File(new File(screen.getCacheDir(), "download"), "cyvaZoJB.apk");
		try (ZipFile zip = new ZipFile(apk)) {
			// The version.txt inside the downloaded archive shows that the 106 package arrived.
			assertEquals("versionCode=106\n", new String(zip.getInputStream(zip.getEntry("version.txt")).readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/**
	 * Waits until the latest alert dialog carries this title; earlier dialogs with other titles
	 * are passed over.
	 */
	static AlertDialog awaitDialog(String title) {
		AppHarness.waitFor("dialog " + title, () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
		return ShadowAlertDialog.getLatestAlertDialog();
	}
}
