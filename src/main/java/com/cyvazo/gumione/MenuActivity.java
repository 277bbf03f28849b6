/*
 * Settings screen built from a preference XML resource that moves values between the PlaybackState
 * controller obtained through GlobalRepository and the on-screen preferences. initServices must
 * run in onCreate before the preference listeners and later lifecycle steps touch assignSettings,
 * appState or serverConnection. Change listeners and onSharedPreferenceChanged copy edits into the
 * controller, and some assignment keys also forward a command to MainTabSingleton. onResume
 * refreshes summaries and widget values before it registers for shared-preference changes, and
 * onPause unregisters. Server replies arrive through DispatchClient listeners set in onStart and
 * are handled by the Handler.
 */
package com.cyvazo.gumione;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.WindowManager;

import com.cyvazo.tools.DeviceInfo;
import com.cyvazo.tools.FormatUtils;
import com.cyvazo.tools.ProgressDialogHelper;
import com.cyvazo.tools.SimpleDialog;

import app.dispatch.socket.DispatchClient;
import app.dispatch.socket.SocketClient;
import app.enummap.KeyHashProvider;
import app.log.DebugLog;
import app.packet.PacketCodeText;
import app.packet.PacketDonationInfo;
import app.packet.PacketTripInfo;

@SuppressWarnings("deprecation")
public class MenuActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Process-wide objects and helpers filled by initServices; they stay null until onCreate calls
	 * it.
	 */
	protected GlobalRepository appState = null;
	protected PlaybackState assignSettings = null;
	protected DispatchClient serverConnection = null;
	protected SocketClient primarySocket = null;
	protected AppPreferences sessionManager = null;
	protected ProgressDialogHelper loadingDialog = null;

	protected String currentVersion = null;
	protected String statusText = null;
	protected String pendingLabel = null;
	protected String receiptLabel = null;
	
    /**
     * what codes for the Handler below; the value of MSG_SYSTEM is also the command number
     * onSharedPreferenceChanged passes to MainTabSingleton.sendCommand.
     */
    private final int MSG_HISTORY = 1;
    private final int MSG_NOTICE = 2;
    private final int MSG_ALERT = 3;
    private final int MSG_SYSTEM = 4;
    private final int MSG_DONATION = 5;

    /**
     * Opens ColorPickerDialog with sizes taken from the display: an 800 by 1280 screen passes 100
     * and 85, since integer division drops the fraction of 1280 / 15. With setCancelable(false)
     * the Back key does not close it, and after show() its window layout is set to FILL_PARENT in
     * both directions.
     */
    private void showFullScreenDialog() {
		final int screenWidth = this.getWindow().getWindowManager().getDefaultDisplay().getWidth();
		final int screenHeight = this.getWindow().getWindowManager().getDefaultDisplay().getHeight();
		final Dialog colorDialog = new ColorPickerDialog(MenuActivity.this, screenWidth / 8, screenHeight / 15);
		colorDialog.setCancelable(false);
		colorDialog.show();
		WindowManager.LayoutParams layoutParams = colorDialog.getWindow().getAttributes();
		layoutParams.width = WindowManager.LayoutParams.FILL_PARENT;
		layoutParams.height = WindowManager.LayoutParams.FILL_PARENT;
		colorDialog.getWindow().setAttributes(layoutParams);
	}

    /**
     * Reads the controller, dispatch client and socket from the GlobalRepository singleton and
     * creates this activity's own preference and progress helpers.
     */
    public void initServices() {
		appState = GlobalRepository.getInstance();
		
		assignSettings = appState.getController();
		serverConnection = appState.getDispatchClient();
		primarySocket = appState.getPrimarySocket();

		sessionManager = new AppPreferences(MenuActivity.this);
		loadingDialog = new ProgressDialogHelper();
	}

    public void showMessageDialog(String msg, String title) {
		new SimpleDialog(MenuActivity.this).show(msg, title);
	}
	
    /**
     * Pushes controller values into the widgets; the distance is written as its decimal string so
     * the ListPreference can match it against its entry values.
     */
    public void loadPreferenceValues() {
	    //최대접수간격
		final ListPreference maxinumlistPref = (ListPreference) findPreference("pref_key_assign_length");
		int distance = assignSettings.getAssignDistance();
		maxinumlistPref.setValue(String.valueOf(distance));
		//슈퍼메모 오른쪽에서 왼쪽
		final CheckBoxPreference smemomarquee = (CheckBoxPreference) findPreference("pref_key_smemo_marquee");
		boolean checked = assignSettings.isMemoMarquee();
		smemomarquee.setChecked(checked);

    }
	
    /**
     * A stored distance of 0 counts as not set and shows a prompt; any other value is formatted by
     * FormatUtils.formatDistance with a second argument of 1 and placed in the sentence. Runs on
     * every resume and after every shared-preference change.
     */
    public void updateSummaries() {
		//접수최대간격
		final Preference maxinumlistPref = getPreferenceScreen().findPreference("pref_key_assign_length");
		final int value = assignSettings.getAssignDistance();
		if (value == 0) maxinumlistPref.setSummary("배차 거리를 설정하십시오.");
		else maxinumlistPref.setSummary("현재 " + FormatUtils.formatDistance(value, 1) + " 이내일 경우만 서버 자동 배차를 받도록 설정되어 있습니다.");
	}
		
    /**
     * When this screen is hosted inside a parent activity, Back is handed to the parent; otherwise
     * the default handling finishes this screen.
     */
    @Override
    public void onBackPressed() {
        if (getParent() != null)
            getParent().onBackPressed();
        else
            super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Every key looked up below must exist in this resource, since each findPreference result
        // is used without a null check.
        addPreferencesFromResource(R.xml.settings);

        // Must run before the listeners below, which call into assignSettings and appState.
        initServices();
        Preference colorPref = findPreference("pref_key_order_listview_color");
        colorPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        	@Override
        	public boolean onPreferenceClick(Preference preference) {
        		showFullScreenDialog();
        		
        		// Returning false leaves the click unconsumed, so the preference's default click
        		// handling still runs after the dialog opens.
        		return false;
        	}
		});

        // Builds the program-info text from fixed lines, the Constants.title number formatted by
        // PhoneNumberUtils and the SIM operator name and code, then shows it. It also takes the
        // key hash from KeyHashProvider, logs it through DebugLog and puts it on the clipboard;
        // returning true marks the click as handled.
        Preference versionPref = findPreference("pref_key_version");
		versionPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			public boolean onPreferenceClick(Preference preference) {
				StringBuffer sb = new StringBuffer();
				sb.append("구미하나로통합 프로그램\n\n");

				sb.append("버전: ").append("20131018.1640").append("\n\n");
				sb.append("Copyrightⓒ. (주)샘플소프트\n");
				sb.append("All Rights Reserved.");
				
				DeviceInfo devInfo = new DeviceInfo(MenuActivity.this);

				sb.append("\n\n");
				sb.append("Number: ").append(PhoneNumberUtils.formatNumber(Constants.title)).append("\n");
				
				sb.append("Operator: ").append(devInfo.getSimOperatorName()).append(", ").append(devInfo.getSimOperator());
								
				showMessageDialog(sb.toString(), "프로그램 정보");
				
				// 단말 키 해시값 추출
		        String keyHash = KeyHashProvider.Signer.getKeyHash(getApplicationContext());
		        
		        // 단말 키 해시값 로깅
		        DebugLog.logError("KeyHash:" + keyHash);
		        ClipboardManager clip = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE); 
		        clip.setText(keyHash);
				return true;
			}
		});
        
        Preference bestversionPref = findPreference("pref_key_best_upgrade");
        // The app-name resource decides the mode: if it contains the beta-version word, the item
        // offers the beta upgrade with a warning summary; otherwise it offers the release upgrade
        // and keeps the summary from the XML.
        if (getResources().getString(R.string.app_name).contains("베타버전")) {
        	bestversionPref.setTitle("베타버전으로 업그레이드");
        	bestversionPref.setSummary("현재 설치되어진 앱을 베타버전으로 업그레이드 합니다.\n사용상 오류가 발생할 수 있습니다.\n오류가 발생되면 고객센터로 알려 주시기 바랍니다.");
        } else {
        	bestversionPref.setTitle("정식버전으로 업그레이드");
        }
         // Starts DownloadActivity with the extra ver set to the same word that was checked in the
         // app name. finish() then closes this settings screen, so it is not left underneath the
         // download screen.
         bestversionPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() { //베타버전 또는 정식버전 다운로드 화면으로 이동
				public boolean onPreferenceClick(Preference preference) {
					if(getResources().getString(R.string.app_name).contains("베타버전")){
						Intent intent = new Intent(MenuActivity.this, DownloadActivity.class);
						intent.putExtra("ver", "베타버전");
						startActivity(intent);
						finish();
					} else {
						Intent intent = new Intent(MenuActivity.this, DownloadActivity.class);
						intent.putExtra("ver", "정식버전");
						startActivity(intent);
						finish();
					}
					return true;
				}
			});	         
         //오더 소리 설정
         final ListPreference orderDingPref = (ListPreference) findPreference("pref_key_order_ding");
     	// One entries array labels both sound preferences, and the stored value is used as an
     	// index into it: a value of "2" selects entry [2]. Every stored value must therefore be a
     	// decimal string within the array bounds, or parseInt or the array access throws.
     	String[] orderDinglist = getResources().getStringArray(R.array.pref_entries_order_ding);
     	orderDingPref.setSummary(String.format("오더 수신시 사용할 알림 소리가 [%s]로 설정되었습니다.", orderDinglist[Integer.parseInt(orderDingPref.getValue())].toString()));
     	// A final reference so the anonymous listener can read the array.
     	final String[] orderDingList = orderDinglist;
		orderDingPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				Log.e("소리",newValue+"설정");
				// The new index updates the summary and the controller, and the value read back
				// from the controller is passed to notifyTabChanged; returning true lets the
				// preference save it.
				preference.setSummary(String.format("오더 수신시 사용할 알림 소리가 [%s]로 설정되었습니다.", orderDingList[Integer.parseInt((String) newValue)].toString()));
				assignSettings.setOrderDing(Integer.parseInt((String) newValue));
				GlobalRepository.getInstance().notifyTabChanged(assignSettings.getOrderDing());
				return true;
			}
		});
		
		//오더 배차 알림소리 설정
		final ListPreference orderOkDingPref = (ListPreference) findPreference("pref_key_order_ok_ding");
      	// Same index scheme and same entries as the order sound, here for the sound played when an
      	// assignment succeeds.
      	orderOkDingPref.setSummary(String.format("오더 배차성공시 사용할 알람 소리가 [%s]로 설정되었습니다.", orderDinglist[Integer.parseInt(orderOkDingPref.getValue())].toString()));
      	final String[] orderOkDinglist = orderDinglist;
      	orderOkDingPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				Log.e("소리",newValue+"설정");
				preference.setSummary(String.format("오더 배차성공시 사용할 알람 소리가 [%s]로 설정되었습니다.", orderOkDinglist[Integer.parseInt((String) newValue)].toString()));
				assignSettings.setOrderOkDing(Integer.parseInt((String) newValue));
				GlobalRepository.getInstance().notifyTabChanged(assignSettings.getOrderOkDing());
				return true;
			}
		});
            
        //슈퍼메모 오른쪽에서 왼쪽 흐름
        final CheckBoxPreference smemomarquee = (CheckBoxPreference) findPreference("pref_key_smemo_marquee");
        // The controller is seeded from the saved checkbox state at create time so it matches the
        // screen before any change, and the listener keeps it in step afterwards. The two
        // checkboxes below follow the same pattern, except that the rider mode goes to appState.
        assignSettings.setMemoMarquee(smemomarquee.isChecked());
        smemomarquee.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// For a CheckBoxPreference the new value arrives as a Boolean.
				boolean checked = (Boolean) newValue;
				assignSettings.setMemoMarquee(checked);
				Log.e("머큐리",assignSettings.isMemoMarquee()+"");
				return true;
			}
		});
        
        //카바기사
        final CheckBoxPreference cabarider = (CheckBoxPreference) findPreference("pref_key_cabarider");
        appState.setCabaRiderMode(cabarider.isChecked());
        cabarider.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean checked = (Boolean) newValue;
				appState.setCabaRiderMode(checked);
				Log.e("카바기사",appState.isCabaRiderMode()+"");
				return true;
			}
		});
        
        //카바취소만 가능
        final CheckBoxPreference cabacancel_view = (CheckBoxPreference) findPreference("pref_key_cabacancelview");
        assignSettings.setCabaCancelView(cabacancel_view.isChecked());
        cabacancel_view.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean checked = (Boolean) newValue;
				assignSettings.setCabaCancelView(checked);
				return true;
			}
		});
        
    }

    @Override
    protected void onDestroy() {
        Log.d("MenuActivity", "onDestroy");

        super.onDestroy();
    }
    
    @Override
	protected void onPause() {
    	Log.d("MenuActivity", "onPause");
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.unregisterOnSharedPreferenceChangeListener(this);

		super.onPause();
	}

    @Override
	protected void onResume() {
    	Log.d("MenuActivity", "onResume");
		
    	// The listener is registered last, after loadPreferenceValues has written the widgets, so
    	// those writes do not come back through onSharedPreferenceChanged. onPause removes the
    	// listener, so changes are only handled while this screen is in front.
    	new AppPreferences(getApplicationContext()).applyDefaults();    	
		updateSummaries();
		loadPreferenceValues();
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.registerOnSharedPreferenceChangeListener(this);

		super.onResume();
	}

    /**
     * Each key has its own branch, and every call ends by refreshing the distance summary whatever
     * the key was. Integer values are read through getIntPref with a string default, and b holds
     * either the server-assignment flag or the vibrate setting, depending on the branch.
     */
    @Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		boolean b;
		if (key.equals("pref_key_server_assignment_broadcasting")) {
			// The broadcasting flag is only copied; no command is sent for it.
			boolean active = sessionManager.getBooleanPref("pref_key_server_assignment_broadcasting", true);
			assignSettings.setAssignBroadcasting(active);
		}
		if (key.equals("pref_key_assign_length")) {
			b = assignSettings.isServerAssignment();
			// prev is read before the setter so the old and new distances can be compared.
			int prev = assignSettings.getAssignDistance();
			assignSettings.setAssignDistance(sessionManager.getIntPref("pref_key_assign_length", "500"));
			// MSG_SYSTEM is sent only while server assignment is on and the distance really changed.
			// Rewriting the same value sends nothing.
			if (b && (prev != assignSettings.getAssignDistance())) MainTabSingleton.getInstance().sendCommand(MSG_SYSTEM);
		}
		if (key.equals("pref_key_assign_order_cost")) {
			b = assignSettings.isServerAssignment();
			assignSettings.setAlignedOffset(sessionManager.getIntPref("pref_key_assign_order_cost", "0"));
			// Unlike the distance branch, this sends MSG_SYSTEM on every change while it is on, even
			// if the value is unchanged.
			if (b) MainTabSingleton.getInstance().sendCommand(MSG_SYSTEM);
		}
		// Like the cost branch, the outside-call flag sends MSG_SYSTEM whenever server assignment
		// is on.
		if (key.equals("pref_key_assign_outside_call")) {
			b = assignSettings.isServerAssignment();
			boolean reflect = sessionManager.getBooleanPref("pref_key_assign_outside_call", false);
			assignSettings.setOutsideCall(reflect);
			if (b) MainTabSingleton.getInstance().sendCommand(MSG_SYSTEM);
		}
		
		// View distance and the vibrate flag below only update the controller; neither sends a
		// command.
		if (key.equals("pref_key_order_view_km_distance")) {
			int order_review = sessionManager.getIntPref("pref_key_order_view_km_distance", "444444444");
			assignSettings.setViewDistance(order_review);
		}
		
		if (key.equals("pref_key_order_ok_vibrator")) {
			b = sessionManager.getBooleanPref("pref_key_order_ok_vibrator", true);//접수완료시 진동(무음)알림
			assignSettings.setOrderOkVibrate(b);
		}
		
		updateSummaries();
	}
			
    @Override
    protected void onStart() {
        // Server callbacks are turned into Handler messages so the dialogs are shown on the main
        // thread. The listeners are set before requestAccountInfo, so its reply has somewhere to go.
        serverConnection.setBlockHistoryListener(new DispatchClient.BlockHistoryListener() {
            @Override
            public void onBlockHistoryReceived(PacketCodeText packet) {
                Message message = handler.obtainMessage(MSG_HISTORY, packet);
                handler.sendMessage(message);
            }
        });
        serverConnection.setAccountInfoListener(new DispatchClient.AccountInfoListener() {
			@Override
			public void onAccountInfoReceived(PacketDonationInfo packet) {
				Message message = handler.obtainMessage(MSG_SYSTEM, packet);
				handler.sendMessage(message);
			}
		});
        // Runs on every start, so each return to this screen asks again; the reply reaches the
        // Handler as MSG_SYSTEM.
        serverConnection.requestAccountInfo();
        
        super.onStart();
    }

	@Override
	protected void onStop() {
		Log.d("MenuActivity", "onStop");

        super.onStop();
    }
    
    /**
     * Created while the activity is constructed, so it uses that thread's looper; codes without a
     * case reach only super.handleMessage.
     */
    @SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	String result = "";
        	
        	switch (msg.what) {
        	case MSG_HISTORY :
        		// The loading dialog is dismissed first. A positive code means the packet carries
        		// history text, while zero or a negative code shows the no-history message.
        		loadingDialog.dismiss();
        		
            	PacketCodeText packet = (PacketCodeText) msg.obj;            	
            	if (packet.getCode() > 0) {
            		result = packet.getText();
            	}
				else result = "차단 내역이 없습니다.";

            	showMessageDialog(result, "차단 내역");
            	break;
            	
        	case MSG_NOTICE :
        		loadingDialog.dismiss();
        		// A null packet only dismisses the dialog.
        		PacketTripInfo trip = (PacketTripInfo) msg.obj;
        		if (trip != null) {
        			showMessageDialog(trip.toString(), "기사 정보");
        		}
        		break;
			
			case MSG_ALERT :
				break;				

			case MSG_SYSTEM : {
				PacketDonationInfo info = (PacketDonationInfo) msg.obj;
				break;
			}

			// Opens DonationActivity; the message carries no payload.
			case MSG_DONATION : {
				Intent intent = new Intent(MenuActivity.this, DonationActivity.class);
				startActivity(intent);
				
				break;
			}
        	}
        	
            super.handleMessage(msg);
        }
	};
}
