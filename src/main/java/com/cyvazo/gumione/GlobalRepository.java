/*
 * Holds process-wide state in one shared instance, built by createInstance and fetched by
 * getInstance. It keeps the sockets, dispatch client, network worker, login and order packets,
 * server-sent settings and three expiring caches. Setters for server-sent values store them, and
 * several log each one through DebugLog. Display colors and the memo font size live in a shared
 * preferences file and are read back with fixed defaults on each get. checkStartDay ties a daily
 * 07:00 boundary to clearing the tbhistorys table and saves the next boundary in the same
 * preferences.
 */
package com.cyvazo.gumione;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.util.Log;
import android.widget.Toast;

import app.db.DatabaseHelper;
import app.db.DatabaseManager;
import app.dispatch.socket.DispatchClient;
import app.dispatch.socket.NetworkWorker;
import app.dispatch.socket.SocketClient;
import app.log.DebugLog;
import app.packet.PacketLoginResult;
import app.packet.PacketQueryPoint;
import app.packet.PacketStatus;
import app.packet.PacketTripInfo;
import com.cyvazo.tools.VibrationHelper;
import com.cyvazo.tools.ProgressDialogHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

public class GlobalRepository{
	/**
	 * Wall-clock milliseconds at construction; getElapsedSeconds measures from here.
	 */
	protected long startTime = 0;
	public boolean connected = false;
	public boolean ready = false;
	public String lastMessage="";	
	protected DatabaseManager databaseManager = null;
	/**
	 * The three caches are created in the constructor and exposed through getQueueA, getQueueB and
	 * getQueueC; nothing in this class replaces them afterward.
	 */
	protected ExpiringIntCache orderQueueA=null;
	protected ExpiringIntCache orderQueueB=null;
	protected ExpiringIntCache orderQueueC=null;

	
	protected VibrationHelper vibrationHelper = null;

	/**
	 * Set in the constructor through setController; playTabEffect and notifyTabChanged return
	 * early while it is null.
	 */
	protected PlaybackState tabController = null;
	protected SocketClient primarySocket = null;
	protected SocketClient secondarySocket = null;
	protected DispatchClient dispatchClient = null;
	protected NetworkWorker networkWorker = null;
	protected ArrayList<PointItem> itemList = new ArrayList<PointItem>();
	protected PacketQueryPoint pointQuery = new PacketQueryPoint();
	protected int currentTab = 0;
	protected ProgressDialogHelper progressDialog = null;
	protected PacketLoginResult loginResult = null;
    protected PacketTripInfo userInfo = null;
    protected Toast toast = null;
    protected Context context = null;
    protected PacketStatus orderInfo = null;
	/**
	 * nameList and codeList are parallel: addName appends to both and clearLists empties both, so
	 * index i in one matches index i in the other.
	 */
	protected Vector<String> nameList=new Vector<String>();
	protected Vector<Integer> codeList=new Vector<Integer>();
	protected int installedApps=0;
	private int orderMode=0;
	/**
	 * listBackgroundColor and smemoColor are written by setBackgroundColor and setSmemoColor, but
	 * the matching getters read the preferences file, not these fields.
	 */
	private int listBackgroundColor=Color.parseColor("#ffd0fbff");
	private int smemoColor=Color.parseColor("#000000");
	/**
	 * Epoch milliseconds of the next 07:00 boundary; 0 means not loaded yet, so checkStartDay
	 * reads it from preferences first.
	 */
	private long startDay = 0;
    /**
     * Both start at 999999, the same value their setters substitute for 0.
     */
    private int minDelay=999999;
    private int maxDelay=999999;
    private boolean cabaRiderMode = false;
	
	private int normalOrderType=0;	// 일반오더 타입
	private int cabaOrder = 0;
    private int sex = 0;
    private boolean isFakeGps = false;
	
	private int remarkEOrderView=0;
	
	private int orderHideCaba=0;
	private int orderHideCabaAlt=0;

	private int cabaRider=0;
	private int attendRider=0;
	private int orderCancelTime=0;
	private int hybridOrderTime=0;
  	private boolean confirmState = false;
	
	
	 HashMap<Integer, Integer> integerMap = new HashMap<Integer, Integer>();
	 public HashMap<Integer, Long> longMap = new HashMap<Integer, Long>();
	 /**
	  * Assigned only by createInstance; getInstance returns whatever it holds, possibly null.
	  */
	 private static GlobalRepository instance;
	
	public PacketStatus getOrderInfo() {
		return orderInfo;
	}
	public void setOrderHideCaba(int nOrderHideCaba) {
		this.orderHideCaba = nOrderHideCaba;
		DebugLog.logError("nOrderHide_Caba:" + nOrderHideCaba);
	}


	public ArrayList<PointItem> getItemList() {
		return itemList;
	}


	public void setSex(int nSex) {
		this.sex = nSex;
		DebugLog.logError("nSex:" + nSex);
	}


	/**
	 * Copies codeList into a new array, so changes to the array don't reach the list; an empty
	 * list gives a zero-length array.
	 */
	public Integer[] getSelectedCodes(){
		Integer[] codes=new Integer[codeList.size()];
		for(int i=0;i<codeList.size();i++){
			codes[i]=codeList.get(i);
		}
		return codes;
	}
	
	
	public void setContext(Context context) {
		this.context = context;
	}


	public String[] getSelectedNames(){
		String[] names=new String[nameList.size()];
		for(int i=0;i<nameList.size();i++){
			names[i]=nameList.get(i);
		}
		return names;
	}
	
	public void setVibrationHelper(VibrationHelper helper) {
		this.vibrationHelper = helper;
	}
	
	
	public int getRemarkEOrderView() {
		return remarkEOrderView;
	}

	public void saveStartDay(Context context){
		// The file is the package name plus _preferences, the same file Android's default shared
		// preferences use; commit writes synchronously.
		SharedPreferences prefs = context.getSharedPreferences( context.getPackageName() + "_preferences", Context.MODE_PRIVATE );
		if( prefs == null )	return;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("pref_key_startday",this.startDay);
		editor.commit();
	}
	
	public ExpiringIntCache getQueueB() {
		return orderQueueB;
	}
	

	public void setCurrentTab(int currentTab) {
		this.currentTab = currentTab;
	}
	
	/**
	 * Each call builds a fresh repository and replaces the shared one, so sockets and settings
	 * held by an earlier instance are not carried over, and holders that already copied references
	 * keep the old ones.
	 */
	public static GlobalRepository createInstance(){
		instance = new GlobalRepository();
		
		return instance;
	}

	/**
	 * Records the start time, creates the playback controller and gives each of the three caches
	 * its own instance.
	 */
	public GlobalRepository(){
		
		this.startTime = System.currentTimeMillis();
		this.setController(new PlaybackState());
		orderQueueA = new ExpiringIntCache();
		orderQueueB = new ExpiringIntCache();
		orderQueueC = new ExpiringIntCache();
		
	}
	
	/**
	 * Never creates an instance: before createInstance runs, it logs an error and returns null, so
	 * callers that dereference the result depend on createInstance having run.
	 */
	public static GlobalRepository getInstance(){
		if (instance == null){
			Log.e("GlobalRepository", "Null instance requested.");
		}
		return instance;
	}

	
	/**
	 * Hands the trip info over once: the field is cleared, so a second call returns null until
	 * setUserInfo stores another.
	 */
	public PacketTripInfo takeUserInfo(){
		PacketTripInfo data = this.userInfo;
		this.userInfo = null;
		return data;
	}
	
	/**
	 * Integer division truncates, e.g. 61,999 ms elapsed gives 61 seconds.
	 */
	public int getElapsedSeconds(){
		long cmpTime = System.currentTimeMillis();
		long elapsedMilliSeconds = cmpTime - this.startTime;
		int elapsedSeconds = (int) (elapsedMilliSeconds/1000);
		return elapsedSeconds;
	}

	public int getOrderHideCabaAlt() {
		return orderHideCabaAlt;
	}
	public int getOrderHideCaba() {
		return orderHideCaba;
	}


	public int getSex() {
		return sex;
	}


	public Context getContext() {
		return context;
	}
	
	public VibrationHelper getVibrationHelper() {
		return vibrationHelper;
	}


	/**
	 * Reads the saved boundary, 0 when none has been stored.
	 */
	public long getStartDay(Context context) {
		SharedPreferences prefs = context.getSharedPreferences( context.getPackageName() + "_preferences", Context.MODE_PRIVATE );
		if( prefs == null )	return 0;
		return prefs.getLong("pref_key_startday",0);
	}


	/**
	 * Creates the helper on first request and returns the same one afterward.
	 */
	public ProgressDialogHelper getProgressDialog() {
		if(progressDialog==null) progressDialog=new ProgressDialogHelper();
		return progressDialog;
	}

	public ExpiringIntCache getQueueA() {
		return orderQueueA;
	}

	public ExpiringIntCache getQueueC() {
		return orderQueueC;
	}



	/**
	 * Returns true while the boundary is still in the future. Otherwise it deletes every row of
	 * tbhistorys, moves the boundary to 07:00:00 of the next calendar day, saves it and returns
	 * false. That also covers the first run, when the stored value is 0 and so is never in the
	 * future. Example: calls at 03:00 and at 23:30 on day D both set the boundary to D+1 07:00.
	 */
	public boolean checkStartDay(Context context){
		if(this.startDay==0){
			this.startDay = this.getStartDay(context);
		}		
		
		if(this.startDay > System.currentTimeMillis()){
			return true;
		}
		else{
			// 하루가 지나면 이력을 비우고 다음날 07:00을 새 기준일로 저장
			SQLiteOpenHelper helper = new DatabaseHelper(context.getApplicationContext());
			helper.getWritableDatabase();
			SQLiteDatabase db = helper.getWritableDatabase();
			db.setLocale(Locale.getDefault());
			db.setLockingEnabled(true);
			db.execSQL("delete from tbhistorys");
			helper.close();

			// Adding one day lets Calendar roll the date into the next month or year as needed
			// before the hour, minute and second are forced.
			Calendar today = Calendar.getInstance();
			today.add(Calendar.DAY_OF_MONTH, 1);
			today.set(Calendar.HOUR_OF_DAY, 7);
			today.set(Calendar.MINUTE, 0);
			today.set(Calendar.SECOND, 0);

			this.startDay =  today.getTimeInMillis();

			saveStartDay(context);
			return false;
		}
	}
	
	
	/**
	 * Plays the controller's order ding only while the tab named tab1 is current; it stays silent
	 * if the vibration helper or controller is missing.
	 */
	public void playTabEffect()
	{
		if(this.vibrationHelper ==null|| this.tabController==null) return;
		if(!Constants.currentTabName.equals("tab1")) return;

		DebugLog.logError("TabName:" + Constants.currentTabName);

		this.vibrationHelper.playEffect(tabController.getOrderDing());
	}
	
	
	/**
	 * Passes the position straight to playEffect as the effect selector.
	 */
	public void notifyTabChanged(int LastPosition){
		if(this.vibrationHelper ==null||this.tabController==null) return;

		this.vibrationHelper.playEffect(LastPosition);

	}


	public void clearLists(){
		this.nameList.clear();
		this.codeList.clear();
	}
	
	
	public void setToast(Toast toast) {
		this.toast = toast;
	}
	
	

	public void setAttendRider(int nAttendRider) {
		this.attendRider = nAttendRider;
		DebugLog.logError("nAttendRider:" + nAttendRider);
	}


	public void setCabaRider(int nCabaRider) {
		this.cabaRider = nCabaRider;
		DebugLog.logError("nCabaRider:" + nCabaRider);

	}

	public void setCabaOrder(int cabaOrder) {
		this.cabaOrder = cabaOrder;
		DebugLog.logError("nCabaOrder:" + cabaOrder);
	}

	public void setCabaRiderMode(boolean cabaRiderMode){
		this.cabaRiderMode = cabaRiderMode;
	}

	public void setConfirmState(boolean confirmState) {
		this.confirmState = confirmState;
		DebugLog.logError("bConfirmState:" + confirmState);
	}

    /**
     * Makes checkStartDay reload the boundary from preferences on its next call.
     */
    public void resetStartDay(){
        this.startDay = 0;
    }

	public void setDatabaseManager(DatabaseManager databaseManager) {
		this.databaseManager = databaseManager;
	}

	/**
	 * The raw input is logged, then 0 becomes 999999 and anything below 3 becomes 3, e.g.
	 * 0→999999, 2→3, -1→3, 15→15.
	 */
	public void setMinDelay(int minDelay) {
		DebugLog.logError(minDelay + "초");
		if(minDelay == 0) minDelay = 999999;
		if(minDelay < 3) minDelay = 3;
		this.minDelay = minDelay;
	}
	public int getAttendRider() {
		return attendRider;
	}
	/**
	 * Same pattern with a floor of 10: 0→999999, 7→10, 30→30.
	 */
	public void setMaxDelay(int maxDelay) {
		if(maxDelay == 0)maxDelay = 999999;
		if(maxDelay < 10) maxDelay = 10;
		this.maxDelay = maxDelay;

	}

	/**
	 * Returns the cabaRiderMode flag, not confirmState.
	 */
	public boolean isCabaRiderMode(){
		return cabaRiderMode;
	}

	/**
	 * Any nonzero value counts as fake GPS, e.g. 2 → true, 0 → false.
	 */
	public void setFakeGps(int nFakeGPS) {
		this.isFakeGps = (nFakeGPS != 0);
		DebugLog.logError("isFakeGPS:" + nFakeGPS);
	}

	public boolean isConfirmState() {
		return confirmState;
	}

	public void setController(PlaybackState controller) {
		this.tabController = controller;
	}

	public DatabaseManager getDatabaseManager() {
		return databaseManager;
	}

	/**
	 * Stored in milliseconds, e.g. 5 → 5000; the log shows the seconds passed in.
	 */
	public void setHybridOrderTime(int nHybridOrderTime) {
		this.hybridOrderTime = nHybridOrderTime * 1000;
		DebugLog.logError("nHybridOrderTime:" + nHybridOrderTime);
	}

	public void setInstalledApps(int installedApps) {
		this.installedApps = installedApps;
		
	}
	
	
	/**
	 * Maps 1–4 to the four ding resources; 0, negatives and values above 4 fall back to ding1.
	 */
	public int getDingSound(int selected){
		if( selected == 1 ) {
			return R.raw.ding1;
		}
		else if( selected == 2 ) {
			return R.raw.ding2;
		}
		else if( selected == 3 ) {
			return R.raw.ding3;
		}
		else if( selected == 4 ) {
			return R.raw.ding4;
		}
		else{
			return R.raw.ding1;
		}
		
	}
	
	
	public long getMinDelay(){
		return this.minDelay;
	}

	/**
	 * Saves the color and also caches it in listBackgroundColor; setCostColor, setDmemoColor and
	 * setKmColor only save.
	 */
	public void setBackgroundColor(Context context,int value) {
		SharedPreferences prefs = context.getSharedPreferences( context.getPackageName() + "_preferences", Context.MODE_PRIVATE );
		if( prefs == null )	return;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("pref_key_listview_backround_color", value);
		editor.commit();
		this.listBackgroundColor = value;
	}

	public long getMaxDelay() {
		return this.maxDelay;
	}

	public void setCostColor(Context context,int value) {
		SharedPreferences prefs = context.getSharedPreferences( context.getPackageName() + "_preferences", Context.MODE_PRIVATE );
		if( prefs == null )	return;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("pref_key_listview_cost_color", value);
		editor.commit();
		
	}

	public PlaybackState getController() {
		return tabController;
	}

	public void setDmemoColor(Context context,int value) {
		SharedPreferences prefs = context.getSharedPreferences( context.getPackageName() + "_preferences", Context.MODE_PRIVATE );
		if( prefs == null )	return;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("pref_key_listview_dmemo_color", value);
		editor.commit();
		
	}

	
	public int getInstalledApps(){
		return this.installedApps;
	}

	public void setKmColor(Context context,int value) {
		SharedPreferences prefs = context.getSharedPreferences( context.getPackageName() + "_preferences", Context.MODE_PRIVATE );
		if( prefs == null )	return;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("pref_key_listview_km_color", value);
		editor.commit();
	
		
	}

	public void setSmemoColor(Context context,int value) {
		SharedPreferences prefs = context.getSharedPreferences( context.getPackageName() + "_preferences", Context.MODE_PRIVATE );
		if( prefs == null )	return;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("pref_key_listview_smemo_color", value);
		editor.commit();
		this.smemoColor = value;
	}

	/**
	 * Defaults to white when no value is saved; each color getter below has its own fixed default.
	 */
	public int getBackgroundColor(Context context) {
		SharedPreferences prefs = context.getSharedPreferences( context.getPackageName() + "_preferences", Context.MODE_PRIVATE );
		if( prefs == null )	return Color.parseColor("#ffffff");
		return prefs.getInt("pref_key_listview_backround_color", Color.parseColor("#ffffff"));
	}

	public void setSmemoFontSize(Context context,int value) {
		SharedPreferences prefs = context.getSharedPreferences( context.getPackageName() + "_preferences", Context.MODE_PRIVATE );
		if( prefs == null )	return;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("pref_key_listview_smemo_fontsizer", value);
		editor.commit();
	}

	public int getCostColor(Context context) {
		SharedPreferences prefs = context.getSharedPreferences( context.getPackageName() + "_preferences", Context.MODE_PRIVATE );
		if( prefs == null )	return Color.parseColor("#00bfff");
		return prefs.getInt("pref_key_listview_cost_color", Color.parseColor("#00bfff"));
	}

	public void setLoginResult(PacketLoginResult items) {
		this.loginResult=items;		
	}

	public int getDmemoColor(Context context) {
		SharedPreferences prefs = context.getSharedPreferences( context.getPackageName() + "_preferences", Context.MODE_PRIVATE );
		if( prefs == null )	return Color.parseColor("#ff9900");
		return prefs.getInt("pref_key_listview_dmemo_color", Color.parseColor("#ff9900"));
	}

	public void setPrimarySocket(SocketClient client) {
		this.primarySocket = client;		
	}

	public int getKmColor(Context context) {
		SharedPreferences prefs = context.getSharedPreferences( context.getPackageName() + "_preferences", Context.MODE_PRIVATE );
		if( prefs == null )	return Color.parseColor("#FF0000");
		return prefs.getInt("pref_key_listview_km_color", Color.parseColor("#FF0000"));
	}

	public void setSecondarySocket(SocketClient client) {
		this.secondarySocket = client;
		
	}

	public int getSmemoColor(Context context) {
		SharedPreferences prefs = context.getSharedPreferences( context.getPackageName() + "_preferences", Context.MODE_PRIVATE );
		if( prefs == null )	return Color.parseColor("#000000");
		return prefs.getInt("pref_key_listview_smemo_color", Color.parseColor("#000000"));
	}

	public void setDispatchClient(DispatchClient adapter) {
		this.dispatchClient = adapter;
	}

	/**
	 * Defaults to 23 when no size has been saved.
	 */
	public int getSmemoFontSize(Context context) {
		SharedPreferences prefs = context.getSharedPreferences( context.getPackageName() + "_preferences", Context.MODE_PRIVATE );
		if( prefs == null )	return 23;
		return prefs.getInt("pref_key_listview_smemo_fontsizer", 23);
	}

	public void setNetworkWorker(NetworkWorker adapter) {
		this.networkWorker = adapter;		
	}

	public PacketLoginResult getLoginResult() {
		return loginResult;
	}


	public void setNormalOrderType(int nNormalorder) {
		this.normalOrderType = nNormalorder;
		DebugLog.logError("nNormalOrder:" + nNormalorder);
	}
	
	public SocketClient getPrimarySocket() {
		return primarySocket;
	}

	public void setOrderMode(int i) {
		this.orderMode=i;		
	}

	public DispatchClient getDispatchClient() {
		return dispatchClient;
	}

	public void setOrderCancelTime(int nOrdercanceltime) {
		this.orderCancelTime = nOrdercanceltime;
		DebugLog.logError("nOrderCancelTime:" + nOrdercanceltime);
	}

	public NetworkWorker getNetworkWorker() {
		return networkWorker;
	}

	public void setOrderInfo(PacketStatus packetOrderInfo) {
		this.orderInfo = packetOrderInfo;
	}


	public int getNormalOrderType() {
		return normalOrderType;
	}


	/**
	 * Keeps the parallel lists aligned; the same name or id may be added more than once.
	 */
	public void addName(String name,int id) {
		this.nameList.add(name);
		this.codeList.add(id);
		
	}


	public int getOrderMode() {
		return orderMode;
	}


	public void setRemarkEOrderView(int nRemark_EOrderView) {
		this.remarkEOrderView = nRemark_EOrderView;
		DebugLog.logError("nRemark_EOrderView:" + nRemark_EOrderView);
	}


	public int getOrderCancelTime() {
		return orderCancelTime;
	}


	public void setUserInfo(PacketTripInfo tripInfo) {
		this.userInfo = tripInfo;		
	}


	public PacketQueryPoint getPointQuery() {
		return pointQuery;
	}

	public void setOrderHideCabaAlt(int nOrderHide_Caba_Alt) {
		this.orderHideCabaAlt = nOrderHide_Caba_Alt;
		DebugLog.logError("nOrderHide_Caba:" + nOrderHide_Caba_Alt);
		
	}


}
