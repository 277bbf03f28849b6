/*
 * Shows a summary list backed by SummaryCache, with start and end date buttons that each open a
 * date-picker dialog. On OK, the picked date becomes yyyy-MM-dd text and the button label. If
 * daysBetween reports a gap of at most 7 days, the two dates, joined by a newline, go out through
 * MainTabSingleton.sendCommand; a larger gap shows a toast. Every click on a date button opens a
 * new dialog, since no flag gates it. Handler messages with what == 1 run reloadData, and
 * onDestroy clears the cache and the static instance.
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

public class RiderTongjangSumActivity extends Activity {
	/**
	 * initServices fills these three fields from GlobalRepository; resetData detaches sender's
	 * callback.
	 */
	protected GlobalRepository repository =null;
	protected PlaybackState dataService = null;
	protected DispatchClient sender = null;
	

	/**
	 * Last picked year, zero-based month and day for each picker; onCreate sets them to today, and
	 * a dialog reopens on the previous choice.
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
	 * yyyy-MM-dd texts sent in each request; onCreate sets both to today's date.
	 */
	private String startDateText	= "";
	private String endDateText		= "";
	
	protected ProgressDialogHelper refreshHelper = null;
	
	/**
	 * Uses the Looper of the thread that creates the activity; only what == 1 leads to reloadData.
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
	
	protected RiderSumAdapter adapter=null;
	protected SummaryCache recordSource= SummaryCache.getInstance();
	
	/**
	 * Set in onCreate and cleared in onDestroy, so it refers only to a live screen.
	 */
	protected static RiderTongjangSumActivity instance;
	public static RiderTongjangSumActivity getInstance() {
		return instance;
	}
	/**
	 * Returns the absolute whole-day gap between two yyyy-MM-dd strings, or -1 if parsing fails.
	 * For dates 10 days apart, 864,000,000 ms / 86,400,000 = 10, which fails the <= 7 test in the
	 * dialogs.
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
	 * Each call inflates a new dialog and replaces startDialog; the OK and Cancel listeners
	 * dismiss the dialog held in that field at click time.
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
				
				startYear = startPicker.getYear();
				startMonth =	 startPicker.getMonth();
				startDay = startPicker.getDayOfMonth();
				// The picked fields replace today's year, month and day; the hour and minute stay,
				// but the format below drops them.
				Calendar c = Calendar.getInstance();
				c.set(Calendar.YEAR, startPicker.getYear());
				c.set(Calendar.MONTH, startPicker.getMonth());
				c.set(Calendar.DAY_OF_MONTH, startPicker.getDayOfMonth());
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				startDateText =sdf.format(c.getTime());
				Button btnYmd			= (Button)findViewById(R.id.btnYMD);
				btnYmd.setText(startDateText);
				
				String sVal=startDateText+"\n"+endDateText;
				// Passes when an end date exists and the two dates are within 7 days in either
				// order; a -1 from daysBetween also passes.
				if(endDateText.length()>3 && daysBetween(endDateText, startDateText) 
							<= 7) {
					// Second argument 6 refreshes the summary screen, where the ledger screen sends
					// 5.
					MainTabSingleton.getInstance().sendCommand(25, 6,sVal);
				}
				else{
					Toast toast = Toast.makeText(RiderTongjangSumActivity.this,
							"7일 이하로 검색 하여주세요!.", Toast.LENGTH_SHORT);
				
					toast.setGravity(Gravity.CENTER, 0, 10);
					toast.show();
				}
				// Closes the dialog whether the request was sent or refused; the picked date stays
				// in the fields.
				if (startDialog != null) {
				
				startDialog.dismiss();
				}
			}

		});
		Button cmdDialCancel	= (Button)layout.findViewById(R.id.cmdDialCancel);
		cmdDialCancel.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if (startDialog != null) {
				
				startDialog.dismiss();
				}
			}

		});
		startDialog=builder.create();
		startDialog.show();
		// Done after show(); MATCH_PARENT widens the dialog window to the screen width.
		WindowManager.LayoutParams lp = startDialog.getWindow().getAttributes();

		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		startDialog.getWindow().setAttributes(lp);
		
		
	}
	/**
	 * Mirror of showStartDialog for endYear/endMonth/endDay, endDateText and the btnYMD1 button.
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
				// No length guard is needed here, since startDateText is set in onCreate and only
				// ever replaced by formatted dates.
				if(daysBetween(endDateText, startDateText) 
						<= 7) {
					MainTabSingleton.getInstance().sendCommand(25, 6,sVal);
				}
				else{
					Toast toast = Toast.makeText(RiderTongjangSumActivity.this,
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
	 * Publishes this instance, then wires the list to a RiderSumAdapter over the cache's records
	 * using Android's two-line list rows.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		instance = this;
		setContentView(R.layout.rider_tongjang_sum);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		initServices();
		ListView listView = (ListView) findViewById(R.id.lvRiderTongjang);
		String[] from = new String[] { "text1", "text2" };
		int[] to = { android.R.id.text1, android.R.id.text2 };
		adapter = new RiderSumAdapter(this,
				recordSource.getRecords(),
				android.R.layout.simple_list_item_2, from, to);
		listView.setAdapter(adapter);
		
		// Today's date seeds both pickers and both date texts, so the first range covers one day.
		Calendar c = Calendar.getInstance();  
		
		Calendar.getInstance();  
		
		startYear = c.get(Calendar.YEAR);
		startMonth = c.get(Calendar.MONTH);
		endYear = c.get(Calendar.YEAR);
		endMonth = c.get(Calendar.MONTH);
		startDay = c.get(Calendar.DAY_OF_MONTH);
		endDay = c.get(Calendar.DAY_OF_MONTH);
		Button btnYmd			= (Button)findViewById(R.id.btnYMD);
		// Each click opens a new start dialog, even if one is already showing.
		btnYmd.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				
					showStartDialog();
			}

		});

		
		btnYmd.setText(FormatUtils.getCurrentDateDashed());
		Button btnYmd1			= (Button)findViewById(R.id.btnYMD1);
		btnYmd1.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
	
			
					showEndDialog();
			} 

		});

		btnYmd1.setText(FormatUtils.getCurrentDateIso());
		SimpleDateFormat sdfx= new SimpleDateFormat("yyyy-MM-dd");
		startDateText=sdfx.format(c.getTime());
		endDateText=sdfx.format(c.getTime());
	}
	@Override
	protected void onDestroy() {
		// Clears the cache before the instance reset so no summary rows outlive this screen.
		recordSource.clear();
		if (instance == this)
			instance = null;
		super.onDestroy();
	
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	protected void onResume() {
		// The title is set on every resume, and the list is redrawn afterwards.
		getWindow().setTitle("입출금 집계내역");
		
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
	 * Runs when the handler sees what == 1. It detaches the dispatch callback, dismisses
	 * refreshHelper, redraws the list and shows a toast if the cache is empty.
	 */
	protected void reloadData() {
	
		resetData();
	
		refreshHelper.dismiss();
	
		refreshList();
		if(recordSource.getRecords().size()==0){
		  
		   Toast toast = Toast.makeText(RiderTongjangSumActivity.this,
				   "자료가 없습니다.", Toast.LENGTH_SHORT);
			
			toast.setGravity(Gravity.CENTER, 0, 10);
		   toast.show();
	   }
	   
	}

	protected void resetData() {
		sender.attachCallback(null);
	}

	/**
	 * Re-enables the list view, then has the adapter redraw if it has been built.
	 */
	public void refreshList() {
		
		ListView view = (ListView) findViewById(R.id.lvRiderTongjang);
		view.setEnabled(true);
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
	

}
