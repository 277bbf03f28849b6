/*
 * Downloads an upgrade package and offers to install it. onCreate checks Constants.downloadUrl,
 * picks a file under the cache's download folder, shows a progress dialog and starts a worker
 * thread. download streams the reply into the file and posts percentages back to the UI thread.
 * The result opens either the install prompt (offerInstall, then install) or an error box
 * (showResult), and each button of those boxes finishes the activity.
 */
package com.cyvazo.gumione;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.content.FileProvider;

import com.cyvazo.tools.ToastUtils;

import app.log.DebugLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Upgrade screen: downloads the app package from Constants.downloadUrl (set by MainTabActivity's
 * UPGRADE request) into the cache, then offers to install it. The extra "ver" (베타버전 or
 * 정식버전, from the settings screen) names the version in the titles. The package installer
 * reads the file through the FileProvider "<package>.fileprovider" (res/xml/download_paths).
 */
public class DownloadActivity extends Activity {
	/**
	 * Set only while the download runs; the worker's callbacks and onDestroy check it for null
	 * because it is cleared once the download ends or the screen closes.
	 */
	protected ProgressDialog progressDialog = null;
	protected File apkFile = null;
	protected String version = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getIntent().getStringExtra("ver") != null)
			version = getIntent().getStringExtra("ver");

		final String url = Constants.downloadUrl;
		// With no URL nothing is downloaded, and the box's OK button closes the screen.
		if (url == null || url.length() == 0) {
			showResult("업그레이드 정보가 없습니다.\n잠시후에 재시도하십시요.");
			return;
		}

		File dir = new File(getCacheDir(), "download");
		dir.mkdirs();
		// The file keeps the URL's last path segment as its name, e.g. a URL ending in
		// /files/new.apk saves cache/download/new.apk; a URL with no path segment falls back to
		// upgrade.apk.
		String name = Uri.parse(url).getLastPathSegment();
		apkFile = new File(dir, name == null ? "upgrade.apk" : name);

		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// trim drops the leading space when no "ver" extra was given, so the title starts with the
		// upgrade word.
		progressDialog.setTitle((version + " 업그레이드").trim());
		progressDialog.setMessage("다운로드중입니다. 잠시만 기다려주세요.");
		// Not cancelable, so Back cannot close the dialog while the worker is still writing the
		// file.
		progressDialog.setCancelable(false);
		progressDialog.setMax(100);
		progressDialog.show();

		// The network call must not block the main thread, so it runs on its own thread and hands
		// its result back through runOnUiThread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final boolean ok = download(url, apkFile);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// onDestroy may already have dismissed and cleared the dialog, hence the
						// checks before dismissing it.
						if (progressDialog != null && progressDialog.isShowing())
							progressDialog.dismiss();
						progressDialog = null;

						if (ok)
							offerInstall();
						else
							showResult("다운로드하지 못했습니다.\n잠시후에 재시도하십시요.");
					}
				});
			}
		}).start();
	}

	@Override
	protected void onDestroy() {
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
		progressDialog = null;
		super.onDestroy();
	}

	/**
	 * Copies the reply body to the file, reporting the percentage when the size is known.
	 * @return true when the whole body was saved
	 */
	protected boolean download(String url, File target) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				DebugLog.logError("Download failed: HTTP " + conn.getResponseCode());
				return false;
			}

			// getContentLength gives -1 when the server sends no length; then no percentage is
			// posted and only the final result counts.
			final int total = conn.getContentLength();
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(target);
			try {
				byte[] buffer = new byte[8192];
				int read;
				int received = 0;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
					received += read;
					if (total > 0) {
						// The long multiply keeps received * 100 from overflowing an int for files
						// over about 21 MB; e.g. 4,000,000 of 8,000,000 bytes gives 50.
						final int percent = (int) (received * 100L / total);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// A percentage is posted for each 8 KB chunk, and the null check
								// covers a dialog that was already closed.
								if (progressDialog != null)
									progressDialog.setProgress(percent);
							}
						});
					}
				}
			} finally {
				// Both streams close even when a read or write throws; the exception then reaches
				// the outer catch and the result is false.
				out.close();
				in.close();
			}
			// A body that arrived empty counts as a failure, so no empty file is offered to the
			// installer.
			return target.length() > 0;
		} catch (Exception e) {
			DebugLog.logError("Download failed: " + e.toString());
			return false;
		} finally {
			// Runs after every path, including the early return on a non-200 code.
			if (conn != null)
				conn.disconnect();
		}
	}

	protected void offerInstall() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle((version + " 업그레이드").trim());
		builder.setIcon(R.drawable.icon);
		builder.setMessage("다운로드가 끝났습니다.\n지금 설치하시겠습니까?");
		// Not cancelable, so the screen ends only through one of the two buttons.
		builder.setCancelable(false);
		builder.setPositiveButton("설치", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				install();
				// The installer is started in its own task (FLAG_ACTIVITY_NEW_TASK), so this
				// screen can close right after handing the file over.
				finish();
			}
		});
		builder.setNegativeButton("취소", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		builder.create().show();
	}

	/**
	 * Hands the file to the package installer. From Android 7 a file: Uri may not leave the app,
	 * so the file goes through the FileProvider; before that the file is made readable instead.
	 */
	protected void install() {
		try {
			Uri uri;
			Intent intent = new Intent(Intent.ACTION_VIEW);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", apkFile);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			} else {
				// setReadable(true, false) grants read access to all users so the installer's
				// process can open a file that sits in this app's cache.
				apkFile.setReadable(true, false);
				uri = Uri.fromFile(apkFile);
			}
			intent.setDataAndType(uri, "application/vnd.android.package-archive");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		} catch (Exception e) {
			DebugLog.logError("Install failed: " + e.toString());
			ToastUtils.showToastIfContext(getApplicationContext(), "설치 화면을 열지 못했습니다.");
		}
	}

	protected void showResult(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle((version + " 업그레이드").trim());
		builder.setIcon(R.drawable.icon);
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		builder.create().show();
	}
}
