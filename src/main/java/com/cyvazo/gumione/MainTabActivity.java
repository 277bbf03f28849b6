/*
 * Hosts the four-tab main screen and acts as a hub that turns numbered Handler messages into UI
 * actions. Other components post to the handler, which onCreate registers with MainTabSingleton.
 * handleMessage sends each message to an order-confirm flow, a notice or report loader, a
 * connection check or a shutdown path. The HTTP loaders share one progress dialog and one
 * retryCount, and each failure re-posts its own message ten seconds later. The shared
 * GlobalRepository objects (dataManager, orderState, orderController, serverClient) and the tabs
 * are wired only when message 2 runs setupTabs or the connection check calls bindManagers, and
 * most other cases use them. The order accept and cancel alerts each start a ten-second vibrating
 * countdown.
 */
package com.cyvazo.gumione;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.StrictMode;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.cyvazo.service.MainService;
import com.cyvazo.tools.SimpleDialog;
import com.cyvazo.tools.VibrationHelper;
import com.cyvazo.tools.FormatUtils;
import com.cyvazo.tools.LocationTracker;
import com.cyvazo.tools.ProgressDialogHelper;
import com.cyvazo.tools.RequestQueueHolder;
import com.cyvazo.tools.ResponseParser;
import com.cyvazo.tools.ToastUtils;

import app.log.CommonUtils;
import app.log.DebugLog;
import app.db.DatabaseHelper;
import app.dispatch.socket.SocketClient;
import app.dispatch.socket.DispatchClient;
import app.dispatch.socket.NetworkWorker;
import app.packet.OrderDetail;
import app.packet.PacketFlags;
import app.packet.PacketLoginResult;
import app.packet.PacketNoticeMessage;
import app.packet.PacketMultiOrderItem;
import app.packet.PacketStringReply;
import app.packet.PacketMessageRead;
import app.packet.PacketOrderResult;
import app.packet.PacketTripInfo;
import app.packet.PacketSettings;
import app.packet.PacketStatus;
import app.prefs.PrefsStore;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The tab container uses the deprecated TabActivity, TabHost, ProgressDialog and getDrawable APIs
 * throughout, hence the class-wide suppression.
 */
@SuppressWarnings("deprecation")
public class MainTabActivity extends TabActivity implements OnTabChangeListener
{
	/**
	 * Rider id sent as the riderid form field by the upgrade, report and order requests; this
	 * class only reads it.
	 */
	public static int riderId;
	/**
	 * Set true in onStart and false in onStop; showNoticeDialog shows and saves nothing while it
	 * is false.
	 */
	public static boolean isForeground;
	/**
	 * The one loading dialog shared by checkUpgrade and every report loader; each of them
	 * dismisses a showing dialog before creating a new one, so only one is on screen.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Set to this activity in onCreate, and only on the path where FlagStore is not enabled;
	 * wakeUpApp and onNoticePacket read it.
	 */
	private Context appContext;
	/**
	 * Held only for a moment: every wake path creates it, acquires it, releases it at once and
	 * nulls it; onDestroy still releases it if it is held.
	 */
	private PowerManager.WakeLock wakeLock;
	/**
	 * This field and the three below are filled by bindManagers from GlobalRepository and stay
	 * null until setupTabs or updateConnectionStatus calls it.
	 */
	protected GlobalRepository dataManager = null;
	protected PlaybackState orderState = null;
	protected DispatchClient orderController = null;
	protected NetworkWorker serverClient = null;
	/**
	 * Loading indicator for the socket order flows, separate from progressDialog; orderCallback,
	 * startConfirmOrder2 and the retry limits dismiss it.
	 */
	protected ProgressDialogHelper loadingHelper = new ProgressDialogHelper();
	/**
	 * Attempt counter shared by checkUpgrade and all HTTP loaders. Each attempt increments it
	 * first, a successful parse resets it to 0, and the attempt that takes it to 3 shows a failure
	 * toast and resets it instead of sending.
	 */
	private int retryCount= 0;

	protected TabHost tabHost = null;

	/**
	 * Tab indicator layouts in tab order, filled by styleTabs; onTabChanged and applyTabColors
	 * index all four slots, so styleTabs must run before them.
	 */
	protected RelativeLayout tabLayouts[] = new RelativeLayout[4];
	/**
	 * Tags in the order setupTabs adds the tabs; onTabChanged compares the selected tag with each
	 * entry to choose that tab's icon.
	 */
	protected String tabTags[] = new String[] {
			"tab1","tab2","tab3","tab4"
	};

	/**
	 * Main-thread dispatcher for every numbered message this activity handles; an exception in any
	 * case is caught and logged, so one bad message does not end the activity.
	 */
	@SuppressLint("HandlerLeak")
	protected Handler handler = new Handler() {
		// The top task's top activity counts as this app when its class name contains the package
		// name. getRunningTasks(1) returns at most the top task. Any exception, such as an empty
		// list, leaves the result false, which callers read as another app being in front.
		private boolean isAppTopActivity() {
			boolean val = false;
			try {
				ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
				List<ActivityManager.RunningTaskInfo> info = am.getRunningTasks(1);
				ComponentName topActivity = info.get(0).topActivity;
				val =  topActivity.getClassName().contains(getPackageName());
			} catch(Exception e) {
				e.toString();
			}
			return val;
		}
		// Arguments travel in obj, arg1 and arg2 as each case reads them; cases that cast obj
		// expect the packet type named in the cast.
		@Override
		@SuppressLint("InvalidWakeLockTag")
		public void handleMessage(Message msg) {
			try {
				switch(msg.what) {
					// Order cancelled by the server; obj must be a PacketOrderResult.
					case 100 :
						onOrderCancelled((PacketOrderResult)msg.obj);
						break;
					// Clears the stored start day so checkWorkStart shows the work-start dialog
					// again; nothing happens while bindManagers has not run.
					case 1000 :
						if(dataManager != null) { dataManager.resetStartDay(); checkWorkStart(); }
						break;
					// Wakes the device only when another app is in front. DummyActivity starts as
					// a new task. ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire, and
					// ON_AFTER_RELEASE keeps it on briefly after the immediate release.
					case 5555 :
						if (!isAppTopActivity())
						{
							WakeLockHelper.acquireWakeLock(MainTabActivity.this);
							Context context = getApplicationContext();
							Intent nIntent = new Intent(context, DummyActivity.class);
							nIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
									| Intent.FLAG_ACTIVITY_CLEAR_TOP);
							context.startActivity(nIntent);

							PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
							wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK
									|PowerManager.ACQUIRE_CAUSES_WAKEUP|PowerManager.ON_AFTER_RELEASE, "dytaxi");
							wakeLock.acquire();
							wakeLock.release();

							wakeLock = null;
						}
						break;
					// Same wake sequence as 5555 but unconditional, so it runs even when this app
					// is already in front.
					case 7777 :
						WakeLockHelper.acquireWakeLock(MainTabActivity.this);

						Context context = getApplicationContext();
						Intent nIntent = new Intent(context, DummyActivity.class);
						nIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TOP);
						context.startActivity(nIntent);

						PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
						wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK
								|PowerManager.ACQUIRE_CAUSES_WAKEUP|PowerManager.ON_AFTER_RELEASE, "dytaxi");
						wakeLock.acquire();
						wakeLock.release();

						wakeLock = null;
						break;
					// Upgrade check; this is also the target that checkUpgrade re-posts three
					// seconds after a failure.
					case 8585 :
						checkUpgrade();
						break;
					// Final step of exit: message 1 schedules it one second after stopping the
					// service, and it kills this process after finishing the activity.
					case 8808 :
						moveTaskToBack(true);
						finish();
						android.os.Process.killProcess(android.os.Process.myPid());
						break;
					case 8888 :
						refreshTitleAndMoney();
						break;
					// Exit without killing the process: clears both expiring caches, stops
					// MainService and finishes. Cache errors are ignored so the service is still
					// stopped.
					case 9999 :
						try {
							ExpiringIntCache normalTrash = dataManager.getQueueA();
							ExpiringIntCache pickupTrash = dataManager.getQueueC();
							normalTrash.clear();
							pickupTrash.clear();
						} catch(Exception ignored) { }

						Intent extIntent = new Intent(getApplicationContext(), MainService.class);
						extIntent.setPackage(getPackageName());
						stopService(extIntent);
						moveTaskToBack(true);
						finish();
						break;
					case 7710 :
						Log.e("dong", (String)msg.obj);
						break;
					// Opens the point search with the group name from obj; Constants.region
					// decides which of the two screens is started, and only SearchPointActivity
					// gets locate_type 0.
					case 7711 :
						Intent pointIntent;
						if (Constants.region.equals("거점")) {
							pointIntent = new Intent(MainTabActivity.this, SearchPointActivity.class);
							pointIntent.putExtra("locate_type", 0);
							pointIntent.putExtra("pointgroup", (String)msg.obj);
						} else {
							pointIntent = new Intent(MainTabActivity.this, CabaActivity.class);
							pointIntent.putExtra("pointgroup", (String)msg.obj);
						}
						startActivity(pointIntent);
						break;
					// Exit chosen from the back dialog or the poor-connection dialog: clears the
					// caches, stops MainService, then schedules 8808 so the process is killed one
					// second later.
					case 1 :
						try {
							ExpiringIntCache normalTrash = dataManager.getQueueA();
							ExpiringIntCache pickupTrash = dataManager.getQueueC();
							normalTrash.clear();
							pickupTrash.clear();
						} catch(Exception ignored) { }

						Intent serviceStop = new Intent(getApplicationContext(), MainService.class);
						serviceStop.setPackage(getPackageName());
						stopService(serviceStop);

						handler.sendEmptyMessageDelayed(8808, 1000);
						break;
					// Builds the tabs and binds the shared managers; the socket-based cases below
					// need this to have run first.
					case 2 :
						setupTabs();
						break;
					case 3:
						resetServerSettings(msg);
						break;
					case 4:
						changeServerSettings(msg);
						break;
					case 5:
						onServiceNotice(msg);
						break;
					case 6:
						showAnnouncement(msg);
						break;
					// Cases 7 to 23 pass the whole Message to the named method, and each method
					// casts obj to the packet type it expects.
					case 7:
						openConfirmOrder(msg);
						break;
					case 8:
						onOrderStartWait(msg);
						break;
					case 9:
						onDispatchWait(msg);
						break;
					case 10:
						onNormalReprocess(msg);
						break;
					case 11:
						onDetailReprocess(msg);
						break;
					case 12:
						requestServiceStart();
						break;
					case 13:
						restartMainService();
						break;
					case 14:
						showPacketError(msg);
						break;
					case 15:
						showOrderDialog(msg);
						break;
					case 16:
						requestReconnect(msg);
						break;
					case 17:
						onOrderInProgress(msg);
						break;
					case 18:
						openRemainOrder(msg);
						break;
					case 19:
						refreshOrders();
						break;
					case 21:
						requestNoticeFromPacket(msg);
						break;
					case 22:
						startConfirmOrder2(msg);
						break;
					case 23:
						onOrderAccepted((PacketOrderResult)msg.obj);
						break;
					// Retry target of retryNotice: arg1 is the notice id and arg2 the ACT that is
					// later sent back through confirmNotice.
					case 24:
						requestNotice(msg.arg1, msg.arg2);
						break;
					// Report loads and their retries, chosen by arg1. Acts 1, 2, 3 and 7 open the
					// report screen; acts 4, 5, 6 and 8 refresh a screen already open.
					// retryWithDate puts the date in arg2 and retryWithText puts the text in obj.
					case 25:
					{
						int act = msg.arg1;
						switch (act) {
							// Completed orders; the date arrives as the integer in arg2 and is
							// turned back into text.
							case 1:
								loadRiderOrders(String.valueOf(msg.arg2), msg.arg1, true);
								break;
							// A retry from retryWithText carries the original two-line text in
							// obj; without obj the date comes from arg2.
							case 2:
								if (msg.obj != null) {
									loadTongjang(msg.obj.toString(), msg.arg1, true);
									break;
								}
								loadTongjang(String.valueOf(msg.arg2), msg.arg1, true);
								break;
							case 3:
								loadDailyCalls((String)msg.obj, act, true);
								break;
							case 4:
								loadRiderOrders(String.valueOf(msg.arg2), msg.arg1, false);
								break;
							case 5:
								loadTongjang((String)msg.obj, msg.arg1, false);
								break;
							case 6:
								loadDailyCalls((String)msg.obj, act, false);
								break;
							case 7:
								loadMonthReport((String)msg.obj, act, true);
								break;
							case 8:
								loadMonthReport((String)msg.obj, act, false);
								break;
							default:
								break;
						}
						break;
					}
					// Status line update; a null obj becomes an empty string, which only advances
					// the heartbeat symbol.
					case 27:
						if (msg.obj == null) {
							setOrderInfoText("");
							break;
						}
						setOrderInfoText((String)msg.obj);
						break;
					// Closes both sockets, each followed by a reconnect check.
					case 28:
						reconnectServers();
						break;
					// Connection check; it is also its own two-second retry target while a connect
					// fails.
					case 29:
						updateConnectionStatus();
						break;
					case 30:
						setOrderCountText(msg.arg1);
						break;
					case 31:
						DebugLog.logError("WHAT_ORDER_AUTO-----------------------");
						break;
					case 32:
						onNoticePacket(msg);
						break;
					case 33:
						onLocationDump(msg);
						break;
					default:
						break;
				}
			} catch(Exception exc) {
				DebugLog.logError("DYINFO2>" + exc.toString());
			}
			// Hands the message to Handler's default processing after the switch, whether or not a
			// case ran.
			super.handleMessage(msg);
		}
	};

	/**
	 * Heartbeat symbols that setOrderInfoText steps through, one per status update; the first
	 * entry is empty, so the indicator blinks.
	 */
	String aliveSymbols[] = new String[] {
			"", "·", "※", "○", "◎", "●"
	};
	int aliveIndex = 0;
	protected String orderInfo = "";
	/**
	 * Order detail dialog currently shown. showOrderDialog replaces an older one, and the accept
	 * and cancel handlers dismiss it.
	 */
	private AlertDialog orderDialog = null;
	/**
	 * Countdown started by the accept and cancel alerts; tickCountdown and the alerts' OK buttons
	 * cancel it.
	 */
	protected OrderCountdownTimer countDownTimer = null;
	protected VibrationHelper vibrationHelper = null;
	/**
	 * Seconds left in that countdown; the alerts reset it to 10 before starting a timer, and
	 * tickCountdown decrements it.
	 */
	int countdownSeconds = 10;
	protected DatabaseHelper configStore = null;
	protected SQLiteDatabase database = null;
	OrderHistoryListActivity	historyActivity = null;
	/**
	 * Given to the dispatch client before confirm and reprocess requests so that its refresh hides
	 * the loading indicator.
	 */
	protected DispatchClient.Refresher orderCallback = new DispatchClient.Refresher() {
        @Override
        public void refresh() {
            loadingHelper.dismiss();
        }
    };
	/**
	 * The two counter and flag pairs track the confirm handshakes. Sending a request clears its
	 * started flag; the server's reply (message 22 for confirm type 1, message 15 for type 2) sets
	 * the flag and resets the counter.
	 */
	int orderRetryCount = 0;
	boolean orderStarted = false;
	boolean dispatchStarted = false;
	int dispatchRetryCount = 0;
	protected long lastRetryTime = 0;
	/**
	 * Overlay permission prompt; onStart dismisses the previous one first, so repeated starts do
	 * not stack dialogs.
	 */
	SimpleDialog confirmDialog = null;

	/**
	 * Posts action UPGRADE with rider id, pid and device uuid. On result code 1 it stores the
	 * first upgrade entry's url and uid in Constants, then opens the download flow only if that
	 * url contains the expected package file name. A parse error, another result code or a network
	 * error re-posts 8585 after three seconds. Trace: attempt one sets retryCount to 1, a failure
	 * retries at 2, a second failure calls in at 3, which exceeds 2, so a toast is shown and the
	 * counter reset.
	 */
	private void checkUpgrade() {
		if(progressDialog != null) {
			if(progressDialog.isShowing())
				progressDialog.dismiss();
		}
		if(++retryCount > 2) {
			ToastUtils.showToastIfContext(MainTabActivity.this, "해당정보를 가져오지 못했습니다.\n잠시후에 재시도하십시요.");
			retryCount = 0;
		}
		else
		{
			progressDialog = ProgressDialog.show(MainTabActivity.this, "업그레이드정보수집중!!!", "잠시만 기다려주세요.");
			progressDialog.setCancelable(true);
			try {
				StringRequest request = new StringRequest(Request.Method.POST, "http://" + Constants.serverHost + ":4300/api/action.asp", new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						int resultCode = ResponseParser.getResultCode(response);
						DebugLog.logError(response);
						if (resultCode == 1) {
							try {
								final JSONArray parArray = new JSONObject(response).getJSONArray("results")
										.getJSONObject(0).getJSONArray("upgrade");
								SummaryCache.getInstance().clear();
								// An empty upgrade array keeps whatever downloadUrl and uid
								// Constants already held, and the url check below then uses those.
								if (parArray.length() > 0) {
									final JSONObject parcelObj = new JSONObject(response).getJSONArray("results")
											.getJSONObject(0).getJSONArray("upgrade").getJSONObject(0);
									Constants.downloadUrl = parcelObj.getString("url");
									Constants.upgradeUid = parcelObj.getString("uid");
								}
								if(progressDialog != null) {
									if(progressDialog.isShowing())
										progressDialog.dismiss();
								}
								retryCount= 0;
								// Writes the package name into a private app file before the
								// download check; write errors are ignored so the upgrade path
								// goes on.
								try {
									String content = MainTabActivity.this.getPackageName();
									byte[] data = content.getBytes();
									// The file name must not contain path separators.
									FileOutputStream outStream = MainTabActivity.this.openFileOutput("a.best", Context.MODE_PRIVATE);
									outStream.write(data);
									outStream.close();
								} catch (Exception ignored) {}
								// Only a url naming this package file counts as an upgrade:
								// MainReceiver gets a broadcast naming DownloadActivity, then
								// DownloadActivity is started. Any other url shows the failure
								// toast.
								if (Constants.downloadUrl.contains("cyvaZoJB.apk")) {
									refreshTitleAndMoney();
									Intent intent = new Intent("com.android.action.RECEIVER_FILTER_COM_CYVAZO_GUMIONE");
									intent.setClass(MainTabActivity.this, MainReceiver.class);
									intent.putExtra("class", "DownloadActivity");
									sendBroadcast(intent);
									Intent dintent = new Intent(MainTabActivity.this, DownloadActivity.class);
									startActivity(dintent);
								} else {
									ToastUtils.showToastIfContext(MainTabActivity.this, "해당정보를 가져오지 못했습니다.\n잠시후에 재시도하십시요.");
								}
							} catch(Exception exception) {
								handler.sendEmptyMessageDelayed(8585, 3000);
							}
						} else {
							handler.sendEmptyMessageDelayed(8585, 3000);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						handler.sendEmptyMessageDelayed(8585, 3000);
					}
				}) {

					@Override
					protected Map<String, String> getParams() {
						Map<String, String> params = new HashMap<>();
						params.put("action", "UPGRADE");
						params.put("riderid", String.valueOf(riderId));
						params.put("pid", Constants.name);
						params.put("uuid", Constants.deviceUuid);
						return params;
					}
				};
				RequestQueueHolder.getRequestQueue().add(request);
			} catch(Exception exc) {
				handler.sendEmptyMessageDelayed(8585, 3000);
			}
		}
	}

	/**
	 * Loads the monthly report (action MonthReport) into SummaryCache, one row per day and then a
	 * total row added with index 0 that sums cnt, cost, fee and taxpay; two days with cnt 3 and 4
	 * give a total cnt of 7. On success it opens RiderMonthReport, or in refresh mode refreshes
	 * the instance if one exists. Each failure path re-posts through retryWithText ten seconds
	 * later.
	 */
	private void loadMonthReport(String sDate, int ACT, boolean openScreen) {
		if(progressDialog != null) {
			if(progressDialog.isShowing())
				progressDialog.dismiss();
		}
		if(++retryCount > 2) {
			ToastUtils.showToastIfContext(MainTabActivity.this, "해당정보를 가져오지 못했습니다.\n잠시후에 재시도하십시요.");
			retryCount = 0;
		}
		else
		{
			progressDialog = ProgressDialog.show(MainTabActivity.this, "월별내역 로딩중!!!", "잠시만 기다려주세요.");
			progressDialog.setCancelable(true);
			try {
			StringRequest request = new StringRequest(Request.Method.POST, "http://" + Constants.serverHost + ":4300/api/action.asp", new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					int resultCode = ResponseParser.getResultCode(response);
					if (resultCode == 1) {
						try {
							final JSONArray jsonArray = new JSONObject(response).getJSONArray("results")
									.getJSONObject(0).getJSONArray("ridermonthreport");
							SummaryCache summaryCache = SummaryCache.getInstance();
							// The cache is cleared before filling, so an empty array leaves no day
							// rows and no total row.
							summaryCache.clear();
							if (jsonArray.length() > 0) {
								int sum_cnt = 0;
								int sum_cost = 0;
								int sum_fee = 0;
								int sum_taxpay = 0;
								for (int i = 0; i < jsonArray.length(); i++) {
									// Each row is parsed again from the full response; it is the
									// same object as element i of jsonArray.
									final JSONObject jsonObject = new JSONObject(response).getJSONArray("results")
											.getJSONObject(0).getJSONArray("ridermonthreport").getJSONObject(i);
									summaryCache.addRecord(i, jsonObject.getString("nday"), jsonObject.getInt("cnt"), jsonObject.getInt("cost"),
											jsonObject.getInt("fee"), jsonObject.getInt("taxpay"));
									sum_cnt += jsonObject.getInt("cnt");
									sum_cost += jsonObject.getInt("cost");
									sum_fee += jsonObject.getInt("fee");
									sum_taxpay += jsonObject.getInt("taxpay");
								}
								summaryCache.addRecord(0, "합계", sum_cnt, sum_cost, sum_fee, sum_taxpay);

							}
							if(progressDialog != null) {
								if(progressDialog.isShowing())
									progressDialog.dismiss();
							}
							retryCount = 0;
							if (openScreen)
								startActivity(new Intent(MainTabActivity.this, RiderMonthReport.class));
							else if (RiderMonthReport.getInstance() != null)
								RiderMonthReport.getInstance().refreshReport();
						} catch (Exception e) {
							retryWithText(sDate, ACT,0);
						}
					}
					else
						retryWithText(sDate, ACT,0);
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					retryWithText(sDate, ACT,0);
				}
			}){
				@Override
				protected Map<String, String> getParams(){
					// sDate must hold two lines separated by a newline, and the second line needs
					// at least six digits after hyphens are removed. Its first four and next two
					// characters are joined with a hyphen into the year-month ymd1 value; a
					// shorter or single-line sDate throws here.
					String[] tmp = sDate.replace("-","").split("\\n");
					tmp[1] = tmp[1].substring(0,4) + "-" + tmp[1].substring(4,6);
					Map<String, String>  params = new HashMap<String, String>();
					params.put("action","MonthReport");
					params.put("ymd1",tmp[1]);
					params.put("riderid", String.valueOf(riderId));
					return params;
				}
			};

				RequestQueueHolder.getRequestQueue().add(request);
			} catch (Exception ignored) {
				retryWithText(sDate, ACT,0);
			}
		}
	}

	/**
	 * Fetches one notice by msgid (action NOTICE) and shows its title, msg and mtype through
	 * showNoticeDialog; ACT is only carried through to the confirm sent from that dialog. An empty
	 * notice array counts as success, so nothing is shown and retryCount resets. Failures re-post
	 * message 24 ten seconds later.
	 */
	private void requestNotice(int msgid,int ACT) {
		if(progressDialog != null) {
			if(progressDialog.isShowing())
				progressDialog.dismiss();
		}
		if(++retryCount > 2) {
			ToastUtils.showToastIfContext(MainTabActivity.this, "해당정보를 가져오지 못했습니다.\n잠시후에 재시도하십시요.");
			retryCount = 0;
		}
		else
		{
			progressDialog = ProgressDialog.show(MainTabActivity.this, "공지정보 로딩중!!!", "잠시만 기다려주세요.");
			progressDialog.setCancelable(true);
			try {
				StringRequest request = new StringRequest(Request.Method.POST, "http://" + Constants.serverHost + ":4300/api/action.asp", new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						int resultCode = ResponseParser.getResultCode(response);

						if (resultCode == 1) {
							try {
								final JSONArray jsonArray = new JSONObject(response).getJSONArray("results")
										.getJSONObject(0).getJSONArray("notice");
								if (jsonArray.length() > 0) {
									final JSONObject jsonObject = new JSONObject(response).getJSONArray("results")
											.getJSONObject(0).getJSONArray("notice").getJSONObject(0);
									showNoticeDialog(msgid,ACT,jsonObject.getString("title"),jsonObject.getString("msg"),jsonObject.getString("mtype"));
								}
								if(progressDialog != null) {
									if(progressDialog.isShowing())
										progressDialog.dismiss();
								}
								retryCount= 0;
							} catch(Exception exception) {
								retryNotice(msgid,ACT);
							}
						} else {
							retryNotice(msgid,ACT);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						retryNotice(msgid,ACT);
					}
				}){
					@Override
					protected Map<String, String> getParams(){
						Map<String, String>  params = new HashMap<String, String>();
						params.put("action","NOTICE");
						params.put("msgid",""+msgid);
						return params;
					}
				};
				RequestQueueHolder.getRequestQueue().add(request);
			} catch (Exception exc) {
				retryNotice(msgid,ACT);
			}
		}
	}

	/**
	 * Loads the rider's completed orders for ymd (action ORDER) into EndOrderStore, then opens
	 * RiderOrderActivity or, in refresh mode, reloads its running instance. That instance is
	 * fetched directly in refresh mode, and any exception there is caught below and leads to a
	 * retry like a parse error.
	 */
	private void loadRiderOrders(String ymd, int ACT,boolean openScreen) {
		if(progressDialog != null) {
			if(progressDialog.isShowing())
				progressDialog.dismiss();
		}
		if(++retryCount > 2) {
			ToastUtils.showToastIfContext(MainTabActivity.this, "해당정보를 가져오지 못했습니다.\n잠시후에 재시도하십시요.");
			retryCount = 0;
		}
		else
		{
			progressDialog = ProgressDialog.show(MainTabActivity.this, "완료오더 로딩중!!!", "잠시만 기다려주세요.");
			progressDialog.setCancelable(true);
			try {
				StringRequest request = new StringRequest(Request.Method.POST, "http://" + Constants.serverHost + ":4300/api/action.asp", new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						int resultCode = ResponseParser.getResultCode(response);
						if (resultCode == 1) {
							try {
								final JSONArray jsonArray = new JSONObject(response).getJSONArray("results")
										.getJSONObject(0).getJSONArray("riderorder");
								EndOrderStore endOrderStore = EndOrderStore.getInstance();
								// The store is emptied first, so an empty array leaves the order
								// screen with no rows.
								endOrderStore.clearOrders();
								if (jsonArray.length() > 0) {
									for (int i = 0; i < jsonArray.length(); i++) {
										final JSONObject jsonObject = new JSONObject(response).getJSONArray("results")
												.getJSONObject(0).getJSONArray("riderorder").getJSONObject(i);
										endOrderStore.addOrder(i, jsonObject.getString("state"), jsonObject.getString("time"), jsonObject.getInt("cost"),
												jsonObject.getInt("receipts"), jsonObject.getString("paytype"), jsonObject.getString("smemo"), jsonObject.getString("dmemo"),
												jsonObject.getString("taxpay"));
									}
								}
								if(progressDialog != null) {
									if(progressDialog.isShowing())
										progressDialog.dismiss();
								}
								retryCount= 0;
								if (openScreen)
									startActivity(new Intent(MainTabActivity.this, RiderOrderActivity.class));
								else
									RiderOrderActivity.getInstance().refreshReport();
							} catch(Exception exception) {
								// retryWithDate sends ymd back as an integer, so ymd must contain
								// only digits.
								retryWithDate(ymd,ACT);
							}
						} else {
							retryWithDate(ymd,ACT);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						retryWithDate(ymd,ACT);
					}
				}){
					@Override
					protected Map<String, String> getParams(){
						Map<String, String>  params = new HashMap<String, String>();
						params.put("action","ORDER");
						params.put("ymd",ymd);
						params.put("pid",Constants.name);
						params.put("riderid",String.valueOf(riderId));
						Log.e("MainTabActivity","RiderID:"+riderId);
						return params;
					}
				};
				RequestQueueHolder.getRequestQueue().add(request);
			} catch (Exception exc) {
				retryWithDate(ymd,ACT);
			}
		}
	}

	/**
	 * Loads the records for the two-line date range in sDate (action TONGJANG1) into
	 * RiderTongjangStore and then appends a total row with index 0. The price column is summed,
	 * but sumcoin takes the last row's value. Prices 1000 and -300 with sumcoin 5000 then 4700
	 * give a total row of price 700 and coin 4700. Open or refresh mode and the retries work as in
	 * the other loaders.
	 */
	private void loadTongjang(String sDate, int ACT,boolean openScreen) {
		if(progressDialog != null) {
			if(progressDialog.isShowing())
				progressDialog.dismiss();
		}
		if(++retryCount > 2) {
			ToastUtils.showToastIfContext(MainTabActivity.this, "해당정보를 가져오지 못했습니다.\n잠시후에 재시도하십시요.");
			retryCount = 0;
		}
		else
		{
			progressDialog = ProgressDialog.show(MainTabActivity.this, "일일입출금내역 로딩중!!!", "잠시만 기다려주세요.");
			progressDialog.setCancelable(true);
			try {
				StringRequest request = new StringRequest(Request.Method.POST, "http://" + Constants.serverHost + ":4300/api/action.asp", new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						int resultCode = ResponseParser.getResultCode(response);
						if (resultCode == 1) {
							try {
								final JSONArray jsonArray = new JSONObject(response).getJSONArray("results")
										.getJSONObject(0).getJSONArray("ridertongjang");
								RiderTongjangStore riderTongjangStore = RiderTongjangStore.getInstance();
								// Cleared before filling, so an empty array leaves the store with
								// no rows and no total row.
								riderTongjangStore.clearRecords();
								if (jsonArray.length() > 0) {
									int sum_Price = 0;
									int sum_Coin = 0;
									for (int i = 0; i < jsonArray.length(); i++) {
										final JSONObject jsonObject = new JSONObject(response).getJSONArray("results")
												.getJSONObject(0).getJSONArray("ridertongjang").getJSONObject(i);
										riderTongjangStore.addRecord(i, jsonObject.getString("type"), jsonObject.getString("time"), jsonObject.getInt("price"),
												jsonObject.getInt("sumcoin"), jsonObject.getString("remark"));
										sum_Price += jsonObject.getInt("price");
										sum_Coin = jsonObject.getInt("sumcoin");
									}
									riderTongjangStore.addRecord(0, "합계", "", sum_Price, sum_Coin, "");
								}
								if(progressDialog != null) {
									if(progressDialog.isShowing())
										progressDialog.dismiss();
								}
								retryCount= 0;
								if (openScreen)
									startActivity(new Intent(MainTabActivity.this, RiderTongjangActivity.class));
								else
									RiderTongjangActivity.getInstance().reloadData();
							} catch(Exception exception) {
								retryWithText(sDate,ACT,0);
							}
						} else {
							retryWithText(sDate,ACT,0);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						retryWithText(sDate,ACT,0);
					}
				}){
					@Override
					protected Map<String, String> getParams(){
						// After hyphens are removed, the first line becomes ymd and the second
						// ymd1; sDate must contain the newline or reading the second element
						// throws.
						String[] tmp = sDate.replace("-","").split("\n");
						Map<String, String>  params = new HashMap<String, String>();
						params.put("action","TONGJANG1");
						params.put("ymd",tmp[0]);
						params.put("ymd1",tmp[1]);
						params.put("pid",Constants.name);
						params.put("riderid",String.valueOf(riderId));
						return params;
					}
				};
				RequestQueueHolder.getRequestQueue().add(request);
			} catch (Exception exc) {
				retryWithText(sDate,ACT,0);
			}
		}
	}

	/**
	 * Loads per-day call totals (action RiderCallR, read from the ridertongjang array) into
	 * SummaryCache, then appends a total row that sums cnt, cost, receipts and taxpay. It opens
	 * RiderTongjangSumActivity or refreshes an open instance, and failures retry through
	 * retryWithText like loadMonthReport.
	 */
	private void loadDailyCalls(String sDate, int ACT,boolean openScreen) {
		if(progressDialog != null) {
			if(progressDialog.isShowing())
				progressDialog.dismiss();
		}
		if(++retryCount > 2) {
			ToastUtils.showToastIfContext(MainTabActivity.this, "해당정보를 가져오지 못했습니다.\n잠시후에 재시도하십시요.");
			retryCount = 0;
		}
		else
		{
			progressDialog = ProgressDialog.show(MainTabActivity.this, "일자별콜 내역 로딩중!!!", "잠시만 기다려주세요.");
			progressDialog.setCancelable(true);
			try {
				StringRequest request = new StringRequest(Request.Method.POST, "http://" + Constants.serverHost + ":4300/api/action.asp", new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						int resultCode = ResponseParser.getResultCode(response);
						if (resultCode == 1) {
							try {
								final JSONArray jsonArray = new JSONObject(response).getJSONArray("results")
										.getJSONObject(0).getJSONArray("ridertongjang");
								SummaryCache summaryCache = SummaryCache.getInstance();
								summaryCache.clear();
								if (jsonArray.length() > 0) {
									int sum_cnt = 0;
									int sum_cost = 0;
									int sum_receipts = 0;
									int sum_taxpay = 0;
									for (int i = 0; i < jsonArray.length(); i++) {
										final JSONObject jsonObject = new JSONObject(response).getJSONArray("results")
												.getJSONObject(0).getJSONArray("ridertongjang").getJSONObject(i);
										summaryCache.addRecord(i, jsonObject.getString("date"), jsonObject.getInt("cnt"), jsonObject.getInt("cost"),
												jsonObject.getInt("receipts"), jsonObject.getInt("taxpay"));
										sum_cnt += jsonObject.getInt("cnt");
										sum_cost += jsonObject.getInt("cost");
										sum_receipts += jsonObject.getInt("receipts");
										sum_taxpay += jsonObject.getInt("taxpay");
									}
									summaryCache.addRecord(0, "합계", sum_cnt, sum_cost, sum_receipts, sum_taxpay);

								}
								if(progressDialog != null) {
									if(progressDialog.isShowing())
										progressDialog.dismiss();
								}
								retryCount= 0;
								if (openScreen)
									startActivity(new Intent(MainTabActivity.this, RiderTongjangSumActivity.class));
								else if (RiderTongjangSumActivity.getInstance() != null)
									RiderTongjangSumActivity.getInstance().reloadData();
							} catch(Exception exception) {
								retryWithText(sDate,ACT,0);
							}
						} else {
							retryWithText(sDate,ACT,0);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						retryWithText(sDate,ACT,0);
					}
				}){
					@Override
					protected Map<String, String> getParams(){
						String[] tmp = sDate.replace("-","").split("\\n");
						Map<String, String>  params = new HashMap<String, String>();
						params.put("action","RiderCallR");
						params.put("ymd",tmp[0]);
						params.put("ymd1",tmp[1]);
						params.put("pid",Constants.name);
						params.put("riderid",String.valueOf(riderId));
						return params;
					}
				};
				RequestQueueHolder.getRequestQueue().add(request);
			} catch (Exception exc) {
				retryWithText(sDate,ACT,0);
			}
		}
	}

	/**
	 * Schedules message 24 ten seconds later; requestNotice increments retryCount again on
	 * arrival, so the third attempt ends the chain with a toast.
	 */
	private void retryNotice(int msgid, int ACT)
	{
		Message msg = new Message();
		msg.what = 24;
		msg.arg1 = msgid;
		msg.arg2 = ACT;
		sendMessageDelayed(msg,10000);
	}
	/**
	 * Schedules message 25 ten seconds later with ACT in arg1 and ymd parsed into arg2; a
	 * non-numeric ymd throws NumberFormatException out of this call.
	 */
	private void retryWithDate(String ymd, int ACT)
	{
		Message msg = new Message();
		msg.what = 25;
		msg.arg1 = ACT;
		msg.arg2 = Integer.parseInt(ymd);
		sendMessageDelayed(msg,10000);
	}
	/**
	 * Schedules message 25 ten seconds later with the original text in obj, so the two-line date
	 * survives intact; Tag goes to arg2, and every caller here passes 0.
	 */
	private void retryWithText(String sDate, int ACT, int Tag)
	{
		Message msg = new Message();
		msg.what = 25;
		msg.arg1 = ACT;
		msg.arg2 = Tag;
		msg.obj = sDate;
		sendMessageDelayed(msg,10000);
	}

	/**
	 * Runs only when coarse location is granted and background location is not. It shows a warning
	 * that server dispatch needs location allowed all the time; its button requests background
	 * location with request code 100, and only on API 29 and later.
	 */
	private void requestBackgroundLocation() {
		// Only ask when coarse location is granted but background location is not.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_COARSE_LOCATION) !=
				PackageManager.PERMISSION_GRANTED) {
			return;
		}
		if (ContextCompat.checkSelfPermission(this,
				"android.permission.ACCESS_BACKGROUND_LOCATION") ==
				PackageManager.PERMISSION_GRANTED) {
			return;
		}

		SimpleDialog alertDialog = new SimpleDialog(this);
		alertDialog.setClickListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					requestPermissions(new String[]{"android.permission.ACCESS_BACKGROUND_LOCATION"}, 100);
					return;
				}
			}
		});
		alertDialog.show("위치 사용허용을 '항상허용' 으로 하지 않으시면 서버배차를 받지 못합니다!","주의");
	}

	/**
	 * Same wake sequence as handler case 7777 but with a different wake lock tag; it reads the
	 * PowerManager through appContext, so onCreate must have set that field.
	 */
	@SuppressLint("InvalidWakeLockTag")
	private void wakeUpApp() {
		PowerManager pm = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
		WakeLockHelper.acquireWakeLock(MainTabActivity.this);

		Context context = getApplicationContext();
		Intent nIntent = new Intent(context, DummyActivity.class);
		nIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(nIntent);

		wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK
				|PowerManager.ACQUIRE_CAUSES_WAKEUP|PowerManager.ON_AFTER_RELEASE, "dyinfo");
		wakeLock.acquire();
		wakeLock.release();

		wakeLock = null;
	}

	/**
	 * Sets the TabWidget's private bottom strip drawables by reflection. If those fields do not
	 * exist on the running platform, it calls setStripEnabled(false) reflectively instead; any
	 * other failure is only logged and the default strip stays.
	 */
	private void styleTabStrips(TabWidget widget) {
		try {
			Field mBottomLeftStrip;
			Field mBottomRightStrip;

			mBottomLeftStrip = widget.getClass().getDeclaredField("mBottomLeftStrip");
			mBottomRightStrip = widget.getClass().getDeclaredField("mBottomRightStrip");

			if (!mBottomLeftStrip.isAccessible()) {
				mBottomLeftStrip.setAccessible(true);
			}
			if (!mBottomRightStrip.isAccessible()) {
				mBottomRightStrip.setAccessible(true);
			}

			mBottomLeftStrip.set(widget, this.getResources().getDrawable(R.drawable.selector_tab_context_bg_emerald));
			mBottomRightStrip.set(widget, this.getResources().getDrawable(R.drawable.selector_tab_context_bg_emerald));
		} catch (NoSuchFieldException e) {
			try {
				Method method = widget.getClass().getDeclaredMethod("setStripEnabled", boolean.class);
				method.invoke(widget, false);
			} catch (Exception ex) {
				Log.e("MainTabActivity", ex.getMessage());
			}

		} catch (Exception e) {
			Log.e("MainTabActivity", e.getMessage());
		}

	}

	/**
	 * Non-cancellable dialog whose only button opens the system request to exempt this package
	 * from battery optimization.
	 */
	private void showBatteryPermissionDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		builder.setCancelable(false);
		builder.setTitle("권한이 필요합니다.");
		String appName = getResources().getString(R.string.app_name);
		builder.setMessage(appName + "앱을 절전기능에서 원활하게 사용하기 위해서는 해당 어플을 \"배터리 사용량 최적화\" 목록에서 제외하는 권한이 필요합니다.")
				.setPositiveButton("권한설정이동", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
						intent.setData(Uri.parse("package:" + getPackageName()));
						startActivity(intent);
					}
				})
				.create()
				.show();
	}

	/**
	 * Shows the app name and the coin value from dataManager.getOrderMode() in both the window
	 * title and the two header TextViews. NumberFormat uses the default locale, so 12345 reads
	 * 12,345 where commas group digits. It needs bindManagers to have run.
	 */
	private void refreshTitleAndMoney() {
		StringBuffer titleBuf = new StringBuffer();
		titleBuf.append(getResources().getString(R.string.app_name));
		NumberFormat numToStringTransform = NumberFormat.getInstance();
		titleBuf.append(" ").append("  코인 : " +numToStringTransform.format(dataManager.getOrderMode())+"원");
		getWindow().setTitle(titleBuf.toString());
		((TextView)findViewById(R.id.tvTitle)).setText(getResources().getString(R.string.app_name));
		((TextView)findViewById(R.id.tvMoney)).setText("코인 : " +numToStringTransform.format(dataManager.getOrderMode())+"원");
	}

	/**
	 * Acts only while the activity is in the foreground: shows the notice, saves it to the local
	 * database, and sends event 2080 through AppSingleton when the notice list screen exists. OK
	 * sends confirmNotice with ACT, and errors there are only logged. In the background the notice
	 * is neither shown nor saved.
	 */
	private void showNoticeDialog(int msgid, int ACT, String title, String msg, String nday){

		if (isForeground) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
			builder.setIcon(R.drawable.icon);
			builder.setTitle("공지사항\n" + nday);
			builder.setMessage("제목:" + title + "\n\n" + msg);
			builder.setCancelable(false);
			builder.setPositiveButton("확인",new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int id) {
					try {
						orderController.confirmNotice(ACT);
					} catch(Exception es) {
						Log.e("MainTabActivity", es.toString());
					}
				}
			});
			final AlertDialog alertD = builder.create();
			alertD.show();
			dataManager.getDatabaseManager().insertNotice(msgid, title, msg, nday);
			if(NoticeListActivity.getInstance() != null) {
				AppSingleton.getInstance().sendEvent(2080, null);
			}
		}
	}

	private void setOrderCountText(int currCount)
	{
		((TextView)findViewById(R.id.tvOrderCount)).setText(currCount + "건");
	}

	/**
	 * A non-empty text replaces the status line and turns it white when it contains the
	 * in-progress word; empty text leaves the line as it was. Every call advances the heartbeat:
	 * index 5 shows the last symbol, becomes 6 and wraps to 0.
	 */
	private void setOrderInfoText(String OrderInfo)
	{
		if (OrderInfo.length() > 0)
		{
			TextView tv = (TextView)findViewById(R.id.tvOrderInfo);
			if (OrderInfo.contains("진행건"))
				tv.setTextColor(Color.rgb(255, 255, 255));		// 흰색
			tv.setText(OrderInfo);
		}
		((TextView)findViewById(R.id.tvAlive)).setText(aliveSymbols[aliveIndex++]);
		if (aliveIndex == 6)
			aliveIndex = 0;
	}

	/**
	 * The battery prompt appears only on API 23 and later, and only when the package is not
	 * already exempt.
	 */
	private void checkBatteryOptimization() {
		PowerManager powerManager = (PowerManager)this.getSystemService(POWER_SERVICE);
		if (Build.VERSION.SDK_INT >= 23) {
			if (!powerManager.isIgnoringBatteryOptimizations(getPackageName())) {
				showBatteryPermissionDialog();
			}
		}
	}

	/**
	 * Runs on each countdown tick: decrements the seconds without going below 0, vibrates by user
	 * preference and cancels the timer once one second is left. Starting from 10, ticks bring it
	 * to 9, 8 and on down to 1, where the timer stops, so there are at most nine vibrations.
	 * Returns true while seconds remain above 0.
	 */
	private boolean tickCountdown() {
		boolean result = false;
		countdownSeconds--;
		if (countdownSeconds < 0)
			countdownSeconds = 0;
		if (vibrationHelper != null)
			vibrationHelper.vibrateByPreference();

		if (countdownSeconds == 1 && countDownTimer != null) {
			countDownTimer.cancel();
			countDownTimer = null;
			}

		if (countdownSeconds > 0)
			result = true;
		return result;
	}

	/**
	 * Both settings and flags packets from the network worker become handler message 5, so
	 * onServiceNotice handles them on the main thread in the same way.
	 */
	protected void registerServiceListener() {
		serverClient.setListener(new NetworkWorker.ResultListener() {
			@Override
			public void onSettingsReceived(PacketSettings packetSettings) {
				Message msg = handler.obtainMessage(5, packetSettings);
				handler.sendMessage(msg);
			}

			@Override
			public void onFlagsReceived(PacketFlags packetFlags) {
				Message msg = handler.obtainMessage(5, packetFlags);
				handler.sendMessage(msg);
			}
		});
	}

	/**
	 * Sends confirm type 1, clears orderStarted and arms a resend in two seconds; message 22 sets
	 * orderStarted, and a pending resend then does nothing.
	 */
	protected void onOrderStartWait(Message msg) {
		loadingHelper.show(this, null, "잠시만 기다려 주십시오.");
		orderController.requestConfirm(1);
        orderStarted = false;
		retryOrderCountdown(2000);
	}

	/**
	 * Same handshake for confirm type 2; message 15 sets dispatchStarted. The refresher is set
	 * first so the client can hide the loading indicator once it refreshes.
	 */
	protected void onDispatchWait(Message msg)
	{
		loadingHelper.show(this, null, "배차 확정 중입니다. 잠시만 기다려 주십시오. 오류가 발생하면 센터로 연락 주십시오.");

		orderController.setRefresher(orderCallback);
		orderController.requestConfirm(2);
		DebugLog.logError("배차 확정 중입니다");

		dispatchStarted = false;
		retryDispatchCountdown(2000);
	}

	/**
	 * Completes the dispatch handshake: marks the assigned order state 1, stores its full text in
	 * orderInfo, ends the pending request, switches to the second tab and shows a full-screen
	 * OrderInfoDialog. A null order still gets a dialog. The personal-order sound plays once per
	 * set flag because the flag is cleared before playing.
	 */
	protected void showOrderDialog(Message msg) {
		dispatchStarted = true;
		dispatchRetryCount = 0;
		RequestInfo request = RequestInfo.getInstance();
		OrderDetail order = request.getAssignedOrder();
		if(order != null)
		{
			order.setState(1);
			orderInfo = order.buildFullText(order.getState());
		}
		request.endRequest();
		OrderManager.getInstance();

		if(orderDialog != null)
		{
			orderDialog.dismiss();
			orderDialog = null;
		}


		tabHost.setCurrentTab(1);
		orderDialog = new OrderInfoDialog(this, order, 1);
		orderDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		orderDialog.setCancelable(true);
		orderDialog.show();
		// Attributes are changed after show(), once the dialog window exists, to stretch it over
		// the whole screen.
		WindowManager.LayoutParams lpWindow = orderDialog.getWindow().getAttributes();
		lpWindow.width = WindowManager.LayoutParams.MATCH_PARENT;
		lpWindow.height = WindowManager.LayoutParams.MATCH_PARENT;
		orderDialog.getWindow().setAttributes(lpWindow);

		if (Constants.playPersonOrderSound) {
			Constants.playPersonOrderSound = false;
			CommonUtils.playSound(MainTabActivity.this, R.raw.personorder);
		}
	}

	/**
	 * Reply to confirm type 1: stops the resends, hides the indicator and opens
	 * ConfirmOrder2Activity.
	 */
	protected void startConfirmOrder2(Message msg)
	{
		orderStarted = true;
		orderRetryCount = 0;
		loadingHelper.dismiss();
		startActivity(new Intent(this, ConfirmOrder2Activity.class));
	}

	/**
	 * Splits the packet text on commas and hands every part to CommonUtils.sendNotice; a null
	 * packet is ignored.
	 */
	protected void onNoticePacket(Message msg) {
		PacketStringReply notice = (PacketStringReply)msg.obj;
		if (notice == null)
			return;
		String[] tmp = notice.getText().split(",");
		if (tmp.length >= 1) {
			CommonUtils.sendNotice(appContext, tmp);
		}
	}

	/**
	 * Stops MainService and starts it again, as a foreground service on API 26 and later, where
	 * background apps cannot start plain services.
	 */
	protected void restartMainService() {
		Intent intent = new Intent(getApplicationContext(), MainService.class);
		intent.setPackage(getPackageName());
		stopService(intent);
		intent.setPackage(getPackageName());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			startForegroundService(intent);
		} else {
			startService(intent);
		}
	}

	/**
	 * Closes whichever connection exists and runs a check after each; that check reconnects and
	 * re-posts itself while a connect fails.
	 */
	protected void reconnectServers() {
		if (orderController != null) {
			orderController.close();
			updateConnectionStatus();
		}
		if (serverClient != null) {
			serverClient.stop();
			updateConnectionStatus();
		}
	}

	protected void requestReconnect(Message msg)
	{
		handler.sendEmptyMessage(28);
	}

	/**
	 * A msgId of 0 shows a plain alert; when its text has both the in-progress and
	 * completion-report words, Constants.hasForwardedOrder is set and OK moves to the second tab.
	 * A negative id shows the packet text as a toast and a positive id a generic toast. Both of
	 * those fetch the notice, passing the id as ACT as well.
	 */
	protected void showAnnouncement(Message msg)
	{
		PacketNoticeMessage announcement = (PacketNoticeMessage)msg.obj;
		if (announcement == null)
			return;		// Invalid message

		if (announcement.getMsgId() == 0) {
			final PacketNoticeMessage packet = announcement;
			if (announcement.getText().contains("진행건이") && announcement.getText().contains("완료보고"))
				Constants.hasForwardedOrder = true;
			else
				Constants.hasForwardedOrder = false;
			SimpleDialog alertDialog = new SimpleDialog(this);
			alertDialog.setClickListener(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (packet.getText().contains("진행건이") && packet.getText().contains("완료보고"))
					{
						tabHost.setCurrentTab(1);
                    }
				}
			});
			alertDialog.show(announcement.getText(), "알림");
		} else if (announcement.getMsgId() < 0){
			requestNotice(announcement.getMsgId(),announcement.getMsgId());
			ToastUtils.showToastIfContext(this, announcement.getText());
		} else {
			requestNotice(announcement.getMsgId(),announcement.getMsgId());
			ToastUtils.showToastIfContext(this, "공지사항을 확인하십시오.");
		}
	}

	/**
	 * Wakes the screen and brings the app forward, then starts Confirm1Service.
	 */
	protected void openConfirmOrder(Message msg)
	{
		wakeUpApp();
		startService(new Intent(this, Confirm1Service.class));
	}

	/**
	 * Stores the packet's coin value, closes the order dialog and any open history detail, clears
	 * isPending, selects the first tab and starts the ten-second vibrating countdown. A message of
	 * two characters or fewer is shown after a network warning instead. The alert is skipped only
	 * when the message has the bracketed marker and orderState.isCabaCancelView() is false; the
	 * countdown runs either way.
	 */
	protected void onOrderAccepted(PacketOrderResult packet) {
		dataManager.setOrderMode(packet.getCoin());
		refreshTitleAndMoney();
		if (packet.isCabaFlag() == false)
			Constants.hasForwardedOrder = false;
		if(orderDialog != null) {
			orderDialog.dismiss();									// 배차 정보창을 닫는다.
		}
		if (OrderHistoryListActivity.getInstance() != null && OrderHistoryListActivity.getInstance().detailDialog != null) {
			OrderHistoryListActivity.getInstance().dismissDetailDialog();
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		builder.setTitle("알림");
		builder.setIcon(R.drawable.icon);
		builder.setCancelable(true);
		Constants.isPending = false;
		if (packet.getMessage().length() > 2) {
			builder.setMessage(packet.getMessage());
		} else {
			builder.setMessage("네트워크가 불안정합니다\n진행중인 오더를 센터에 문의 하세요!" + packet.getMessage());
		}
		tabHost.setCurrentTab(0);
		builder.setPositiveButton("확인",new DialogInterface.OnClickListener() {

			@Override
			public void onClick(final DialogInterface dialog,
								final int id) {
				if(countDownTimer != null) {
					countDownTimer.cancel();
					countDownTimer = null;
				}
			}
		});
		this.vibrationHelper = GlobalRepository.getInstance().getVibrationHelper();
		if (countDownTimer != null)
			countDownTimer.cancel();
		countdownSeconds = 10;
		countDownTimer = new OrderCountdownTimer(countdownSeconds*1000, 1000);
		if(countDownTimer != null) {
			countDownTimer.start();
		}

		if (!(packet.getMessage().contains("(카바)") && !orderState.isCabaCancelView())) {
			builder.create().show();
		}
	}

	/**
	 * Like onOrderAccepted, but the balance is only redrawn, not taken from the packet, and the
	 * cancel text is appended to the message. The new timer is never null, so the alert always
	 * shows.
	 */
	protected void onOrderCancelled(PacketOrderResult packet) {
		refreshTitleAndMoney();
		if(packet.isCabaFlag() == false)
			Constants.hasForwardedOrder = false;
		if(orderDialog != null) {
			orderDialog.dismiss();									// 배차 정보창을 닫는다.
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		builder.setTitle("알림");
		builder.setIcon(R.drawable.icon);
		builder.setCancelable(true);
		Constants.isPending = false;
		if (packet.getMessage().length() > 2) {
			builder.setMessage(packet.getMessage() + "오더가 취소 되었습니다!");
		} else {
			builder.setMessage("네트워크가 불안정합니다\n진행중인 오더를 센터에 문의 하세요!" + packet.getMessage());
		}
		tabHost.setCurrentTab(0);
		builder.setPositiveButton("확인",new DialogInterface.OnClickListener() {

			@Override
			public void onClick(final DialogInterface dialog,
								final int id) {
				if(countDownTimer != null) {
					countDownTimer.cancel();

					countDownTimer = null;
				}
			}
		});
		this.vibrationHelper = GlobalRepository.getInstance().getVibrationHelper();
		if (countDownTimer != null)
			countDownTimer.cancel();
		countdownSeconds = 10;
		countDownTimer = new OrderCountdownTimer(countdownSeconds*1000, 1000);
		if(countDownTimer != null) {
			countDownTimer.start();
			builder.create().show();
		}
	}

	/**
	 * Turns the stored PacketStatus into an alert. When bit 0x80 of the first value is set, the
	 * second value is a wait in seconds: 125 gives 2 min 5 s, 120 gives 2 min and 45 gives 45 s.
	 * Otherwise exact codes pick fixed texts and any other code a generic failure. The code is
	 * always appended in hex, for example 0x20.
	 */
	protected void showPacketError(Message msg)
	{
		PacketStatus pe = dataManager.getOrderInfo();
		if (pe == null) {
			Log.e("MainTabActivity", "Null PacketRequestFail assigned.");
			return;
		}

		StringBuffer buf = new StringBuffer();
		if ((pe.getFirstValue() & 0x80) > 0)
		{
			if (pe.getSecondValue() >= 60)
			{
				int mins = pe.getSecondValue() / 60;
				if (pe.getSecondValue() % 60 > 0)
					buf.append(String.format("배차 요청이 실패하였습니다.\n%d 분 %d 초 후 다시 요청하십시오.", mins, pe.getSecondValue() % 60));
				else
					buf.append(String.format("배차 요청이 실패하였습니다.\n%d 분 후 다시 요청하십시오.", mins));
			}
			else
				buf.append(String.format("배차 요청이 실패하였습니다.\n%d 초 후 다시 요청하십시오.", pe.getSecondValue()));
		}
		else if (pe.getFirstValue() == 0x02)	// 오더 배차 실패
			buf.append("배차실패");
		else if (pe.getFirstValue() == 0x08)
			buf.append("사용 제한 상태입니다.\n사무실에 문의 하세요!");
		else if (pe.getFirstValue() == 0x20)	// 충전금 부족
			buf.append("충전금 부족입니다.");
		else if (pe.getFirstValue() == 0x40)	// 보험미적용기사
			buf.append("보험미적용 상태!\n 사무실에 문의 하세요!");
		else if (pe.getFirstValue() == 0x80)
			buf.append("진행락 상태입니다.\n 사무실에 문의 하세요!");
		else if (pe.getFirstValue() == 0x100)
			buf.append("재접락 상태입니다\n 사무실에 문의 하세요!");
		else if (pe.getFirstValue() == 0x200)
			buf.append("진행중인 오더가 있습니다!\n진행중인 오더를 완료처리 후 자동배차및 수동배차를 사용 하세요!");
		else		// 오더 배차 실패로 간주
			buf.append("배차 요청이 실패하였습니다.\n타기사 배차 또는 요청한 오더가 취소되었을 수 있습니다.\n이외에 기사 잔액, 보험 및 진행중인 오더가 있는지 확인하십시오.");

		buf.append("\n코드=").append(String.format("0x%X", pe.getFirstValue()));
		SimpleDialog alertDialog = new SimpleDialog(this);
		alertDialog.show(buf.toString(), "알림");
	}

	/**
	 * Requests progress state and shows the indicator; openRemainOrder on message 18 hides it.
	 */
	protected void onOrderInProgress(Message msg)
	{
		loadingHelper.show(MainTabActivity.this, null, "진행 요청중입니다. 잠시만 기다려 주십시오.");
		orderController.requestProgress();
	}

	protected void openRemainOrder(Message msg)
	{
		loadingHelper.dismiss();
		startActivity(new Intent(this, RemainOrderActivity.class));
	}

	/**
	 * Reprocess type 1; the refresher hides the indicator when the dispatch client refreshes.
	 */
	protected void onNormalReprocess(Message msg)
	{
		loadingHelper.show(this, null, "일반 재접 처리중입니다. 잠시만 기다려 주십시오. 오류가 발생하면 센터로 연락 주십시오.");

		orderController.setRefresher(orderCallback);
		orderController.requestReprocess(1);
		DebugLog.logError("일반 재접 처리중입니다");
	}

	/**
	 * Reprocess type 2, hidden the same way as type 1.
	 */
	protected void onDetailReprocess(Message msg)
	{
		loadingHelper.show(this, null, "상세 재접 처리중입니다. 잠시만 기다려 주십시오. 오류가 발생하면 센터로 연락 주십시오.");

		orderController.setRefresher(orderCallback);
		orderController.requestReprocess(2);
		DebugLog.logError("상세 재접 처리중입니다");
	}

	/**
	 * Posts message 13 at once, which restarts MainService.
	 */
	protected void requestServiceStart()
	{
		SimpleDialog alertDialog = new SimpleDialog(this);
		alertDialog.setClickListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				handler.sendEmptyMessage(13);
			}
		});
		handler.sendEmptyMessage(13);
	}

	protected void refreshOrders()
	{
		orderController.fetchOrders();
	}

	/**
	 * Acts only while server assignment is on. It sends the current status and shows the
	 * indicator, which onServiceNotice hides when a settings or flags packet comes back.
	 */
	protected void changeServerSettings(Message msg)
	{
		if(!orderState.isServerAssignment())
			return;

		loadingHelper.show(this, null, "서버 배차 설정을 변경합니다. 잠시만 기다려 주십시오.");
		serverClient.sendStatus();
	}

	/**
	 * Same request as changeServerSettings, without the server assignment check.
	 */
	protected void resetServerSettings(Message msg)
	{
		loadingHelper.show(this, null, "서버 배차 설정을 변경합니다. 잠시만 기다려 주십시오.");
		serverClient.sendStatus();
	}

	protected void onServiceNotice(Message msg)
	{
		loadingHelper.dismiss();
		AppSingleton.getInstance().showDialog(1210);
	}

	/**
	 * Fetches the notice named by the packet's msgId and passes its readId as the ACT; a null
	 * packet is ignored.
	 */
	protected void requestNoticeFromPacket(Message msg) {
		PacketMessageRead info = (PacketMessageRead)msg.obj;
		if (info == null)
			return;
		requestNotice(info.getMsgId(), info.getReadId());
	}

	/**
	 * When dataManager.checkStartDay(this) returns false, shows a non-cancellable work-start
	 * dialog with today's date, and OK selects the first tab. Separately, if the login result has
	 * rsFlag 0 and takeUserInfo returns rider info, it shows that info and OK sends
	 * confirmRiderInfo. A missing login result ends the method after the first check.
	 */
	protected void checkWorkStart() {
		if (!dataManager.checkStartDay(this)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
			builder.setCancelable(false);
			builder.setIcon(R.drawable.icon);
			builder.setMessage(getResources().getString(R.string.app_name) + "\n" + FormatUtils.getCurrentDateKorean()
					+ "\n업무를 시작합니다.");
			builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					tabHost.setCurrentTab(0);
				}
			});
			builder.setTitle("<업무시작>");
			builder.show();
		}
		GlobalRepository repository = GlobalRepository.getInstance();
		PacketLoginResult loginResult = repository.getLoginResult();
		if (loginResult == null) {
			return;
		}
		if (loginResult.getRsFlag() == 0) {
			PacketTripInfo riderInfo = repository.takeUserInfo();
			if (riderInfo != null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
				builder.setCancelable(false);
				builder.setIcon(R.drawable.icon);
				builder.setMessage(riderInfo.toString());
				builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						orderController.confirmRiderInfo();
					}
				});
				builder.setTitle("<기사 정보>");
				builder.create().show();
			}
		}
	}

	/**
	 * Skipped while statusCheckSuspended is set. Each call bumps a retry counter kept in
	 * preferences; past 20 it shows a poor-connection dialog whose OK exits through message 1, so
	 * the 21st call shows it. Otherwise it connects the dispatch client and then the network
	 * worker, re-posting 29 two seconds later and returning at the first failure. Those early
	 * returns skip saving the counter. A bad login status also re-posts but goes on. In server
	 * assignment mode 2 it copies the label and coordinates into queue point 2 and uploads it.
	 */
	protected void updateConnectionStatus()
	{
		if (Constants.statusCheckSuspended)
			return;

		int reTryCnt = PrefsStore.getInt("reTryCnt", 0);
		reTryCnt++;
		if (reTryCnt > 20) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
			builder.setTitle("접속 상태 불량");
			builder.setIcon(R.drawable.icon);
			builder.setCancelable(true);
			builder.setMessage("와이파이 사용시\n접속이 불안할수 있습니다.");
			builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					handler.sendEmptyMessage(1);
				}
			});
			builder.create().show();
		} else {
			bindManagers();		// 29 comes from MainService before setupTabs binds them
			if(orderController.connect(this) != SocketClient.STATUS_OK) {
				handler.sendEmptyMessageDelayed(29, 2000);
				return;
			}
			if (serverClient.connect(this) != SocketClient.STATUS_OK)  {
				handler.sendEmptyMessageDelayed(29, 2000);
				return;
			}
			if (orderController.getLoginStatus() != SocketClient.STATUS_OK) {
				Constants.statusCheckSuspended = false;
				handler.sendEmptyMessageDelayed(29, 2000);
			}

			if(orderState.isServerAssignment() && orderState.getMode() == 2) {
				PointInfo backPos = orderState.getQueue(2);
				backPos.setMemo(orderState.label);
				backPos.setMicroCoords(orderState.latitude, orderState.longitude);
				serverClient.sendLocation();
			}
		}
		PrefsStore.putInt("reTryCnt", reTryCnt);
	}

	/**
	 * Resends confirm type 1 until orderStarted is set, at most three times. Trace: the count goes
	 * 0→1, 1→2 and 2→3 with a resend two seconds after each; the next call sees 3, hides the
	 * indicator, resets the count and tells the user to check the completed list. Each resend
	 * comes back here through onOrderStartWait.
	 */
	void retryOrderCountdown(final int interval) {
		if(orderRetryCount > 2)
		{
			loadingHelper.dismiss();
			orderRetryCount = 0;
			showMessageDialog("통신 오류", "완료목록에서 진행콜 확인해 주세요.");
		}
		else {
			orderRetryCount++;
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!orderStarted)
						onOrderStartWait(null);
				}
			}, interval);
		}
	}

	/**
	 * Same limit and timing for confirm type 2, driven by dispatchStarted and dispatchRetryCount.
	 */
	void retryDispatchCountdown(final int interval) {
		if(dispatchRetryCount > 2)
		{
			loadingHelper.dismiss();
			dispatchRetryCount = 0;
			showMessageDialog("통신 오류", "완료목록에서 진행콜 확인해 주세요.");
		}
		else {
			dispatchRetryCount++;
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!dispatchStarted)
						onDispatchWait(null);
				}
			}, interval);
		}
	}

	/**
	 * A delay of 0 sends at once; any other delay schedules the message on the same handler.
	 */
	public void sendMessageDelayed(Message msg, long delay) {
		if (delay == 0) {
			handler.sendMessage(msg);
		} else {
			handler.sendMessageDelayed(msg, delay);
		}
	}

	/**
	 * Fills tabLayouts from the TabWidget, the first child of the host's first LinearLayout, and
	 * sizes each icon and label. Each indicator must be a RelativeLayout with an ImageView then a
	 * TextView, and there can be no more than four tabs.
	 */
	public void styleTabs() {
		TabWidget tw = (TabWidget)((LinearLayout)tabHost.getChildAt(0)).getChildAt(0);
		for (int i=0; i<tw.getChildCount(); i++) {
			tabLayouts[i] = (RelativeLayout)tw.getChildAt(i);
			ImageView iv = (ImageView)tabLayouts[i].getChildAt(0);
			iv.setPadding(0, 10, 0, 0);
			TextView tv = (TextView)tabLayouts[i].getChildAt(1);
			tv.setTextSize(16);
			tv.setGravity(Gravity.BOTTOM);
			tv.setHeight(70);
		}
	}

	/**
	 * Yes posts message 1, which stops the service and kills the process a second later; No only
	 * closes the dialog.
	 */
	@Override
	public void onBackPressed() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		builder.setTitle("프로그램종료");
		builder.setIcon(R.drawable.icon);
		builder.setMessage("프로그램을 종료하시겠습니까?");
		builder.setPositiveButton("예",new DialogInterface.OnClickListener() {

			@Override
			public void onClick(final DialogInterface dialog,
								final int id) {
				handler.sendEmptyMessage(1);
			}
		});
		builder.setNegativeButton("아니오",new DialogInterface.OnClickListener() {

			@Override
			public void onClick(final DialogInterface dialog,
								final int id) {
			}
		});
		AlertDialog alertD = builder.create();
		alertD.show();
	}

	/**
	 * While FlagStore is not enabled, it keeps the screen on, routes volume keys to music,
	 * initialises the request queue, calls d.d.a.a.a.c with a string resource, registers the
	 * handler and starts LoadingActivity; the tabs come later through message 2. When it is
	 * enabled, the activity finishes and stops MainService if no top activity is registered.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.maintab);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

		// Permits every operation on the main thread, so blocking socket connects and file writes
		// made from handler cases do not raise StrictMode errors.
		if(android.os.Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}


		if (!FlagStore.getInstance().isEnabled()) {
			appContext = this;

			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			RequestQueueHolder.init(this);
			d.d.a.a.a.c(this, getString(R.string.kakao_app_key));

			MainTabSingleton.getInstance().registerHandler(handler, "MainTabActivity");
			startActivity(new Intent(this, LoadingActivity.class));
		} else {
			finish();
			if(MainTabSingleton.getInstance().getTopActivity() == null) {
				Intent intent = new Intent(getApplicationContext(), MainService.class);
				intent.setPackage(getPackageName());
				stopService(intent);
			}
		}


	}

	/**
	 * Unregisters the handler before anything else so no message reaches a destroyed activity,
	 * then releases a still-held wake lock and stops MainService when no top activity is
	 * registered.
	 */
	@Override
	protected void onDestroy() {
		MainTabSingleton.getInstance().unregisterHandler(handler);
		if(wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}

		if(MainTabSingleton.getInstance().getTopActivity() == null) {
			Intent intent = new Intent(getApplicationContext(), MainService.class);
			intent.setPackage(getPackageName());
			stopService(intent);
		}

		super.onDestroy();
	}

	/**
	 * On API 23 and later, once terms, privacy and location have been accepted but overlay drawing
	 * is not allowed, shows a prompt whose button opens this package's overlay settings. Below API
	 * 30 the text asks for the permission directly; from API 30 it explains how to search for the
	 * app in the settings list.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		isForeground = true;

		PrefsStore.init(this);
		if(PrefsStore.getBoolean("terms", false) && PrefsStore.getBoolean("privacy", false) && PrefsStore.getBoolean("location", false)
				&& CommonUtils.canDrawOverlay(getApplicationContext()) == false) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (confirmDialog != null)
					confirmDialog.dismiss();
				confirmDialog = new SimpleDialog(this);
				confirmDialog.setClickListener(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						MainTabActivity.this.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
								Uri.parse("package:" + MainTabActivity.this.getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

					}
				});

				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
					confirmDialog.show("이 앱이 다른 앱보다 항상 위에 표시되도록 허용해 주세요. 이 경우, 다른 앱을 사용할 때 방해가 될 수 있습니다.\n\n\"" + getResources().getString(R.string.app_name) + "\" 권한허용 해주세요.",
							"다른 앱 위에 표시 설정");
				else
					confirmDialog.show("이 앱이 다른 앱보다 항상 위에 표시되도록 허용해 주세요. 이 경우, 다른 앱을 사용할 때 방해가 될 수 있습니다.\n\n돋보기 검색을 클릭후 \"" + getResources().getString(R.string.app_name) + "\"검색후 설정해주세요.",
							"다른 앱 위에 표시 설정");

			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		isForeground = false;
	}

	/**
	 * Records the tab tag in Constants.currentTabName and sets each tab's icon to its selected or
	 * normal drawable. Entering tab1 requests the order list with an empty argument and, on API 29
	 * and later, checks background location; entering tab2 reloads OrderManager and calls
	 * notifyChanged. It needs tabLayouts filled and orderController bound.
	 */
	@Override
	public void onTabChanged(String tabId) {
		Constants.currentTabName = tabId;

        int selectedIcons[] = new int[] {
        		R.drawable.topicon1s,
                R.drawable.topicon2s,
                R.drawable.topicon3s,
                R.drawable.topicon4s
        };
        int tabIcons[] = new int[]{
                R.drawable.topicon1n,
                R.drawable.topicon2n,
                R.drawable.topicon3n,
                R.drawable.topicon4n
        };
        for (int i=0; i<4; i++) {
            TextView v = (TextView)tabLayouts[i].getChildAt(1);
            if (v != null) {
                ImageView icon = (ImageView) tabLayouts[i].getChildAt(0);
                if (!tabId.equals(tabTags[i])) {
                    icon.setImageDrawable(getResources().getDrawable(tabIcons[i]));
                } else {
                    icon.setImageDrawable(getResources().getDrawable(selectedIcons[i]));
                }
            }
        }

        if (tabId.equals("tab1"))
        {
			orderController.requestOrderList("");
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				requestBackgroundLocation();
			}
		}
		else if (tabId.equals("tab2"))
		{
			OrderManager orderManager = OrderManager.getInstance();
			orderManager.reload();
			orderManager.notifyChanged();
		}
	}

	/**
	 * Selected tab text is white and the rest grey through one ColorStateList; every layout gets
	 * the same background, the normal icon and bold text.
	 */
	public void applyTabColors() {
		int[][] states = new int[][] {
				new int[] { android.R.attr.state_selected },
				new int[] {}
		};

		int[] textColors = new int[] {
				Color.WHITE,
				Color.parseColor("#777777")
		};
		int tabIcons[] = new int[]{
				R.drawable.topicon1n,
				R.drawable.topicon2n,
				R.drawable.topicon3n,
				R.drawable.topicon4n
		};

		ColorStateList textColorList = new ColorStateList(states, textColors);
		for (int j=0; j<tabLayouts.length; j++)
		{
			tabLayouts[j].setBackgroundResource(R.drawable.menubtnback);
			ImageView icon = (ImageView)tabLayouts[j].getChildAt(0);
			icon.setImageDrawable(getResources().getDrawable(tabIcons[j]));
			TextView v = (TextView)tabLayouts[j].getChildAt(1);
			v.setTextColor(textColorList);
			v.setTypeface(null, Typeface.BOLD);
		}
	}

	/**
	 * When the GPS provider is off, offers a non-cancellable choice between opening location
	 * settings and closing the dialog.
	 */
	public void checkGpsEnabled() {
		LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
			builder.setIcon(R.drawable.icon);
			builder.setMessage("GPS 장치가 꺼져 있습니다. 설정을 변경하시겠습니까?");
			builder.setCancelable(false);
			builder.setPositiveButton("설정",new DialogInterface.OnClickListener() {

				@Override
				public void onClick(final DialogInterface dialog,
									final int id) {
					Intent callGPSSettingIntent = new Intent(
							android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					startActivity(callGPSSettingIntent);
				}
			});
			builder.setNegativeButton("닫기",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog,
											final int id) {
							dialog.cancel();
						}
					});
			AlertDialog alertD = builder.create();
			alertD.show();


		}
	}

	/**
	 * Non-cancellable alert whose single button only closes it; used for the retry-limit messages.
	 */
	void showMessageDialog(String title, String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		builder.setTitle(title);
		builder.setIcon(R.drawable.icon);
		builder.setMessage(msg);
		builder.setCancelable(false);
		builder.setPositiveButton("확인",new DialogInterface.OnClickListener() {

			@Override
			public void onClick(final DialogInterface dialog,
								final int id) {
			}
		});
		AlertDialog alertD = builder.create();
		alertD.show();
	}

	/**
	 * The order matters: bindManagers and the listener come first because onTabChanged uses
	 * orderController, and styleTabs must fill tabLayouts before applyTabColors and onTabChanged
	 * read them. The first tab is already current when the listener is set, so onTabChanged is
	 * called directly to set the icons and request the order list.
	 */
	protected void setupTabs() {
		bindManagers(); 		//Bind  data repository.
		registerServiceListener();

		//Create tabs
		tabHost = getTabHost();
		tabHost.addTab(tabHost.newTabSpec(tabTags[0])
				.setIndicator("")
				.setContent(new Intent(this, OrderListActivity.class)));
		tabHost.addTab(tabHost.newTabSpec(tabTags[1])
				.setIndicator("")
				.setContent(new Intent(this, OrderHistoryListActivity.class)));
		tabHost.addTab(tabHost.newTabSpec(tabTags[2])
				.setIndicator("")
				.setContent(new Intent(this, NoticeListActivity.class)));
		tabHost.addTab(tabHost.newTabSpec(tabTags[3])
				.setIndicator("")
				.setContent(new Intent(this, MenuListActivity.class)));
		tabHost.setOnTabChangedListener(this);

		styleTabStrips(tabHost.getTabWidget());
		styleTabs();
		applyTabColors();

		tabHost.setCurrentTabByTag(tabTags[0]);
		onTabChanged(tabTags[0]);

		final DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		for (int i=0; i<tabHost.getTabWidget().getChildCount(); i++) {
			View v = tabHost.getTabWidget().getChildAt(i);
			// Each indicator is forced to 150 pixels tall and its title collapsed to height 0,
			// leaving tabs with icons only.
			v.getLayoutParams().height = 150;
			TabWidget tabWidget = (TabWidget) tabHost.findViewById(android.R.id.tabs);
			View tabView = null;
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.DONUT){
				tabView = tabWidget.getChildTabViewAt(i);
			}
			((TextView)tabView.findViewById(android.R.id.title)).setHeight(0);

		}

		// The title, the GPS check, the work-start dialog and the battery prompt run after the
		// tabs, since the work-start OK selects a tab.
		refreshTitleAndMoney();
		//Initialization checks
		checkGpsEnabled();
		checkWorkStart();
		checkBatteryOptimization();
	}

	/**
	 * Copies the shared repository objects into the four fields; calling it again simply rebinds
	 * the same getters.
	 */
	public void bindManagers()
	{
		dataManager = GlobalRepository.getInstance();
		orderState = dataManager.getController();
		orderController = dataManager.getDispatchClient();
		serverClient = dataManager.getNetworkWorker();
	}

	/**
	 * Stores the tracker's current latitude and longitude in queue point 1, and uploads the
	 * position only when orderState's mode is 1 or 3 and a network worker exists.
	 */
	protected void onLocationDump(Message msg)
	{
		PointInfo pos = orderState.getQueue(1);
		LocationTracker track = LocationTracker.getInstance();
		pos.setCoordinates(track.getLatitude(), track.getLongitude());

		if (orderState.getMode() == 1
				|| orderState.getMode() == 3)
		{
			NetworkWorker serverClient = dataManager.getNetworkWorker();
			if (serverClient != null)
				serverClient.sendLocation();
		}
		DebugLog.logError("위치정보요청>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
	}

	/**
	 * Calls tickCountdown once per interval; an exception in a tick is logged and cancels the
	 * timer. onFinish does nothing, since tickCountdown cancels the timer itself.
	 */
	protected class OrderCountdownTimer extends CountDownTimer
	{

		public OrderCountdownTimer(long millisInFuture, long countDownInterval)
		{
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish()
		{
		}

		@Override
		public void onTick(long millisUntilFinished)
		{
			try
			{
				tickCountdown();
			}
			catch (Exception e)
			{
				Log.e("MainTabActivity", e.getMessage());
				cancel();
			}
		}
	}
}
