package com.cyvazo.gumione;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The settings screen (menu tile 4) of the signed-in rider 1001: each preference as MenuActivity
 * copies it into PlaybackState, the assign settings sent to the stand-in's secondary channel while
 * server assignment is on, the sound previews, the list-colour dialog and what the order list then
 * shows, the version dialog and the upgrade entry.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuSettingsTest {
	AppHarness h;
	MainTabActivity main;
	MenuActivity settings;
	PlaybackState state;
	final List<ShadowMediaPlayer> sounds = new ArrayList<>();
	int sentBefore;

	@Before
	public void setUp() throws Exception {
		h = new AppHarness();
		main = h.startApp(false);
		state = GlobalRepository.getInstance().getController();
		// Every media source lasts 300 ms with no preparation delay, so the previews finish after
		// a short idle.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
		// Records players in creation order. The listener is static, so tearDown clears it.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));

		// tile 4 as a device runs it: the tab host pauses, the settings start, the tab host stops
		main.getTabHost().setCurrentTab(3);
		AppHarness.idle();
		MenuListActivity menu = (MenuListActivity) main.getLocalActivityManager().getActivity("tab4");
		((GridView) menu.findViewById(R.id.gvMenuList)).performItemClick(null, 4, 4);
		Intent intent = shadowOf(menu).getNextStartedActivity();
		assertEquals(MenuActivity.class.getName(), intent.getComponent().getClassName());
		// Pause, start the settings, then stop: the lifecycle order a device uses when the
		// settings screen covers the tab host.
		h.main.pause();
		settings = Robolectric.buildActivity(MenuActivity.class, intent).setup().get();
		h.main.stop();
	}

	@After
	public void tearDown() {
		ShadowMediaPlayer.setCreateListener(null);
		if (h != null)
			h.tearDown();
	}

	@Test
	public void preferencesMapToStateAndAssignSettingsReachTheServerWhenAssignmentIsOn() {
		// server assignment off: the state changes, no settings packet
		sentBefore = h.servers.dispatch.requestCount(false, '%');
		choose("pref_key_assign_length", "1000");
		assertEquals(1000, state.getAssignDistance());
		choose("pref_key_assign_order_cost", "5000");
		assertEquals(5000, state.getOffset());
		check("pref_key_assign_outside_call", true);
		assertTrue(state.outsideCall); // no getter: nothing reads it back
		assertEquals(sentBefore, h.servers.dispatch.requestCount(false, '%'));

		// on: each of the three sends the settings (on, distance, odd-cost flag, the order list's
		// money filter: 0 = all), which the server keeps
		new AppPreferences(settings).setServerAssignment(true);
		choose("pref_key_assign_length", "2000");
		assertEquals("[1, 2000, 0, 0]", Arrays.toString(waitForSettings(1)));
		assertEquals(2000, h.servers.data.assignSettings(h.servers.data.rider(1001))[1]);
		check("pref_key_assign_outside_call", false);
		waitForSettings(2);
		choose("pref_key_assign_order_cost", "10000");
		waitForSettings(3);

		// the others: the state only
		check("pref_key_server_assignment_broadcasting", false);
		assertFalse(state.isAssignBroadcasting());
		choose("pref_key_order_view_km_distance", "3000");
		assertEquals(3000, state.getViewDistance());
		check("pref_key_order_ok_vibrator", false);
		assertFalse(state.isOrderOkVibrate());
		check("pref_key_smemo_marquee", true);
		assertTrue(state.isMemoMarquee());
		check("pref_key_cabarider", true);
		assertTrue(GlobalRepository.getInstance().isCabaRiderMode());
		check("pref_key_cabacancelview", false);
		assertFalse(state.isCabaCancelView());

		// the two sounds: the index, the summary, and a preview of the chosen ding
		sounds.clear();
		choose("pref_key_order_ding", "3");
		assertEquals(3, state.getOrderDing());
		assertEquals("오더 수신시 사용할 알림 소리가 [소리3]로 설정되었습니다.", settings.findPreference("pref_key_order_ding").getSummary());
		choose("pref_key_order_ok_ding", "1");
		assertEquals(1, state.getOrderOkDing());
		assertEquals(2, sounds.size());
		assertEquals(R.raw.ding3, sounds.get(0).getSourceResId());
		assertEquals(R.raw.ding1, sounds.get(1).getSourceResId());
		assertEquals(ShadowMediaPlayer.State.STARTED, sounds.get(1).getState());
		OrderTest.later(1);	// played to the end, each player is released
		assertEquals(ShadowMediaPlayer.State.END, sounds.get(0).getState());
		assertEquals(ShadowMediaPlayer.State.END, sounds.get(1).getState());

		// after the tab host stopped, a block-history push still reaches the settings screen
		h.servers.dispatch.pushBlockHistory(1001);
		AppHarness.waitFor("block history shown", () -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null
				&& "차단 내역이 없습니다.".equals(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()));
	}

	@Test
	public void colourDialogSavesColoursAndFontSizeThatTheOrderListUses() {
		click("pref_key_order_listview_color");
		Dialog picker = ShadowDialog.getLatestDialog();
		assertTrue(picker instanceof ColorPickerDialog);
		GridView grid = picker.findViewById(R.id.gridViewColors);
		ListAdapter palette = grid.getAdapter();
		// Palette entries 3 and 9 are compared with what the preferences and the order list end up
		// holding.
		int background = (Integer) palette.getItem(3), smemo = (Integer) palette.getItem(9);

		grid.performItemClick(null, 3, 3); // background tab is current
		picker.findViewById(R.id.btnLVSMemo).performClick();
		grid.performItemClick(null, 9, 9);
		// One volume-up press takes the SMemo font from 23 to 25.
		picker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(smemo, ((TextView) picker.findViewById(R.id.tvLVSMemo)).getCurrentTextColor());
		picker.findViewById(R.id.btnSaveClose).performClick();
		assertFalse(picker.isShowing());

		// The default preferences file is named after the package with "_preferences".
		SharedPreferences prefs = h.app.getSharedPreferences(h.app.getPackageName() + "_preferences", Context.MODE_PRIVATE);
		assertEquals(background, prefs.getInt("pref_key_listview_backround_color", 0));
		assertEquals(smemo, prefs.getInt("pref_key_listview_smemo_color", 0));
		assertEquals(25, prefs.getInt("pref_key_listview_smemo_fontsizer", 0)); // 23 + 2

		// the order list (tab 1) with its rows from the server
		h.main.restart().resume();
		main.getTabHost().setCurrentTab(0);
		ListView orders = main.getLocalActivityManager().getActivity("tab1").findViewById(R.id.listViewOrder);
		AppHarness.waitFor("orders listed", () -> orders.getAdapter().getCount() > 0);
		assertEquals(background, ((ColorDrawable) orders.getBackground()).getColor());
		View row = orders.getAdapter().getView(0, null, orders);
		TextView sMemo = row.findViewById(R.id.tvSMemo);
		assertEquals(smemo, sMemo.getCurrentTextColor());
		// The size is stored in sp, so the text size in px is 25 × scaledDensity.
		assertEquals(25f * h.app.getResources().getDisplayMetrics().scaledDensity, sMemo.getTextSize(), 0.01f);
	}

	@Test
	public void versionDialogAndUpgradeEntry() {
		click("pref_key_version");
		String info = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
		assertTrue(info, info.contains("버전: 20131018.1640"));
		assertTrue(info, info.replace("-", "").contains("Number: " + AppHarness.PHONE)); // the signed-in phone
		assertTrue(info, info.contains("Operator: "));
		ClipboardManager clip = (ClipboardManager) h.app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertTrue(clip.hasPrimaryClip()); // the key hash

		click("pref_key_best_upgrade");
		Intent upgrade = shadowOf(settings).getNextStartedActivity();
		assertEquals(DownloadActivity.class.getName(), upgrade.getComponent().getClassName());
		assertEquals("정식버전", upgrade.getStringExtra("ver"));
		// The settings screen finishes once the download screen is started.
		assertTrue(settings.isFinishing());
	}

	// ---- helpers

	/** Picks a list entry as the list dialog does: the change listener, then the stored value. */
	void choose(String key, String value) {
		ListPreference pref = (ListPreference) settings.findPreference(key);
		// A listener that returns false leaves the stored value unchanged, as the dialog does.
		if (accepts(pref, value))
			pref.setValue(value);
		AppHarness.idle();
	}

	/** Ticks a check box as a tap does. */
	void check(String key, boolean checked) {
		CheckBoxPreference pref = (CheckBoxPreference) settings.findPreference(key);
		// A box already in the wanted state is left alone and its listener is not called.
		if (pref.isChecked() != checked && accepts(pref, checked))
			pref.setChecked(checked);
		AppHarness.idle();
	}

	static boolean accepts(Preference pref, Object value) {
		Preference.OnPreferenceChangeListener listener = pref.getOnPreferenceChangeListener();
		// No listener means the change is accepted.
		return listener == null || listener.onPreferenceChange(pref, value);
	}

	/** Taps a preference row of the settings list. */
	void click(String key) {
		Preference pref = settings.findPreference(key);
		ListView list = settings.getListView();
		// Matches the preference by identity; a key not in this list fails with an AssertionError.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == pref) {
				list.performItemClick(null, i, i);
				AppHarness.idle();
				return;
			}
		throw new AssertionError(key + " not listed");
	}

	/** The body of the n-th settings packet the secondary channel received, as four ints. */
	int[] waitForSettings(int n) {
		// Waits for an exact count, so one extra packet keeps the wait going until it times out.
		AppHarness.waitFor("settings packet " + n, () -> h.servers.dispatch.requestCount(false, '%') == sentBefore + n);
		byte[] b = h.servers.dispatch.lastRequest(false, '%');
		int[] v = new int[4];
		for (int i = 0; i < 4; i++)
			v[i] = b[i * 4] & 0xff | (b[i * 4 + 1] & 0xff) << 8 | (b[i * 4 + 2] & 0xff) << 16 | (b[i * 4 + 3] & 0xff) << 24;
		return v;
	}
}
