/*
 * Shows a rider's order history in two tabs: one list is read from the local SQLite table
 * tbhistorys, and a pickup list is fetched from the server over HTTP with Volley. On each resume,
 * deleteAllHistory empties the table, shows a wait dialog and sends the 'N' command over the
 * dispatch socket. handleSync then re-reads the table through refreshHistoryList, which also
 * dismisses that dialog. Tapping a history row loads the full order by its _id into selectedOrder
 * and opens a detail dialog, and a long press deletes it if allowed. Database handles are opened
 * lazily and shared until onDestroy closes them.
 */
package com.cyvazo.gumione;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.cyvazo.tools.ProgressDialogHelper;
import com.cyvazo.tools.ResponseParser;
import com.cyvazo.tools.RequestQueueHolder;

import app.log.CommonUtils;
import app.db.DatabaseHelper;
import app.packet.OrderDetail;
import app.dispatch.socket.DispatchClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderHistoryListActivity extends BaseActivity {

    private String TAG = "OrderHistoryListActivity";	//디버그 접두어
    /**
     * Set by either list's long-click listener and consumed by the next history item click, so the
     * click Android may still deliver after a long press that returned false does not also open
     * the detail dialog.
     */
    private boolean longPressed= false;                  //롱프레스 여부

    //리스트 관련
    protected ListView historyList;
    protected ListView cabaList;
    private Button historyButton;
    private Button cabaButton;
    protected View historyIcon;
    protected View cabaIcon;
    protected ColoredListAdapter historyAdapter = null;     //완료(진행)건 어댑터
    protected MemoAdapter cabaAdapter = null;         //차바이력 어댑터
    /**
     * Each row holds "text1" (status label plus memo), "text2" (the row's _id as text, parsed back
     * to an int when clicked) and "rdate".
     */
    protected ArrayList<Map<String,String>> historyItems=new ArrayList<Map<String,String>>(); //완료(진행)건 데이타셋
    /**
     * Pickup rows built in loadCabaList with keys orderid, smemo, state, time, riderno, ridername,
     * riderhp and memo; emptied before each load.
     */
    protected ArrayList<Map<String,String>> cabaItems=new ArrayList<Map<String,String>>();

    protected GlobalRepository app = null;            //앱 컴포넌트
    protected PlaybackState settings = null;      //드라이버 세션정보
    protected DispatchClient session = null;      //디스패치 접속 채널객체
    /**
     * Set in onCreate to the most recently created activity and returned by getInstance.
     */
    protected static OrderHistoryListActivity instance = null;

    /**
     * Wait dialog shown by deleteAllHistory and dismissed at the start of every
     * refreshHistoryList.
     */
    protected ProgressDialogHelper listHelper = null;                       //팝업 다이얼로그 도우미
    public AlertDialog detailDialog = null;                                 //상세 다이얼로그
    Handler handler = null;
    boolean refreshing = false;
    
    /**
     * Order loaded by the last tap or long press; showDetailDialog and deleteOrder both read it,
     * so it must be set before either runs.
     */
    protected OrderDetail selectedOrder = null;     //선택된 항목

    int unusedCount = 0;                                        //증가치
    protected DatabaseHelper dbHelper = null;                   //DB in/out
    /**
     * Opened lazily by getWriteDatabase and cached until closeDatabases closes it and sets it back
     * to null; readableDb follows the same pattern through getReadDatabase.
     */
    protected SQLiteDatabase writableDb = null;                 //쓰기 및 읽기 작업.
    protected SQLiteDatabase readableDb = null;                 //읽기 작업

    /*
    차바이력리스트 Acivity Destroy Method
     */
    protected void onDestroy() {
        // Closes both cached handles before the activity goes away; a later getter call would open
        // fresh ones.
        closeDatabases();                                       //데이터베이스 닫기
        super.onDestroy();
    }

    /*
    차바이력
     */
    public static OrderHistoryListActivity getInstance(){return instance;}

    /**
     * Pulls the shared repository, its controller and dispatch client, and creates the wait-dialog
     * helper; this must run before deleteAllHistory, which uses session and listHelper.
     */
    public void initManagers() {
        app = GlobalRepository.getInstance();
        settings = app.getController();
        session = app.getDispatchClient();
        listHelper = new ProgressDialogHelper();
    }

    @SuppressWarnings("deprecation")
    protected void onCreate (Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.donecaba);

        instance = this;
        // The screen stays on while this activity is showing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);  //미디어 음량 가감

        initManagers();
        // The two map keys bound to the two text views of simple_list_item_2, shared by both
        // adapters.
        String[] from = {"text1", "text2"};
        int[]    to = {android.R.id.text1, android.R.id.text2};

        //완료/진행 리스트뷰 정의
        historyAdapter = new ColoredListAdapter(this, historyItems, android.R.layout.simple_list_item_2, from, to);
        historyList = (ListView)findViewById(R.id.lv_historylist);
        historyList.setAdapter(historyAdapter);
        historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @SuppressWarnings("unchecked")
            public void onItemClick(AdapterView<?> a, View v, int position, long id)
            {
                // A click arriving right after a long press is swallowed once and the flag is
                // reset.
                if(longPressed) {
                    longPressed= false;
                    return;
                }

                Map<String,String> row = (Map<String, String>) a.getItemAtPosition(position);

                if(row == null)
                    return;

                // "text2" carries the tbhistorys _id as text, e.g. "1532" becomes 1532; a
                // non-numeric value would throw NumberFormatException.
                int callID = Integer.parseInt(row.get("text2"));
                // loadOrder returns null when no row matches or the query fails, and then no
                // dialog opens.
                selectedOrder = loadOrder(callID);
                if(selectedOrder != null)
                    showDetailDialog();
            }
        });
        //완료/진행 리스트뷰 롱프레스 이벤트 등록--시작
        historyList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @SuppressWarnings("unchecked")
            public boolean onItemLongClick(AdapterView<?> a, View v, int position, long id)
            {
                // Marks the press so the click that may follow is ignored by the item click
                // listener.
                longPressed = true;
                Log.e("Long", "Order");
                Map<String,String> row = (Map<String, String>) a.getItemAtPosition(position);
                if(row == null)
                    return false;

                int callID = Integer.parseInt(row.get("text2"));
                selectedOrder = loadOrder(callID);
                // Deletion runs only for orders whose OrderDetail reports itself deletable; false
                // is returned so the gesture is not consumed.
                if(selectedOrder != null&&selectedOrder.isDeletable()==true) {
                    deleteOrder();

                }
                return false;
            }
        });
        //완료/진행 리스트뷰 롱프레스 이벤트 등록--끝
        //초기화
        cabaItems.clear();
        cabaAdapter = new MemoAdapter(this,cabaItems, android.R.layout.simple_list_item_2, from, to);
        cabaList = (ListView)findViewById(R.id.lv_cabalist);
        cabaList.setAdapter(cabaAdapter);
        cabaList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @SuppressWarnings("unchecked")
            public boolean onItemLongClick(AdapterView<?> a, View v, int position, long id)
            {
                longPressed = true;
                Log.e("Long", "Order");
                Map<String,String> row = (Map<String, String>) a.getItemAtPosition(position);
                if(row == null)
                    return false;
                // The phone value was already formatted by PhoneNumberUtils when the row was
                // built.
                String rider_tel = row.get("riderhp");
                showCallDialog(rider_tel);

                return false;
            }
        });

        historyIcon = findViewById(R.id.ic_historylist);
        cabaIcon = findViewById(R.id.ic_cabalist);

        historyButton = (Button)findViewById(R.id.btn_HistoryList);
        historyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The icons mark which tab is active; handleSync reloads the pickup list only
                // while cabaIcon is visible.
                historyIcon.setVisibility(View.VISIBLE);
                cabaIcon.setVisibility(View.GONE);
            }
        });
        cabaButton = (Button)findViewById(R.id.btn_CabaList);
        cabaButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                historyIcon.setVisibility(View.GONE);
                cabaIcon.setVisibility(View.VISIBLE);

                // Each tap refetches from the server instead of reusing cabaItems.
                loadCabaList();     //차바목록 가져오기
            }
        });
        Button btnRef = (Button)findViewById(R.id.btnRef);
        btnRef.setBackgroundResource(R.drawable.button_bg_emerald);
        btnRef.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               // The refresh button runs the same clear-and-request cycle as onResume.
               deleteAllHistory();
            }
        });
    }

    /**
     * 차바리스트 불러오기
     */
    private void loadCabaList(){
        // The progress message tells the user that a long press on an order places a call.
        ProgressDialogHelper.showProgress(OrderHistoryListActivity.this, "픽업현황 로딩중!!!","전화통화는 해당오더 길게클릭!\n잠시만 기다려주세요.",3000);
        // Emptying the list up front means stale rows vanish even if the request fails.
        cabaItems.clear();
        cabaAdapter.notifyDataSetChanged();
        try{
            RequestQueue queue= RequestQueueHolder.getRequestQueue(); //볼리  요청객체생성 큐에 생성해놓음
            // POST to the configured host on port 4300; the form fields come from getParams below.
            StringRequest request= new StringRequest(Request.Method.POST, "http://" + Constants.serverHost + ":4300/service/action.asp",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            //우선 결과값이 성공일 때만
                            if(1==ResponseParser.getResultCode(response)){
                                try {
                                    JSONObject jsonObj = new JSONObject(response);
                                    // Expected shape is {"results":[{"cabalist":[{...},...]}]}; a
                                    // missing key throws and is swallowed by the catch below.
                                    JSONArray items = jsonObj.getJSONArray("results").getJSONObject(0).getJSONArray("cabalist"); //아이템들

                                    EndOrderStore store = EndOrderStore.getInstance();
                                    // The shared EndOrderStore singleton is emptied on every
                                    // successful response.
                                    store.clearOrders();

                                    if(items.length() > 0)
                                    for(int i=0; i<items.length(); i++) {

                                        JSONObject innerObject = jsonObj.getJSONArray("results").getJSONObject(0)
                                                .getJSONArray("cabalist").getJSONObject(i);

                                        Map<String, String> item = new HashMap<String, String>();
                                        item.put("orderid", innerObject.getString("orderid")); //접수테이블 id
                                        item.put("smemo", innerObject.getString("smemo")); // 오더내용
                                        // The numeric state becomes a label through stateName,
                                        // e.g. 2 gives "배차"; codes outside 0-8 give an empty
                                        // string.
                                        item.put("state", stateName(innerObject.getInt("state"))); // 오더상태
                                        item.put("time", innerObject.getString("time")); // 오더시간
                                        item.put("riderno",innerObject.getString("rnum")); //기사번호
                                        item.put("ridername",innerObject.getString("rname")); //기사이름

                                        //기사전화번호 포멧팅
                                       item.put("riderhp",PhoneNumberUtils.formatNumber(innerObject.getString("rpda")));
                                        item.put("memo", innerObject.getString("memo")); //메모

                                        cabaItems.add(item);    //차바이력 항목추가
                                    }

                                    // The Handler binds to the thread running onResponse, which
                                    // Volley delivers on the main thread by default, so the
                                    // adapter refresh runs on the UI thread three seconds later.
                                    Handler hd = new Handler();
                                    hd.postDelayed(new Runnable() {
                                        public void run() {
                                            cabaAdapter.notifyDataSetChanged(); // List 갱신
                                        }
                                    }, 3000);
                                }catch(Exception e){
                                }
                            }
                        }
                    },new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            }){
                @Override
                protected Map<String, String> getParams() {
                    Map<String,String> map = new HashMap<String, String>();
                    // The server picks the pickup list by action, with pid from Constants.name and
                    // riderid from MainTabActivity.riderId.
                    map.put("action", "CABALIST");              //차바이력 리스트요청
                    map.put("pid", Constants.name);
                    map.put("riderid",String.valueOf(MainTabActivity.riderId));
                    return map;
                }
            };
            queue.add(request);

        }catch(Exception e){
        }

    }

    //담당기사전화번호 다이얼로그
    private void showCallDialog(final String phone) {
        // Not cancelable, so only the call or close buttons dismiss it.
        AlertDialog.Builder dialog = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        dialog.setCancelable(false);
        dialog.setIcon(R.drawable.icon);

        dialog.setMessage(phone + "번으로 통화연결 합니다.");
        dialog.setPositiveButton("통화", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // Placing the call is delegated to CommonUtils.callPhone with this activity as the
                // context.
                CommonUtils.callPhone(phone, OrderHistoryListActivity.this);
            }
        });
        dialog.setNegativeButton("닫기", null);
        dialog.setTitle("통화연결");

        dialog.create().show();
    }

    /*
     * 오더 상세 다이얼로그 보여주기
     */

    public void showDetailDialog()
    {
        // Only one detail dialog is kept; an older one is dismissed before being replaced.
        if(detailDialog != null)
        {
            detailDialog.dismiss();
            detailDialog = null;
        }

        detailDialog = new OrderInfoDialog(this, selectedOrder, 2);
        // Title removal has to be requested before show().
        detailDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        detailDialog.setCancelable(true);
        detailDialog.show();

        // Layout params are changed after show() so the dialog fills the screen width and height.
        WindowManager.LayoutParams params = detailDialog.getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.FILL_PARENT;
        params.height = WindowManager.LayoutParams.FILL_PARENT;
        detailDialog.getWindow().setAttributes(params);
    }

    /*
   옵션메뉴를 구성한다.
	 */
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any items.
        return true;
    }
    /*
     * 옵션메뉴 선택시 발생하는 이벤트
     **/
    public boolean onMenuItemSelected(int featureId, MenuItem item)
    {
        try
        {
            int id = item.getItemId();
            // The update menu item runs the same clear-and-reload cycle as the refresh button.
            if(id == R.id.menu_history_update){

                deleteAllHistory();

            }

        } catch (Exception e) { Log.e(TAG, e.getMessage());}

        // The superclass still receives every selection, whatever the item.
        return super.onMenuItemSelected(featureId, item);
    }
    /**
     * 새로고침
     */
    @Override
    public void handleSync(Message msg){
        // Re-reads tbhistorys on each sync message, which also dismisses the wait dialog.
        refreshHistoryList();
        if(cabaIcon.getVisibility()==View.VISIBLE){
            loadCabaList();     //차바목록 가져오기
        }
        super.handleSync(msg);
    }
    /*
   리줌.
    */
    protected void onResume()
    {
        // Every resume wipes the local history table and asks the server again before
        // super.onResume runs.
        deleteAllHistory();
        super.onResume();
    }
    protected void closeDatabases()
    {
        if(readableDb != null) {
            readableDb.close();
            readableDb = null;
        }

        if(writableDb != null) {
            writableDb.close();
            writableDb = null;
        }
    }

    /**
     * Lazily creates the helper and one readable handle set to the default locale, then reuses it
     * until closeDatabases; getWriteDatabase below does the same with a separate handle.
     */
    protected SQLiteDatabase getReadDatabase(){
        if(dbHelper==null){
            dbHelper=new DatabaseHelper(getApplicationContext());
        }
        if(readableDb==null){
            readableDb=dbHelper.getReadableDatabase();
            readableDb.setLocale(Locale.getDefault());
        }
        return readableDb;
    }

    protected SQLiteDatabase getWriteDatabase(){
        if(dbHelper==null){
            dbHelper=new DatabaseHelper(getApplicationContext());
        }
        if(writableDb==null){
            writableDb=dbHelper.getWritableDatabase();
            writableDb.setLocale(Locale.getDefault());
        }
        return writableDb;
    }

    public void dismissDetailDialog()
    {
        // Relies on showDetailDialog having run first, since detailDialog is null before that.
        detailDialog.dismiss();
    }

    /**
     * Returns the tbhistorys row with _id equal to callID as an OrderDetail, or null when no row
     * matches or any exception occurs; columns are read by index, so the select list order must
     * match the setters below.
     */
    protected OrderDetail loadOrder(int callID){
        OrderDetail detail=null;
        try{
            // SQLite's datetime modifier shifts rdate by nine hours, e.g. a stored 10:00:00 is
            // returned as 19:00:00.
            Cursor cursor=getReadDatabase().rawQuery("select _id, state, callwhen, cost, receipts," +
                            " latitude, longitude, coname, cancelphone, calltime," +
                            " callnum, cname, smemo, dmemo, remark," +
                            " cabaflag, tel4, datetime(rdate, '+09:00:00') as rdate, paytype, isSpecialOrder from tbhistorys where _id = ?",
                    new String[]{String.valueOf(callID)});
            cursor.moveToFirst();
            if(!cursor.isAfterLast()){
                detail=new OrderDetail();
                detail.setOrderId(cursor.getInt(0));
                detail.setState(cursor.getInt(1));
                detail.setImportantNote(cursor.getString(2));
                detail.setAmount(cursor.getInt(3));
                detail.setCoin(cursor.getInt(4));
                detail.setLatitude(cursor.getInt(5));
                detail.setLongitude(cursor.getInt(6));
                detail.setCompany(cursor.getString(7));
                detail.setPhoneNumber(cursor.getString(8));
                detail.setTimeText(cursor.getString(9));
                detail.setGuestPhone(cursor.getString(10));
                detail.setCustomerMemo(cursor.getString(11));
                detail.setDeparture(cursor.getString(12));
                detail.setDestination(cursor.getString(13));
                detail.setRemark(cursor.getString(14));
                // parseBoolean yields true only for the text "true" in any letter case; null or
                // "1" give false.
                detail.setCabaFlag(Boolean.parseBoolean(cursor.getString(15)));
                detail.setTel4(cursor.getString(16));
                detail.setRegDate(cursor.getString(17));
                detail.setAddress(cursor.getString(18));
                detail.setTag(cursor.getString(19));
            }
            cursor.close();
        }catch(Exception ex){
            Log.e(TAG, ex.getMessage());
            return null;
        }
        return detail;
    }

    //리스트에서 선택된 정보 삭제
    private void deleteOrder() {
        try {
            getReadDatabase().beginTransaction();
            // The id is an int, so the built statement reads e.g. "delete from tbhistorys where
            // _id =1532".
            String sql = "delete from tbhistorys where _id =" + selectedOrder.getOrderId();
            getReadDatabase().execSQL(sql);
            getReadDatabase().setTransactionSuccessful();
            getReadDatabase().endTransaction();
            // Rebuilds the list from the table so the deleted row disappears.
            refreshHistoryList();
            historyAdapter.notifyDataSetChanged();
        }catch(Exception ex){
            Log.e(TAG, ex.getMessage());
        }
    }
    //전체히스토리 삭제
    public void deleteAllHistory(){
        try{
            // Wipes every local history row before the list is redrawn empty.
            getWriteDatabase().execSQL("delete from tbhistorys");
            refreshHistoryList();
            listHelper.show(this,  "잠시만 기다려 주세요.", "진행/완료 건을 조회하고 있습니다. 잠시만 기다려 주십시오.");
            try{
                // Requests the orders over the dispatch socket; a send failure is only logged, and
                // the wait dialog stays open until the next refresh.
                session.sendSimpleCommand('N');
            }catch(Exception ex){
                Log.e(TAG, ex.getMessage());
            }
        }catch(Exception ex){
            Log.e(TAG, ex.getMessage());
        }
    }
    /*
  완료/진행 리스트를 새로고침한다.
   */

    protected void refreshHistoryList()
    {
        refreshing = true;

        listHelper.dismiss();

        try {

            historyItems.clear();

            // Rows come newest first by _id, with rdate shifted by nine hours as in loadOrder.
            Cursor cursor = getReadDatabase().rawQuery("select _id, state, smemo, datetime(rdate, '+09:00:00') as rdate from tbhistorys order by _id desc", null);

            Log.d(TAG, "count=" + cursor.getCount() );

            cursor.moveToFirst();

            while(!cursor.isAfterLast())
            {
                Map<String,String> item = new HashMap<String,String>();
                // text1 joins OrderDetail.statusName of the state column with the smemo column,
                // separated by ": ".
                item.put("text1",OrderDetail.statusName(cursor.getInt(1)) + ": " + cursor.getString(2));
                item.put("text2",cursor.getString(0));
                item.put("rdate",cursor.getString(3));

                historyItems.add(item);

                cursor.moveToNext();
            }

            cursor.close();
        }
        catch (Exception e) { Log.e(TAG, e.getMessage()); }

        if(historyAdapter!=null)
            historyAdapter.notifyDataSetChanged();

        // An empty list shows the logo drawable as its background; otherwise the repository's
        // background colour is used.
        if(historyAdapter.getCount() == 0 )
            historyList.setBackgroundResource(R.drawable.bestlogo);
        else
            historyList.setBackgroundColor(GlobalRepository.getInstance().getBackgroundColor(this));
    }

    /**
     * Maps server state codes 0-8 to Korean labels; any other code returns an empty string.
     */
    private String stateName(int state){
        String statename="";
        switch (state){
            case 0:
                statename = "예약";
                break;
            case 1:
                statename = "접수";
                break;
            case 2:
                statename = "배차";
                break;
            case 3:
                statename = "진행";
                break;
            case 4:
                statename = "종료";
                break;
            case 5:
                statename = "취소";
                break;
            case 6:
                statename = "대기";
                break;
            case 7:
                statename = "재접";
                break;
            case 8:
                statename = "부과";
                break;
        }
        return statename;
    }
    
}
