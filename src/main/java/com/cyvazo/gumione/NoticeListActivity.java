/*
 * Shows notices stored in the local SQLite table tbnotices as a list, next to a web page for a
 * free board, and two buttons switch which of the two layouts is visible. loadNotices rebuilds the
 * shared noticeList from the table, newest first. Every path that changes or refreshes data
 * (single delete, delete all, handleSkip, onResume) calls loadNotices and then
 * adapter.notifyDataSetChanged, so the RowAdapter redraws the same list object. getDatabase opens
 * the database lazily, and onDestroy closes it. A static instance field gives other code access to
 * the live activity.
 */
package com.cyvazo.gumione;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import app.db.DatabaseHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class NoticeListActivity extends BaseActivity {
	protected DatabaseHelper dbHelper = null;
	protected SQLiteDatabase database = null;
	protected RowAdapter adapter = null;
	protected ArrayList<Map<String, String>> noticeList = new ArrayList<Map<String, String>>();
	private View freeboardLayout;
	private View noticeListLayout;
	/**
	 * Set in onCreate. onDestroy clears it only while it still points to this activity, so a newer
	 * instance is not wiped out when an older one is destroyed.
	 */
	private static NoticeListActivity instance;
	private WebView noticeWebView;

	public static NoticeListActivity getInstance() {
		return instance;
	}

	/**
	 * Creates the helper and a writable database once, then returns the cached handle on later
	 * calls. Both stay open until onDestroy closes them.
	 */
	protected SQLiteDatabase getDatabase() {
		// database helper instance가 생성되지 않은 경우 먼저 생성
		if (this.dbHelper == null)
			this.dbHelper = new DatabaseHelper(this.getApplicationContext());

		// database instance가 생성되지 않는 경우 먼저 생성
		if (this.database == null) {
			this.database = this.dbHelper.getWritableDatabase();
			this.database.setLocale(Locale.getDefault());
			this.database.setLockingEnabled(true);
		}

		return this.database;
	}

	/**
	 * Wipes every row, then reloads, and the reload shows the empty-list toast. Errors are only
	 * logged, and the list stays as it was.
	 */
	protected void deleteAllNotices() {
		try {
			// 공지사항 전체 삭제
			this.getDatabase().execSQL("delete from tbnotices");

			// 로딩 후 화면 표시
			this.loadNotices();
			this.adapter.notifyDataSetChanged();
		} catch (Exception e1) {
			Log.e("NoticeListActivity", e1.getMessage());
		}
	}

	/**
	 * The dialog item index picks the action: 0 deletes the chosen notice and 1 deletes all
	 * notices.
	 */
	public void showItemDialog(final String noticeId) {
		// 작업창 띄우기
		AlertDialog.Builder dialog = new AlertDialog.Builder(this,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);

		dialog.setIcon(R.drawable.icon);

		dialog.setTitle("작업 선택");

		DialogInterface.OnClickListener dlgListener = new DialogInterface.OnClickListener() {
			private void deleteNotice(String noticeId) {
				String sql;

				try {
					// 선택된 공지 삭제
					NoticeListActivity.this.getDatabase().beginTransaction();
					// noticeId reaches here from the item click handler, which passes the stored
					// _id through Integer.parseInt and String.valueOf, so it is numeric text.
					sql = "delete from tbnotices where _id =" + noticeId;
					NoticeListActivity.this.getDatabase().execSQL(sql);
					NoticeListActivity.this.getDatabase().setTransactionSuccessful();
					NoticeListActivity.this.getDatabase().endTransaction();

					// 로딩 후 화면 표시
					NoticeListActivity.this.loadNotices();
					// Reloads before notifying so the adapter sees the new contents of the same
					// noticeList object it was built with.
					NoticeListActivity.this.adapter.notifyDataSetChanged();
				} catch (Exception e1) {
					Log.e("NoticeListActivity", e1.getMessage());
				}
			}

			public void onClick(DialogInterface dialog, int button) {
				switch (button) {
				case 0:
					// 해당공지 삭제하기
					deleteNotice(noticeId);
					break;

				case 1:
					// 전제공지삭제
					NoticeListActivity.this.deleteAllNotices();
					break;
				}
			}
		};

		// The order of this array must match the case values 0 and 1 in onClick.
		String[] items = { "해당공지삭제", "전제공지삭제" };
		dialog.setItems(items, dlgListener);
		dialog.create().show();
	}

	/**
	 * Clears noticeList first, so repeated reloads never duplicate rows. If the query fails, the
	 * list stays cleared and a long toast is shown.
	 */
	protected void loadNotices() {
		try {
			// 전체 공지 데이터 로딩
			this.noticeList.clear();

			Cursor cursor = null;
			cursor = this.getDatabase().rawQuery("select * from tbnotices order by _id desc", null);
			String msg = "COUNT: " + String.valueOf(cursor.getCount());
			Log.d("NoticeListActivity", msg);

			// With an empty table, the list stays empty and a short toast tells the user.
			if (cursor.getCount() == 0) {
				// 전체 공지 데이터가 없는 경우 안내
				Toast.makeText(this, "저장된 공지 내역이 없습니다.", Toast.LENGTH_SHORT)
						.show();
			} else {
				// 전체 공지 데이터 표시
				String noticeID, title, memo, mtype;

				cursor.moveToFirst();
				while (cursor.isAfterLast() == false) {
					noticeID = cursor.getString(cursor.getColumnIndex("_id"));
					title = cursor.getString(cursor.getColumnIndex("title"));
					memo = cursor.getString(cursor.getColumnIndex("memo"));
					mtype = cursor.getString(cursor.getColumnIndex("mtype"));

					Map<String, String> noticeMap = new HashMap<String, String>();
					// The item click handler reads the "nID" key back to find which row to delete.
					noticeMap.put("nID", noticeID);
					noticeMap.put("title", title);
					noticeMap.put("memo", memo);
					noticeMap.put("mtype", mtype);
					this.noticeList.add(noticeMap);

					cursor.moveToNext();
				}
			}
			cursor.close();
		} catch (Exception e1) {
			Log.e("NoticeListActivity", e1.getMessage());

			// 공지 데이터를 읽지 못한 경우 안내
			Toast.makeText(this, "공지 내역을 읽을 수 없습니다.", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Refreshes the list when a skip message arrives, then hands the message to the base handler.
	 */
	@Override
	public void handleSkip(Message msg) {
		// 로딩 후 화면 표시
		this.loadNotices();
		this.adapter.notifyDataSetChanged();
		super.handleSkip(msg);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notice);
		instance = this;
		// Keeps the screen on while this activity is in front.
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Makes the hardware volume keys adjust the media stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		noticeListLayout = (View) findViewById(R.id.ic_notice_list);
		freeboardLayout = (View) findViewById(R.id.ic_freeboare);

		// 버튼 1 클릭 처리기 설정
		Button btnNotice = (Button) this.findViewById(R.id.btn_Notice);
		btnNotice.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 공지 목록 표시
				noticeListLayout.setVisibility(View.VISIBLE);
				freeboardLayout.setVisibility(View.GONE);
			}
		});

		// 버튼 2 클릭 처리기 설정
		Button btnStop = (Button) this.findViewById(R.id.btn_Freeboard);
		btnStop.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 자유게시판 표시
				noticeListLayout.setVisibility(View.GONE);
				freeboardLayout.setVisibility(View.VISIBLE);
			}
		});
		// 로딩
		String[] from = { "title", "memo", "date" };
		// The from keys map by position to the view ids: title goes to tvTitle, memo to tvMemo and
		// date to tvDate.
		this.adapter = new RowAdapter(this, this.noticeList, R.layout.row,
				from, new int[] { R.id.tvTitle, R.id.tvMemo, R.id.tvDate });

		// 화면 표시
		ListView listView = (ListView) this.findViewById(R.id.listView1);
		listView.setAdapter(this.adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// 항목을 선택한 경우
				@SuppressWarnings("unchecked")
				Map<String, String> noticeMap = (Map<String, String>) parent
						.getItemAtPosition(position);

				if (noticeMap == null)
					return;

				// If the stored _id is not numeric, parseInt throws here and no dialog opens.
				int noticeId = Integer.parseInt(noticeMap.get("nID"));

				// 선택된 공지에 대해 처리
				NoticeListActivity.this.showItemDialog(String.valueOf(noticeId));
			}
		});

		// 자유게시판 URL 표시
		this.noticeWebView = (WebView) this.findViewById(R.id.wv_Web);
		// Stays hidden until a title check or a finished-page check decides that the loaded page
		// is not a not-found page.
		this.noticeWebView.setVisibility(View.INVISIBLE);
		// The setWebViewClient call further below replaces this client, because only the last
		// client set takes effect.
		this.noticeWebView.setWebViewClient(new WebViewClient());

		// Builds the board URL from the configured server host, a fixed port 4300 and the current
		// rider id.
		String hURL = "http://" + Constants.serverHost + ":4300/cbboard/freenote/list.aspx?board_no=3&coid=1&ntype=1&riderid="
				+ MainTabActivity.riderId;
		this.noticeWebView.loadUrl(hURL);
		this.noticeWebView.setWebChromeClient(new WebChromeClient() {

			public void onProgressChanged(WebView view, int progress) {
			}

			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);

				// Treats a title as a not-found page if it contains the English phrase, or if it
				// contains "404" together with both Korean words. In that case loading stops and
				// the view is hidden.
				if (title.contains("The page cannot be found")
						|| (title.contains("404")
								&& title.contains("파일") && title
									.contains("디렉터리를"))) {
					view.stopLoading();
					noticeWebView.setVisibility(View.INVISIBLE);
				} else {
					noticeWebView.setVisibility(View.VISIBLE);
				}
			}
		});

		this.noticeWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loads every link inside this same WebView. Returning true tells the system not
				// to open the link in another app.
				view.loadUrl(url);
				Log.e("URL2", url);
				return true;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// On an error, loads a fixed fallback page. The startsWith check stops a loop if
				// the fallback page itself fails to load.
				Log.e("URL3", failingUrl);
				// Handle the error; a failure of the fallback page itself loads nothing more
				if (!failingUrl.startsWith("http://www.company.example"))
					noticeWebView.loadUrl("http://www.company.example");
			}

			@Override
			public void onPageFinished(WebView view, String url) {

				Log.e("URL1", url);
				String pageTitle = view.getTitle();
				Log.e("pageTitle", pageTitle);

				// Checks only the "404" form of the title, so a page whose title has only the
				// English phrase is shown again once it finishes loading.
				if (pageTitle.contains("404")
						&& pageTitle.contains("파일")
						&& pageTitle.contains("디렉터리를")) {
					noticeWebView.setVisibility(View.INVISIBLE);
				} else {
					noticeWebView.setVisibility(View.VISIBLE);
				}

			}

		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_notice, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		if (instance == this)
			instance = null;
		// database 객체를 닫는다.
		if (this.database != null)
			this.database.close();
		if (this.dbHelper != null)
			this.dbHelper.close();

		super.onDestroy();
	}

	/**
	 * Handles only the remove-all menu item. Every item, including that one, still goes on to the
	 * base class.
	 */
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		try {
			int menuItemId = item.getItemId();
			if (menuItemId == R.id.menu_notice_remove_all) {
				// 전체 삭제
				this.deleteAllNotices();
			}
		} catch (Exception e1) {
			Log.e("NoticeListActivity", e1.getMessage());
		}

		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		// 로딩 후 화면 표시
		this.loadNotices();
		// Reloads on every resume, so rows added or deleted while the screen was away appear.
		this.adapter.notifyDataSetChanged();
		super.onResume();
	}
}
