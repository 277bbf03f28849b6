/*
 * Shows a list of records from a shared store and lets the user pick a start and end date in two
 * date-picker dialogs. On OK, a dialog saves its date as yyyy-MM-dd text and sets it as the
 * matching button's label. If daysBetween finds the two dates at most 7 days apart, it sends both
 * dates, joined by a newline, through MainTabSingleton.sendCommand; otherwise a toast asks for a
 * shorter span. The busy flag lets only one dialog open at a time. A Handler message with what ==
 * 1 runs reloadData, which detaches the dispatch callback, closes the progress helper and redraws
 * the list.
 */
package com.cyvazo.gumione;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import app.dispatch.socket.DispatchClient;
import com.cyvazo.tools.FormatUtils;
import com.cyvazo.tools.ProgressDialogHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class RiderTongjangActivity extends Activity {
	protected GlobalRepository repository =null;
	protected PlaybackState dataService = null;
	/**
	 * Taken from the repository in initServices; resetData clears its callback by passing null to
	 * attachCallback.
	 */
	protected DispatchClient sender = null;
	

	/**
	 * Picker state kept between dialog openings: year, zero-based month (Calendar and DatePicker
	 * both count January as 0) and day. onCreate seeds it with today and each OK overwrites it.
	 */
	private  int startYear;
	private  int startMonth;
	private  int endYear;
	private  int endMonth;
	private  int startDay;
	DatePicker startPicker;
	DatePicker endPicker;
	private  int endDay;
	/**
	 * The chosen dates as yyyy-MM-dd text; onCreate sets both to today, and each OK builds the
	 * request from this pair.
	 */
	private String startDateText	= "";
	private String endDateText		= "";
	/**
	 * Set when a date button opens a dialog and cleared by that dialog's OK or Cancel; while it is
	 * true, date-button clicks are ignored, so a second dialog cannot open on top.
	 */
	boolean busy					= false;
	protected ProgressDialogHelper refreshHelper = null;
	
	/**
	 * Bound to the Looper of the thread that constructs the activity; only what == 1 triggers a
	 * reload, and every message still reaches the base handler.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			if(msg.what ==1){
				reloadData();
			}
			super.handleMessage(msg);
		}				
	};
	
	protected RiderTongjangAdapter adapter=null;
	protected RiderTongjangStore recordSource= RiderTongjangStore.getInstance();
	
	protected static RiderTongjangActivity instance;
	public static RiderTongjangActivity getInstance() {
		return instance;
	}
	/**
	 * Parses both yyyy-MM-dd strings and returns the absolute gap in whole days, so argument order
	 * does not matter. The millisecond difference is divided by 86,400,000 with truncation: dates
	 * a week apart give 7, while two dates one day apart across a 23-hour daylight-saving day give
	 * 0. Returns -1 if either string fails to parse.
	 */
	public long daysBetween(String ds1, String ds2){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Date d1;
		try {
			d1 = sdf.parse(ds1);

		Date d2 = sdf.parse(ds2);
		long diff = Math.abs(d1.getTime() - d2.getTime());
		long diffDays = diff / (24 * 60 * 60 * 1000);
		return diffDays;
		} catch (ParseException e) {
			return -1;
		}
	}
	private Dialog startDialog=null;
	private Dialog endDialog=null;
	/**
	 * Each call builds a new non-cancelable dialog from the dialogymd layout, seeds its picker
	 * from startYear/startMonth/startDay and keeps the dialog in startDialog so its buttons can
	 * dismiss it.
	 */
	public void showStartDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);

		builder.setTitle("");
		builder.setCancelable(false);
			// Use an layout inflater

			LinearLayout layout = (LinearLayout) View.inflate(this,R.layout.dialogymd, null);

			builder.setView(layout);

		
			builder.setMessage("조회할 일자를 선택하십시요.");

	
			

		builder.setIcon(R.drawable.icon);
		
		Button cmdDialOk		= (Button)layout.findViewById(R.id.cmdDialOK);
		startPicker = (DatePicker) layout.findViewById( R.id.dpYmd );
		startPicker.init(startYear, startMonth, startDay,null);
		cmdDialOk.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Cleared first so the date buttons accept clicks again once this dialog closes.
				busy = false;
				startYear = startPicker.getYear();
				startMonth =	 startPicker.getMonth();
				startDay = startPicker.getDayOfMonth();
				// Calendar.getInstance starts at the current time, so only year, month and day are
				// replaced; the yyyy-MM-dd format drops the time part.
				Calendar c = Calendar.getInstance();
				c.set(Calendar.YEAR, startPicker.getYear());
				c.set(Calendar.MONTH, startPicker.getMonth());
				c.set(Calendar.DAY_OF_MONTH, startPicker.getDayOfMonth());
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				startDateText =sdf.format(c.getTime());
				Button btnYmd			= (Button)findViewById(R.id.btnYMD);
				btnYmd.setText(startDateText);
				Integer.parseInt(startDateText.replace("-", "").toString());		
				String sVal=startDateText+"\n"+endDateText;
				// The length check requires an end date to exist. Because daysBetween is
				// symmetric, a start later than the end is still accepted within 7 days, and a -1
				// from a failed parse also passes. Dates 8 days apart give 8 and fall to the
				// toast.
				if(endDateText.length()>3 && daysBetween(endDateText, startDateText) 
							<= 7) {
					// Payload is the start text, a newline, then the end text; both screens pass
					// 25 as the first argument.
					MainTabSingleton.getInstance().sendCommand(25, 5,sVal);
				}
				else{
					Toast toast = Toast.makeText(RiderTongjangActivity.this,
							"7일 이하로 검색 하여주세요!.", Toast.LENGTH_SHORT);
				
					toast.setGravity(Gravity.CENTER, 0, 10);
					toast.show();
				}
				// Runs whether or not the request went out, so an out-of-range choice still closes
				// the dialog and keeps the new date.
				if (startDialog != null) {
				
				startDialog.dismiss();
				}
			}

		});
		Button cmdDialCancel	= (Button)layout.findViewById(R.id.cmdDialCancel);
		cmdDialCancel.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				busy = false;
				if (startDialog != null) {
				
				startDialog.dismiss();
				}
			}

		});
		startDialog=builder.create();
		startDialog.show();
		// Applied after show(), stretching the dialog window to the full screen width.
		WindowManager.LayoutParams lp = startDialog.getWindow().getAttributes();

		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		startDialog.getWindow().setAttributes(lp);
		
		
	}
	/**
	 * Same flow as showStartDialog for the end date: it seeds from endYear/endMonth/endDay and
	 * writes endDateText and the btnYMD1 label. Its range test has no length guard because
	 * onCreate already fills startDateText.
	 */
	public void showEndDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);

		builder.setTitle("");
		builder.setCancelable(false);
			// Use an layout inflater

			LinearLayout layout = (LinearLayout) View.inflate(this,R.layout.dialogymd, null);

			builder.setView(layout);

		
			builder.setMessage("조회할 일자를 선택하십시요.");
	
	builder.setIcon(R.drawable.icon);
		
		Button cmdDialOk		= (Button)layout.findViewById(R.id.cmdDialOK);
		endPicker = (DatePicker) layout.findViewById( R.id.dpYmd );
		endPicker.init(endYear, endMonth, endDay,null);

		cmdDialOk.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				busy = false;
				endYear = endPicker.getYear();
				endMonth =	 endPicker.getMonth();
				endDay = endPicker.getDayOfMonth();
				Calendar c = Calendar.getInstance();
				c.set(Calendar.YEAR, endPicker.getYear());
				c.set(Calendar.MONTH, endPicker.getMonth());
				c.set(Calendar.DAY_OF_MONTH, endPicker.getDayOfMonth());
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				endDateText =sdf.format(c.getTime());
				Button btnYmd			= (Button)findViewById(R.id.btnYMD1);
				btnYmd.setText(endDateText);
				String sVal=startDateText+"\n"+endDateText;
				if(daysBetween(endDateText, startDateText) 
						<= 7) {
					MainTabSingleton.getInstance().sendCommand(25, 5,sVal);
				}
				else{
					Toast toast = Toast.makeText(RiderTongjangActivity.this,
							"7일 이하로 검색 하여주세요!.", Toast.LENGTH_SHORT);
				
					toast.setGravity(Gravity.CENTER, 0, 10);
					toast.show();
				}
				if (endDialog != null) {
				
				endDialog.dismiss();
				}
			}

		});
		Button cmdDialCancel	= (Button)layout.findViewById(R.id.cmdDialCancel);
		cmdDialCancel.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				busy = false;
				if (endDialog != null) {
				
				endDialog.dismiss();
				}
			}

		});
		endDialog=builder.create();
		endDialog.show();
		WindowManager.LayoutParams lp = endDialog.getWindow().getAttributes();

		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		endDialog.getWindow().setAttributes(lp);
		
		
	}
	/**
	 * Stores this activity in the static instance before building the list. The adapter is built
	 * once over the store's records, showing two-line rows mapped from the keys text1 and text2.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		instance = this;
		setContentView(R.layout.rider_tongjang);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		initServices();
		ListView listView = (ListView) findViewById(R.id.lvRiderTongjang);
		String[] from = new String[] { "text1", "text2" };
		int[] to = { android.R.id.text1, android.R.id.text2 };
		adapter = new RiderTongjangAdapter(this,
				recordSource.getRecords(),
				android.R.layout.simple_list_item_2, from, to);
		listView.setAdapter(adapter);
		
		// One Calendar read supplies today's values for both pickers and for both date texts
		// below, so the range starts as a single day.
		Calendar c = Calendar.getInstance();  
		startYear = c.get(Calendar.YEAR);
		startMonth = c.get(Calendar.MONTH);
		endYear = c.get(Calendar.YEAR);
		endMonth = c.get(Calendar.MONTH);
		startDay = c.get(Calendar.DAY_OF_MONTH);
		endDay = c.get(Calendar.DAY_OF_MONTH);
		Button btnYmd			= (Button)findViewById(R.id.btnYMD);
		btnYmd.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if(!busy){
					busy=true;
					showStartDialog();}
			}

		});

		
		btnYmd.setText(FormatUtils.getCurrentDateDashed());
		Button btnYmd1			= (Button)findViewById(R.id.btnYMD1);
		btnYmd1.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
	
				if(!busy){
					busy=true;
					showEndDialog();}
			}

		});

		btnYmd1.setText(FormatUtils.getCurrentDateIso());
		// The button labels come from FormatUtils, but the request text is formatted here with
		// yyyy-MM-dd; the first request sends these fields, not the labels.
		SimpleDateFormat sdfx= new SimpleDateFormat("yyyy-MM-dd");
		startDateText=sdfx.format(c.getTime());
		endDateText=sdfx.format(c.getTime());
	}
	@Override
	protected void onDestroy() {
		// Empties the shared store so rows from this screen are not carried into the next one.
		recordSource.clearRecords();
		super.onDestroy();
	
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	protected void onResume() {
		// Sets the window title and redraws the list each time the screen comes back to the
		// foreground.
		getWindow().setTitle("입출금 내역");
		
		refreshList();
		
		super.onResume();
	}
	
	public void initServices() {
		
		repository= GlobalRepository.getInstance();
		dataService = repository.getController();
		sender = repository.getDispatchClient();
		refreshHelper = new ProgressDialogHelper();
	
	}

	/**
	 * Reached through a Handler message with what == 1. It detaches the dispatch callback, closes
	 * refreshHelper, redraws the list and shows a toast if the store holds no records.
	 */
	protected void reloadData() {
	
		resetData();
	
		refreshHelper.dismiss();
	
		refreshList();
		if(recordSource.getRecords().size()==0){
		  
		   Toast toast = Toast.makeText(RiderTongjangActivity.this,
				   "자료가 없습니다.", Toast.LENGTH_SHORT);
			
			toast.setGravity(Gravity.CENTER, 0, 10);
		   toast.show();
	   }
	   
	}

	protected void resetData() {
		sender.attachCallback(null);
	}

	/**
	 * Re-enables the list view and tells the adapter to redraw from the data it was built with; no
	 * new list is handed over here.
	 */
	public void refreshList() {
		
		ListView view = (ListView) findViewById(R.id.lvRiderTongjang);
		view.setEnabled(true);
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
	
}
