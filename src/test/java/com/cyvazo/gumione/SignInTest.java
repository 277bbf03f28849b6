package com.cyvazo.gumione;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Start and sign-in from the launcher against the stand-in dispatch server: the accepted rider gets
 * the tabs, a refused one (code 8) the sign-in error dialog, one short of coin (1000) its dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
	AppHarness h;

	@After
	public void tearDown() {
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
		assertEquals(1000, GlobalRepository.getInstance().getListViewItem().getResult());
		assertTrue(!h.tabsBuilt());
	}

	static AlertDialog awaitDialog(String title) {
		AppHarness.waitFor("dialog " + title, () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
		return ShadowAlertDialog.getLatestAlertDialog();
	}
}
