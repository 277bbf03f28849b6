/*
 * Shows the rider's list of open orders with the controls that filter, sort and act on it.
 * onCreate copies the shared services out of GlobalRepository in initServices, binds the list to
 * OrderManager's result rows and wires the row clicks, then initViews builds the buttons, spinners
 * and status bar. Most actions change a value on orderSettings or AppPreferences, then call
 * refreshStatus to repaint the status widgets and refreshOrderList to rebuild and count the rows.
 * Changes the server must learn go out through orderService, messageSender or MainTabSingleton
 * events. The inherited handle* callbacks repaint the screen in the same way.
 */
package com.cyvazo.gumione;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvazo.tools.LocationTracker;
import com.cyvazo.tools.ProgressDialogHelper;
import com.cyvazo.tools.SimpleSpinner;

import app.dispatch.socket.DispatchClient;
import app.dispatch.socket.NetworkWorker;
import app.dispatch.socket.SocketClient;
import app.log.DebugLog;
import app.packet.PacketRequest;
import app.packet.OrderList;
import app.packet.OrderSummary;
import app.packet.PacketResult;
import app.packet.PacketTripInfo;
import app.prefs.PrefsStore;

import java.text.NumberFormat;
import java.util.Map;

/**
 * Widget fields are filled in initViews and service fields in initServices, so both must run
 * before any listener or refresh method touches them.
 */
public class OrderListActivity extends BaseActivity {

    /**
     * Set to this activity in onCreate; showMoneyFilterDialog uses it as the context for its
     * progress dialog, so it refers to whichever instance ran onCreate last.
     */
    public static Context appContext;
    /**
     * The pickup trash dialog opened by showMyOrderDialog; its buttons dismiss it and set this
     * back to null, and a new call dismisses any dialog still held here first.
     */
    AlertDialog dialog;
    /**
     * Holds the menu passed to onCreateOptionsMenu.
     */
    Menu optionsMenu;

    private ListView orderListView = null;
    protected Button riderLocateButton = null;
    protected Button subMenuButton = null;
    protected Button assignSettingButton = null;
    protected Button callGroupButton = null;
    protected Button reorderButton = null;
    protected CheckBox allCabaCheckBox = null;
    protected Button orderTypeButton = null;
    protected Button orderLocateButton = null;
    protected TextView nowCoinText = null;
    protected TextView orderCountText = null;
    protected TextView extraText = null;
    protected SimpleSpinner orderViewDistanceSpinner = null;
    protected SimpleSpinner serverAssignDistanceSpinner = null;

    /**
     * The shared repository; initServices reads the controller, dispatch client, network worker
     * and primary socket from it into the fields below.
     */
    protected GlobalRepository manager = null;
    protected PlaybackState orderSettings = null;
    protected DispatchClient orderService = null;
    protected NetworkWorker orderTracker = null;
    protected SocketClient messageSender = null;
    protected ProgressDialogHelper alertHelper = null;
    /**
     * elapsedRealtime in milliseconds of the last probe in checkFakeLocation; starting at 0 lets
     * the first probe run as soon as the device has been up for more than ten seconds.
     */
    private long lastLocationCheck = 0;
    protected OrderListAdapter orderAdapter = null;
    /**
     * Index of the chosen entry in showSortDialog's four choices, passed as the sort argument to
     * OrderManager.refreshList.
     */
    protected int sortMode = 0;
    /**
     * Index into the five amount choices of showMoneyFilterDialog; it changes only when that
     * dialog's positive button is pressed.
     */
    protected int moneyFilter = 0;
    protected int pendingIndex = 0;
    protected boolean unusedFlag = false;

    /**
     * Call group choice staged while the call group dialog is open; applyCallGroup copies it into
     * orderSettings.
     */
    private int callGroupIndex = 0;
    protected boolean[] unusedFlags = null;

    /**
     * Sort choice staged while the sort dialog is open; it becomes sortMode only on the positive
     * button, so cancelling keeps the old order.
     */
    int tempSortIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.order_list);

        // Preferences storage is initialised before initServices and the views read any settings.
        PrefsStore.init(this);

        // Lets this screen show over the lock screen, dismiss the keyguard, turn the display on
        // and keep it on while the activity is visible.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |        // always on
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        // Associates the music stream with this activity for volume control; dispatchKeyEvent
        // still consumes both volume keys.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        // Must come before the manager check and initViews below, which dereference manager,
        // orderSettings, orderService and orderTracker.
        initServices();
        appContext = this;

        OrderManager oman = OrderManager.getInstance();
        // The adapter is built once over the rows from getResultRows; refreshOrderList later
        // relies on OrderManager.refreshList updating those rows before notifyDataSetChanged.
        orderAdapter = new OrderListAdapter( OrderListActivity.this, oman.getResultRows() );
        nowCoinText = (TextView) findViewById(R.id.TextViewNowCoin);
        orderCountText = (TextView) findViewById(R.id.TextViewOrderCount);
        orderListView = (ListView)findViewById(R.id.listViewOrder);
        orderListView.setAdapter(orderAdapter);


        GlobalRepository.getInstance().getBackgroundColor(this);
        orderListView.setBackgroundColor(GlobalRepository.getInstance().getBackgroundColor(this));


        // Turn off caching by default
        orderListView.setCacheColorHint(Color.TRANSPARENT);

        // Turn on faster scrolling
        orderListView.setFastScrollEnabled(true);

        //
        // 주문 목록 클릭리스너
        //
        orderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            protected int orderId = 0;
            protected String sMemo = "";
            protected String dMemo = "";
            protected String cost = "";
            protected String distanceText = "";
            protected boolean orderType = false;

            public void onItemClick(AdapterView<?> parent, View view, int position, long id)  {
                // Each row is a map of string keys; "_id" holds the numeric order id used to find
                // the OrderList in OrderManager.
                Map<String, String> map = (Map<String, String>) parent.getItemAtPosition(position);
                orderId = Integer.parseInt( map.get("_id") );
                sMemo = map.get("SMemo");
                dMemo = map.get("DMemo");
                cost = map.get("Cost");

                try {
                    // The value is in metres and formatted for display: 850 becomes "850m", and
                    // 2400 becomes 2.4 and then "2.4Km".
                    int distance = Integer.parseInt( map.get("distance") );        // 미터로 표시됨
                    DebugLog.logError("고객거리:" + distance);
                    if(distance < 1000) {
                        distanceText = String.format("%dm", distance);
                    }
                    else {
                        distanceText = String.format("%.1fKm", (float) (distance / 1000.0));
                    }
                }
                catch(Exception e) {
                    DebugLog.logError( e.toString() );
                }

                orderType = Boolean.parseBoolean( map.get("OrderType") );
                // requestOrder removes the order from OrderManager once the request is sent, so
                // the refresh right after it drops the row from the list.
                requestOrder(orderId);
                refreshOrderList();
            } // onItemClick
        });

        // long click on a pickup order opens the pickup trash dialog
        orderListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            // Per-listener copies of the last long-pressed row's id, type flag and memo.
            protected int orderId = 0;
            protected String sMemo = "";
            protected boolean orderType = false;

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Map<String, String> map = (Map<String, String>) parent.getItemAtPosition(position);
                orderId = Integer.parseInt( map.get("_id") );
                orderType = Boolean.parseBoolean( map.get("OrderType") );
                sMemo = map.get("SMemo");

                // Only rows whose "OrderType" parses as true open the trash dialog; any other
                // text, including null, parses as false and the press is ignored.
                if(orderType) {
                    showMyOrderDialog(orderId, sMemo.trim(), orderType);
                }

                // Returning true consumes the long press, so the item click listener does not also
                // fire and send a request.
                return true;
            }
        });


        // When the repository reports zero for getAttendRider, the report dialog is shown before
        // the rest of the screen is set up.
        if(manager.getAttendRider()==0){
            showReportDialog();
        }


        initViews();
        // Runs once after 2000 ms on this thread's looper. The tracker's degrees are stored as
        // integer microdegrees, so 37.5665 becomes 37566500, and then the location update is sent.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                PointInfo pos =  orderSettings.getActiveQueue();
                pos.setLatitude( (int)( LocationTracker.getInstance().getLatitude() * 1E6 ) );
                pos.setLongitude( (int)( LocationTracker.getInstance().getLongitude() * 1E6) );
                orderService.sendLocationUpdate();
            }
        }, 2000);

    } // onCreate



    @Override
    public void handlePlay(Message msg) {
        // Rows are rebuilt before BaseActivity's own handling of the message.
        refreshOrderList();
        super.handlePlay(msg);
    }



    @Override
    public void handleUpdate(Message msg) {
        super.handleUpdate(msg);
    }


    @Override
    public void handleCancel(Message msg) {
        // The status bar and the rows are repainted before the base class processes the cancel.
        refreshStatus();
        refreshOrderList();
        super.handleCancel(msg);
    }


    @Override
    public void handleError(Message msg) {
        // Closes any progress dialog left open, then writes the current server assignment flag and
        // assign distance back into AppPreferences.
        alertHelper.dismiss();

        AppPreferences pref = new AppPreferences(this);
        pref.setServerAssignment( orderSettings.isServerAssignment() );
        pref.setAssignLength(orderSettings.getAssignDistance());


        refreshStatus();
        super.handleError(msg);
    }


    @Override
    public void handleTimeout() {
        // Guarded because a timeout can arrive when no helper has been created.
        if( alertHelper != null ) {
            alertHelper.dismiss();
        }
    }



    /**
     * Serialises a fresh PacketResult and writes the bytes to the primary socket; the report
     * dialog's confirm button calls it.
     */
    public void sendDeviceInfo() {
        PacketResult packet = new PacketResult();
        byte[] buffer = packet.serialize();
        messageSender.send(buffer);
    }


    /**
     * Serialises a fresh OrderSummary and sends it; onResume calls this each time the screen comes
     * back.
     */
    public void sendAppInfo() {
        OrderSummary packet = new OrderSummary();
        byte[] buffer = packet.serialize();
        messageSender.send(buffer);
    }

    /**
     * Builds a request with header 'T', 4 carrying the current order filter code and sends it
     * through the primary socket; the order type button calls it after each change it recognises.
     */
    private void applyOrderFilter() {
        PacketRequest packet = new PacketRequest();
        packet.setHeader('T', 4);
        packet.setRequestCode(orderSettings.getOrderFilter());
        packet.send(messageSender);
    }

    /**
     * Shows the non-cancellable report dialog built from the repository's user info. Confirming
     * sends device info and shows a progress dialog that handleError or handleTimeout dismiss;
     * declining posts message 310 to the inherited messageHandler.
     */
    public void showReportDialog() {
        try {
            // If takeUserInfo gives null, userInfo.toString throws and the catch below only logs
            // it, so no dialog appears.
            PacketTripInfo userInfo = GlobalRepository.getInstance().takeUserInfo();
            AlertDialog.Builder builder = new AlertDialog.Builder(OrderListActivity.this,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
            builder.setTitle("출근보고");
            builder.setCancelable(false);
            builder.setIcon(R.drawable.icon);
            builder.setMessage(userInfo.toString());
            builder.setPositiveButton("예",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                            sendDeviceInfo();
                            alertHelper.show(OrderListActivity.this, "잠시만 기다려 주세요.", "출근보고 중 입습니다.");
                        }
                    })
                    .setNegativeButton("아니오", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            messageHandler.sendEmptyMessage(310);
                        }
                    });
            builder.show();
        }
        catch(Exception e) {
            DebugLog.logError("------------------------------------------------------------------\n" + e.toString());
        }
    }

    /**
     * Writes the current server assignment flag to preferences, posts event 3, then paints the
     * assign button in the same way refreshStatus does: auto background and label when the flag is
     * set, manual otherwise.
     */
    public void refreshAutoAssignButton() {
        AppPreferences pref = new AppPreferences(this);
        pref.setServerAssignment( orderSettings.isServerAssignment() );
        MainTabSingleton.getInstance().sendEvent(3);
        if(orderSettings.isServerAssignment())
        {
            assignSettingButton.setBackgroundResource(R.drawable.button_bg_auto);
            assignSettingButton.setText("자동");
        }
        else {
            assignSettingButton.setBackgroundResource(R.drawable.button_bg_sudong);
            assignSettingButton.setText("수동");
        }
    }

    /**
     * Shows a progress dialog, sets Constants.region to the pickup value and asks the server for
     * point groups; the popup menu item and the pickup button both call this.
     */
    protected void callPickup() {
        alertHelper.show(
                OrderListActivity.this,
                "잠시만 기다려 주세요.",
                "픽업 거점정보 조회하고 있습니다.");

        // Constants.region is set before the point-group request, so it is already set whenever the
        // reply is handled.
        Constants.region = "카바";
        orderService.requestPointGroups();   // 거점 그룹 조회
    }

    protected void initViews() {
        allCabaCheckBox = (CheckBox) findViewById(R.id.btnAllCaba);

        //
        // 체크박스 위치 이동
        //
        float scale = getResources().getDisplayMetrics().density;
        // Converts dp to pixels with rounding: at density 2.0, 12 dp is 24 px taken off the left
        // padding and 8 dp is 16 px added to the top.
        allCabaCheckBox.setPadding( allCabaCheckBox.getPaddingLeft() - (int)(12 * scale + 0.5f),
                allCabaCheckBox.getPaddingTop() + (int)(8 * scale + 0.5f), allCabaCheckBox.getPaddingRight(), allCabaCheckBox.getPaddingBottom() );



        reorderButton = (Button)findViewById(R.id.btn_reorder);
        reorderButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OrderManager om = OrderManager.getInstance();
                // Both the standard and full order lists are emptied before asking the server
                // again, so rows from before the reload do not mix with the new reply.
                om.clearStandardOrders();
                om.clearAllOrders();
                orderService.sendOrderTimeRequest("");

                // The button stays disabled for 5000 ms after each press, limiting how often the
                // reload request can be sent.
                reorderButton.setEnabled(false);
                new Handler().postDelayed(new Runnable() {
                    public void run() {

                        reorderButton.setEnabled(true);
                    }
                }, 5000);
            }
        });

        callGroupButton = (Button)findViewById(R.id.btnCallGroup);
        callGroupButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCallGroupDialog();
            }
        });

        // The all checkbox is shown only when getOrderHideCaba returns one of these two codes; any
        // other value hides it.
        if(manager.getOrderHideCaba() == 3544 || manager.getOrderHideCaba() == 3543) {
            // 전체버튼 표시
            allCabaCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CheckBox cb = (CheckBox)view;
                    // Unchecking the box performs a click on the order type button, which advances
                    // the order filter one step.
                    if(!cb.isChecked()) {
                        orderTypeButton.performClick();
                    }
                }
            });
            allCabaCheckBox.isChecked();
        }
        else {
            // 전체버튼 가리기
            allCabaCheckBox.setVisibility(View.GONE);
        }


        subMenuButton = (Button) findViewById(R.id.btnSubMenu);
        subMenuButton.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                // The popup is rebuilt on every press, so its first item's label follows the
                // current location mode.
                PopupMenu popup = new PopupMenu(getApplicationContext(), v);
                Menu menu = popup.getMenu();

                int locateIndex = orderSettings.getMode();
                // Modes 1 and 3 show one label and every other mode shows the other;
                // toggleLocationSource uses the same split when switching.
                if (locateIndex == 1 || locateIndex == 3) {
                    menu.add(Menu.NONE, R.id.menu_order_position_source, Menu.NONE, "거점 사용");
                } else {
                    menu.add(Menu.NONE, R.id.menu_order_position_source, Menu.NONE, "GPS 사용");
                }

                menu.add(Menu.NONE, R.id.menu_order_sort, Menu.NONE, "오더정렬");
                menu.add(Menu.NONE, R.id.menu_order_map, Menu.NONE, "지도보기");
                menu.add(Menu.NONE, R.id.menu_order_pickup, Menu.NONE, "픽업요청");
                menu.add(Menu.NONE, R.id.menu_order_money_sort, Menu.NONE, "금액설정");
                menu.add(Menu.NONE, R.id.menu_order_remain, Menu.NONE, "잔여오더");


                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch(item.getItemId())
                        {
                            case R.id.menu_order_auto_menul:
                                refreshAutoAssignButton();
                                break;
                            case R.id.menu_order_sort:
                                showSortDialog();
                                break;
                            case R.id.menu_order_map:
                                // The rider's stored coordinates are integer microdegrees and are
                                // passed to the map screen in that form.
                                PointInfo loc = orderSettings.getActiveQueue();
                                int lat = loc.getLatitude();
                                int lng = loc.getLongitude();
                                DebugLog.logError("기사위치:" + lat + "," + lng);

                                Intent map = new Intent(OrderListActivity.this, RiderMapActivity.class);
                                map.putExtra("rider", true);
                                map.putExtra("riderLatitude", lat);
                                map.putExtra("riderLongitude", lng);
                                map.putExtra("customer", false);
                                startActivity(map);
                                break;
                            case R.id.menu_order_position_source:
                                toggleLocationSource();
                                break;
                            case R.id.menu_order_pickup:
                                callPickup();
                                break;
                            case R.id.menu_order_money_sort:
                                showMoneyFilterDialog();
                                break;
                            case R.id.menu_order_remain:
                                MainTabSingleton.getInstance().sendEmpty(17);
                                break;
                        }

                        // Returning false lets the popup go on with its default item handling
                        // after the action.
                        return false;
                    }
                });
                popup.show();//showing popup menu
            }
        });

        riderLocateButton = (Button) findViewById(R.id.btnRiderLocate);
        riderLocateButton.setBackgroundResource(R.drawable.btn_bg_white);
        riderLocateButton.setEllipsize( TextUtils.TruncateAt.MARQUEE );
        riderLocateButton.setSelected(true);
        riderLocateButton.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                // Only mode 2 allows the point group lookup; in every other mode the button just
                // shows a long toast.
                if(orderSettings.getMode() == 2)  {
                        alertHelper.show(
                            OrderListActivity.this,
                            "잠시만 기다려 주세요.",
                            "수동 거점정보 조회하고 있습니다.");

                    // Marks the lookup as the point group kind before the request, as callPickup
                    // does with its own value.
                    Constants.region = "거점";
                    orderService.requestPointGroups();   // 거점 그룹 조회
                    }
                    else {
                        showToastWithDuration(getResources().getString(R.string.please_do_not_use_gps), Toast.LENGTH_LONG);
                    }
            }
        });

        // Caba Button
        Button btCaba = (Button)findViewById(R.id.btnCaba);
        btCaba.setBackgroundResource(R.drawable.btn_gb_pickup_call);
        btCaba.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callPickup();
            }
        });


        assignSettingButton = (Button)findViewById(R.id.btnAssignSetting);
        assignSettingButton.setBackgroundResource(R.drawable.button_bg_sudong);
        assignSettingButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppPreferences pref = new AppPreferences(OrderListActivity.this);
                // toggleServerAssignment's return value is what gets stored; the button itself is
                // repainted later by refreshStatus or refreshAutoAssignButton, not by this
                // listener.
                pref.setServerAssignment( orderSettings.toggleServerAssignment() );
                MainTabSingleton.getInstance().sendEvent(3);

            }
        });

        orderTypeButton = (Button)findViewById(R.id.btnToggleOrderType);
        orderTypeButton.setBackgroundResource(R.drawable.button_bg_auto);
        orderTypeButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Advances the filter by one and reads it back, so any wrapping is decided by
                // orderSettings. A value of 1 becomes 2 and picks the matching label.
                int type = orderSettings.getOrderFilter();
                orderSettings.setOrderFilter(++type);

                type = orderSettings.getOrderFilter();
                String message = "Invalid value.";

                // Values 0 to 5 set a background, a label and send the filter packet. Any other
                // value leaves the button unchanged, sends nothing and toasts "Invalid value.".
                switch(type) {
                    case 5:
                        orderTypeButton.setBackgroundResource(R.drawable.btn_bg_orange);
                        orderTypeButton.setText( getResources().getString(R.string.title_view_siwea) );
                        applyOrderFilter();
                        message = "시외 오더만 출력합니다.";
                        break;

                    case 3:
                        orderTypeButton.setBackgroundResource(R.drawable.btn_bg_orange);
                        orderTypeButton.setText( getResources().getString(R.string.title_view_kunsan) );
                        applyOrderFilter();
                        message = "군산 오더만 출력합니다.";
                        break;

                    case 2:
                        orderTypeButton.setBackgroundResource(R.drawable.btn_bg_orange);
                        orderTypeButton.setText( getResources().getString(R.string.title_view_iksan) );
                        applyOrderFilter();
                        message = "익산 오더만 출력합니다.";
                        break;

                    case 4:
                        orderTypeButton.setBackgroundResource(R.drawable.btn_bg_orange);
                        orderTypeButton.setText( getResources().getString(R.string.title_view_kimje_jeongub) );
                        applyOrderFilter();
                        message = "김제, 정읍오더만 출력합니다.";
                        break;

                    case 1:
                        orderTypeButton.setBackgroundResource(R.drawable.btn_bg_blue);
                        orderTypeButton.setText( getResources().getString(R.string.title_view_junju) );
                        applyOrderFilter();
                        message = "전주 오더만 출력합니다.";
                        break;

                    case 0:
                        orderTypeButton.setBackgroundResource(R.drawable.btn_bg_blue);
                        orderTypeButton.setText( getResources().getString(R.string.title_view_order_caba) );
                        applyOrderFilter();
                        message = "오더 전체목록 출력합니다.";
                        break;
                }

                // The toast comes first, then both refreshes, so the new filter shows in the
                // status bar and the list at the same time.
                showToast(message);
                refreshStatus();
                refreshOrderList();
            }
        });

        orderLocateButton = (Button)findViewById(R.id.btnOrderLocate);
        orderLocateButton.setBackgroundResource(R.drawable.btn_bg_order_all);
        orderLocateButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Advances the list type by one and reads it back; values 0 to 2 restyle the
                // button, and the refreshOrderList call below passes the new type to
                // OrderManager.refreshList.
                int orderType = orderSettings.getListType();
                orderSettings.setListType(++orderType);

                orderType = orderSettings.getListType();
                String message = "Invalid value.";

                // The list type is only kept locally here; unlike the order type button, no packet
                // is sent for it.
                switch(orderType) {
                    case 2:
                        orderLocateButton.setBackgroundResource(R.drawable.btn_bg_orange);
                        orderLocateButton.setText( getResources().getString(R.string.title_view_caba) );
                        message = "전체픽업 목록만 출력합니다.";
                        break;

                    case 1:
                        orderLocateButton.setBackgroundResource(R.drawable.btn_bg_blue);
                        orderLocateButton.setText(getResources().getString(R.string.title_view_order));
                        message = "오더 목록만 출력합니다.";
                        break;

                    case 0:
                        orderLocateButton.setBackgroundResource(R.drawable.btn_bg_order_all);
                        orderLocateButton.setText(getResources().getString(R.string.title_view_order_caba));
                        message = "오더 전체목록 출력합니다.";
                        break;
                }

                showToast(message);
                refreshStatus();
                refreshOrderList();
            }
        });

        orderViewDistanceSpinner = (SimpleSpinner)findViewById(R.id.spinnerOrderViewDistance);
        orderViewDistanceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner position indexes the resource int array; the value there is the view
                // distance, not the position.
                int[] values = getResources().getIntArray(R.array.distance_help_order_view);
                int positionValue = values[position];

                // refreshStatus calls setSelection, which can fire this listener again; the
                // equality check turns that echo into a no-op when the value already matches
                // orderSettings.
                if(positionValue != orderSettings.getViewDistance()) {
                    AppPreferences pref = new AppPreferences(OrderListActivity.this);
                    pref.setKmDistance(positionValue);
                    refreshOrderList();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        serverAssignDistanceSpinner = (SimpleSpinner)findViewById(R.id.spinnerServerAssignDistance);
        serverAssignDistanceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                int[] values = getResources().getIntArray(R.array.distance_help);
                int positionValue = values[position];

                // Same pattern as the view distance spinner, but a real change posts event 4
                // instead of refreshing the list.
                if(positionValue != orderSettings.getAssignDistance()) {
                    AppPreferences pref = new AppPreferences(OrderListActivity.this);
                    pref.setAssignLength(positionValue);
                    MainTabSingleton.getInstance().sendEvent(4);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        Button barMenu = (Button)findViewById(R.id.btn_MenuBar);
        barMenu.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each press flips the menu bar layout between gone and visible.
                LinearLayout layout = (LinearLayout) findViewById(R.id.layout_Menu);
                if(layout.getVisibility() == View.GONE) {
                    layout.setVisibility(View.VISIBLE);
                }
                else {
                    layout.setVisibility(View.GONE);
                }
            }
        });


        // Spinner adapters must be set before refreshStatus, because refreshStatus reads and sets
        // their selected positions.
        initSpinners();
        refreshStatus();

        // initViews ends by asking the network worker for a GPS request.
        orderTracker.sendGpsRequest();
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Volume down accepts the top order on key release only, then falls through to the volume
        // up case. Both volume keys are consumed for every action and never reach the system
        // volume.
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (action == KeyEvent.ACTION_UP) {
                    acceptTopOrder();
                }
            case KeyEvent.KEYCODE_VOLUME_UP:
                return true;
            default:
                return super.dispatchKeyEvent(event);
        }
    }


    /**
     * Copies the shared controller, dispatch client, network worker and primary socket out of
     * GlobalRepository and creates a new progress helper; onCreate must call this first.
     */
    public void initServices() {
        manager = GlobalRepository.getInstance();
        orderSettings = manager.getController();
        orderService = manager.getDispatchClient();
        orderTracker = manager.getNetworkWorker();
        messageSender = manager.getPrimarySocket();
        alertHelper = new ProgressDialogHelper();
    }

    @Override
    public void openDownloadScreen(Message msg) {
        super.openDownloadScreen(msg);
    }


    // moves the top order of the list into the matching trash queue
    public void acceptTopOrder() {
        // Reads row 0 straight from the list's adapter and returns quietly when the list is empty,
        // the row map is missing or OrderManager has no order for that id.
        ListView listView = (ListView) findViewById(R.id.listViewOrder);
        ListAdapter adapter = listView.getAdapter();
        if( adapter.getCount() == 0 ) {
            return;
        }

        try {
            Map<String, String> datamap = (Map<String, String>) adapter.getItem(0);
            if(datamap == null) {
                return;
            }
            int orderNo = Integer.parseInt( datamap.get("_id") );
            OrderManager oman = OrderManager.getInstance();
            if(oman == null) {
                return;
            }
            OrderList order = oman.getOrderById(orderNo);
            if(order == null) {
                return;
            }

            // Enabled orders go to queue C and other orders to queue A; both are marked by poid,
            // the key the trash lookups use.
            if(order.isEnabled()) {
                manager.getQueueC().markTime(order.getPoid());
                DebugLog.logError("픽업오더휴지통으로");
            }
            else {
                manager.getQueueA().markTime(order.getPoid());
                DebugLog.logError("일반오더휴지통으로");
            }

            refreshOrderList();
        }
        catch(Exception e) {
            // A bad "_id" or any other failure is only logged, and the list is left as it was.
            DebugLog.logError( e.toString() );
        }
    }

    protected void loadOrdersByType(int kind) {
        OrderManager om = OrderManager.getInstance();
        // Rebuilds OrderManager's result rows for the given list type using the current sort
        // index.
        om.refreshList(kind, sortMode);
    }

    /**
     * Sends a manual request for one order. tryBeginRequest decides whether a request may start;
     * if it can, the order is recorded, sent and removed from OrderManager.
     */
    protected void requestOrder(int orderId) {
        OrderManager om = OrderManager.getInstance();
        if(om == null) {
            return;
        }

        OrderList order = om.getOrderById(orderId);
        if(order == null) {
            showToast("null request in requestOrder.");
            return;
        }

        RequestInfo info = RequestInfo.getInstance();
        if( info.tryBeginRequest() ) {
            info.setRequest(order);                 // 송신시작
            orderService.sendManualOrder(order);
            om.removeById( order.getOrderId() );
        }
        else {
            // When no request can start, nothing is sent and endRequest is called instead.
            info.endRequest();
        }
    }


    /**
     * Before opening, writes the server assignment flag to preferences and posts event 3, as
     * refreshAutoAssignButton does. Each opening starts from orderSettings' current call group.
     */
    protected void showCallGroupDialog() {
        AppPreferences pref = new AppPreferences(OrderListActivity.this);
        pref.setServerAssignment( orderSettings.isServerAssignment() );
        MainTabSingleton.getInstance().sendEvent(3);

        callGroupIndex = orderSettings.getCallGroup();
        String[] item = getResources().getStringArray( R.array.call_group );
        AlertDialog.Builder builder = new AlertDialog.Builder(OrderListActivity.this,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setTitle("콜그룹설정");

        // Radio taps only update callGroupIndex; cancelling leaves orderSettings unchanged, though
        // the staged index stays in the field until the next opening.
        builder
                .setSingleChoiceItems(
                        item,
                        callGroupIndex,
                        (dialog, which) -> setCallGroupIndex(dialog, which))
                .setPositiveButton("설정", (dialog, which) -> applyCallGroup(item, dialog, which))
                .setNegativeButton("취소", (dialog, which) -> {
                });

        builder.show();
    }

    private void setCallGroupIndex(DialogInterface dialog, int which) {
        callGroupIndex = which;
    }

    private void applyCallGroup(String[] item, DialogInterface dialog, int which) {
        // Uses the staged index, not the button index passed in, to pick the label from the call
        // group array.
        callGroupButton.setText( item[callGroupIndex] );
        orderSettings.setCallGroup(callGroupIndex);
        refreshStatus();
        refreshOrderList();

        // Runs after the new group is stored and the screen repainted.
        onSettingsChanged();
    }

    /**
     * Does nothing here; a subclass can override it to react to a call group change.
     */
    public void onSettingsChanged() {   }


    @Override
    public void handleStart(Message msg) {
        // Both repaint before the base class handles the start message.
        refreshStatus();
        refreshOrderList();
        super.handleStart(msg);
    }


    @Override
    public void handleStop(Message msg) {
        super.handleStop(msg);
    }


    @Override
    public void handleBack(Message msg) {
        // Same repaint as handleStart, done before the base class handles the back message.
        refreshStatus();
        refreshOrderList();
        super.handleBack(msg);
    }


    @Override
    protected void onResume() {
        // Re-applies the repository's background colour, so a colour changed elsewhere shows when
        // the screen returns.
        if( orderListView != null ) {
            orderListView.setBackgroundColor(GlobalRepository.getInstance().getBackgroundColor(this));
        }
        
        refreshOrderList();
        refreshStatus();

        // Each resume also sends the OrderSummary packet to the server.
        sendAppInfo();

        super.onResume();
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }



    //
    // OPTION메뉴 정의
    //
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_order, menu);
        // The inflated menu is kept in optionsMenu.
        optionsMenu = menu;
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Options menu items reuse the popup's actions; the map item passes the rider's
        // microdegree coordinates to the map screen.
        switch(item.getItemId())
        {
            case R.id.menu_order_auto_menul:
                refreshAutoAssignButton();
                break;
            case R.id.menu_order_map:
                PointInfo loc = orderSettings.getActiveQueue();
                int lat = loc.getLatitude();
                int lng = loc.getLongitude();
                DebugLog.logError("기사위치:" + lat + "," + lng);

                Intent map = new Intent(this, RiderMapActivity.class);
                map.putExtra("rider", true);
                map.putExtra("riderLatitude", lat);
                map.putExtra("riderLongitude", lng);
                map.putExtra("customer", false);
                startActivity(map);
                break;
            case R.id.menu_order_money_sort:
                showMoneyFilterDialog();
                break;
            case R.id.menu_order_position_source:
                toggleLocationSource();
                break;
            case R.id.menu_order_sort:
                showSortDialog();
                break;
        }

        // The super call runs for every item, handled or not.
        return super.onMenuItemSelected(featureId, item);
    }

    //
    // OPTION 아이템 선택
    //
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only logs the item id and leaves handling to the base class.
        Log.d("onOptionsItemSelected", String.valueOf(item.getItemId()));

        return super.onOptionsItemSelected(item);
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs before the options menu shows, setting the location item label and icon by mode
        // with the same 1-or-3 split as the popup.
        int locateIndex = orderSettings.getMode();
        MenuItem pos = menu.findItem(R.id.menu_order_position_source);

        if (locateIndex == 1 || locateIndex == 3) {
            pos.setTitle("거점 사용");
            pos.setIcon(R.drawable.m_point);

        } else {
            pos.setTitle("GPS 사용");
            pos.setIcon(R.drawable.m_gps);
        }

        // A true server assignment flag gives the "자동" title, and false gives "수동".
        boolean paused = orderSettings.isServerAssignment();
        MenuItem autoAssign = menu.findItem(R.id.menu_order_auto_menul);
        autoAssign.setTitle(paused ? "자동":"수동");


        MenuItem mPosition = menu.findItem(R.id.menu_order_map);
        PointInfo loc = orderSettings.getActiveQueue();
        int lat = loc.getLatitude();
        int lng = loc.getLongitude();
        // The map item is shown only when both stored coordinates are non-zero, so a rider with no
        // position yet cannot open the map.
        if (lat != 0 && lng != 0) {
            mPosition.setVisible(true);
        } else {
            mPosition.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }


    protected void initSpinners() {

        // Orderlist Filter Spinner
        ArrayAdapter<CharSequence> orderViewDistance = ArrayAdapter.createFromResource(this, R.array.pref_entries_order_view_distance, R.layout.spinner_item);
        // Both spinners take their labels from string arrays, while their listeners read values
        // from separate int arrays by the same position.
        orderViewDistance.setDropDownViewResource(R.layout.spinner_dropdown_item);
        orderViewDistanceSpinner.setAdapter(orderViewDistance);
        // The dismiss listeners are empty.
        orderViewDistanceSpinner.setDismissListener( new DialogInterface.OnDismissListener()
        {
            public void onDismiss( DialogInterface dialog )
            {
            }

        });

        // Assign Length Info (ServerAssign Distance)
        ArrayAdapter<CharSequence> assignLengthInfo = ArrayAdapter.createFromResource(this, R.array.pref_assign_length_entries, R.layout.spinner_item);
        assignLengthInfo.setDropDownViewResource(R.layout.spinner_dropdown_item);
        serverAssignDistanceSpinner.setAdapter(assignLengthInfo);
        serverAssignDistanceSpinner.setDismissListener( new DialogInterface.OnDismissListener()
        {
            public void onDismiss( DialogInterface dialog )
            {
            }

        });
    }


    protected void showSortDialog() {
        // Every opening of the dialog starts from the committed sortMode.
        tempSortIndex = sortMode;
        final String[] sortItems = { "거리", "가나다", "수신 시각", "접수 번호" };

        AlertDialog.Builder bldr = new AlertDialog.Builder(this,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);

        bldr.setTitle("목록 정렬");
        bldr.setSingleChoiceItems(sortItems, tempSortIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        tempSortIndex = which;
                        Log.d("onClick", "button: " + which);
                    }
                })
                .setPositiveButton("설정", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The new order is applied immediately through refreshOrderList, which
                        // passes sortMode to OrderManager.refreshList.
                        sortMode = tempSortIndex;
                        refreshOrderList();
                    }
                })
                .setNegativeButton("취소", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        bldr.show();
    }


    //
    // 금액설정정보 출력 리스너
    //
    protected void showMoneyFilterDialog() {
        // The shared static Constants.counter is used as the staging slot. It is reset from
        // moneyFilter on every opening, so a cancelled choice does not carry over.
        Constants.counter = moneyFilter;
        // setup the alert builder
        final String[] moneyFilterString = { "전체", "10,000원 이상", "12,000원 이상", "15,000원 이상", "20,000원 이상" };

        AlertDialog.Builder bldr = new AlertDialog.Builder(this,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);

        bldr.setTitle("금액 설정");
        bldr.setSingleChoiceItems(moneyFilterString, Constants.counter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Constants.counter = which;
                        Log.d("onClick", "button: " + which);

                    }
                })
                .setPositiveButton("설정", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Commits the staged choice, for example index 2 for the third amount.
                        moneyFilter = Constants.counter;

                        if (alertHelper == null) {
                            alertHelper = new ProgressDialogHelper();
                        }
                        // A progress dialog is shown over appContext for three seconds; the
                        // delayed task then posts event 4 and dismisses it.
                        alertHelper.show(appContext, null, "금액설정중입니다.\n 잠시만 기다려 주십시오.");


                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                MainTabSingleton.getInstance().sendEvent(4);

                                alertHelper.dismiss();
                            }
                        }, 3000);

                    }
                })
                .setNegativeButton("취소", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        bldr.show();

    }


    /**
     * Switches between the two location sources: modes 1 and 3 store mode 2, and any other mode
     * stores mode 1. For example mode 2 becomes 1 and mode 3 becomes 2.
     */
    protected void toggleLocationSource() {
        int locateIndex = orderSettings.getMode();
        AppPreferences pref = new AppPreferences(this);
        if (locateIndex != 1 && locateIndex != 3) {
            pref.setGpsMode(1);
        } else {
            pref.setGpsMode(2);
        }
        // Sends the location update and repaints the status and list right after storing the new
        // mode.
        orderService.sendLocationUpdate();
        refreshStatus();
        refreshOrderList();
    }


    //
    // rider location & assign settings
    //
    protected void refreshStatus() {
        // Paints the rider's location button, assign button and both spinners from orderSettings,
        // shows the coin balance, and runs the rate-limited location check.
        PointInfo loc = orderSettings.getActiveQueue();
        Location tmp = new Location("");
        tmp.setLatitude( loc.getLatitude() / 1000000.0 );
        tmp.setLongitude( loc.getLongitude() / 1000000.0 );

        // 위치정보 표시 아이콘 처리
        int type = loc.getType();

        Drawable icon = null;
        // Types 1 and 3 use the GPS icon and type 2 the off icon; any other type leaves icon null,
        // which clears the left drawable.
        switch(type) {
            case 1: icon = getResources().getDrawable(R.drawable.gps_on); break;
            case 2: icon = getResources().getDrawable(R.drawable.locate_off); break;
            case 3: icon = getResources().getDrawable(R.drawable.gps_on); break;
        }

        riderLocateButton.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        riderLocateButton.setText( loc.getDisplayText() );
        riderLocateButton.setEllipsize( TextUtils.TruncateAt.MARQUEE );
        riderLocateButton.setSelected(true);


        if(orderSettings.isServerAssignment())
        {
            assignSettingButton.setBackgroundResource(R.drawable.button_bg_auto);
            assignSettingButton.setText("자동");
        }
        else {
            assignSettingButton.setBackgroundResource(R.drawable.button_bg_sudong);
            assignSettingButton.setText("수동");
        }

        // call group settings
        int group = orderSettings.getCallGroup();


        // OrderFilter Spinner
        int[] distanceHelpOrderView = getResources().getIntArray(R.array.distance_help_order_view);
        // Finds the first array entry equal to the stored view distance and moves the spinner
        // there only if its current entry holds a different value. If the array were {1, 3, 5}
        // with 3 stored and position 0 selected, the spinner moves to position 1.
        int viewDistance = orderSettings.getViewDistance();
        for(int i=0; i < distanceHelpOrderView.length; i++){
            if(distanceHelpOrderView[i] == viewDistance) {
                int selectedValue = orderViewDistanceSpinner.getSelectedItemPosition();
                if(distanceHelpOrderView[i] != distanceHelpOrderView[selectedValue]) {
                    orderViewDistanceSpinner.setSelection(i);
                }
                // Stops at the first match, so a duplicated value in the array always selects its
                // earliest position.
                break;
            }
        }

        // Server Assign Distance Spinner
        int[] distanceHelp = getResources().getIntArray(R.array.distance_help);
        // Same matching for the assign distance spinner against its own int array; no match leaves
        // the spinner where it is.
        int assignLen = orderSettings.getAssignDistance();
        for(int i=0; i < distanceHelp.length; i++){
            if(distanceHelp[i] == assignLen) {
                int selectedValue = serverAssignDistanceSpinner.getSelectedItemPosition();
                if(distanceHelp[i] != distanceHelp[selectedValue]) {
                    serverAssignDistanceSpinner.setSelection(i);
                }
                break;
            }
        }

        NumberFormat nf = NumberFormat.getInstance();
        // The coin amount comes from getOrderMode and is formatted with the default locale's
        // grouping, for example 12500 as "12,500" where commas group.
        nowCoinText.setText( "현재코인 : " + nf.format( manager.getOrderMode() ) + "원" );

        // Called on every status repaint, but the check itself throttles to one probe per ten
        // seconds.
        checkFakeLocation();
    }


    protected void refreshOrderList() {
        // Rebuilds rows for the current list type, notifies the adapter, shows the row count and
        // posts event 30 with that count as its first argument.
        loadOrdersByType( orderSettings.getListType() );
        orderAdapter.notifyDataSetChanged();
        orderCountText.setText("전체 : " + orderAdapter.getCount() + "건");

        MainTabSingleton.getInstance().sendEventArgs(30, orderAdapter.getCount(), 0);
    }


    @SuppressLint("WrongConstant")
    private void checkFakeLocation() {
        // The timestamp is taken before the probe, so a probe that throws still waits ten seconds
        // before the next try.
        if(SystemClock.elapsedRealtime() - lastLocationCheck > 10000) {        // 10초 체크로직
            lastLocationCheck = SystemClock.elapsedRealtime();

            try {
                LocationManager manager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
                // Tries to register a test location provider. An IllegalArgumentException sets
                // Constants.isFake to true, and a SecurityException leaves the flag as it was;
                // nothing here sets it back to false.
                manager.addTestProvider("check", false, true, false, true, false, true, false, 1, 2);
            }
            catch(IllegalArgumentException iaex) {
                Constants.isFake = true;
            }
            catch(SecurityException ignored) {
                ;
            }
            DebugLog.logError("MyInfo.isFake:" + Constants.isFake);
        }
    }


    /**
     * Opens a custom dialog for one pickup order showing its trimmed memo. The add button removes
     * the order from OrderManager and marks its poid in queue C; the cancel button just closes it.
     */
    private void showMyOrderDialog(final int orderId, String msg, boolean isOrderTypeCaba)
    {
        // Only one such dialog is kept; any earlier one still held in the field is closed before a
        // new one is built.
        if(dialog != null) {
            dialog.dismiss();
        }

        AlertDialog.Builder bldr = new AlertDialog.Builder(this,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        bldr.setCancelable(true);

        LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout dlgLayout = (LinearLayout)inflater.inflate(R.layout.myorder, null);
        bldr.setView(dlgLayout);

        TextView titleView = (TextView)dlgLayout.findViewById(R.id.tvTitle);
        TextView orderView = (TextView)dlgLayout.findViewById(R.id.tvMyOrder);

        titleView.setText("픽업오더 휴지통");
        orderView.setText(msg);

        Button btnRun = (Button)dlgLayout.findViewById(R.id.myOrderGO);
        btnRun.setText("담기");
        btnRun.setOnClickListener(new Button.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // The field is cleared so the next long press does not dismiss a dialog that is
                // already closed.
                dialog.dismiss();
                dialog = null;

                OrderManager oman = OrderManager.getInstance();
                OrderList trashed = oman.getOrderById(orderId);
                if(oman != null) {
                    oman.removeById(orderId);
                    refreshOrderList();
                }
                // The trash is keyed by poid, as OrderManager looks it up; the order is read before
                // removeById drops it.
                if(trashed != null) manager.getQueueC().markTime(trashed.getPoid());
            }
        });

        Button btnCancel = (Button)dlgLayout.findViewById(R.id.myOrderCancel);
        btnCancel.setOnClickListener(new Button.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                dialog = null;
            }
        });


        // The key listener consumes every key, including back, so only the two buttons or a touch
        // outside close the dialog.
        bldr.setOnKeyListener(new DialogInterface.OnKeyListener(){
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
               return true;
            }
        });

        // The dialog is created and stored in the field before show, because the button listeners
        // dismiss it through that field.
        dialog = bldr.create();
        dialog.show();

        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        dialog.getWindow().setAttributes(params);
    }
}
