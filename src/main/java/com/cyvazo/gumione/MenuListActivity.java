/*
 * Grid menu screen that lists eight image items and turns each tap into a dispatch-server request,
 * a MainTabSingleton request or a new activity. initServices, called at the end of onCreate, fills
 * the controller and dispatch client before onStart and the tap handler use them. onStart installs
 * DispatchClient listeners that post their replies to the Handler and asks for account info, and
 * onDestroy removes those listeners. A static field records the live instance.
 */
package com.cyvazo.gumione;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;

import com.cyvazo.tools.FormatUtils;
import com.cyvazo.tools.ProgressDialogHelper;
import com.cyvazo.tools.SimpleDialog;

import app.dispatch.socket.DispatchClient;
import app.dispatch.socket.SocketClient;
import app.packet.PacketCodeText;
import app.packet.PacketDonationInfo;
import app.packet.PacketTripInfo;

import java.util.ArrayList;

public class MenuListActivity extends BaseActivity implements AdapterView.OnItemClickListener{
	protected GlobalRepository appState = null;
	protected PlaybackState assignSettings = null;
	protected DispatchClient serverConnection = null;
	protected SocketClient primarySocket = null;
	protected AppPreferences sessionManager = null;
	protected ProgressDialogHelper loadingDialog = null;
	/**
	 * Adapter and its backing list; position i in onItemClick is index i in menuItems, so items
	 * must be added in the order the switch expects.
	 */
	ItemListAdapter menuAdapter;
    ArrayList<ImageItem> menuItems = new ArrayList<ImageItem>();
	
    /**
     * what codes for the Handler; MSG_NOTICE carries the rider-info reply.
     */
    private final int MSG_HISTORY = 1;
    private final int MSG_NOTICE = 2;
    private final int MSG_ALERT = 3;
    private final int MSG_SYSTEM = 4;
    private final int MSG_DONATION = 5;
    
	private static MenuListActivity instance = null;

	/**
	 * Reads the controller, dispatch client and socket from the GlobalRepository singleton.
	 * onStart and onItemClick dereference serverConnection, so this must run in onCreate first.
	 */
	public void initServices() {
		appState = GlobalRepository.getInstance();

		assignSettings = appState.getController();
		serverConnection = appState.getDispatchClient();
		primarySocket = appState.getPrimarySocket();

		sessionManager = new AppPreferences(MenuListActivity.this);
		loadingDialog = new ProgressDialogHelper();

	}

	public void showMessageDialog(String msg, String title) {
		new SimpleDialog(MenuListActivity.this).show(msg, title);
	}

	/**
	 * Forwards Back to the hosting parent when there is one; the exit item at position 7 goes
	 * through here.
	 */
	@Override
	public void onBackPressed() {
		if (getParent() != null) getParent().onBackPressed();
		else super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menu_list);	
		// The static field keeps the latest created instance until it is destroyed.
		instance = this;
		
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Items are added in position order: 0 rider info, 1 deposit and withdrawal history, 2
		// calls by date, 3 completed list, 4 settings, 5 pickup request, 6 monthly history, 7
		// exit.
		GridView gridView = (GridView) findViewById(R.id.gvMenuList);
		menuItems.add(new ImageItem(BitmapFactory.decodeResource(getResources(), R.drawable.menu1), "기사정보"));
		menuItems.add(new ImageItem(BitmapFactory.decodeResource(getResources(), R.drawable.menu2), "입출금내역"));
		menuItems.add(new ImageItem(BitmapFactory.decodeResource(getResources(), R.drawable.menu3), "일자 별콜 "));
		menuItems.add(new ImageItem(BitmapFactory.decodeResource(getResources(), R.drawable.menu4), "완료목록"));
		menuItems.add(new ImageItem(BitmapFactory.decodeResource(getResources(), R.drawable.menu5), "환경설정"));
		menuItems.add(new ImageItem(BitmapFactory.decodeResource(getResources(), R.drawable.menu6), "픽업요청"));
		menuItems.add(new ImageItem(BitmapFactory.decodeResource(getResources(), R.drawable.menu7), "월별내역"));
		menuItems.add(new ImageItem(BitmapFactory.decodeResource(getResources(), R.drawable.menu12), "종료하기"));

		menuAdapter = new ItemListAdapter (this, R.layout.row_grid_menu, menuItems);
		gridView.setAdapter(menuAdapter);		
		gridView.setOnItemClickListener(this);
		
		// Runs after the grid is built but before onStart, which needs serverConnection.
		initServices();
	}
	
	@Override
	protected void onDestroy() {
		// The listeners are cleared when the screen goes away, so server replies do not reach this
		// Handler. Not on stop: MenuActivity sets its own listeners before this screen stops.
		serverConnection.setBlockHistoryListener(null);
		serverConnection.setRiderInfoListener(null);
		serverConnection.setAccountInfoListener(null);
		// Cleared only if it still points here, so destroying an older instance cannot wipe the
		// reference to a newer one.
		if (instance == this)
			instance = null;
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String billId;
		int date;
		
		switch (position) {
		case 0: 
			// The loading dialog stays up until the MSG_NOTICE case dismisses it when the
			// rider-info reply arrives.
			loadingDialog.show(this, null, "기사 정보를 조회합니다. 잠시만 기다려 주십시오.");
			
			serverConnection.requestRiderInfo();
			break;
					
		case 1:
			// The compact date is parsed to int and back, so any leading zeros are dropped and
			// text that is not all digits throws NumberFormatException. With a compact date D,
			// billId becomes "D\nD", so the same day is both start and end; position 6 builds it
			// the same way.
			date = Integer.parseInt(FormatUtils.getCurrentDateCompact());
			billId = String.valueOf(date) + "\n" + String.valueOf(date);
			MainTabSingleton.getInstance().sendTextRequest(25, 2, billId);
			break;
			
		case 2:
			// Unlike positions 1 and 6, the dashed date text is used unchanged.
			String dateText = FormatUtils.getCurrentDateDashed();
			billId = dateText + "\n" + dateText;
			MainTabSingleton.getInstance().sendTextRequest(25, 3, billId);
			break;
			
		case 3:    //완료목록
            date = Integer.parseInt(FormatUtils.getCurrentDateCompact());
            // The completed list sends the date as a single int instead of a text pair.
            MainTabSingleton.getInstance().sendIntRequest(25, 1, date);
			break;
			
		case 4:
			startActivity(new Intent(this, MenuActivity.class));
			break;
			
		case 5:		
			// Constants.region is set before requestPointGroups. No Handler case dismisses this
			// dialog, but onStart dismisses it when the screen starts again.
			loadingDialog.show(this, "잠시만 기다려 주세요.", "픽업 거점정보 조회하고 있습니다.");
			Constants.region = "카바";
			serverConnection.requestPointGroups();		
			break;
			
		case 6:
			date = Integer.parseInt(FormatUtils.getCurrentDateCompact());
			billId = String.valueOf(date) + "\n" + String.valueOf(date);
			MainTabSingleton.getInstance().sendTextRequest(25, 7, billId);
			break;
			
		case 7:
			// Exit item; it behaves the same as pressing Back.
			onBackPressed();
			break;			
			
		case 8:
			Intent intent = new Intent(MenuListActivity.this, NoticeWebActivity.class);
			intent.putExtra("title", "게시판");
			intent.putExtra("btn", false);
			intent.putExtra("url", "http://" + Constants.serverHost + ":4300/cbboard/freenote/list.aspx?board_no=3&coid=1&ntype=1&riderid=" + MainTabActivity.riderId);
			startActivity(intent);
			break;
			
		case 9:
			Intent intent2 = new Intent(MenuListActivity.this, NoticeWebActivity.class);
			intent2.putExtra("title", "구인/구직");
			intent2.putExtra("btn", false);
			intent2.putExtra("url", "http://" + Constants.serverHost + ":4300/cbboard/free/list.aspx?board_no=1&coid=1&ntype=2&riderid=" + MainTabActivity.riderId);
			startActivity(intent2);
			break;
			
		case 10:
			Intent intent3 = new Intent(MenuListActivity.this, NoticeWebActivity.class);
			intent3.putExtra("title", "사고/팔고");
			intent3.putExtra("btn", false);
			intent3.putExtra("url", "http://" + Constants.serverHost + ":4300/cbboard/free/list.aspx?board_no=2&coid=1&ntype=2&riderid=" + MainTabActivity.riderId);
			startActivity(intent3);
			break;
		case 11:
			onBackPressed();
			break;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
    @Override
    protected void onStart() {
    	// Clears any loading dialog left open before the screen stopped, such as the one from the
    	// pickup request.
    	if (loadingDialog != null) loadingDialog.dismiss();    	
        serverConnection.setBlockHistoryListener(new DispatchClient.BlockHistoryListener() {
            @Override
            public void onBlockHistoryReceived(PacketCodeText packet) {
                Message message = handler.obtainMessage(MSG_HISTORY, packet);
                handler.sendMessage(message);
            }
        });
        // Rider-info replies are posted as MSG_NOTICE, the reply that position 0 waits for.
        serverConnection.setRiderInfoListener(new DispatchClient.RiderInfoListener() {
            @Override
            public void onRiderInfoReceived(PacketTripInfo packet) {
                Message message = handler.obtainMessage(MSG_NOTICE, packet);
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
        // Asks for account info on every start; the reply arrives as MSG_SYSTEM.
        serverConnection.requestAccountInfo();
        
        super.onStart();
    }

	@Override
	protected void onStop() {
        super.onStop();
    }
    
    @SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	String result = "";
        	
        	switch (msg.what) {
        	case MSG_HISTORY :
        		// The loading dialog is dismissed first. A positive code shows the packet text,
        		// and any other code shows the no-history message.
        		loadingDialog.dismiss();
        		
            	PacketCodeText packet = (PacketCodeText) msg.obj;            	
            	if (packet.getCode() > 0) {
            		result = packet.getText();
            	}
				else result = "차단 내역이 없습니다.";

            	showMessageDialog(result, "차단 내역");
            	break;
            	
        	case MSG_NOTICE :
        		// Closes the loading dialog opened by position 0; a null packet shows nothing
        		// more.
        		loadingDialog.dismiss();
            	PacketTripInfo trip = (PacketTripInfo) msg.obj;
            	if (trip != null) {
            		AlertDialog.Builder builder = new AlertDialog.Builder(MenuListActivity.this, 5);
            		// The dialog cannot be cancelled, so the only way to close it is the confirm
            		// button, which sends sendRiderConfirm.
            		builder.setCancelable(false);
            		builder.setIcon(R.drawable.icon);
            		builder.setMessage(trip.toString());
            		
            		builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {                                    
                        @Override                    
                        public void onClick(DialogInterface dialog, int which) {
                        	serverConnection.sendRiderConfirm();
                        }
            		});
            		builder.setTitle("<기사 정보>");
            		
            		AlertDialog dialog = builder.create();
            		dialog.show();
            	}
            	break;
				
			case MSG_ALERT :
				break;
				
			case MSG_SYSTEM : {
				PacketDonationInfo info = (PacketDonationInfo) msg.obj;
				break;
			}
				
			case MSG_DONATION : {
				// Opens DonationActivity; no payload is read from the message.
				Intent intent = new Intent(MenuListActivity.this, DonationActivity.class);
				startActivity(intent);
				break;
			}
				
			}
            super.handleMessage(msg);
        }
	};
}
