/*
 * Gives each screen one Handler for app messages. onResume registers messageHandler with
 * AppSingleton under the current tag, onDestroy unregisters it, and handleMessage maps each
 * msg.what code to one method. Most of those methods are empty hooks for subclasses to override.
 * The rest start or stop MainService, restart the package, finish the activity, open
 * DownloadActivity, or show toasts and dialogs. The Handler is created while the activity is
 * constructed, so it binds to the constructing thread's looper.
 */
package com.cyvazo.gumione;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.cyvazo.service.MainService;
import com.cyvazo.tools.SimpleDialog;
import com.cyvazo.tools.ToastUtils;

public class BaseActivity extends Activity {
	/**
	 * Key under which onResume registers messageHandler. The field starts empty and the
	 * constructor replaces it with the default. A subclass must call setTag before its first
	 * onResume for its own name to be used.
	 */
	protected String tag = "";					// 태그값
	
	public BaseActivity() {
		// Every subclass starts with this tag, so one that never calls setTag registers its
		// handler under the shared default name.
		setTag("CommonActivity");
	}

	/**
	 * 메시지 종류에 따라 처리 메소드를 호출하는 핸들러.
	 */
	protected Handler messageHandler = new Handler() {
		// Codes not listed below are ignored. Every case except 2180 passes the Message on; 2180
		// calls handleTimeout with no argument. Example: what 2170 opens the download screen, and
		// what 200 shows msg.obj as a toast.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 100:
				handleStartService(msg);
				break;
			case 120:
				handleStopService(msg);
				break;
			case 130:
				handleConnected(msg);
				break;
			case 110:
				handleLoaded(msg);
				break;
			case 1100:
				handleInit(msg);
				break;
			case 1230:
				handleResult(msg);
				break;
			case 1200:
				handleStart(msg);
				break;
			case 1300:
				handleNext(msg);
				break;
			case 2140:
				handleBack(msg);
				break;
			case 2190:
				handleReset(msg);
				break;
			case 500:
				handleSelect(msg);
				break;
			case 1110:
				handleProgressBar(msg);
				break;
			case 300:
				handleRestart(msg);
				break;
			case 2090:
				handleFailure(msg);
				break;
			case 2100:
				handleComplete(msg);
				break;
			case 2000:
				handlePlay(msg);
				break;
			case 2120:
				handlePause(msg);
				break;
			case 2150:
				handleStop(msg);
				break;
			case 2130:
				handleResume(msg);
				break;
			case 2020:
				handleSync(msg);
				break;
			case 2010:
				handleReceiving(msg);
				break;
			case 2110:
				handleDownload(msg);
				break;
			case 2170:
				openDownloadScreen(msg);
				break;
			case 2040:
				handleCancel(msg);
				break;
			case 2160:
				handleUpdate(msg);
				break;
			case 310:
				handleFinish(msg);
				break;
			case 200:
				showToastMessage(msg);
				break;
			case 2060:
				showNotificationMessage(msg);
				break;
			case 400:
				handleShow(msg);
				break;
			case 410:
				handleHide(msg);
				break;
			case 415:
				handleRetry(msg);
				break;
			case 2070:
				handleProgress(msg);
				break;
			case 2080:
				handleSkip(msg);
				break;	
			case 2050:
				handleLogin(msg);
				break;
			case 2030:
				handleRefresh(msg);
				break;
			case 2180:
				handleTimeout();
				break;
			case 1210:
				handleError(msg);
				break;
			}
		}
	};
	
	/**
	 * This and the other empty handle methods are no-op hooks called by the dispatcher. A subclass
	 * overrides only the ones it needs, and a message of a kind it does not override is consumed
	 * silently.
	 */
	public void handleProgressBar(Message msg) {
		
	}

	public void handleSync(Message msg) {
		
	}

	public void handleInit(Message msg) {
		
	}

	public void handleSelect(Message msg) {
		
	}

	public void handleNext(Message msg) {
		
	}

	public void handleBack(Message msg) {
		
	}

	public void handleReset(Message msg) {
		
	}

	public void handleConnected(Message msg) {
		
	}

	public void handleTimeout() {
		
	}

	public void handleResult(Message msg) {
		
	}

	public void handleError(Message msg) {
		
	}

	public void handleLoaded(Message msg) {
		
	}

	public void handleRefresh(Message msg) {
		
	}
	
	/**
	 * 백그라운드 서비스 시작
	 * @param msg
	 */
	public void handleStartService(Message msg) {
		startMainService();
	}

	/**
	 * 백그라운드 서비스 중지
	 * @param msg
	 */
	public void handleStopService(Message msg) {
		stopMainService();
	}
	
	/**
	 * 1초 후 백그라운드 서비스 시작
	 */
	protected void startMainService() {
		// The one-second wait runs on a new thread so it does not block the caller. If the sleep
		// is interrupted, the error is logged and the service is started at once.
		new Thread() {
			public void run() {
				try {
					Thread.sleep(1000); 
				} catch(InterruptedException e) {
					Log.e("CommonActivity", e.getMessage());
				}
				Intent intent = new Intent(getApplicationContext(), MainService.class);
				intent.setPackage(getPackageName());
				// From API 26, a service started while the app may be in the background must use
				// startForegroundService, and that service must then call startForeground soon
				// after.
				if (Build.VERSION.SDK_INT >= 26) {	// 안드로이드 8.0 이상
					startForegroundService(intent);
				} else {
					startService(intent);
				}
			}
		}.start();
	}

	/**
	 * 백그라운드 서비스 중지
	 */
	protected void stopMainService() {
		Intent intent = new Intent(getApplicationContext(), com.cyvazo.service.MainService.class);
		intent.setPackage(getPackageName());
		// Order matters here: the service is stopped first, then the package restart is requested,
		// and only then does this activity close.
		stopService(intent);
		restartApp();		
		finish();		
	}
	
	/**
	 * 어플리케이션 패키지를 재시작한다.
	 */
	public void restartApp() {
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		am.restartPackage(getPackageName());
	}
	
	/**
	 * 메시지 알림창 표시
	 * @param title
	 * @param strMessage
	 */
	protected void showNotification(String title, String strMessage) {
		SimpleDialog simpleDialog = new SimpleDialog(this);
		simpleDialog.show(title, strMessage);
	}
	
	/**
	 * 메시지 Toast 표시
	 * @param strMessage
	 */
	protected void showToast(String strMessage) {
		showToastWithDuration(strMessage, Toast.LENGTH_SHORT);
	}
	
	/**
	 * 메시지 Toast 표시
	 * @param strMessage
	 * @param duration
	 */
	protected void showToastWithDuration(String strMessage, int duration) {
		ToastUtils.showToastWithDuration(this, strMessage, duration);
	}

	/**
	 * 태그를 리턴한다.
	 * @return tag
	 */
	protected String getTag() {
		return tag;
	}
	
	/**
	 * 태그를 설정한다.
	 * @param tag
	 */
	protected void setTag(String tag) {
		// A new tag takes effect at the next onResume, because registration happens only there.
		this.tag = tag;
	}

	public void handleReceiving(Message msg) {
		// The toast is shown only when the connection notice setting (toastAlive) is on.
		if (GlobalRepository.getInstance().getController().isToastAlive())
			ToastUtils.showToastIfContext(this, "\uc218\uc2e0 \uc911...");
	}
	
	/**
	 * 어플리케이션 패키지를 재시작하고 현재 Activity 를 종료한다.
	 */
	public void handleRestart(Message msg) {
		restartApp();		
		finish();
	}

	/**
	 * 다운로드 화면을 연다.
	 */
	public void openDownloadScreen(Message msg) {
		Intent lIntent = new Intent(this, DownloadActivity.class);
		startActivity(lIntent);
	}

	/**
	 * 현재 Activity 를 종료한다.
	 */
	public void handleFinish(Message msg) {
		finish();
	}

	/**
	 * 메시지 내용을 Toast 메시지로 표시한다.
	 */
	public void showToastMessage(Message msg) {
		// msg.obj must be a String or null; any other type throws ClassCastException on the cast.
		ToastUtils.showToastIfContext(this, (String) msg.obj);
	}
	
	/**
	 * 메시지 내용을 알림창으로 표시한다.
	 */
	public void showNotificationMessage(Message msg) {
		// msg.obj becomes the dialog title and the fixed string literal becomes the body,
		// following showNotification(title, strMessage).
		showNotification((String) msg.obj, "\uc54c\ub9bc");
	}

	public void handleShow(Message msg) {
		
	}

	public void handleHide(Message msg) {
		
	}

	public void handleRetry(Message msg) {
		
	}

	public void handleProgress(Message msg) {
		
	}
	
	public void handleLogin(Message msg) {
		
	}

	public void handleSkip(Message msg) {
		
	}
	
	public void handlePlay(Message msg) {
		
	}
	
	public void handlePause(Message msg) {
		
	}
	
	public void handleStop(Message msg) {
		
	}

	public void handleResume(Message msg) {
		
	}
	
	public void handleFailure(Message msg) {
		
	}
	
	public void handleComplete(Message msg) {
		
	}

	public void handleDownload(Message msg) {
		
	}

	public void handleCancel(Message msg) {
		
	}

	public void handleStart(Message msg) {
		
	}

	public void handleUpdate(Message msg) {
		
	}

    @Override
    public void onBackPressed() {
        // getParent() is non-null only when this activity is embedded in another activity. In that
        // case the back press is handed to the parent instead of being handled by this child.
        if (getParent() == null) {
            super.onBackPressed();
        } else {
            getParent().onBackPressed();
        }
    }

    @Override
	protected void onPause() {
		super.onPause();
	}
	
	/**
	 * 각 액티비티의 핸들러를 등록한다.
	 */
	@Override
	protected void onResume() {
		// Registration happens on every resume, but onPause and onStop do not unregister; removal
		// happens only in onDestroy.
		AppSingleton.getInstance().registerHandler(messageHandler, getTag());	// 핸들러를 등록함.
		super.onResume();
	}
	
	/**
	 * 각 액티비티의 핸들러를 해제한다.
	 */
	@Override
	protected void onDestroy() {
		AppSingleton.getInstance().unregisterHandler(messageHandler);
		super.onDestroy();
	}
	
	@Override
	protected void onStart() {
		super.onStart();	
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

}
